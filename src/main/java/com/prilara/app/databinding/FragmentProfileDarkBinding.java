/*
 * Binds the views of the dark profile layout into one object, so callers reach each view through a
 * typed field instead of looking it up by ID. The inflate overloads create the view tree and pass
 * it to bind. Bind looks up all nineteen child views in a fixed order and either returns a binding
 * with every field set or throws, naming the first ID it could not find. The root is cast to
 * CoordinatorLayout. Every field is final and is set once in the private constructor, so a binding
 * stays tied to the tree it was built from.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilara.app.R;

/** Views bound for {@code fragment_profile_dark.xml}. */
public final class FragmentProfileDarkBinding implements ViewBinding {

    /**
     * Root of the bound tree, kept private and handed out only through getRoot, typed as the
     * layout's root container.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * Typed TextView despite the btn prefix, so the layout element with this ID must be a TextView
     * or a subclass, or the assignment in bind fails.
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
    public final LinearLayout rowAccountSecurity;

    @NonNull
    public final LinearLayout rowDeviceManagement;

    @NonNull
    public final LinearLayout rowLogout;

    @NonNull
    public final LinearLayout rowNotificationsPermissions;

    @NonNull
    public final LinearLayout rowPrivacyPolicy;

    /**
     * The binding only holds the Spinner; it sets no adapter, selection or listener, so the caller
     * must do all of that.
     */
    @NonNull
    public final Spinner spinnerSampleStep;

    /**
     * Both toggles are AppCompat SwitchCompat rather than the platform Switch, and the layout
     * elements must use that class for the typed lookup to succeed.
     */
    @NonNull
    public final SwitchCompat switchOcr;

    @NonNull
    public final SwitchCompat switchWechatDetection;

    @NonNull
    public final TextView textAssetsCount;

    @NonNull
    public final TextView textMembership;

    @NonNull
    public final TextView textNickname;

    @NonNull
    public final TextView textProjectsCount;

    @NonNull
    public final TextView textUid;

    /**
     * Stores references only, with no checks. Bind has already rejected every null before calling
     * this, which is why every parameter can be marked NonNull.
     */
    private FragmentProfileDarkBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView btnEditProfile,
            @NonNull ImageButton btnNotifications, @NonNull Button btnOpenMembership,
            @NonNull ImageButton btnSettings, @NonNull CardView cardProfile, @NonNull ImageView imgAvatar,
            @NonNull LinearLayout rowAccountSecurity, @NonNull LinearLayout rowDeviceManagement,
            @NonNull LinearLayout rowLogout, @NonNull LinearLayout rowNotificationsPermissions,
            @NonNull LinearLayout rowPrivacyPolicy, @NonNull Spinner spinnerSampleStep,
            @NonNull SwitchCompat switchOcr, @NonNull SwitchCompat switchWechatDetection,
            @NonNull TextView textAssetsCount, @NonNull TextView textMembership, @NonNull TextView textNickname,
            @NonNull TextView textProjectsCount, @NonNull TextView textUid) {
        this.rootView = rootView;
        this.btnEditProfile = btnEditProfile;
        this.btnNotifications = btnNotifications;
        this.btnOpenMembership = btnOpenMembership;
        this.btnSettings = btnSettings;
        this.cardProfile = cardProfile;
        this.imgAvatar = imgAvatar;
        this.rowAccountSecurity = rowAccountSecurity;
        this.rowDeviceManagement = rowDeviceManagement;
        this.rowLogout = rowLogout;
        this.rowNotificationsPermissions = rowNotificationsPermissions;
        this.rowPrivacyPolicy = rowPrivacyPolicy;
        this.spinnerSampleStep = spinnerSampleStep;
        this.switchOcr = switchOcr;
        this.switchWechatDetection = switchWechatDetection;
        this.textAssetsCount = textAssetsCount;
        this.textMembership = textMembership;
        this.textNickname = textNickname;
        this.textProjectsCount = textProjectsCount;
        this.textUid = textUid;
    }

    /**
     * Returns the same view object that was passed to bind; no view is created or copied here.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent. The root's layout_ attributes are then not applied, because no
     * parent exists to build LayoutParams from them, and nothing is attached.
     */
    @NonNull
    public static FragmentProfileDarkBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentProfileDarkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when attachToParent is true. The parent is used only to build
        // the root's LayoutParams, and attaching is done below, so root stays the inflated view
        // instead of becoming the parent that inflate would otherwise return.
        View root = inflater.inflate(R.layout.fragment_profile_dark, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentProfileDarkBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so that after a break it still names the view
        // that was not found.
        int id;
        // Labeled block: a failed lookup breaks out to the error path after the block, and the
        // only normal exit is the return at its end. Lookups run in field order, so only the first
        // missing view is reported. For example, if both row_logout and row_privacy_policy are
        // absent, the message names row_logout.
        missingId: {
            id = R.id.btn_edit_profile;
            // The lookup yields null when no view under rootView has this ID. Its generic result
            // takes the variable's type, so a view of another class fails here with
            // ClassCastException.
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

            id = R.id.row_account_security;
            LinearLayout rowAccountSecurity = ViewBindings.findChildViewById(rootView, id);
            if (rowAccountSecurity == null) {
                break missingId;
            }

            id = R.id.row_device_management;
            LinearLayout rowDeviceManagement = ViewBindings.findChildViewById(rootView, id);
            if (rowDeviceManagement == null) {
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

            id = R.id.spinner_sample_step;
            Spinner spinnerSampleStep = ViewBindings.findChildViewById(rootView, id);
            if (spinnerSampleStep == null) {
                break missingId;
            }

            id = R.id.switch_ocr;
            SwitchCompat switchOcr = ViewBindings.findChildViewById(rootView, id);
            if (switchOcr == null) {
                break missingId;
            }

            id = R.id.switch_wechat_detection;
            SwitchCompat switchWechatDetection = ViewBindings.findChildViewById(rootView, id);
            if (switchWechatDetection == null) {
                break missingId;
            }

            id = R.id.text_assets_count;
            TextView textAssetsCount = ViewBindings.findChildViewById(rootView, id);
            if (textAssetsCount == null) {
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

            id = R.id.text_projects_count;
            TextView textProjectsCount = ViewBindings.findChildViewById(rootView, id);
            if (textProjectsCount == null) {
                break missingId;
            }

            id = R.id.text_uid;
            TextView textUid = ViewBindings.findChildViewById(rootView, id);
            if (textUid == null) {
                break missingId;
            }

            // If the root is not a CoordinatorLayout, this cast throws ClassCastException, and it
            // does so only after all nineteen children were found.
            return new FragmentProfileDarkBinding((CoordinatorLayout) rootView, btnEditProfile, btnNotifications,
                    btnOpenMembership, btnSettings, cardProfile, imgAvatar, rowAccountSecurity,
                    rowDeviceManagement, rowLogout, rowNotificationsPermissions, rowPrivacyPolicy,
                    spinnerSampleStep, switchOcr, switchWechatDetection, textAssetsCount, textMembership,
                    textNickname, textProjectsCount, textUid);
        }
        // Reached only when a lookup failed. The message gives the resource name, for example
        // "com.prilara.app:id/text_uid", instead of the raw integer id.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is an unchecked NullPointerException thrown at bind time, so no binding with
        // a null field can ever reach a caller.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
