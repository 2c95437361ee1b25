package com.facebook

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl
import gualrdi.NativeBridge

/**
 * Interface for management of login/share/app invite callbacks.
 */
public interface CallbackManager {
  public data class ActivityResultParameters(
    val requestCode: Int,
    val resultCode: Int,
    val data: Intent?,
  ) {
    /**
     * The prefix comes from NativeBridge.getString(706); the three fields follow it in declaration
     * order, and the text ends with ")".
     */
    override fun toString(): String {
      return NativeBridge.getString(706) + requestCode + ", resultCode=" + resultCode + ", data=" +
        data + ")"
    }
  }

  /**
   * Method to call from onActivityResult() implementation of the activity that called
   * a login/share/app invite method.
   */
  public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
  public object Factory {
    /**
     * Lets Java call CallbackManager.Factory.create() directly, without going through INSTANCE.
     */
    @JvmStatic
    public fun create(): CallbackManager = CallbackManagerImpl()
  }
}
