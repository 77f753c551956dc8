// Stand-in for the Grant library's PermissionsResultAction, which no registry reachable here
// serves: the callback that PermissionsManager reports permission results to.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
