/*
 * Binds the fragment_home layout, whose root is a NestedScrollView, to 22 typed final fields
 * covering buttons, cards, lists, text labels and a spacer. inflate builds the tree and hands its
 * root to bind, and bind can also be called on a tree inflated elsewhere. bind looks every child
 * up once, in declaration order, and either returns a binding whose fields are all non-null or
 * throws on the first missing id. Beyond that, the class keeps no state and adds no behavior.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilara.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * bind casts its argument to NestedScrollView, so a fragment_home layout with any other root
   * type fails with a ClassCastException instead of producing a binding.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Every view field is final and non-null once constructed, since the constructor runs only after
   * all 22 lookups have succeeded.
   */
  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnInstallPcNow;

  /**
   * Typed as TextView, unlike the other btn fields, because its lookup assigns to a TextView; only
   * TextView methods are reachable through this field.
   */
  @NonNull
  public final TextView btnLearnMore;

  @NonNull
  public final Button btnRedetectPc;

  /**
   * Each CardView lookup assigns to a CardView, so if the view under that id has another type,
   * bind fails with a ClassCastException rather than a missing-id error.
   */
  @NonNull
  public final CardView cardOnboarding;

  @NonNull
  public final CardView cardPcConnect;

  @NonNull
  public final ImageView imgPc;

  @NonNull
  public final LinearLayout layoutStats;

  /**
   * bind only locates the two RecyclerViews; this class sets no adapter or layout manager on them.
   */
  @NonNull
  public final RecyclerView recyclerQuickActions;

  @NonNull
  public final RecyclerView recyclerRecent;

  @NonNull
  public final TextView textPcSpace;

  @NonNull
  public final TextView textPcStatus;

  @NonNull
  public final TextView textPcStatusDesc;

  @NonNull
  public final TextView textQuickActionsTitle;

  @NonNull
  public final TextView textRecentTitle;

  @NonNull
  public final TextView textTodayProcessed;

  @NonNull
  public final TextView textTotalMaterials;

  @NonNull
  public final TextView textUsedSpace;

  @NonNull
  public final TextView textViewAll;

  /**
   * The spacer is bound like any other view, so the layout must keep a view with the top_space id,
   * or bind throws.
   */
  @NonNull
  public final Space topSpace;

  @NonNull
  public final TextView tvOnboardSub;

  @NonNull
  public final TextView tvOnboardTitle;

  /**
   * Takes the root plus 22 views in a fixed order that bind's return statement must match; many
   * share the TextView type, so a swap would compile yet bind the wrong labels.
   */
  private FragmentHomeBinding(@NonNull NestedScrollView rootView, @NonNull Button btnConnect,
      @NonNull Button btnInstallPcNow, @NonNull TextView btnLearnMore,
      @NonNull Button btnRedetectPc, @NonNull CardView cardOnboarding,
      @NonNull CardView cardPcConnect, @NonNull ImageView imgPc, @NonNull LinearLayout layoutStats,
      @NonNull RecyclerView recyclerQuickActions, @NonNull RecyclerView recyclerRecent,
      @NonNull TextView textPcSpace, @NonNull TextView textPcStatus,
      @NonNull TextView textPcStatusDesc, @NonNull TextView textQuickActionsTitle,
      @NonNull TextView textRecentTitle, @NonNull TextView textTodayProcessed,
      @NonNull TextView textTotalMaterials, @NonNull TextView textUsedSpace,
      @NonNull TextView textViewAll, @NonNull Space topSpace, @NonNull TextView tvOnboardSub,
      @NonNull TextView tvOnboardTitle) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnInstallPcNow = btnInstallPcNow;
    this.btnLearnMore = btnLearnMore;
    this.btnRedetectPc = btnRedetectPc;
    this.cardOnboarding = cardOnboarding;
    this.cardPcConnect = cardPcConnect;
    this.imgPc = imgPc;
    this.layoutStats = layoutStats;
    this.recyclerQuickActions = recyclerQuickActions;
    this.recyclerRecent = recyclerRecent;
    this.textPcSpace = textPcSpace;
    this.textPcStatus = textPcStatus;
    this.textPcStatusDesc = textPcStatusDesc;
    this.textQuickActionsTitle = textQuickActionsTitle;
    this.textRecentTitle = textRecentTitle;
    this.textTodayProcessed = textTodayProcessed;
    this.textTotalMaterials = textTotalMaterials;
    this.textUsedSpace = textUsedSpace;
    this.textViewAll = textViewAll;
    this.topSpace = topSpace;
    this.tvOnboardSub = tvOnboardSub;
    this.tvOnboardTitle = tvOnboardTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the root carries no container layout
    // parameters and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so bind receives the layout's NestedScrollView
    // root and never the parent; attaching is then done by addView only when requested.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named.
    int id;
    // Lookups run in field order and stop at the first null, with id left holding the failed
    // lookup; for example, with text_used_space and tv_onboard_title both absent, the first 17
    // lookups succeed, the 18th breaks out, and only text_used_space is reported.
    missingId: {
      id = R.id.btn_connect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btn_install_pc_now;
      Button btnInstallPcNow = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallPcNow == null) {
        break missingId;
      }

      id = R.id.btn_learn_more;
      TextView btnLearnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnLearnMore == null) {
        break missingId;
      }

      id = R.id.btn_redetect_pc;
      Button btnRedetectPc = ViewBindings.findChildViewById(rootView, id);
      if (btnRedetectPc == null) {
        break missingId;
      }

      id = R.id.card_onboarding;
      // findChildViewById is generic, so the declared variable type decides the cast applied to
      // whatever view carries this id.
      CardView cardOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (cardOnboarding == null) {
        break missingId;
      }

      id = R.id.card_pc_connect;
      CardView cardPcConnect = ViewBindings.findChildViewById(rootView, id);
      if (cardPcConnect == null) {
        break missingId;
      }

      id = R.id.img_pc;
      ImageView imgPc = ViewBindings.findChildViewById(rootView, id);
      if (imgPc == null) {
        break missingId;
      }

      id = R.id.layout_stats;
      LinearLayout layoutStats = ViewBindings.findChildViewById(rootView, id);
      if (layoutStats == null) {
        break missingId;
      }

      id = R.id.recycler_quick_actions;
      RecyclerView recyclerQuickActions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerQuickActions == null) {
        break missingId;
      }

      id = R.id.recycler_recent;
      RecyclerView recyclerRecent = ViewBindings.findChildViewById(rootView, id);
      if (recyclerRecent == null) {
        break missingId;
      }

      id = R.id.text_pc_space;
      TextView textPcSpace = ViewBindings.findChildViewById(rootView, id);
      if (textPcSpace == null) {
        break missingId;
      }

      id = R.id.text_pc_status;
      TextView textPcStatus = ViewBindings.findChildViewById(rootView, id);
      if (textPcStatus == null) {
        break missingId;
      }

      id = R.id.text_pc_status_desc;
      TextView textPcStatusDesc = ViewBindings.findChildViewById(rootView, id);
      if (textPcStatusDesc == null) {
        break missingId;
      }

      id = R.id.text_quick_actions_title;
      TextView textQuickActionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (textQuickActionsTitle == null) {
        break missingId;
      }

      id = R.id.text_recent_title;
      TextView textRecentTitle = ViewBindings.findChildViewById(rootView, id);
      if (textRecentTitle == null) {
        break missingId;
      }

      id = R.id.text_today_processed;
      TextView textTodayProcessed = ViewBindings.findChildViewById(rootView, id);
      if (textTodayProcessed == null) {
        break missingId;
      }

      id = R.id.text_total_materials;
      TextView textTotalMaterials = ViewBindings.findChildViewById(rootView, id);
      if (textTotalMaterials == null) {
        break missingId;
      }

      id = R.id.text_used_space;
      TextView textUsedSpace = ViewBindings.findChildViewById(rootView, id);
      if (textUsedSpace == null) {
        break missingId;
      }

      id = R.id.text_view_all;
      TextView textViewAll = ViewBindings.findChildViewById(rootView, id);
      if (textViewAll == null) {
        break missingId;
      }

      id = R.id.top_space;
      Space topSpace = ViewBindings.findChildViewById(rootView, id);
      if (topSpace == null) {
        break missingId;
      }

      id = R.id.tv_onboard_sub;
      TextView tvOnboardSub = ViewBindings.findChildViewById(rootView, id);
      if (tvOnboardSub == null) {
        break missingId;
      }

      id = R.id.tv_onboard_title;
      TextView tvOnboardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOnboardTitle == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; the argument list must follow the
      // constructor's parameter order exactly.
      return new FragmentHomeBinding((NestedScrollView) rootView, btnConnect, btnInstallPcNow,
          btnLearnMore, btnRedetectPc, cardOnboarding, cardPcConnect, imgPc, layoutStats,
          recyclerQuickActions, recyclerRecent, textPcSpace, textPcStatus, textPcStatusDesc,
          textQuickActionsTitle, textRecentTitle, textTodayProcessed, textTotalMaterials,
          textUsedSpace, textViewAll, topSpace, tvOnboardSub, tvOnboardTitle);
    }
    // Converts the id of the failed lookup into its package:type/entry resource name, so the
    // exception names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
