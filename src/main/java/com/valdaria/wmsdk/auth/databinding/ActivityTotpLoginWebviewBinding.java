/*
 * View binding for the activity_totp_login_webview layout. It inflates the layout and resolves the
 * close button, web view and wrapper layout by id. The binding is built only when all three are
 * present. Otherwise a NullPointerException names the first id that was not found.
 */
package com.valdaria.wmsdk.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.valdaria.wmsdk.auth.R;

import gualrdi.NativeBridge;

public final class ActivityTotpLoginWebviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final WebView totpWebView;

  @NonNull
  public final ConstraintLayout wrapperWebView;

  /**
   * Reached only from bind, after all three lookups have returned non-null views.
   */
  private ActivityTotpLoginWebviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button closeButton, @NonNull WebView totpWebView,
      @NonNull ConstraintLayout wrapperWebView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.totpWebView = totpWebView;
    this.wrapperWebView = wrapperWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTotpLoginWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // A parentless inflate that attaches to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTotpLoginWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. Attaching happens explicitly and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_totp_login_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTotpLoginWebviewBinding bind(@NonNull View rootView) {
    int id;
    // A break from inside this labeled block skips the constructor and goes to the error path with
    // id still set.
    missingId: {
      id = R.id.closeButton;
      Button closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      // Checked only after closeButton is found. If it is missing, the reported id is
      // totp_web_view, and wrapper_web_view is not looked up.
      id = R.id.totp_web_view;
      WebView totpWebView = rootView.findViewById(id);
      if (totpWebView == null) {
        break missingId;
      }

      id = R.id.wrapper_web_view;
      ConstraintLayout wrapperWebView = rootView.findViewById(id);
      if (wrapperWebView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws.
      return new ActivityTotpLoginWebviewBinding((ConstraintLayout) rootView, closeButton,
          totpWebView, wrapperWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception text is a prefix from NativeBridge joined to the package:type/entry name of
    // the missing id.
    throw new NullPointerException(NativeBridge.getString(0x35A).concat(missingId));
  }
}
