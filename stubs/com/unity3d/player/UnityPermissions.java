package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPermissions: holds the callbacks a caller waits on until a
 * permission request is answered.
 */
public final class UnityPermissions {
    private UnityPermissions() {
    }

    /** Callbacks that only mark the request as answered; the caller reads the permission state itself. */
    public static class ModalWaitForPermissionResponse implements IPermissionRequestCallbacks {
        public volatile boolean answered = false;

        @Override
        public void onPermissionGranted(String permissionName) {
            answered = true;
        }

        @Override
        public void onPermissionDenied(String permissionName) {
            answered = true;
        }

        @Override
        public void onPermissionDeniedAndDontAskAgain(String permissionName) {
            answered = true;
        }
    }
}
