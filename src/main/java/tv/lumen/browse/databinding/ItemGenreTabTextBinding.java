/*
 * Wraps a layout whose root is a single TextView: inflate creates the view and passes it to bind,
 * which casts it and stores it as the root. There are no child views to look up, so getRoot is the
 * only way to reach the text.
 */
package tv.lumen.browse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tv.lumen.browse.R;

public final class ItemGenreTabTextBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemGenreTabTextBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGenreTabTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGenreTabTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply layout params; attaching is
    // done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_genre_tab_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGenreTabTextBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemGenreTabTextBinding((TextView) rootView);
  }
}
