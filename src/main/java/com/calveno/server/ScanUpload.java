/*
 * Runs an endless background loop that sends locally stored, unsynced data to the server in a
 * fixed order on each pass: scan records, photo records, scan records again, questionnaire
 * answers, up to ten photos and up to ten group photos, then a two-minute pause. Each upload goes
 * to ScanUpload2 together with a listener. The running thread then blocks on a fresh zero-permit
 * semaphore until that listener's success or failure callback releases it, so uploads go out one
 * at a time. The shared status field is set by success callbacks and read after each wait to
 * decide whether to back off for two minutes. A pass starts only once BCS_App reports backend
 * access.
 */
package com.calveno.server;

import android.util.Log;

import com.calveno.BCS_App;
import com.calveno.model.GroupPhotoRecord;
import com.calveno.model.PhotoRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.model.questionaire.Answer;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * run() blocks on semaphores and on sleeps of up to two minutes, so whichever thread executes it
 * is held for as long as the loop lasts.
 */
public class ScanUpload implements Runnable {

    /**
     * Written by the onSuccess callbacks and read by the loop after each acquire; the scan and
     * photo-record steps reset it to false first, so a false reading means no success callback has
     * run since that reset.
     */
    boolean status = false;
    DBHelper dbHelper;
    ScanUpload2 scanUpload;

    @Override
    public void run() {
        // Cleared by any step whose acquire or sleep throws; the rest of the current pass still
        // runs before the outer while checks it again.
        boolean keepGoing = true;

        // Both helpers are built here from the application context, so the fields stay null until
        // run() starts.
        dbHelper = new DBHelper(BCS_App.getContext());
        scanUpload = new ScanUpload2(BCS_App.getContext());

        while (keepGoing) {
            // Polls every 15 seconds until BCS_App reports backend access; an exception during
            // this sleep, such as an interrupt, returns from run at once without finishing a pass.
            while (!BCS_App.getBackendAccess()) {
                try {
                    Thread.sleep(15000);
                } catch (Exception e) {
                    return;
                }
            }

            //Do scan records.
            try {
                // Fetches at most 5 unsynced scan records, which are sent together as one JSON
                // array.
                List<ScanRecord2> scanRecords = dbHelper.getUnsyncdRecords(5);
                // Starts with zero permits, so acquire below blocks until a callback releases one;
                // a new semaphore per step means a release from an earlier step's listener cannot
                // end this wait.
                final Semaphore semaphore = new Semaphore(0);
                if (scanRecords.size() > 0) {
                    status = false;

                    //Build the json
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[");
                    long scanId = 0;
                    for (ScanRecord2 sr : scanRecords) {
                        String jsonString = sr.toJson(false);
                        // The builder holds only "[" (length 1) before the first element, so no
                        // comma goes in; once it reads like "[{...}" it is longer than 2 and each
                        // later element gets a leading comma, giving "[a,b,c]".
                        if (stringBuilder.length() > 2)
                            stringBuilder.append(",");
                        stringBuilder.append(jsonString);
                        // Keeps the highest scanId in the batch; for ids 7, 12 and 9 the token
                        // sent with the upload is 12, and onSuccess passes a Long token to
                        // updateSyncRecordStatus.
                        if (sr.getScanId() > scanId) {
                            scanId = sr.getScanId();
                        }
                    }
                    stringBuilder.append("]");

                    // The thread does not return here but waits on the semaphore below, so the
                    // next step starts only after one of these callbacks has run.
                    scanUpload.UploadScan(stringBuilder.toString(), new Long(scanId), new ScanUploadListener() {
                        @Override
                        public void onSuccess(int statusCode, Object token) {
                            // Records are marked as synced using the scanId handed back as the
                            // token, and only when that token is a Long.
                            if ((token != null) && (token instanceof Long)) {
                                Long id = (Long) token;
                                dbHelper.updateSyncRecordStatus(id);
                                status = true;
                                semaphore.release();
                            }
                        }

                        @Override
                        public void onFailure(Object token, Throwable e) {
                            // Failure only logs and releases the wait; nothing is marked as synced
                            // here.
                            Log.e("ScanUpload", "Failed to send scans to server. " + e);
                            semaphore.release();
                        }
                    });

                    try {
                        // Waits for either callback; if no success has set status, the thread then
                        // sleeps two minutes (120000 ms) before going on to photo records.
                        semaphore.acquire();
                        if (status == false)
                            Thread.sleep(120000);
                    } catch (Exception e) {
                        // An interrupt during the wait or sleep ends the loop after this pass, but
                        // the steps below still run first.
                        keepGoing = false;
                    }
                }
            } catch (Exception e) {
                // Any other exception in this step, for example from the database fetch or JSON
                // building, is logged and the pass continues with photo records.
                Log.e("Scanupload", "Thread exception save scanrecords, try to keep going." + e);
            }

            //do photo records
            try {
                // Photo records come back as ScanRecord2 objects, up to 5, but unlike scans each
                // one is sent on its own, with its own scanId as the token.
                List<ScanRecord2> photoRecords = dbHelper.getUnsyncdPhotoRecords(5);
                final Semaphore semaphore = new Semaphore(0);
                if (photoRecords.size() > 0) {
                    // Reset once for the whole batch, so after one success in the batch a later
                    // failure no longer leads to the two-minute sleep.
                    status = false;

                    for (ScanRecord2 sr : photoRecords) {

                        //Build the json
                        String jsonString = sr.photoRecordToJson();
                        // Each record waits for its own callback before the next is sent; a Long
                        // token on success is passed to updateSyncSpecificRecordStatus.
                        scanUpload.UploadPhotoRecord(jsonString, new Long(sr.getScanId()), new ScanUploadListener() {
                            @Override
                            public void onSuccess(int statusCode, Object token) {
                                if ((token != null) && (token instanceof Long)) {
                                    Long id = (Long) token;
                                    dbHelper.updateSyncSpecificRecordStatus(id);
                                    status = true;
                                    semaphore.release();
                                }
                            }

                            @Override
                            public void onFailure(Object token, Throwable e) {
                                Log.e("ScanUpload", "Failed to send photo records to server. " + e);
                                semaphore.release();
                            }
                        });

                        try {
                            semaphore.acquire();
                            if (status == false)
                                Thread.sleep(120000);
                        } catch (Exception e) {
                            // Setting keepGoing here does not break the for loop, so the rest of
                            // the batch is still tried.
                            keepGoing = false;
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("Scanupload", "Thread exception save scanrecords, try to keep going." + e);
            }


            //GIVE IT ANOTHER SHOT
            try {
                // Repeats the first scan step, with the same batching, highest-id token and
                // back-off handling, before answers are sent.
                List<ScanRecord2> scanRecords = dbHelper.getUnsyncdRecords(5);

                final Semaphore semaphore = new Semaphore(0);
                if (scanRecords.size() > 0) {
                    status = false;

                    //Build the json
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[");
                    long scanId = 0;
                    for (ScanRecord2 sr : scanRecords) {
                        String jsonString = sr.toJson(false);
                        if (stringBuilder.length() > 2)
                            stringBuilder.append(",");
                        stringBuilder.append(jsonString);
                        if (sr.getScanId() > scanId) {
                            scanId = sr.getScanId();
                        }
                    }
                    stringBuilder.append("]");

                    scanUpload.UploadScan(stringBuilder.toString(), new Long(scanId), new ScanUploadListener() {
                        @Override
                        public void onSuccess(int statusCode, Object token) {
                            if ((token != null) && (token instanceof Long)) {
                                Long id = (Long) token;
                                dbHelper.updateSyncRecordStatus(id);
                                status = true;
                                semaphore.release();
                            }
                        }

                        @Override
                        public void onFailure(Object token, Throwable e) {
                            Log.e("ScanUpload", "Failed to send scans to server. " + e);
                            semaphore.release();
                        }
                    });

                    try {
                        semaphore.acquire();
                        if (status == false)
                            Thread.sleep(120000);
                    } catch (Exception e) {
                        keepGoing = false;
                    }
                }
            } catch (Exception e) {
                Log.e("Scanupload", "Thread exception save scanrecords, try to keep going." + e);
            }



            //answers
            try {
                // Answers go in batches of up to 50, joined into a JSON array the same way as
                // scans, with the highest answerId as the token.
                List<Answer> answers = dbHelper.getUnsyncdAnswers(50);
                final Semaphore semaphore = new Semaphore(0);
                if (answers.size() > 0) {
                    //Build the json
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[");
                    long answerId = 0;
                    for (Answer answer : answers) {
                        String s = answer.toJson();
                        if (stringBuilder.length() > 2)
                            stringBuilder.append(",");
                        stringBuilder.append(s);
                        if (answer.getAnswerId() > answerId)
                            answerId = answer.getAnswerId();
                    }
                    stringBuilder.append("]");

                    scanUpload.UploadAnswer(stringBuilder.toString(), new Long(answerId), new ScanUploadListener() {
                        @Override
                        public void onSuccess(int statusCode, Object token) {
                            if ((token != null) && (token instanceof Long)) {
                                Long id = (Long) token;
                                // Answers are marked by the answerId handed back as the token.
                                dbHelper.updateAnswerStatus(id);
                                status = true;
                                semaphore.release();
                            }
                        }

                        @Override
                        public void onFailure(Object token, Throwable e) {
                            Log.e("AnswerUpload", "Failed to send scans to server. " + e);
                            semaphore.release();
                        }
                    });

                    // Unlike the scan steps, status is not reset before this upload and no
                    // two-minute sleep follows a failure; the step only waits for a callback.
                    try {
                        semaphore.acquire();
                    } catch (Exception e) {
                        keepGoing = false;
                    }
                }
            } catch (Exception e) {
                Log.e("Answerupload", "Thread exception saving answers, try to keep going." + e);
            }

            //photos
            try {
                // lastIndex starts at 0 and then takes the id of each photo sent, which is passed
                // to the next getNextUnsyncdPhoto call; at most 10 photos go per pass, and a null
                // result ends the step early.
                long lastIndex = 0;
                for (int i = 0; i < 10; i++) {
                    final PhotoRecord record = dbHelper.getNextUnsyncdPhoto(lastIndex);
                    final Semaphore semaphore = new Semaphore(0);
                    if (null != record) {
                        String s = record.toJson();
                        // Success marks the photo by record.getPhotoId(), so the token only has to
                        // be a non-null Long for marking to happen.
                        scanUpload.UploadPhoto(s, new Long(record.getPhotoId()), new ScanUploadListener() {
                            @Override
                            public void onSuccess(int statusCode, Object token) {
                                if ((token != null) && (token instanceof Long)) {
                                    Long id = (Long) token;
                                    // Unlike the scan and answer paths, the local record's own
                                    // photo id is marked here, not the id in the token.
                                    dbHelper.updatePhotoStatus(record.getPhotoId());
                                    status = true;
                                    semaphore.release();
                                }
                            }

                            @Override
                            public void onFailure(Object token, Throwable e) {
                                Log.e("PhotoUpload", "Failed to send photo to server. " + e);
                                semaphore.release();
                            }
                        });
                        try {
                            // lastIndex moves on before the wait, so even if this upload fails,
                            // the next lookup uses this photo's id rather than 0.
                            lastIndex = record.getPhotoId();
                            semaphore.acquire();
                        } catch (Exception e) {
                            keepGoing = false;
                        }
                    }
                    else
                        break;
                }
            } catch (Exception e) {
                Log.e("Answerupload", "Thread exception saving answers, try to keep going." + e);
            }


            //group photos
            try {
                // Uses the same cursor scheme as photos: up to 10 group photos per pass, each
                // waited on in turn and marked by the record's own photo id through
                // updateGroupPhotoStatus.
                long lastIndex = 0;
                for (int i = 0; i < 10; i++) {
                    final GroupPhotoRecord record = dbHelper.getNextUnsyncdGroupPhoto(lastIndex);
                    final Semaphore semaphore = new Semaphore(0);
                    if (null != record) {
                        String s = record.toJson();
                        scanUpload.UploadGroupPhoto(s, new Long(record.getPhotoId()), new ScanUploadListener() {
                            @Override
                            public void onSuccess(int statusCode, Object token) {
                                if ((token != null) && (token instanceof Long)) {
                                    Long id = (Long) token;
                                    dbHelper.updateGroupPhotoStatus(record.getPhotoId());
                                    status = true;
                                    semaphore.release();
                                }
                            }


                            @Override
                            public void onFailure(Object token, Throwable e) {
                                Log.e("GroupPhotoUpload", "Failed to send group photo to server. " + e);
                                semaphore.release();
                            }
                        });
                        try {
                            lastIndex = record.getPhotoId();
                            semaphore.acquire();
                        } catch (Exception e) {
                            keepGoing = false;
                        }
                    }
                    else
                        break;
                }
            } catch (Exception e) {
                Log.e("GroupPhotoUpload", "Thread exception saving group photo, try to keep going." + e);
            }
            //wait for 2 minutes
            try {
                // A fixed two-minute pause between passes, on top of any back-off sleeps above; an
                // interrupt here ends the loop.
                Thread.sleep(120000);
            } catch (Exception e) {
                keepGoing = false;
            }

        }
    }

}
