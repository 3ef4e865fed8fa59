/*
 * Binds the activity_main layout to typed fields. inflate builds the view tree from
 * R.layout.activity_main and hands its root to bind. bind looks up fourteen child views by ID and
 * passes them, with the root, to the private constructor. The root must be a ScrollView, because
 * bind casts it. A missing ID stops bind with a NullPointerException, so any instance that exists
 * holds every view. Fields are final and set once; the binding points into the tree and keeps no
 * other state.
 */
package com.dradatro.optimizer.lite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dradatro.optimizer.lite.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnOpenShizuku;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final TextView currentOpText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressSection;

  @NonNull
  public final ProgressBar ramBar;

  @NonNull
  public final TextView ramText;

  @NonNull
  public final TextView resultText;

  /**
   * Held as a plain View, so callers get only View methods on it unless they cast.
   */
  @NonNull
  public final View shizukuStatusDot;

  @NonNull
  public final TextView shizukuStatusText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ProgressBar storageBar;

  @NonNull
  public final TextView storageText;

  /**
   * Private, so bind is the only caller, and every argument has already been found non-null there.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnClear,
      @NonNull Button btnOpenShizuku, @NonNull Button btnStop, @NonNull TextView currentOpText,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout progressSection,
      @NonNull ProgressBar ramBar, @NonNull TextView ramText, @NonNull TextView resultText,
      @NonNull View shizukuStatusDot, @NonNull TextView shizukuStatusText,
      @NonNull TextView statusText, @NonNull ProgressBar storageBar,
      @NonNull TextView storageText) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnOpenShizuku = btnOpenShizuku;
    this.btnStop = btnStop;
    this.currentOpText = currentOpText;
    this.progressBar = progressBar;
    this.progressSection = progressSection;
    this.ramBar = ramBar;
    this.ramText = ramText;
    this.resultText = resultText;
    this.shizukuStatusDot = shizukuStatusDot;
    this.shizukuStatusText = shizukuStatusText;
    this.statusText = statusText;
    this.storageBar = storageBar;
    this.storageText = storageText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root gets no LayoutParams from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here because inflating with attach true would return the
    // parent instead of the inflated root. A non-null parent still supplies LayoutParams to the
    // root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource ID.
    int id;
    // id is set before each lookup, so after a break it still holds the ID of the view that was
    // not found.
    missingId: {
      id = R.id.btn_clear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_open_shizuku;
      Button btnOpenShizuku = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenShizuku == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.current_op_text;
      TextView currentOpText = ViewBindings.findChildViewById(rootView, id);
      if (currentOpText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_section;
      LinearLayout progressSection = ViewBindings.findChildViewById(rootView, id);
      if (progressSection == null) {
        break missingId;
      }

      id = R.id.ram_bar;
      ProgressBar ramBar = ViewBindings.findChildViewById(rootView, id);
      if (ramBar == null) {
        break missingId;
      }

      id = R.id.ram_text;
      TextView ramText = ViewBindings.findChildViewById(rootView, id);
      if (ramText == null) {
        break missingId;
      }

      id = R.id.result_text;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.shizuku_status_dot;
      View shizukuStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (shizukuStatusDot == null) {
        break missingId;
      }

      id = R.id.shizuku_status_text;
      TextView shizukuStatusText = ViewBindings.findChildViewById(rootView, id);
      if (shizukuStatusText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.storage_bar;
      ProgressBar storageBar = ViewBindings.findChildViewById(rootView, id);
      if (storageBar == null) {
        break missingId;
      }

      id = R.id.storage_text;
      TextView storageText = ViewBindings.findChildViewById(rootView, id);
      if (storageText == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed. If the root is not a ScrollView, the cast
      // throws a ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, btnClear, btnOpenShizuku, btnStop,
          currentOpText, progressBar, progressSection, ramBar, ramText, resultText,
          shizukuStatusDot, shizukuStatusText, statusText, storageBar, storageText);
    }
    // Example: if ram_bar is absent, the views found before it are dropped and id holds
    // R.id.ram_bar. getResourceName then gives a name of the form package:id/ram_bar, which ends
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
