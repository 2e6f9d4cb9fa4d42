/*
 * Binds the splash loading layout. inflate builds the view and passes the root to bind. bind finds
 * the loading image by id and exposes the FrameLayout root twice: as getRoot and as splashRoot.
 * Both refer to the same object, so changes made through one are seen through the other.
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

/**
 * Inflates the splash loading screen.
 */
public final class LayoutSplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivSplashLoading;

  @NonNull
  public final FrameLayout splashRoot;

  private LayoutSplashBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivSplashLoading, @NonNull FrameLayout splashRoot) {
    this.rootView = rootView;
    this.ivSplashLoading = ivSplashLoading;
    this.splashRoot = splashRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false keeps the parent's layout params; addView below attaches
    // the view and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Only the loading image is searched by id, so it is the only view that can be reported
    // missing here.
    missingId: {
      id = R.id.iv_splash_loading;
      ImageView ivSplashLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivSplashLoading == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches only the root's descendants, so the root is cast
      // instead of looked up by its own id. This cast throws ClassCastException if the root is not
      // a FrameLayout.
      FrameLayout splashRoot = (FrameLayout) rootView;

      return new LayoutSplashBinding((FrameLayout) rootView, ivSplashLoading, splashRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
