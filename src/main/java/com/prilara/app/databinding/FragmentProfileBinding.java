/*
 * Binds the views of the fragment_profile layout to typed fields. Both inflate overloads inflate
 * that layout and pass its root to bind, and bind is the only caller of the constructor. bind
 * checks fifteen ids in a fixed order and builds the binding only when all of them are present.
 * Otherwise it throws with the resource name of the first absent id.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilara.app.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * A CoordinatorLayout because bind casts the root to that type; getRoot returns it as is.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Typed as TextView even though its name starts with btn, so only TextView members are reachable
   * through this field.
   */
  @NonNull
  public final TextView btnEditProfile;

  @NonNull
  public final ImageButton btnNotifications;

  @NonNull
  public final Button btnOpenMembership;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final CardView cardProfile;

  @NonNull
  public final ImageView imgAvatar;

  @NonNull
  public final LinearLayout rowDeviceManagement;

  @NonNull
  public final LinearLayout rowLanguage;

  @NonNull
  public final LinearLayout rowLogout;

  @NonNull
  public final LinearLayout rowNotificationsPermissions;

  @NonNull
  public final LinearLayout rowPrivacyPolicy;

  @NonNull
  public final TextView textCurrentLanguage;

  @NonNull
  public final TextView textMembership;

  @NonNull
  public final TextView textNickname;

  @NonNull
  public final TextView textUid;

  /**
   * Private and reached only from bind once every view is found, so every field is non-null.
   */
  private FragmentProfileBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView btnEditProfile, @NonNull ImageButton btnNotifications,
      @NonNull Button btnOpenMembership, @NonNull ImageButton btnSettings,
      @NonNull CardView cardProfile, @NonNull ImageView imgAvatar,
      @NonNull LinearLayout rowDeviceManagement, @NonNull LinearLayout rowLanguage,
      @NonNull LinearLayout rowLogout, @NonNull LinearLayout rowNotificationsPermissions,
      @NonNull LinearLayout rowPrivacyPolicy, @NonNull TextView textCurrentLanguage,
      @NonNull TextView textMembership, @NonNull TextView textNickname, @NonNull TextView textUid) {
    this.rootView = rootView;
    this.btnEditProfile = btnEditProfile;
    this.btnNotifications = btnNotifications;
    this.btnOpenMembership = btnOpenMembership;
    this.btnSettings = btnSettings;
    this.cardProfile = cardProfile;
    this.imgAvatar = imgAvatar;
    this.rowDeviceManagement = rowDeviceManagement;
    this.rowLanguage = rowLanguage;
    this.rowLogout = rowLogout;
    this.rowNotificationsPermissions = rowNotificationsPermissions;
    this.rowPrivacyPolicy = rowPrivacyPolicy;
    this.textCurrentLanguage = textCurrentLanguage;
    this.textMembership = textMembership;
    this.textNickname = textNickname;
    this.textUid = textUid;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing. The root gets no LayoutParams from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept false so the inflater returns the layout root, which bind needs, rather
    // than the parent.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException, so a parent is
    // required only when attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Example: if btn_edit_profile through card_profile are found and img_avatar is not, id
      // holds R.id.img_avatar when the break happens. The remaining nine lookups are skipped, and
      // the message names img_avatar.
      id = R.id.btn_edit_profile;
      // The typed assignment means a view under this id that is not a TextView fails with
      // ClassCastException here rather than at the null check.
      TextView btnEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnEditProfile == null) {
        break missingId;
      }

      id = R.id.btn_notifications;
      ImageButton btnNotifications = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifications == null) {
        break missingId;
      }

      id = R.id.btn_open_membership;
      Button btnOpenMembership = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMembership == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.card_profile;
      CardView cardProfile = ViewBindings.findChildViewById(rootView, id);
      if (cardProfile == null) {
        break missingId;
      }

      id = R.id.img_avatar;
      ImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.row_device_management;
      LinearLayout rowDeviceManagement = ViewBindings.findChildViewById(rootView, id);
      if (rowDeviceManagement == null) {
        break missingId;
      }

      id = R.id.row_language;
      LinearLayout rowLanguage = ViewBindings.findChildViewById(rootView, id);
      if (rowLanguage == null) {
        break missingId;
      }

      id = R.id.row_logout;
      LinearLayout rowLogout = ViewBindings.findChildViewById(rootView, id);
      if (rowLogout == null) {
        break missingId;
      }

      id = R.id.row_notifications_permissions;
      LinearLayout rowNotificationsPermissions = ViewBindings.findChildViewById(rootView, id);
      if (rowNotificationsPermissions == null) {
        break missingId;
      }

      id = R.id.row_privacy_policy;
      LinearLayout rowPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.text_current_language;
      TextView textCurrentLanguage = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentLanguage == null) {
        break missingId;
      }

      id = R.id.text_membership;
      TextView textMembership = ViewBindings.findChildViewById(rootView, id);
      if (textMembership == null) {
        break missingId;
      }

      id = R.id.text_nickname;
      TextView textNickname = ViewBindings.findChildViewById(rootView, id);
      if (textNickname == null) {
        break missingId;
      }

      id = R.id.text_uid;
      TextView textUid = ViewBindings.findChildViewById(rootView, id);
      if (textUid == null) {
        break missingId;
      }

      // The cast of the root runs after all fifteen checks, so a root of the wrong type raises
      // ClassCastException even when every child is present.
      return new FragmentProfileBinding((CoordinatorLayout) rootView, btnEditProfile,
          btnNotifications, btnOpenMembership, btnSettings, cardProfile, imgAvatar,
          rowDeviceManagement, rowLanguage, rowLogout, rowNotificationsPermissions,
          rowPrivacyPolicy, textCurrentLanguage, textMembership, textNickname, textUid);
    }
    // The message carries package, type and entry, for example "com.prilara.app:id/text_uid" when
    // text_uid is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws rather than returning null, so a partly filled binding never reaches the
    // caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
