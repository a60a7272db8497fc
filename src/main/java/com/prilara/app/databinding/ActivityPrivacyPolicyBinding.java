/*
 * Binds six rows and a toolbar of the privacy policy layout to typed fields under its LinearLayout
 * root. inflate creates the views and bind checks them. bind searches the ids one by one beneath
 * the root, and all seven must be found before a binding exists. Otherwise it throws a
 * NullPointerException that names the first absent id.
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
 * Typed references to the views of activity_privacy_policy.
 */
public final class ActivityPrivacyPolicyBinding implements ViewBinding {
  /**
   * The root is private and returned only by getRoot; the public fields are the children that bind
   * located.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowDataDeletion;

  @NonNull
  public final LinearLayout rowDataExport;

  @NonNull
  public final LinearLayout rowDataUsage;

  /**
   * The id name row_delete_account is also used by the account security binding. Each bind
   * searches only below its own root, so the two never pick up each other's view.
   */
  @NonNull
  public final LinearLayout rowDeleteAccount;

  @NonNull
  public final LinearLayout rowPrivacyPolicy;

  @NonNull
  public final LinearLayout rowUserAgreement;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor stores references only; bind is the single caller and has already checked
   * every argument.
   */
  private ActivityPrivacyPolicyBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rowDataDeletion, @NonNull LinearLayout rowDataExport,
      @NonNull LinearLayout rowDataUsage, @NonNull LinearLayout rowDeleteAccount,
      @NonNull LinearLayout rowPrivacyPolicy, @NonNull LinearLayout rowUserAgreement,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.rowDataDeletion = rowDataDeletion;
    this.rowDataExport = rowDataExport;
    this.rowDataUsage = rowDataUsage;
    this.rowDeleteAccount = rowDeleteAccount;
    this.rowPrivacyPolicy = rowPrivacyPolicy;
    this.rowUserAgreement = rowUserAgreement;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and attaches nothing; the caller adds the root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build matching layout params, while false defers the add to
    // the explicit addView below.
    View root = inflater.inflate(R.layout.activity_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Since addView comes first, a missing view throws with the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it holds the id of the view that was
    // missing.
    int id;
    // A break jumps past the return to the error lines after the block, skipping the constructor
    // call.
    missingId: {
      id = R.id.row_data_deletion;
      LinearLayout rowDataDeletion = ViewBindings.findChildViewById(rootView, id);
      if (rowDataDeletion == null) {
        break missingId;
      }

      id = R.id.row_data_export;
      LinearLayout rowDataExport = ViewBindings.findChildViewById(rootView, id);
      if (rowDataExport == null) {
        break missingId;
      }

      id = R.id.row_data_usage;
      LinearLayout rowDataUsage = ViewBindings.findChildViewById(rootView, id);
      if (rowDataUsage == null) {
        break missingId;
      }

      id = R.id.row_delete_account;
      LinearLayout rowDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowDeleteAccount == null) {
        break missingId;
      }

      id = R.id.row_privacy_policy;
      LinearLayout rowPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.row_user_agreement;
      LinearLayout rowUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (rowUserAgreement == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; any other top element throws
      // ClassCastException.
      return new ActivityPrivacyPolicyBinding((LinearLayout) rootView, rowDataDeletion,
          rowDataExport, rowDataUsage, rowDeleteAccount, rowPrivacyPolicy, rowUserAgreement,
          toolbar);
    }
    // The resource name makes the message readable, for example ending with
    // "id/row_user_agreement" when that row is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
