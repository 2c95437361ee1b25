/*
 * Requests Android runtime permissions through a Fragment and reports each outcome to an
 * IPermissionRequestCallbacks. onCreate asks for the names stored in its arguments. The system's
 * answer arrives in onRequestPermissionsResult, which either calls the modal-wait callback
 * directly or posts runnables b and c to the looper captured at construction. After a matching
 * result the fragment removes itself from its activity.
 */
package com.unity3d.player.a;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPermissions;

import gualrdi.NativeBridge;

public class d extends Fragment {

    final IPermissionRequestCallbacks a;

    private final Activity b;
    /**
     * Looper of the constructing thread; it is null if that thread has no looper, and then the
     * null checks below skip every callback.
     */
    private final Looper c;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored, and the fragment stays attached.
        if (requestCode != 96489) {
            return;
        }
        // With an empty result, the names are reread from the arguments: the modal callback is
        // told each was denied, otherwise runnable b receives them.
        if (permissions.length == 0) {
            if (this.a != null && b != null && c != null) {
                String[] permissionNames = getArguments().getStringArray("PermissionNames");
                if (this.a instanceof UnityPermissions.ModalWaitForPermissionResponse) {
                    for (String permissionName : permissionNames) {
                        this.a.onPermissionDenied(permissionName);
                    }
                } else {
                    new Handler(c).post(new b(this, permissionNames));
                }
            }
        } else {
            // The loop stops at the shorter array, so two names with one grant result produce one
            // callback.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                int result = grantResults[i];
                if (this.a != null && b != null && c != null) {
                    if (this.a instanceof UnityPermissions.ModalWaitForPermissionResponse) {
                        this.a.onPermissionGranted(permissions[i]);
                    } else {
                        String s = permissions[i] == null ? "<null>" : permissions[i];
                        final IPermissionRequestCallbacks iPermissionRequestCallbacks = this.a;
                        final String permissionName = s;
                        final int grantResult = grantResults[i];
                        // The rationale flag is read from the activity here, before posting, and
                        // travels to runnable c with the name and result.
                        new Handler(c).post(new c(this, iPermissionRequestCallbacks, permissionName, grantResult, b.shouldShowRequestPermissionRationale(permissionName)));
                    }
                }
            }
        }
        // Every matching request code reaches this removal, whether or not the arrays were empty.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    public d(Activity activity, IPermissionRequestCallbacks iPermissionRequestCallbacks) {
        this.a = iPermissionRequestCallbacks;
        this.b = activity;
        this.c = Looper.myLooper();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestPermissions(getArguments().getStringArray(NativeBridge.getString(964)), 96489);
    }
}
