/*
 * Binds the hero circle layout, whose root is a FrameLayout. inflate builds the view from the
 * layout resource and hands the root to bind. bind finds the circle border and circle image
 * children by id and stores them with the root. A binding is made only when both are found;
 * otherwise bind throws a NullPointerException naming the missing view.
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

public final class ItemHeroCircleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View circleBorder;

  @NonNull
  public final ImageView circleImage;

  private ItemHeroCircleBinding(@NonNull FrameLayout rootView, @NonNull View circleBorder,
      @NonNull ImageView circleImage) {
    this.rootView = rootView;
    this.circleBorder = circleBorder;
    this.circleImage = circleImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHeroCircleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHeroCircleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params here; attaching is done by addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_hero_circle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHeroCircleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The border is searched first, then the image. On the first miss the block is left with id
    // still naming that view, so the error points at the border even if both are absent.
    missingId: {
      id = R.id.circle_border;
      View circleBorder = ViewBindings.findChildViewById(rootView, id);
      if (circleBorder == null) {
        break missingId;
      }

      id = R.id.circle_image;
      ImageView circleImage = ViewBindings.findChildViewById(rootView, id);
      if (circleImage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new ItemHeroCircleBinding((FrameLayout) rootView, circleBorder, circleImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
