/*
 * Binds the dialog_email_register layout's two buttons and four text fields to typed final fields,
 * so callers don't repeat id lookups. Callers either use an inflate method, which builds the tree
 * and passes its root to bind, or call bind directly on a tree already inflated. bind resolves
 * every child once, and the binding then only hands back those references.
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

public final class DialogEmailRegisterBinding implements ViewBinding {
  /**
   * Root of the layout; bind casts the passed view to LinearLayout, so a tree with any other root
   * type fails with a ClassCastException instead of producing a binding.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is set once by the constructor and is never null, because bind throws
   * before construction if any lookup comes back empty.
   */
  @NonNull
  public final Button btnCancelReg;

  @NonNull
  public final Button btnRegisterSubmit;

  @NonNull
  public final EditText etEmailReg;

  @NonNull
  public final EditText etNicknameReg;

  @NonNull
  public final EditText etPwd2Reg;

  @NonNull
  public final EditText etPwdReg;

  private DialogEmailRegisterBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancelReg,
      @NonNull Button btnRegisterSubmit, @NonNull EditText etEmailReg,
      @NonNull EditText etNicknameReg, @NonNull EditText etPwd2Reg, @NonNull EditText etPwdReg) {
    this.rootView = rootView;
    this.btnCancelReg = btnCancelReg;
    this.btnRegisterSubmit = btnRegisterSubmit;
    this.etEmailReg = etEmailReg;
    this.etNicknameReg = etNicknameReg;
    this.etPwd2Reg = etPwd2Reg;
    this.etPwdReg = etPwdReg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmailRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmailRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so it always returns the layout's own root for bind; a
    // given parent only supplies layout parameters, and attaching happens through addView instead.
    View root = inflater.inflate(R.layout.dialog_email_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEmailRegisterBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named.
    int id;
    // A null lookup breaks out of this block to the throw below, with id still holding the failed
    // lookup; lookups run in field order, so a tree missing btn_register_submit reports only that
    // id even if later views are also absent.
    missingId: {
      id = R.id.btn_cancel_reg;
      Button btnCancelReg = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelReg == null) {
        break missingId;
      }

      id = R.id.btn_register_submit;
      Button btnRegisterSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnRegisterSubmit == null) {
        break missingId;
      }

      id = R.id.et_email_reg;
      EditText etEmailReg = ViewBindings.findChildViewById(rootView, id);
      if (etEmailReg == null) {
        break missingId;
      }

      id = R.id.et_nickname_reg;
      EditText etNicknameReg = ViewBindings.findChildViewById(rootView, id);
      if (etNicknameReg == null) {
        break missingId;
      }

      id = R.id.et_pwd2_reg;
      EditText etPwd2Reg = ViewBindings.findChildViewById(rootView, id);
      if (etPwd2Reg == null) {
        break missingId;
      }

      id = R.id.et_pwd_reg;
      EditText etPwdReg = ViewBindings.findChildViewById(rootView, id);
      if (etPwdReg == null) {
        break missingId;
      }

      return new DialogEmailRegisterBinding((LinearLayout) rootView, btnCancelReg,
          btnRegisterSubmit, etEmailReg, etNicknameReg, etPwd2Reg, etPwdReg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
