/*
 * Binds the widget_dradatro layout to five typed views. inflate builds the view tree and passes
 * its root to bind. bind looks up each view by ID in a fixed order and hands them to the private
 * constructor. bind casts the root to LinearLayout and throws a NullPointerException that names
 * the first ID it cannot find.
 */
package com.dradatro.optimizer.lite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dradatro.optimizer.lite.R;

/**
 * Typed references to the views in widget_dradatro, rooted at a LinearLayout; every field is non-null
 * once bind returns.
 */
public final class WidgetDradatroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button widgetBtnClear;

  @NonNull
  public final Button widgetBtnStop;

  @NonNull
  public final TextView widgetRamText;

  @NonNull
  public final TextView widgetResultText;

  @NonNull
  public final TextView widgetStorageText;

  /**
   * Only bind calls this, after checking each view for null, so the fields never hold null.
   */
  private WidgetDradatroBinding(@NonNull LinearLayout rootView, @NonNull Button widgetBtnClear,
      @NonNull Button widgetBtnStop, @NonNull TextView widgetRamText,
      @NonNull TextView widgetResultText, @NonNull TextView widgetStorageText) {
    this.rootView = rootView;
    this.widgetBtnClear = widgetBtnClear;
    this.widgetBtnStop = widgetBtnStop;
    this.widgetRamText = widgetRamText;
    this.widgetResultText = widgetResultText;
    this.widgetStorageText = widgetStorageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetDradatroBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container LayoutParams and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetDradatroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root rather than the parent, while a
    // non-null parent still provides LayoutParams.
    View root = inflater.inflate(R.layout.widget_dradatro, parent, false);
    // parent must be non-null when this is true, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetDradatroBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource ID.
    int id;
    // Each step writes id before looking it up, so a break leaves id naming the first view that is
    // missing.
    missingId: {
      id = R.id.widget_btn_clear;
      Button widgetBtnClear = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnClear == null) {
        break missingId;
      }

      id = R.id.widget_btn_stop;
      Button widgetBtnStop = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnStop == null) {
        break missingId;
      }

      id = R.id.widget_ram_text;
      TextView widgetRamText = ViewBindings.findChildViewById(rootView, id);
      if (widgetRamText == null) {
        break missingId;
      }

      id = R.id.widget_result_text;
      TextView widgetResultText = ViewBindings.findChildViewById(rootView, id);
      if (widgetResultText == null) {
        break missingId;
      }

      id = R.id.widget_storage_text;
      TextView widgetStorageText = ViewBindings.findChildViewById(rootView, id);
      if (widgetStorageText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new WidgetDradatroBinding((LinearLayout) rootView, widgetBtnClear, widgetBtnStop,
          widgetRamText, widgetResultText, widgetStorageText);
    }
    // Example: if widget_stop is found but widget_ram_text is not, id holds R.id.widget_ram_text
    // and its full resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
