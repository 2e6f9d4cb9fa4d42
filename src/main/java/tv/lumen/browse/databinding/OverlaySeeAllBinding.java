/*
 * Binds the "see all" grid overlay. inflate builds the view from the layout resource and passes
 * the root to bind. bind finds the back button, the leanback VerticalGridView grid and the title
 * by id. The root is kept both as getRoot and as seeAllOverlay, so the two are the same
 * FrameLayout. Every field is set only after all three lookups succeed.
 */
package tv.lumen.browse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.lumen.browse.R;

/**
 * Inflates the "see all" grid overlay.
 */
public final class OverlaySeeAllBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout seeAllBackBtn;

  @NonNull
  public final VerticalGridView seeAllGrid;

  @NonNull
  public final FrameLayout seeAllOverlay;

  @NonNull
  public final TextView seeAllTitle;

  private OverlaySeeAllBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout seeAllBackBtn, @NonNull VerticalGridView seeAllGrid,
      @NonNull FrameLayout seeAllOverlay, @NonNull TextView seeAllTitle) {
    this.rootView = rootView;
    this.seeAllBackBtn = seeAllBackBtn;
    this.seeAllGrid = seeAllGrid;
    this.seeAllOverlay = seeAllOverlay;
    this.seeAllTitle = seeAllTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlaySeeAllBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlaySeeAllBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the parent give layout params; when attachToParent is
    // true the view is added below, and a null parent makes that call throw.
    View root = inflater.inflate(R.layout.overlay_see_all, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlaySeeAllBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run back button, grid, then title. id is reassigned before each lookup, so a break
    // leaves the first missing one in id; for example, a missing grid is reported even if the
    // title is also absent.
    missingId: {
      id = R.id.see_all_back_btn;
      FrameLayout seeAllBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (seeAllBackBtn == null) {
        break missingId;
      }

      id = R.id.see_all_grid;
      VerticalGridView seeAllGrid = ViewBindings.findChildViewById(rootView, id);
      if (seeAllGrid == null) {
        break missingId;
      }

      // The root is taken by cast because ViewBindings.findChildViewById searches only
      // descendants. The cast throws ClassCastException if the root is not a FrameLayout.
      FrameLayout seeAllOverlay = (FrameLayout) rootView;

      id = R.id.see_all_title;
      TextView seeAllTitle = ViewBindings.findChildViewById(rootView, id);
      if (seeAllTitle == null) {
        break missingId;
      }

      return new OverlaySeeAllBinding((FrameLayout) rootView, seeAllBackBtn, seeAllGrid,
          seeAllOverlay, seeAllTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception names the missing view by its resource name taken from id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
