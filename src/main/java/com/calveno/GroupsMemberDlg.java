/*
 * Builds a modal dialog for one CustomListRecord that shows its photo and a checklist of groups.
 * OK applies the checklist to the record's memberships, tells CustomListManager, and reports
 * through GroupsDlgResult. Tapping the photo either opens a viewer for the loaded bitmap or starts
 * a camera capture into a temporary file. onPhoto and onDeletePhoto use the fields that showDialog
 * and createImageFile set. They only make sense after showDialog, and onPhoto only after a capture
 * file has been created.
 */
package com.calveno;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.calveno.adapter.GroupsListAdapter;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.server.DBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupsMemberDlg {

    /**
     * Both callbacks get the record that was passed to showDialog. OK delivers it after its
     * memberships have been changed.
     */
    public interface GroupsDlgResult {
        void OnOk_Groups(CustomListRecord record);
        void OnCancel_Groups(CustomListRecord record);
    }

    /**
     * Saves activity and record in fields for the later photo calls. launcher may be null; results
     * then return through startActivityForResult with CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void showDialog(Activity activity, ActivityResultLauncher<Intent> launcher, CustomListRecord record, final GroupsDlgResult onDismiss) {
        final Dialog dialog = new Dialog(activity);
        this.activity = activity;
        this.record = record;
        dialog.setTitle(record.getName());
        dialog.setContentView(R.layout.groups_dialog);

        final ProgressBar progress = dialog.findViewById(R.id.progress_photo);
        final ListView lv = dialog.findViewById(R.id.listview_groups);
        final Button btnok = dialog.findViewById(R.id.btn_OK);
        final LinearLayout lvNoGroups = dialog.findViewById(R.id.lvNoGroups);
        photo = dialog.findViewById(R.id.image_photo);

        TextView tv = dialog.findViewById(R.id.text_name);
        tv.setText(record.getName());

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog cannot be cancelled, so back presses and outside touches do nothing. Only
        // Cancel, or OK when it is shown, closes it, and each reports through onDismiss.
        dialog.setCancelable(false);

        Button btnCancel = dialog.findViewById(R.id.btn_Cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onDismiss.OnCancel_Groups(record);
            }
        });

        // With no groups defined, only the no-groups panel and Cancel remain. Photo, list and OK
        // are hidden, and none of the listeners in the else branch are attached.
        if( CustomListManager.getInstance().getGroups().size() == 0 ) {
            progress.setVisibility(View.GONE);
            photo.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            btnok.setVisibility(View.GONE);
        }
        else {
            lvNoGroups.setVisibility(View.GONE);
            // A stored photo is loaded asynchronously while the spinner shows. Both callbacks
            // switch to the UI thread with runOnUiThread before touching views.
            if( record.hasPhoto() ) {
                progress.setVisibility(View.VISIBLE);
                photo.setVisibility(View.GONE);

                record.getPhoto(activity, new CustomListRecord.GroupMemberPhotoInterface() {
                    @Override
                    public void onComplete(final Bitmap bitmap) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if( bitmap != null ) {
                                    photo.setImageBitmap(bitmap);
                                    // Keeping the bitmap makes a later photo tap open the viewer
                                    // instead of the camera.
                                    bmpPhoto = bitmap;
                                }
                                else
                                    photo.setImageResource(R.drawable.add_photo);
                                photo.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photo.setImageResource(R.drawable.photo_error);
                                photo.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                                // Removes the tap handler, so an errored photo can start neither
                                // the viewer nor the camera.
                                photo.setOnClickListener(null);
                            }
                        });
                    }
                });
            }
            else {
                photo.setImageResource(R.drawable.add_photo);
                photo.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            final GroupsListAdapter adapter = new GroupsListAdapter(activity, record);
            lv.setAdapter(adapter);

            btnok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    List<GroupsListAdapter.DataHolder> data = adapter.getData();
                    CustomListManager man = CustomListManager.getInstance();
                    for (GroupsListAdapter.DataHolder rec : data) {
                        // Compares the checklist with current membership. A group the record
                        // belongs to but which is now unchecked is removed. Every checked group is
                        // added with its row's date and notes, existing ones included. Example:
                        // member of A and B, with B and C checked, gives A removed and B and C
                        // added.
                        if( record.isMemberOf(rec.getGroup()) && !rec.isSelected() )
                            record.removeGroup(rec.getGroup());
                        else if( rec.isSelected() )
                            record.addGroup(rec.getGroup(), rec.getDateAdded(), rec.getNotes());
                    }
                    // The manager is told once, after all changes, and then the caller is told.
                    man.membershipUpdated(record);
                    onDismiss.OnOk_Groups(record);
                }
            });

            // Looks up the same view as the photo field.
            ImageView photo = dialog.findViewById(R.id.image_photo);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a photo loaded, the tap opens DisplayPhotoActivity in view-only mode
                    // (ACCEPTPHOTO "false"). It passes the value that BCS_App.pushObject returns
                    // for the bitmap, not the bitmap itself.
                    if( bmpPhoto != null ) {
                        Intent intent = new Intent(activity, DisplayPhotoActivity.class);
                        intent.putExtra("PHOTORECORD",BCS_App.pushObject(bmpPhoto));
                        intent.putExtra("ACCEPTPHOTO","false");
                        if( launcher != null )
                            launcher.launch(intent);
                        else
                            activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                    else {
                        File imageFile = null;

                        // Storage and then camera permission must both pass; otherwise the tap
                        // does nothing more here.
                        if( !BCS_App.checkStoragePermission(activity) )
                            return;

                        if( !BCS_App.checkCameraPermission(activity) )
                            return;

                        try {
                            imageFile = createImageFile();
                        } catch (IOException e) {
                            // If the file cannot be created, an alert shows and imageFile stays
                            // null, so no camera intent is sent.
                            BCS_App.alert(activity, "Photo Error", e.getMessage(), null);
                        }
                        if( imageFile != null ) {
                            // The camera writes the full image into the file through a content URI
                            // from the app's "<package>.provider" FileProvider. createImageFile
                            // has already stored that file's path for onPhoto.
                            Uri imageUri = FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName() + ".provider", imageFile);
                            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            // Without a launcher, as for the viewer, the result returns through
                            // onActivityResult under CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
                            if( launcher != null )
                                launcher.launch(i);
                            else
                                activity.startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        }
                    }
                }
            });
        }
        dialog.show();
        // The size is applied after show(), so the dialog spans the screen width and wraps its
        // height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Decodes the captured file at imageFilePath and rotates it by 90 degrees, then shows it. It
     * stores a JPEG copy through DBHelper, saves the returned id on the record and deletes the
     * temporary file.
     */
    public void onPhoto() {
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
        bitmap.getByteCount();
        bitmap.getByteCount();
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Uses the whole source with filtering on, so width and height swap: 4000×3000 becomes
        // 3000×4000.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Only these compressed bytes, at quality 30, are stored. The bitmap on screen keeps full
        // resolution.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 30 , stream);
        photo.setImageBitmap(rotatedBitmap);
        bmpPhoto = rotatedBitmap;

        DBHelper helper = new DBHelper(activity);
        String id = helper.addGroupPhoto(record.firebaseKey(),stream.toByteArray());
        // The photo id is linked to the record only when DBHelper returns a non-empty id.
        if( id != null && id.length() > 0 )
            CustomListManager.getInstance().setPhotoId(record,id);

        // Any exception while deleting the temporary capture file is ignored.
        try {
            File file = new File(imageFilePath);
            if (file.exists())
                file.delete();
        }
        catch(Exception e) {
        }
    }

    /**
     * Removes the stored photo through DBHelper, using the record's current photo id and key, and
     * clears the manager's link to it. Resetting bmpPhoto makes the next photo tap start the
     * camera again.
     */
    public void onDeletePhoto() {
        DBHelper helper = new DBHelper(activity);
        helper.removeGroupPhoto(record.getPhotoId(),record.firebaseKey());
        CustomListManager.getInstance().removePhoto(record);
        photo.setImageResource(R.drawable.add_photo);
        bmpPhoto = null;
    }

    /**
     * Creates an empty .jpg in the app's external files directory. Its name is the prefix IMG_, a
     * yyyyMMdd_HHmmss timestamp and an underscore, and createTempFile adds a unique part before
     * the suffix.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = BCS_App.getContext().getExternalFilesDir(null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Saved so that onPhoto can later decode the captured image from this path.
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * State set by showDialog for the later onPhoto and onDeletePhoto calls. imageFilePath comes
     * from createImageFile.
     */
    Activity activity;
    ImageView photo;
    Bitmap bmpPhoto;
    CustomListRecord record;
    String imageFilePath;
    /**
     * Request code used for both the viewer and the camera when no ActivityResultLauncher is
     * given.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3314;

}
