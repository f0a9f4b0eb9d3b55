package com.bridador.data.local;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.bridador.data.local.dao.EventDao;
import com.bridador.data.local.dao.MapObjectDao;
import com.bridador.data.local.dao.RoadDao;
import com.bridador.data.local.dao.UserDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Room database: users, events, map_objects and roads. No annotation processor runs, so
 * Room.databaseBuilder finds the hand-written AppDatabase_Impl by name, and that class holds the
 * schema.
 */
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "bridador.db";

    private static volatile AppDatabase instance;

    /**
     * One thread, so queued work runs one task at a time in submission order. The warning engine's
     * state machine is not thread-safe and relies on a sync queued before a scan finishing first.
     * Tasks here block on the network and on Room, so nothing may wait on this executor from inside
     * one of its own tasks; Room's own queries run on Room's executors, never on this one.
     */
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "bridador-db");
        // A daemon thread never keeps a host JVM alive on its own; on a phone the flag changes
        // nothing.
        thread.setDaemon(true);
        return thread;
    });

    public abstract UserDao userDao();

    public abstract EventDao eventDao();

    public abstract MapObjectDao mapObjectDao();

    public abstract RoadDao roadDao();

    /**
     * One instance per process; only the application context is kept.
     */
    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
