/*
 * Binds the poster card layout, whose root is a FrameLayout holding a border view and a poster
 * image. inflate builds the view from the layout resource and passes the root to bind. bind looks
 * up both children by id and stores them in public final fields. If either child is missing, no
 * binding is made and bind throws a NullPointerException naming it.
 */
package tv.lumen.browse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.lumen.browse.R;

public final class ItemPosterCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View posterBorder;

  @NonNull
  public final ImageView posterImage;

  private ItemPosterCardBinding(@NonNull FrameLayout rootView, @NonNull View posterBorder,
      @NonNull ImageView posterImage) {
    this.rootView = rootView;
    this.posterBorder = posterBorder;
    this.posterImage = posterImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false applies the parent's layout params without adding the view;
    // addView below does the adding and fails on a null parent.
    View root = inflater.inflate(R.layout.item_poster_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so when a break leaves this block it names the view that was
    // not found. If poster_border is missing, poster_image is never searched.
    missingId: {
      id = R.id.poster_border;
      View posterBorder = ViewBindings.findChildViewById(rootView, id);
      if (posterBorder == null) {
        break missingId;
      }

      id = R.id.poster_image;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new ItemPosterCardBinding((FrameLayout) rootView, posterBorder, posterImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
