package com.calveno.camera;

import android.os.Build;
import android.os.Environment;

import com.calveno.BCS_App;

import java.io.File;

/**
 * Album directory in the public pictures folder, or in the app's external files folder on
 * Android Q and above.
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        // Below Android Q the album is a subfolder of the shared public Pictures directory, named
        // after albumName.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), albumName);
        } else {
            // From Q on, albumName is ignored and every album maps to one "Pictures" folder.
            // getExternalFilesDir can return null, and File then treats "Pictures" as a relative
            // path.
            return new File(BCS_App.getContext().getExternalFilesDir(null), "Pictures");
        }
    }
}
