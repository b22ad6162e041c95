package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Stand-in for the permissions library's (com.nabinbhandari.android.permissions) Permissions,
 * written from this app's calls. check answers onGranted at once when everything is granted.
 * Otherwise it asks Android for the missing permissions from the activity; the system's
 * permission dialog pauses the activity, and when the activity resumes the handler is answered
 * from what is granted then. This stand-in shows no dialogs of its own, so the rationale and the
 * Options do not change what happens.
 */
public class Permissions {

    private static final int REQUEST_CODE = 6937;

    public static class Options {

        public Options sendDontAskAgainToSettings(boolean send) {
            return this;
        }

        public Options setRationaleDialogTitle(String title) {
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            return this;
        }
    }

    public static void check(Context context, final String[] permissions, String rationale, Options options, final PermissionHandler handler) {
        ArrayList<String> denied = denied(context, permissions);
        if (denied.isEmpty()) {
            handler.onGranted();
            return;
        }
        if (!(context instanceof Activity)) {
            handler.onDenied(context, denied);
            return;
        }
        final Activity activity = (Activity) context;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean paused;

            @Override
            public void onActivityPaused(Activity a) {
                paused |= a == activity;
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity && paused) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    ArrayList<String> stillDenied = denied(activity, permissions);
                    if (stillDenied.isEmpty()) {
                        handler.onGranted();
                    } else {
                        handler.onDenied(activity, stillDenied);
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), REQUEST_CODE);
    }

    private static ArrayList<String> denied(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
