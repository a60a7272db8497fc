/*
 * Binds the dialog_register layout's three buttons and four text fields to typed final fields that
 * callers use in place of findViewById. Creation goes through inflate, which builds the tree and
 * delegates to bind, or through bind on an existing tree. bind either returns a binding whose
 * every field is non-null or throws, naming the first id it could not find.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilara.app.R;

public final class DialogRegisterBinding implements ViewBinding {
  /**
   * Holds the layout root as a LinearLayout; bind casts to that type, so the inflated layout must
   * keep a LinearLayout root.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every view field below is final and guaranteed non-null once construction succeeds, since bind
   * constructs only after all seven lookups succeed.
   */
  @NonNull
  public final Button btnCancelRegister;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final Button btnSendCodeRegister;

  @NonNull
  public final EditText etPasswordConfirm;

  @NonNull
  public final EditText etPasswordRegister;

  @NonNull
  public final EditText etPhoneRegister;

  @NonNull
  public final EditText etSmsCodeRegister;

  private DialogRegisterBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancelRegister, @NonNull Button btnRegister,
      @NonNull Button btnSendCodeRegister, @NonNull EditText etPasswordConfirm,
      @NonNull EditText etPasswordRegister, @NonNull EditText etPhoneRegister,
      @NonNull EditText etSmsCodeRegister) {
    this.rootView = rootView;
    this.btnCancelRegister = btnCancelRegister;
    this.btnRegister = btnRegister;
    this.btnSendCodeRegister = btnSendCodeRegister;
    this.etPasswordConfirm = etPasswordConfirm;
    this.etPasswordRegister = etPasswordRegister;
    this.etPhoneRegister = etPhoneRegister;
    this.etSmsCodeRegister = etSmsCodeRegister;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root stays detached until the caller places
    // it, for example as a dialog's content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the returned view the layout root, not the parent, which bind
    // needs; with attachToParent true, the root is added to the parent afterwards by addView.
    View root = inflater.inflate(R.layout.dialog_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRegisterBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named.
    int id;
    // The labelled block lets any failed lookup skip the return and reach the throw with id set to
    // that lookup; for example, if et_password_confirm is missing, the first three lookups succeed
    // and the fourth breaks out, so the message names et_password_confirm.
    missingId: {
      id = R.id.btn_cancel_register;
      Button btnCancelRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRegister == null) {
        break missingId;
      }

      id = R.id.btn_register;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btn_send_code_register;
      Button btnSendCodeRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCodeRegister == null) {
        break missingId;
      }

      id = R.id.et_password_confirm;
      EditText etPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.et_password_register;
      EditText etPasswordRegister = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordRegister == null) {
        break missingId;
      }

      id = R.id.et_phone_register;
      EditText etPhoneRegister = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneRegister == null) {
        break missingId;
      }

      id = R.id.et_sms_code_register;
      EditText etSmsCodeRegister = ViewBindings.findChildViewById(rootView, id);
      if (etSmsCodeRegister == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order; the four EditTexts share a type,
      // so swapping two would still compile but bind each field to the wrong view.
      return new DialogRegisterBinding((LinearLayout) rootView, btnCancelRegister, btnRegister,
          btnSendCodeRegister, etPasswordConfirm, etPasswordRegister, etPhoneRegister,
          etSmsCodeRegister);
    }
    // getResourceName turns the numeric id back into its package:type/entry name so the exception
    // message shows the readable id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
