/*
 * Keeps the process-wide application instance so other classes can reach a context through static
 * calls, and on start prepares preferences, the file downloader and the alarm manager before
 * enabling the alarm broadcast receiver.
 */
package com.welrivex.parentalarm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class AlarmApplication extends Application {

    private static AlarmApplication INSTANCE;
    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static AlarmApplication getInstance() {
        return INSTANCE;
    }

    private static final String APPNAME   = "llalarm";
    public String getStorageDir() {

        final String root = Environment.getExternalStorageDirectory() + File.separator + APPNAME;
        // mkdirs returns false both when the folder already exists and when it can't be made, so
        // the result is only logged and the path is returned either way.
        boolean result = new File(root).mkdirs();
        Log.e("", "result :"+result);
        return root;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because getContext() reads INSTANCE, and every init call below reaches it.
        INSTANCE = this;
        GlobalPreference.getInstance().init(this);
        FileDownloader.init(AlarmApplication.getContext());
        // Runs after GlobalPreference.init because it loads the stored alarms and templates from
        // there.
        AlarmManagerImpl.getInstance().init();

        //Enable receiver of alarm
        ComponentName receiver = new ComponentName(AlarmApplication.getContext(), AlarmReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
