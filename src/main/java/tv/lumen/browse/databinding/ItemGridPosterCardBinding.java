/*
 * Binds the grid poster card layout, whose root is a LinearLayout. inflate builds the view tree
 * from the layout resource and passes the root to bind. bind finds the border, frame, image and
 * title children by id and keeps them in public final fields. Only bind calls the private
 * constructor, and only after every lookup has returned a view, so each field of a binding is
 * non-null.
 */
package tv.lumen.browse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.lumen.browse.R;

public final class ItemGridPosterCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View posterBorder;

  @NonNull
  public final FrameLayout posterFrame;

  @NonNull
  public final ImageView posterImage;

  @NonNull
  public final TextView posterTitle;

  private ItemGridPosterCardBinding(@NonNull LinearLayout rootView, @NonNull View posterBorder,
      @NonNull FrameLayout posterFrame, @NonNull ImageView posterImage,
      @NonNull TextView posterTitle) {
    this.rootView = rootView;
    this.posterBorder = posterBorder;
    this.posterFrame = posterFrame;
    this.posterImage = posterImage;
    this.posterTitle = posterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGridPosterCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGridPosterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its layout params apply; when attachToParent is true the view
    // is added by hand, and a null parent then makes addView throw.
    View root = inflater.inflate(R.layout.item_grid_poster_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGridPosterCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the resource looked up last, so a break carries the first missing id to the
    // code after this block. For example, if poster_frame is absent the search stops there, and
    // poster_image and poster_title are never looked up.
    missingId: {
      id = R.id.poster_border;
      View posterBorder = ViewBindings.findChildViewById(rootView, id);
      if (posterBorder == null) {
        break missingId;
      }

      id = R.id.poster_frame;
      FrameLayout posterFrame = ViewBindings.findChildViewById(rootView, id);
      if (posterFrame == null) {
        break missingId;
      }

      id = R.id.poster_image;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      id = R.id.poster_title;
      TextView posterTitle = ViewBindings.findChildViewById(rootView, id);
      if (posterTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ItemGridPosterCardBinding((LinearLayout) rootView, posterBorder, posterFrame,
          posterImage, posterTitle);
    }
    // The message uses the resource name of id, so the exception names the exact view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
