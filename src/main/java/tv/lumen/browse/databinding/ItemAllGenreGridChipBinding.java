/*
 * Binds the all-genre grid chip layout. Its root is a single TextView, so the binding keeps only
 * that root and looks up no children.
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

public final class ItemAllGenreGridChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemAllGenreGridChipBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAllGenreGridChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAllGenreGridChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating, so root is the chip itself; a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_all_genre_grid_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAllGenreGridChipBinding bind(@NonNull View rootView) {
    // A null root fails here with a message naming the argument, before the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root other than a TextView makes this cast throw ClassCastException.
    return new ItemAllGenreGridChipBinding((TextView) rootView);
  }
}
