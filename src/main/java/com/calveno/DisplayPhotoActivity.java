/*
 * Shows one photo in a zoomable view, taken out of BCS_App by the GUID passed in the PHOTORECORD
 * extra. A stored PhotoRecord opens in viewing mode with rotate, delete and share. A plain Bitmap
 * opens in accept mode with only Save, unless ACCEPTPHOTO is "false". The result code tells the
 * caller what happened: RESULT_OK for Save, 10 after a PhotoRecord was deleted from the database,
 * and RESULT_DELETE_PHOTO when a Bitmap-only photo should be removed by the caller.
 */
package com.calveno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.calveno.model.PhotoRecord;
import com.calveno.server.DBHelper;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DisplayPhotoActivity extends Activity {
    PhotoView photoView;
    Button btnRotate, btnDelete ;
    int rotation = 0;
    PhotoRecord photoRecord = null;
    Bitmap imageBitmap;
    /**
     * Public so callers can compare the returned code with it; this activity's own record deletion
     * returns the literal 10 instead.
     */
    public static int RESULT_DELETE_PHOTO = 2020;
    /**
     * Stays false for a PhotoRecord and for missing extras, so those cases get the viewing
     * buttons.
     */
    boolean acceptphoto = false;
    Button btnSave, btnShare;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_view_fragment);

        photoView = findViewById(R.id.imagePicture);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is shown, but the viewing buttons are still wired.
        if (extras != null) {
            String GUID = extras.getString("PHOTORECORD");

            if(GUID != null && GUID.length() > 0) {
                // popObject is called with the GUID the caller handed over; an object of any other
                // type shows nothing and keeps viewing mode.
                Object object = BCS_App.popObject(GUID);
                if (object instanceof PhotoRecord) {
                    photoRecord = (PhotoRecord) object;
                    if (photoRecord != null) {
                        imageBitmap = photoRecord.getBitmap();
                        photoView.setImageBitmap(imageBitmap);
                    }
                }else if (object instanceof Bitmap) {
                    imageBitmap = (Bitmap) object;
                    photoView.setImageBitmap(imageBitmap);
                    String acceptphotoString = extras.getString("ACCEPTPHOTO");
                    // Any value other than exactly "false", including a missing extra, turns
                    // accept mode on.
                    if(acceptphotoString != null && acceptphotoString.equals("false"))
                        acceptphoto = false;
                    else
                        acceptphoto = true;
                }
            }
        }
        context = this;

        // Accept mode hides the rotate, share and delete buttons and shows Save, which only
        // confirms the photo to the caller.
        if (acceptphoto) {
            findViewById(R.id.btnRotate).setVisibility(View.GONE);
            findViewById(R.id.btnShare).setVisibility(View.GONE);
            findViewById(R.id.btnDelete).setVisibility(View.GONE);
            btnSave = findViewById(R.id.btnSave);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();

                    // The returned intent carries no data, only the result code.
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });
        } else {
            btnRotate = findViewById(R.id.btnRotate);
            btnRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Steps through 0, 90, 180 and 270 degrees, then back to 0.
                    rotation += 90;
                    if (rotation >= 360)
                        rotation = 0;
                    // Only the view is turned; the bitmap and any stored photo keep their
                    // orientation, so a shared file is not rotated.
                    photoView.animate().rotation(rotation).setDuration(0);
                }
            });

            btnDelete = findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context = view.getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The Yes handler of this branch deletes the record through DBHelper before
                    // finishing; the other branch changes nothing itself.
                    if(photoRecord != null) {
                        builder.setTitle("Delete Photo")
                                .setMessage("Do you want to delete this photo from the scan?")
                                .setCancelable(false)
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DBHelper dbHelper = new DBHelper(context);
                                        dbHelper.deletePhoto(photoRecord);
                                        setResult(10);
                                        finish();
                                    }
                                });
                    }else{
                        builder.setTitle("Delete Photo")
                                .setMessage("Do you want to delete this photo from the group member?")
                                .setCancelable(false)
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(RESULT_DELETE_PHOTO);
                                        finish();
                                    }
                                });
                    }
                    builder.create().show();
                }
            });

            btnShare = findViewById(R.id.btnShare);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // Every share writes to the same Share.jpg in the public Pictures folder,
                    // replacing the previous file.
                    String filePath = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + "/Share.jpg";

                    File imageFileToShare = new File(filePath);

                    OutputStream out = null;

                    // A shown Bitmap (a group member's photo) has no stored bytes, so it is
                    // written as a JPEG. Nothing is shared when the file cannot be written.
                    try {
                        out = new FileOutputStream(imageFileToShare);
                        // A PhotoRecord's stored bytes are copied as they are, without
                        // re-encoding.
                        if (photoRecord != null)
                            out.write(photoRecord.getPhotoBytes());
                        else
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        BCS_App.alert(context, "Photo Error", e.getMessage(), null);
                        return;
                    }

                    // The authority is the package name plus ".provider", which must equal the
                    // authority of the FileProvider declared for the app, or no URI can be built.
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext()
                                    .getPackageName() + ".provider", imageFileToShare);

                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/jpg");
                    Intent chooser = Intent.createChooser(intent, null /* dialog title optional */);

                    // The chooser lets the user pick the receiving app each time.
                    startActivity(chooser);
                }
            });

        }
    }
}
