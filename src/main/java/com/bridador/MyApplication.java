package com.bridador;

import android.app.Application;

import com.bridador.di.AppContainer;

/**
 * Builds the shared AppContainer once per process. Activities, fragments and the overlay service
 * read the public field directly.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, before any Activity or Service is created, so readers never see null.
     * Building it also creates the SessionManager that MainActivity's static logout observer
     * needs.
     */
    public AppContainer appContainer;

    @Override
    public void onCreate() {
        super.onCreate();
        appContainer = new AppContainer(this);
    }
}
