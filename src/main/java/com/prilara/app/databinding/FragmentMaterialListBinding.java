/*
 * Binds the views of the fragment_material_list layout to typed fields, so callers reach each one
 * without repeated lookups. The two inflate methods inflate that layout and pass its root to bind.
 * Only bind calls the private constructor. bind looks up every required id under the root in a
 * fixed order, and it either builds the binding or throws an exception naming the first id it
 * could not find. As a result, every field of a built binding is non-null, and the root is exposed
 * through getRoot as a CoordinatorLayout.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prilara.app.R;

public final class FragmentMaterialListBinding implements ViewBinding {
  /**
   * Kept private and typed as CoordinatorLayout. bind casts the root it receives to this type, so
   * a root of any other type fails only after all child lookups have passed.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public view field is final and set once by the constructor, so it points at the view
   * found during bind for as long as the binding exists. Holding the binding keeps all of these
   * views reachable.
   */
  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final MaterialButton btnAddVideo;

  @NonNull
  public final MaterialButton btnSort;

  @NonNull
  public final CardView cardStorage;

  @NonNull
  public final Chip chipDrama;

  @NonNull
  public final Chip chipGame;

  /**
   * The group and its five chips are looked up separately by their own ids, so each chip needs an
   * id of its own and none is reached through the group.
   */
  @NonNull
  public final ChipGroup chipGroupCategory;

  @NonNull
  public final Chip chipLife;

  @NonNull
  public final Chip chipMeeting;

  @NonNull
  public final Chip chipTeach;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final FrameLayout layoutLoading;

  @NonNull
  public final LinearLayout layoutLocal;

  @NonNull
  public final LinearLayout layoutRecent;

  @NonNull
  public final LinearLayout layoutStatsHidden;

  @NonNull
  public final ProgressBar progressStorage;

  @NonNull
  public final RecyclerView rvLocal;

  @NonNull
  public final RecyclerView rvRecent;

  @NonNull
  public final TextView tvLoadMore;

  @NonNull
  public final TextView tvManageStorage;

  @NonNull
  public final TextView tvProcessedCount;

  @NonNull
  public final TextView tvStorageUsed;

  @NonNull
  public final TextView tvTotalCount;

  @NonNull
  public final TextView tvTotalStorage;

  @NonNull
  public final TextView tvUsedStorage;

  @NonNull
  public final TextView tvViewAllLocal;

  @NonNull
  public final TextView tvViewAllRecent;

  private FragmentMaterialListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull MaterialButton btnAddVideo,
      @NonNull MaterialButton btnSort, @NonNull CardView cardStorage, @NonNull Chip chipDrama,
      @NonNull Chip chipGame, @NonNull ChipGroup chipGroupCategory, @NonNull Chip chipLife,
      @NonNull Chip chipMeeting, @NonNull Chip chipTeach, @NonNull FloatingActionButton fabAdd,
      @NonNull LinearLayout layoutEmpty, @NonNull FrameLayout layoutLoading,
      @NonNull LinearLayout layoutLocal, @NonNull LinearLayout layoutRecent,
      @NonNull LinearLayout layoutStatsHidden, @NonNull ProgressBar progressStorage,
      @NonNull RecyclerView rvLocal, @NonNull RecyclerView rvRecent, @NonNull TextView tvLoadMore,
      @NonNull TextView tvManageStorage, @NonNull TextView tvProcessedCount,
      @NonNull TextView tvStorageUsed, @NonNull TextView tvTotalCount,
      @NonNull TextView tvTotalStorage, @NonNull TextView tvUsedStorage,
      @NonNull TextView tvViewAllLocal, @NonNull TextView tvViewAllRecent) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnAddVideo = btnAddVideo;
    this.btnSort = btnSort;
    this.cardStorage = cardStorage;
    this.chipDrama = chipDrama;
    this.chipGame = chipGame;
    this.chipGroupCategory = chipGroupCategory;
    this.chipLife = chipLife;
    this.chipMeeting = chipMeeting;
    this.chipTeach = chipTeach;
    this.fabAdd = fabAdd;
    this.layoutEmpty = layoutEmpty;
    this.layoutLoading = layoutLoading;
    this.layoutLocal = layoutLocal;
    this.layoutRecent = layoutRecent;
    this.layoutStatsHidden = layoutStatsHidden;
    this.progressStorage = progressStorage;
    this.rvLocal = rvLocal;
    this.rvRecent = rvRecent;
    this.tvLoadMore = tvLoadMore;
    this.tvManageStorage = tvManageStorage;
    this.tvProcessedCount = tvProcessedCount;
    this.tvStorageUsed = tvStorageUsed;
    this.tvTotalCount = tvTotalCount;
    this.tvTotalStorage = tvTotalStorage;
    this.tvUsedStorage = tvUsedStorage;
    this.tvViewAllLocal = tvViewAllLocal;
    this.tvViewAllRecent = tvViewAllRecent;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMaterialListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater builds no LayoutParams for the root from a container and
    // attaches nothing, so the caller must add the returned root to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMaterialListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build LayoutParams for the root. Attaching
    // stays false here and is done by addView below. That way the inflater returns the layout root
    // rather than the parent, and the layout root is the view bind needs.
    View root = inflater.inflate(R.layout.fragment_material_list, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws
    // NullPointerException. When it is false, the parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMaterialListBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Example: if app_bar_layout and btn_add_video are found but btn_sort is not, id is left at
      // R.id.btn_sort. The checks from card_storage onward never run, and the message names
      // btn_sort.
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btn_add_video;
      // The result is assigned to a typed local, so a view with this id of the wrong type fails
      // with ClassCastException here rather than at the null check.
      MaterialButton btnAddVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnAddVideo == null) {
        break missingId;
      }

      id = R.id.btn_sort;
      MaterialButton btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.card_storage;
      CardView cardStorage = ViewBindings.findChildViewById(rootView, id);
      if (cardStorage == null) {
        break missingId;
      }

      id = R.id.chip_drama;
      Chip chipDrama = ViewBindings.findChildViewById(rootView, id);
      if (chipDrama == null) {
        break missingId;
      }

      id = R.id.chip_game;
      Chip chipGame = ViewBindings.findChildViewById(rootView, id);
      if (chipGame == null) {
        break missingId;
      }

      id = R.id.chip_group_category;
      ChipGroup chipGroupCategory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupCategory == null) {
        break missingId;
      }

      id = R.id.chip_life;
      Chip chipLife = ViewBindings.findChildViewById(rootView, id);
      if (chipLife == null) {
        break missingId;
      }

      id = R.id.chip_meeting;
      Chip chipMeeting = ViewBindings.findChildViewById(rootView, id);
      if (chipMeeting == null) {
        break missingId;
      }

      id = R.id.chip_teach;
      Chip chipTeach = ViewBindings.findChildViewById(rootView, id);
      if (chipTeach == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.layout_loading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.layout_local;
      LinearLayout layoutLocal = ViewBindings.findChildViewById(rootView, id);
      if (layoutLocal == null) {
        break missingId;
      }

      id = R.id.layout_recent;
      LinearLayout layoutRecent = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecent == null) {
        break missingId;
      }

      id = R.id.layout_stats_hidden;
      LinearLayout layoutStatsHidden = ViewBindings.findChildViewById(rootView, id);
      if (layoutStatsHidden == null) {
        break missingId;
      }

      id = R.id.progress_storage;
      ProgressBar progressStorage = ViewBindings.findChildViewById(rootView, id);
      if (progressStorage == null) {
        break missingId;
      }

      id = R.id.rv_local;
      RecyclerView rvLocal = ViewBindings.findChildViewById(rootView, id);
      if (rvLocal == null) {
        break missingId;
      }

      id = R.id.rv_recent;
      RecyclerView rvRecent = ViewBindings.findChildViewById(rootView, id);
      if (rvRecent == null) {
        break missingId;
      }

      id = R.id.tv_load_more;
      TextView tvLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadMore == null) {
        break missingId;
      }

      id = R.id.tv_manage_storage;
      TextView tvManageStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvManageStorage == null) {
        break missingId;
      }

      id = R.id.tv_processed_count;
      TextView tvProcessedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessedCount == null) {
        break missingId;
      }

      id = R.id.tv_storage_used;
      TextView tvStorageUsed = ViewBindings.findChildViewById(rootView, id);
      if (tvStorageUsed == null) {
        break missingId;
      }

      id = R.id.tv_total_count;
      TextView tvTotalCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCount == null) {
        break missingId;
      }

      id = R.id.tv_total_storage;
      TextView tvTotalStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalStorage == null) {
        break missingId;
      }

      id = R.id.tv_used_storage;
      TextView tvUsedStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvUsedStorage == null) {
        break missingId;
      }

      id = R.id.tv_view_all_local;
      TextView tvViewAllLocal = ViewBindings.findChildViewById(rootView, id);
      if (tvViewAllLocal == null) {
        break missingId;
      }

      id = R.id.tv_view_all_recent;
      TextView tvViewAllRecent = ViewBindings.findChildViewById(rootView, id);
      if (tvViewAllRecent == null) {
        break missingId;
      }

      // Reached only when all 28 lookups succeed. The cast is the last check, and a root that is
      // not a CoordinatorLayout raises ClassCastException instead of the NullPointerException
      // below.
      return new FragmentMaterialListBinding((CoordinatorLayout) rootView, appBarLayout,
          btnAddVideo, btnSort, cardStorage, chipDrama, chipGame, chipGroupCategory, chipLife,
          chipMeeting, chipTeach, fabAdd, layoutEmpty, layoutLoading, layoutLocal, layoutRecent,
          layoutStatsHidden, progressStorage, rvLocal, rvRecent, tvLoadMore, tvManageStorage,
          tvProcessedCount, tvStorageUsed, tvTotalCount, tvTotalStorage, tvUsedStorage,
          tvViewAllLocal, tvViewAllRecent);
    }
    // Gives the full resource name, so a missing btn_sort reads as "Missing required view with ID:
    // com.prilara.app:id/btn_sort".
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws rather than returning null, so callers of inflate or bind never get a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
