/*
 * Binds the "All Genres" overlay. inflate builds the view from the layout resource and hands the
 * root to bind. bind finds the close button and the rows container by id and keeps them beside the
 * root. The root is also stored as allGenresOverlay, so that field and getRoot return the same
 * FrameLayout. The binding is built only if both lookups succeed.
 */
package tv.lumen.browse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.lumen.browse.R;

/**
 * Inflates the "All Genres" overlay.
 */
public final class OverlayAllGenresBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView allGenresCloseBtn;

  @NonNull
  public final FrameLayout allGenresOverlay;

  @NonNull
  public final LinearLayout allGenresRowsContainer;

  private OverlayAllGenresBinding(@NonNull FrameLayout rootView,
      @NonNull TextView allGenresCloseBtn, @NonNull FrameLayout allGenresOverlay,
      @NonNull LinearLayout allGenresRowsContainer) {
    this.rootView = rootView;
    this.allGenresCloseBtn = allGenresCloseBtn;
    this.allGenresOverlay = allGenresOverlay;
    this.allGenresRowsContainer = allGenresRowsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayAllGenresBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayAllGenresBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below by addView, which
    // throws on a null parent.
    View root = inflater.inflate(R.layout.overlay_all_genres, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayAllGenresBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The close button is searched before the rows container. Casting the root in between leaves
    // id unchanged, so a miss on the container reports all_genres_rows_container.
    missingId: {
      id = R.id.all_genres_close_btn;
      TextView allGenresCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (allGenresCloseBtn == null) {
        break missingId;
      }

      // The root cannot be found with ViewBindings.findChildViewById, which looks only below the
      // root, so it is cast directly. The cast throws ClassCastException if the root is not a
      // FrameLayout.
      FrameLayout allGenresOverlay = (FrameLayout) rootView;

      id = R.id.all_genres_rows_container;
      LinearLayout allGenresRowsContainer = ViewBindings.findChildViewById(rootView, id);
      if (allGenresRowsContainer == null) {
        break missingId;
      }

      return new OverlayAllGenresBinding((FrameLayout) rootView, allGenresCloseBtn,
          allGenresOverlay, allGenresRowsContainer);
    }
    // The message uses the resource name of the last id tried, which is the first view found
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
