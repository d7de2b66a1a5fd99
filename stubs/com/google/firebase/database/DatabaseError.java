/*
 * Replacement for the Firebase Realtime Database (com.google.firebase:firebase-database, not
 * served). The in-memory tree refuses no read, so nothing makes one of these.
 */
package com.google.firebase.database;

public class DatabaseError {
}
