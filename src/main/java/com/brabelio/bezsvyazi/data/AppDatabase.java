/*
 * Builds one Room database for the history table on first use and hands that same instance to
 * every later getDatabase call.
 */
package com.brabelio.bezsvyazi.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The history database. Written in Java so that javac runs Room's processor over it.
 */
@Database(entities = {HistoryEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract HistoryDao historyDao();

    public static AppDatabase getDatabase(Context context) {
        // The volatile field lets this unlocked check skip the lock once the database exists, and
        // the second check inside the lock stops two threads from both building it.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
                }
            }
        }
        return instance;
    }
}
