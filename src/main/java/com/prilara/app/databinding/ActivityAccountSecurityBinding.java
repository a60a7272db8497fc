/*
 * Gives typed access to four views of the account security layout below its LinearLayout root.
 * Both inflate overloads inflate the layout and pass the root to bind. bind looks up each view by
 * id and either builds the binding or throws an exception naming the first id it could not find.
 * No binding with a missing view can therefore exist.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilara.app.R;

/**
 * Typed references to the views of activity_account_security.
 */
public final class ActivityAccountSecurityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowBindPhone;

  @NonNull
  public final LinearLayout rowChangePassword;

  @NonNull
  public final LinearLayout rowDeleteAccount;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private, so instances come only from bind, after every lookup has
   * succeeded.
   */
  private ActivityAccountSecurityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rowBindPhone, @NonNull LinearLayout rowChangePassword,
      @NonNull LinearLayout rowDeleteAccount, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.rowBindPhone = rowBindPhone;
    this.rowChangePassword = rowChangePassword;
    this.rowDeleteAccount = rowDeleteAccount;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout params from parent without adding
    // the view. The view is added by hand below only when attachToParent is set.
    View root = inflater.inflate(R.layout.activity_account_security, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSecurityBinding bind(@NonNull View rootView) {
    // Each step stores its id before the lookup. When a break leaves the block, id still names the
    // view that was not found.
    int id;
    missingId: {
      id = R.id.row_bind_phone;
      LinearLayout rowBindPhone = ViewBindings.findChildViewById(rootView, id);
      if (rowBindPhone == null) {
        break missingId;
      }

      id = R.id.row_change_password;
      LinearLayout rowChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (rowChangePassword == null) {
        break missingId;
      }

      id = R.id.row_delete_account;
      LinearLayout rowDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowDeleteAccount == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root type
      // throws ClassCastException here.
      return new ActivityAccountSecurityBinding((LinearLayout) rootView, rowBindPhone,
          rowChangePassword, rowDeleteAccount, toolbar);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
