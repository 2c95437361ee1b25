/*
 * View binding for the activity_login layout. inflate builds the view tree, and bind looks up the
 * nine required children by id in a fixed order. bind fails with a NullPointerException that names
 * the first id it cannot find. The finished object keeps the root plus those children, so callers
 * reach them without further lookups.
 */
package com.valdaria.wmsdk.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.valdaria.wmsdk.auth.R;

import gualrdi.NativeBridge;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnCancelLogin;

  @NonNull
  public final ConstraintLayout btnLoginApple;

  @NonNull
  public final ConstraintLayout btnLoginFacebook;

  @NonNull
  public final ConstraintLayout btnLoginGoogle;

  @NonNull
  public final ConstraintLayout btnLoginGuest;

  @NonNull
  public final ConstraintLayout btnLoginKakao;

  @NonNull
  public final ConstraintLayout loginButtonList;

  @NonNull
  public final ConstraintLayout loginTitleView;

  @NonNull
  public final ImageView logoImage;

  /**
   * Private constructor: only bind creates instances, and only after every lookup has succeeded.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnCancelLogin, @NonNull ConstraintLayout btnLoginApple,
      @NonNull ConstraintLayout btnLoginFacebook, @NonNull ConstraintLayout btnLoginGoogle,
      @NonNull ConstraintLayout btnLoginGuest, @NonNull ConstraintLayout btnLoginKakao,
      @NonNull ConstraintLayout loginButtonList, @NonNull ConstraintLayout loginTitleView,
      @NonNull ImageView logoImage) {
    this.rootView = rootView;
    this.btnCancelLogin = btnCancelLogin;
    this.btnLoginApple = btnLoginApple;
    this.btnLoginFacebook = btnLoginFacebook;
    this.btnLoginGoogle = btnLoginGoogle;
    this.btnLoginGuest = btnLoginGuest;
    this.btnLoginKakao = btnLoginKakao;
    this.loginButtonList = loginButtonList;
    this.loginTitleView = loginTitleView;
    this.logoImage = logoImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets its layout params apply while attaching is left to the next step. A
    // true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Holds the id being tried, so the failure path can name it.
    int id;
    // Any break leaves this block for the error code below. Falling through to the return means
    // all nine views were found.
    missingId: {
      id = R.id.btn_cancel_login;
      ImageView btnCancelLogin = rootView.findViewById(id);
      if (btnCancelLogin == null) {
        break missingId;
      }

      // Each lookup runs only if every earlier one succeeded. For example, if btn_login_google is
      // absent, the message names it and the guest, kakao, list, title and logo lookups never run.
      id = R.id.btn_login_apple;
      ConstraintLayout btnLoginApple = rootView.findViewById(id);
      if (btnLoginApple == null) {
        break missingId;
      }

      id = R.id.btn_login_facebook;
      ConstraintLayout btnLoginFacebook = rootView.findViewById(id);
      if (btnLoginFacebook == null) {
        break missingId;
      }

      id = R.id.btn_login_google;
      ConstraintLayout btnLoginGoogle = rootView.findViewById(id);
      if (btnLoginGoogle == null) {
        break missingId;
      }

      id = R.id.btn_login_guest;
      ConstraintLayout btnLoginGuest = rootView.findViewById(id);
      if (btnLoginGuest == null) {
        break missingId;
      }

      id = R.id.btn_login_kakao;
      ConstraintLayout btnLoginKakao = rootView.findViewById(id);
      if (btnLoginKakao == null) {
        break missingId;
      }

      id = R.id.login_button_list;
      ConstraintLayout loginButtonList = rootView.findViewById(id);
      if (loginButtonList == null) {
        break missingId;
      }

      id = R.id.login_title_view;
      ConstraintLayout loginTitleView = rootView.findViewById(id);
      if (loginTitleView == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = rootView.findViewById(id);
      if (logoImage == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ConstraintLayout; any other root type raises
      // ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnCancelLogin, btnLoginApple,
          btnLoginFacebook, btnLoginGoogle, btnLoginGuest, btnLoginKakao, loginButtonList,
          loginTitleView, logoImage);
    }
    // getResourceName returns the full package:type/entry form of the id.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is a prefix from NativeBridge followed by the missing resource name.
    throw new NullPointerException(NativeBridge.getString(0x5F1).concat(missingId));
  }
}
