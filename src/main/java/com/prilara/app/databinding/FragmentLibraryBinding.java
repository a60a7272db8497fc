/*
 * Gives typed access to the views of the library layout. inflate builds the view tree without
 * attaching it, adds it to the parent only when asked, and passes it to bind. bind looks up each
 * child by id and throws at the first required view that is absent, naming that id. The
 * quick-action list is stored whether or not the layout has it. The resulting object is immutable
 * and returns the root frame through getRoot.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.prilara.app.R;

/**
 * Typed references to the views of fragment_library. The quick-action list is optional: it is
 * null when the inflated layout has no recycler_quick_actions_lib.
 */
public final class FragmentLibraryBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the view it receives to FrameLayout, so the layout's
   * root has to be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnClearSearch;

  @NonNull
  public final EditText editSearch;

  @NonNull
  public final FloatingActionButton fabAdd;

  @Nullable
  public final RecyclerView recyclerQuickActionsLib;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  private FragmentLibraryBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnClearSearch,
      @NonNull EditText editSearch, @NonNull FloatingActionButton fabAdd,
      @Nullable RecyclerView recyclerQuickActionsLib, @NonNull TabLayout tabLayout,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnClearSearch = btnClearSearch;
    this.editSearch = editSearch;
    this.fabAdd = fabAdd;
    this.recyclerQuickActionsLib = recyclerQuickActionsLib;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only supplies layout parameters; attaching
    // is done by the explicit addView below, so parent has to be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.fragment_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup jump to the single error path below; id always
    // holds the id being looked up, so after a break it names the view that was missing.
    missingId: {
      id = R.id.btn_clear_search;
      ImageButton btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.edit_search;
      EditText editSearch = ViewBindings.findChildViewById(rootView, id);
      if (editSearch == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      // No null check here: a layout without this view still binds, leaving the field null.
      id = R.id.recycler_quick_actions_lib;
      RecyclerView recyclerQuickActionsLib = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only when every required view was found; the cast throws ClassCastException if the
      // root is not a FrameLayout.
      return new FragmentLibraryBinding((FrameLayout) rootView, btnClearSearch, editSearch, fabAdd,
          recyclerQuickActionsLib, tabLayout, viewPager);
    }
    // Turns the numeric id into its resource name, such as com.prilara.app:id/tab_layout, so the
    // exception message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
