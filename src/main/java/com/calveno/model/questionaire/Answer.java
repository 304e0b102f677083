/*
 * Holds one questionnaire answer read from a Cursor row, with plain accessors, and serializes it
 * to JSON for sending. The constructor fills every field except saveLocal.
 */
package com.calveno.model.questionaire;

import android.database.Cursor;

import java.util.TimeZone;

import org.json.JSONObject;

public class Answer {

    int answerId;
    int questionId;
    long scanDate;
    String md5;
    String answer;
    boolean sent;
    boolean saveLocal;

    public Answer(Cursor cur) {
        answerId = cur.getInt(cur.getColumnIndex("Id"));
        questionId = cur.getInt(cur.getColumnIndex("QuestionID"));
        scanDate = cur.getLong(cur.getColumnIndex("ScanDate"));
        md5 = cur.getString(cur.getColumnIndex("MD5"));
        answer = cur.getString(cur.getColumnIndex("Answer"));
        // Sent is stored as an integer, and any nonzero value reads as true.
        sent = cur.getInt(cur.getColumnIndex("Sent")) != 0;
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public long getScanDate() {
        return scanDate;
    }

    public void setScanDate(long scanDate) {
        this.scanDate = scanDate;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * Sends only ScanDate, QuestionId, Answer and Md5, so the Id and the sent flag stay local.
     * Returns null if building the JSON throws.
     */
    public String toJson() {
        try {
            JSONObject jsonscan = new JSONObject();

            // Adds the zone offset at that instant to turn UTC milliseconds into local wall-clock
            // milliseconds. At UTC+2, for example, it adds 7,200,000.
            long offset = TimeZone.getDefault().getOffset(scanDate);
            jsonscan.put("ScanDate", scanDate+offset);
            jsonscan.put("QuestionId", questionId);
            jsonscan.put("Answer", answer);
            jsonscan.put("Md5", md5);

            return jsonscan.toString();

        } catch (Exception ex) {
        }

        return null;
    }
}
