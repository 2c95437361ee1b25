package com.unity3d.player.a;

/**
 * Stand-in for the Unity engine's runnable that d posts when a permission request ends without a
 * result: reports every requested name as denied to d's callbacks.
 */
final class b implements Runnable {
    private final d fragment;
    private final String[] permissionNames;

    b(d fragment, String[] permissionNames) {
        this.fragment = fragment;
        this.permissionNames = permissionNames;
    }

    @Override
    public void run() {
        for (String name : permissionNames) {
            fragment.a.onPermissionDenied(name);
        }
    }
}
