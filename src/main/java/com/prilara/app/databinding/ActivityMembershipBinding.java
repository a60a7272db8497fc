/*
 * Binds the activity_membership layout: bind finds each required child by ID, throws at the first
 * one missing, and otherwise builds an object holding the CoordinatorLayout root and typed
 * references to its children. The two inflate methods inflate that layout and then call bind on
 * the result, so both ways in pass through the same checks.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.prilara.app.R;

/**
 * Created only by bind through the private constructor, so every field is non-null and fixed from
 * then on. It holds views, not state: the plan the user chose lives in the radio views themselves.
 */
public final class ActivityMembershipBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnFreeUpgrade;

  @NonNull
  public final MaterialButton btnPayAlipay;

  @NonNull
  public final MaterialButton btnPayPaypal;

  @NonNull
  public final MaterialButton btnPayWechat;

  /**
   * planGroup and the three plan buttons are separate lookups from rootView. The binding itself
   * therefore does not require the buttons to sit inside the group.
   */
  @NonNull
  public final RadioGroup planGroup;

  @NonNull
  public final RadioButton planPro;

  @NonNull
  public final RadioButton planStandard;

  @NonNull
  public final RadioButton planTrial;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textMembershipStatus;

  @NonNull
  public final TextView textPaypalHint;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMembershipBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnFreeUpgrade, @NonNull MaterialButton btnPayAlipay,
      @NonNull MaterialButton btnPayPaypal, @NonNull MaterialButton btnPayWechat,
      @NonNull RadioGroup planGroup, @NonNull RadioButton planPro,
      @NonNull RadioButton planStandard, @NonNull RadioButton planTrial,
      @NonNull ProgressBar progress, @NonNull TextView textMembershipStatus,
      @NonNull TextView textPaypalHint, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnFreeUpgrade = btnFreeUpgrade;
    this.btnPayAlipay = btnPayAlipay;
    this.btnPayPaypal = btnPayPaypal;
    this.btnPayWechat = btnPayWechat;
    this.planGroup = planGroup;
    this.planPro = planPro;
    this.planStandard = planStandard;
    this.planTrial = planTrial;
    this.progress = progress;
    this.textMembershipStatus = textMembershipStatus;
    this.textPaypalHint = textPaypalHint;
    this.toolbar = toolbar;
  }

  /**
   * Returns the root given to bind, already cast to CoordinatorLayout.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the root carries no
   * parent layout parameters.
   */
  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent fails at addView. The inflater itself is always told
   * not to attach, and addView does the attaching after inflation.
   */
  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_membership, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws a ClassCastException if rootView is not a CoordinatorLayout. Otherwise it throws a
   * NullPointerException naming the first missing ID.
   */
  @NonNull
  public static ActivityMembershipBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A break leaves id at the failed lookup's ID. For example, if only progress is missing, the
    // message names progress, even if lookups after it would also fail.
    missingId: {
      id = R.id.btn_free_upgrade;
      MaterialButton btnFreeUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeUpgrade == null) {
        break missingId;
      }

      id = R.id.btn_pay_alipay;
      MaterialButton btnPayAlipay = ViewBindings.findChildViewById(rootView, id);
      if (btnPayAlipay == null) {
        break missingId;
      }

      id = R.id.btn_pay_paypal;
      MaterialButton btnPayPaypal = ViewBindings.findChildViewById(rootView, id);
      if (btnPayPaypal == null) {
        break missingId;
      }

      id = R.id.btn_pay_wechat;
      MaterialButton btnPayWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnPayWechat == null) {
        break missingId;
      }

      // Must be a RadioGroup; a view of another class with this ID fails the cast at the
      // assignment rather than being treated as missing.
      id = R.id.plan_group;
      RadioGroup planGroup = ViewBindings.findChildViewById(rootView, id);
      if (planGroup == null) {
        break missingId;
      }

      id = R.id.plan_pro;
      RadioButton planPro = ViewBindings.findChildViewById(rootView, id);
      if (planPro == null) {
        break missingId;
      }

      id = R.id.plan_standard;
      RadioButton planStandard = ViewBindings.findChildViewById(rootView, id);
      if (planStandard == null) {
        break missingId;
      }

      id = R.id.plan_trial;
      RadioButton planTrial = ViewBindings.findChildViewById(rootView, id);
      if (planTrial == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.text_membership_status;
      TextView textMembershipStatus = ViewBindings.findChildViewById(rootView, id);
      if (textMembershipStatus == null) {
        break missingId;
      }

      id = R.id.text_paypal_hint;
      TextView textPaypalHint = ViewBindings.findChildViewById(rootView, id);
      if (textPaypalHint == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The order of the arguments must match the
      // constructor's parameters.
      return new ActivityMembershipBinding((CoordinatorLayout) rootView, btnFreeUpgrade,
          btnPayAlipay, btnPayPaypal, btnPayWechat, planGroup, planPro, planStandard, planTrial,
          progress, textMembershipStatus, textPaypalHint, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
