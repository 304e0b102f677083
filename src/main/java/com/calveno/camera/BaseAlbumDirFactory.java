package com.calveno.camera;

import android.os.Environment;

import java.io.File;

/**
 * Album directory under the camera folder of the external storage root.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    // Standard storage location for digital camera files
    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        // The album name is appended as is, giving <storage root>/dcim/<albumName>; a null name
        // becomes the text "null".
        return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
    }
}
