package com.jaltemex.s3vpn.installedApp;

import android.graphics.drawable.Drawable;

/**
 * One installed app: label, package name and icon. selected starts true, meaning the app goes
 * through the VPN; an app switched off is left out of the tunnel.
 */
public class AppInfo {
    private String appName;
    private String appPackage;
    private Drawable appIcon;
    private boolean selected = true;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
