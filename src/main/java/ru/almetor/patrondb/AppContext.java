package ru.almetor.patrondb;

import android.app.Application;

/**
 * The application. get() gives the running instance to code that has no Context of its own.
 */
public class AppContext extends Application {
    private static AppContext instance;

    public static AppContext get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
