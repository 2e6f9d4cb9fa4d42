/*
 * Binds the all-genre chip layout, whose root is itself a TextView, so the binding holds just that
 * root and does no child lookups.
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

public final class ItemAllGenreChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemAllGenreChipBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAllGenreChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAllGenreChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the chip itself; when attachToParent is true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.item_all_genre_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAllGenreChipBinding bind(@NonNull View rootView) {
    // An explicit null check gives a message naming the argument before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a TextView, or this cast throws ClassCastException.
    return new ItemAllGenreChipBinding((TextView) rootView);
  }
}
