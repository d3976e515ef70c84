/*
 * Creates the shared database helper instance once, when the application process starts.
 */
package com.ks.pl_wristband;

import android.app.Application;

import com.ks.pl_wristband.db.DBOpenHelper;

public class MyApplication extends Application{

    @Override
    public void onCreate() {

        super.onCreate();

        DBOpenHelper.createInstance(getApplicationContext());
    }
}
