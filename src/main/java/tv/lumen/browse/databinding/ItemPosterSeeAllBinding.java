/*
 * Binds the "see all" card, which has a FrameLayout root. inflate builds the tree from the layout
 * resource and passes the root to bind. bind finds four descendants by id: arrow, border, card and
 * label. The LinearLayout card is found by id like the others rather than taken from the root. A
 * binding exists only once all four lookups succeed, so every public field is non-null.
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

/**
 * Inflates the "see all" card.
 */
public final class ItemPosterSeeAllBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView seeAllArrow;

  @NonNull
  public final View seeAllBorder;

  @NonNull
  public final LinearLayout seeAllCard;

  @NonNull
  public final TextView seeAllLabel;

  private ItemPosterSeeAllBinding(@NonNull FrameLayout rootView, @NonNull ImageView seeAllArrow,
      @NonNull View seeAllBorder, @NonNull LinearLayout seeAllCard,
      @NonNull TextView seeAllLabel) {
    this.rootView = rootView;
    this.seeAllArrow = seeAllArrow;
    this.seeAllBorder = seeAllBorder;
    this.seeAllCard = seeAllCard;
    this.seeAllLabel = seeAllLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterSeeAllBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterSeeAllBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; when attachToParent is true the view is added below,
    // which throws if parent is null.
    View root = inflater.inflate(R.layout.item_poster_see_all, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterSeeAllBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in the order arrow, border, card, label, and id tracks the current one. If both
    // the card and the label are missing, the error names see_all_card, because the search stops
    // at the first miss.
    missingId: {
      id = R.id.see_all_arrow;
      ImageView seeAllArrow = ViewBindings.findChildViewById(rootView, id);
      if (seeAllArrow == null) {
        break missingId;
      }

      id = R.id.see_all_border;
      View seeAllBorder = ViewBindings.findChildViewById(rootView, id);
      if (seeAllBorder == null) {
        break missingId;
      }

      id = R.id.see_all_card;
      LinearLayout seeAllCard = ViewBindings.findChildViewById(rootView, id);
      if (seeAllCard == null) {
        break missingId;
      }

      id = R.id.see_all_label;
      TextView seeAllLabel = ViewBindings.findChildViewById(rootView, id);
      if (seeAllLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new ItemPosterSeeAllBinding((FrameLayout) rootView, seeAllArrow, seeAllBorder,
          seeAllCard, seeAllLabel);
    }
    // The missing view's resource name goes into the message, so a layout edit that drops an id is
    // reported by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
