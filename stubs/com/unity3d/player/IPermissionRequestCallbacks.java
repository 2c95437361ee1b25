package com.unity3d.player;

/**
 * Stand-in for the Unity engine's IPermissionRequestCallbacks: the game's answers to a permission
 * request, one call per permission name.
 */
public interface IPermissionRequestCallbacks {
    void onPermissionGranted(String permissionName);

    void onPermissionDenied(String permissionName);

    void onPermissionDeniedAndDontAskAgain(String permissionName);
}
