/*
 * Takes a full-size photo through the system camera app and records it as a scan. onCamera checks
 * registration, creates a uniquely named JPEG file in the album directory, passes its FileProvider
 * URI as the capture output and remembers the file's path. When the camera returns RESULT_OK, a
 * ScanRecord2 for that path is saved, the total and daily scan counts are raised and sent to
 * Firebase, and a media-scan broadcast is sent.
 */
package com.calveno;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.calveno.camera.AlbumStorageDirFactory;
import com.calveno.camera.FroyoAlbumDirFactory;
import com.calveno.handler.TabBarLayout;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoTabActivity extends ZebraScannerActivity implements TabBarLayout.TabListener {
    static final String TAG = "PhotoTagActivity";
    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    DBHelper dbHelper;

    private String getAlbumName() {
        return getString(R.string.app_name);
    }

    /**
     * Returns null when the directory cannot be created. mkdirs also returns false for a directory
     * that already exists, and the exists check keeps that case.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()){
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }
        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is IMG_ plus the capture time to the second plus an underscore; createTempFile
        // appends random digits and .jpg, so two shots in the same second still get separate
        // files.
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        File imageF = null;
        try {
            // A null album directory makes createTempFile use the default temporary-file
            // directory; an IOException here is swallowed and yields null.
            imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        } catch (IOException e) {

        }
        return imageF;
    }

    private File setUpPhotoFile() throws IOException {
        File f = createImageFile();
        if (f != null) {
            mCurrentPhotoPath = f.getAbsolutePath();
        }

        return f;
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);

        Context context = BCS_App.getContext();
        Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext()
                .getPackageName() + ".provider", f);
        mediaScanIntent.setData(contentUri);
        ScanRecord2 sr = new ScanRecord2(mCurrentPhotoPath);
        dbHelper.saveScanRecord(sr);
        BCS_App.IncrementTotalScanCount();
        BCS_App.IncrementDailyScanCount();
        Firebase.updateCounts(BCS_App.getScannerId());

        this.sendBroadcast(mediaScanIntent);
    }

    private void handleBigCameraPhoto() {
        // Clearing the path after use stops a repeated result from recording the same photo twice.
        if (mCurrentPhotoPath != null) {
            galleryAddPic();
            mCurrentPhotoPath = null;
        }


    }

    protected static final int ACTION_TAKE_PHOTO_B = 1;
    private String mCurrentPhotoPath;

    @Override
    public void onCamera() {
        dispatchTakePictureIntent(ACTION_TAKE_PHOTO_B);
    }

    private void dispatchTakePictureIntent(int actionCode) {
        if (!checkRegStatus())
            return;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File f = null;

        switch (actionCode) {
            case ACTION_TAKE_PHOTO_B:
                try {
                    f = setUpPhotoFile();
                    if (f == null) {
                        // Without a file to write into, the activity closes instead of launching
                        // the camera.
                        finish();
                        return;
                    }
                    mCurrentPhotoPath = f.getAbsolutePath();
                    Context context = BCS_App.getContext();
                    Uri outputUri = FileProvider.getUriForFile(context, context.getApplicationContext()
                            .getPackageName() + ".provider", f);


                    // EXTRA_OUTPUT makes the camera app write the full-size image into the file
                    // rather than return a thumbnail.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    mCurrentPhotoPath = null;
                }

                break;

            default:
                break;
        } // switch

        startActivityForResult(takePictureIntent, actionCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case ACTION_TAKE_PHOTO_B: {
                // A cancelled capture records nothing, and the next capture overwrites the stored
                // path.
                if (resultCode == RESULT_OK) {
                    handleBigCameraPhoto();
                }
                break;
            } // ACTION_TAKE_PHOTO_B


        } // switch
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        dbHelper = new DBHelper(this);
        // The path of a photo the camera is taking outlives the activity being recreated.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

}
