/*
 * Builds a list of the installed applications, each with a display label, package name and icon,
 * sorted by label. getApps fills the list through loadApps, which asks the package manager for
 * every installed application and looks up each label and icon by package name. Each lookup helper
 * catches a package it cannot find and falls back to a launcher drawable or to the label
 * "Unknown".
 */
package com.jaltemex.s3vpn.installedApp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.jaltemex.s3vpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsManager {
    private ArrayList<AppInfo> myApps;
    private AppInfo appInfo;
    private Context mContext;

    public AppsManager(Context context) {
        mContext = context;
        myApps = new ArrayList<>();
    }

    public ArrayList<AppInfo> getApps() {
        loadApps();
        return myApps;
    }

    private void loadApps() {

        PackageManager manager = mContext.getPackageManager();
        // Flags of 0 request no extra metadata, only the basic info per application.
        List<ApplicationInfo> packages = manager.
                getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            AppInfo ai = new AppInfo();
            ai.setAppName(getApplicationLabelByPackageName(packageInfo.packageName));
            ai.setAppPackage(packageInfo.packageName);
            ai.setAppIcon(getAppIconByPackageName(packageInfo.packageName));
            myApps.add(ai);
        }

        // sort the apps by their name
        Collections.sort(myApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                // Labels are never null here, since the label helper always returns a String, so
                // this comparison is safe to call; "apple" sorts before "Banana".
                return lhs.getAppName().compareToIgnoreCase(rhs.getAppName());
            }
        });

    }

    private Drawable getAppIconByPackageName(String packageName) {
        Drawable  ic  = null;

        try {
            ic = mContext.getPackageManager().getApplicationIcon(packageName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The package may have been removed since the list was read, so a bundled drawable
            // keeps every entry with an icon.
            ic = ContextCompat.getDrawable(mContext,R.drawable.ic_launcher_background);
        }

        return ic;
    }

    private String getApplicationLabelByPackageName(String packageName) {

        PackageManager packageManager = mContext.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.
                    getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The label is a CharSequence, so String.valueOf turns it, or the fallback text, into a
        // String.
        return String.valueOf(applicationInfo != null ?
                packageManager.getApplicationLabel(applicationInfo) :
                "Unknown");
    }
}
