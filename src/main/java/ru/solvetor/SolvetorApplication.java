/*
 * Application subclass whose onCreate only calls the superclass, adding no startup work.
 */
package ru.solvetor;

import android.app.Application;

public class SolvetorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
