/*
 * Binds the seven views of the device management layout under a LinearLayout root: two buttons,
 * three rows, a status text and the toolbar. inflate creates the view tree and passes its root to
 * bind. bind checks the ids in alphabetical order and stops at the first one absent, so a layout
 * missing several views reports the earliest of them in that order. Callers then read the public
 * fields directly.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import com.prilara.app.R;

/**
 * Typed references to the views of activity_device_management. Every field is non-null because
 * bind() throws before constructing an instance with a missing view.
 */
public final class ActivityDeviceManagementBinding implements ViewBinding {
  /**
   * The root is kept private and exposed only through getRoot, which returns it typed as
   * LinearLayout rather than plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as MaterialButton, so callers get the Material button API without casting.
   */
  @NonNull
  public final MaterialButton btnDiagnostics;

  @NonNull
  public final MaterialButton btnReconnect;

  @NonNull
  public final LinearLayout rowDeviceList;

  @NonNull
  public final LinearLayout rowPcConnection;

  @NonNull
  public final LinearLayout rowSyncSettings;

  /**
   * This is the only TextView in the binding. The binding stores it but never sets its text.
   */
  @NonNull
  public final TextView textPcConnectionStatus;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor only stores references and checks nothing, so every argument must already have
   * been found by bind.
   */
  private ActivityDeviceManagementBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDiagnostics, @NonNull MaterialButton btnReconnect,
      @NonNull LinearLayout rowDeviceList, @NonNull LinearLayout rowPcConnection,
      @NonNull LinearLayout rowSyncSettings, @NonNull TextView textPcConnectionStatus,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnDiagnostics = btnDiagnostics;
    this.btnReconnect = btnReconnect;
    this.rowDeviceList = rowDeviceList;
    this.rowPcConnection = rowPcConnection;
    this.rowSyncSettings = rowSyncSettings;
    this.textPcConnectionStatus = textPcConnectionStatus;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root params that fit parent.
    // attachToParent then decides whether it is actually added.
    View root = inflater.inflate(R.layout.activity_device_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing view throws with the root already added
    // to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceManagementBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups follow the ids alphabetically, not their position in the layout, and this order
      // decides which id an error reports.
      id = R.id.btn_diagnostics;
      MaterialButton btnDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnostics == null) {
        break missingId;
      }

      id = R.id.btn_reconnect;
      MaterialButton btnReconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnReconnect == null) {
        break missingId;
      }

      id = R.id.row_device_list;
      LinearLayout rowDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (rowDeviceList == null) {
        break missingId;
      }

      id = R.id.row_pc_connection;
      LinearLayout rowPcConnection = ViewBindings.findChildViewById(rootView, id);
      if (rowPcConnection == null) {
        break missingId;
      }

      id = R.id.row_sync_settings;
      LinearLayout rowSyncSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowSyncSettings == null) {
        break missingId;
      }

      id = R.id.text_pc_connection_status;
      TextView textPcConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (textPcConnectionStatus == null) {
        break missingId;
      }

      // R.id.toolbar is the same constant used by the other screen bindings; the search covers
      // only this root, so toolbars in other layouts are never matched.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast needs the layout's top element to be a LinearLayout, or a ClassCastException is
      // thrown instead of the missing-view error.
      return new ActivityDeviceManagementBinding((LinearLayout) rootView, btnDiagnostics,
          btnReconnect, rowDeviceList, rowPcConnection, rowSyncSettings, textPcConnectionStatus,
          toolbar);
    }
    // For example, if row_sync_settings is absent, the message ends with "id/row_sync_settings".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
