/*
 * Stand-in for com.google.firebase.database.DatabaseError (firebase-database, not served): why a
 * write to the stand-in database server failed.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
