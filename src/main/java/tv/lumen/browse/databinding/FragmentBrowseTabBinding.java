/*
 * Gives typed access to the views of the browse tab layout without repeated id lookups. Either
 * inflate overload builds the layout and passes the new root to bind. bind finds twenty-two child
 * views by id and hands them, with the root cast to FrameLayout, to the private constructor.
 * Creation fails fast: if any child is absent, no binding is returned and the exception names the
 * missing id. Every field is final, so one binding always describes one inflated view tree.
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
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.lumen.browse.R;
import tv.lumen.browse.ui.browse.leanback.ShelfFocusLayout;

public final class FragmentBrowseTabBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, so callers can't swap the root while the child
   * fields still point into the old tree.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final HorizontalGridView genreBarChips;

  @NonNull
  public final VerticalGridView genreGrid;

  @NonNull
  public final LinearLayout genreTopBar;

  @NonNull
  public final TextView genreViewAllBtn;

  @NonNull
  public final LinearLayout genresContainer;

  @NonNull
  public final TextView genresHeaderTitle;

  @NonNull
  public final ImageView heroBackdrop;

  @NonNull
  public final FrameLayout heroBackdropClip;

  @NonNull
  public final RecyclerView heroCircles;

  @NonNull
  public final View heroMask;

  @NonNull
  public final LinearLayout heroMeta;

  @NonNull
  public final LinearLayout heroMetaRow;

  @NonNull
  public final FrameLayout heroPanel;

  @NonNull
  public final TextView heroSynopsis;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final LinearLayout heroWatchContainer;

  @NonNull
  public final View heroWatchFill;

  @NonNull
  public final TextView heroWatchText;

  @NonNull
  public final FrameLayout heroWatchTrack;

  /**
   * Declared as the app's own ShelfFocusLayout, so the view with id shelf_container must be of
   * that class for the typed assignment in bind to succeed.
   */
  @NonNull
  public final ShelfFocusLayout shelfContainer;

  @NonNull
  public final VerticalGridView shelfRows;

  /**
   * Private, so bind is the only way in, and each argument has already passed its null check
   * there.
   */
  private FragmentBrowseTabBinding(@NonNull FrameLayout rootView, @NonNull TextView emptyState,
      @NonNull HorizontalGridView genreBarChips, @NonNull VerticalGridView genreGrid,
      @NonNull LinearLayout genreTopBar, @NonNull TextView genreViewAllBtn,
      @NonNull LinearLayout genresContainer, @NonNull TextView genresHeaderTitle,
      @NonNull ImageView heroBackdrop, @NonNull FrameLayout heroBackdropClip,
      @NonNull RecyclerView heroCircles, @NonNull View heroMask, @NonNull LinearLayout heroMeta,
      @NonNull LinearLayout heroMetaRow, @NonNull FrameLayout heroPanel,
      @NonNull TextView heroSynopsis, @NonNull TextView heroTitle,
      @NonNull LinearLayout heroWatchContainer, @NonNull View heroWatchFill,
      @NonNull TextView heroWatchText, @NonNull FrameLayout heroWatchTrack,
      @NonNull ShelfFocusLayout shelfContainer, @NonNull VerticalGridView shelfRows) {
    this.rootView = rootView;
    this.emptyState = emptyState;
    this.genreBarChips = genreBarChips;
    this.genreGrid = genreGrid;
    this.genreTopBar = genreTopBar;
    this.genreViewAllBtn = genreViewAllBtn;
    this.genresContainer = genresContainer;
    this.genresHeaderTitle = genresHeaderTitle;
    this.heroBackdrop = heroBackdrop;
    this.heroBackdropClip = heroBackdropClip;
    this.heroCircles = heroCircles;
    this.heroMask = heroMask;
    this.heroMeta = heroMeta;
    this.heroMetaRow = heroMetaRow;
    this.heroPanel = heroPanel;
    this.heroSynopsis = heroSynopsis;
    this.heroTitle = heroTitle;
    this.heroWatchContainer = heroWatchContainer;
    this.heroWatchFill = heroWatchFill;
    this.heroWatchText = heroWatchText;
    this.heroWatchTrack = heroWatchTrack;
    this.shelfContainer = shelfContainer;
    this.shelfRows = shelfRows;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, letting callers use FrameLayout methods
   * without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrowseTabBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the XML root have nothing to be resolved against,
    // so the caller must set layout params on the root if it needs them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrowseTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes inflate return the new root rather than the parent;
    // the parent is still used to build the root's layout params, and attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.fragment_browse_tab, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Goes through bind, so a layout that lacks any required view fails here instead of handing
    // back a half-filled binding.
    return bind(root);
  }

  @NonNull
  public static FragmentBrowseTabBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing ends the block with its id.
    int id;
    // The block ends in a return, so the code after it runs only when a break fires; by then id
    // holds the lookup that failed.
    missingId: {
      // Lookups run in a fixed order and the first gap wins: if hero_title and shelf_rows were
      // both missing, only hero_title would be reported.
      id = R.id.empty_state;
      // The search covers views below rootView, so a view is found however deeply it is nested
      // inside the layout.
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.genre_bar_chips;
      HorizontalGridView genreBarChips = ViewBindings.findChildViewById(rootView, id);
      if (genreBarChips == null) {
        break missingId;
      }

      id = R.id.genre_grid;
      VerticalGridView genreGrid = ViewBindings.findChildViewById(rootView, id);
      if (genreGrid == null) {
        break missingId;
      }

      id = R.id.genre_top_bar;
      LinearLayout genreTopBar = ViewBindings.findChildViewById(rootView, id);
      if (genreTopBar == null) {
        break missingId;
      }

      id = R.id.genre_view_all_btn;
      TextView genreViewAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (genreViewAllBtn == null) {
        break missingId;
      }

      id = R.id.genres_container;
      LinearLayout genresContainer = ViewBindings.findChildViewById(rootView, id);
      if (genresContainer == null) {
        break missingId;
      }

      id = R.id.genres_header_title;
      TextView genresHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (genresHeaderTitle == null) {
        break missingId;
      }

      id = R.id.hero_backdrop;
      ImageView heroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (heroBackdrop == null) {
        break missingId;
      }

      id = R.id.hero_backdrop_clip;
      FrameLayout heroBackdropClip = ViewBindings.findChildViewById(rootView, id);
      if (heroBackdropClip == null) {
        break missingId;
      }

      id = R.id.hero_circles;
      RecyclerView heroCircles = ViewBindings.findChildViewById(rootView, id);
      if (heroCircles == null) {
        break missingId;
      }

      id = R.id.hero_mask;
      View heroMask = ViewBindings.findChildViewById(rootView, id);
      if (heroMask == null) {
        break missingId;
      }

      id = R.id.hero_meta;
      LinearLayout heroMeta = ViewBindings.findChildViewById(rootView, id);
      if (heroMeta == null) {
        break missingId;
      }

      id = R.id.hero_meta_row;
      LinearLayout heroMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (heroMetaRow == null) {
        break missingId;
      }

      id = R.id.hero_panel;
      FrameLayout heroPanel = ViewBindings.findChildViewById(rootView, id);
      if (heroPanel == null) {
        break missingId;
      }

      id = R.id.hero_synopsis;
      TextView heroSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (heroSynopsis == null) {
        break missingId;
      }

      id = R.id.hero_title;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.hero_watch_container;
      LinearLayout heroWatchContainer = ViewBindings.findChildViewById(rootView, id);
      if (heroWatchContainer == null) {
        break missingId;
      }

      id = R.id.hero_watch_fill;
      View heroWatchFill = ViewBindings.findChildViewById(rootView, id);
      if (heroWatchFill == null) {
        break missingId;
      }

      id = R.id.hero_watch_text;
      TextView heroWatchText = ViewBindings.findChildViewById(rootView, id);
      if (heroWatchText == null) {
        break missingId;
      }

      id = R.id.hero_watch_track;
      FrameLayout heroWatchTrack = ViewBindings.findChildViewById(rootView, id);
      if (heroWatchTrack == null) {
        break missingId;
      }

      id = R.id.shelf_container;
      ShelfFocusLayout shelfContainer = ViewBindings.findChildViewById(rootView, id);
      if (shelfContainer == null) {
        break missingId;
      }

      id = R.id.shelf_rows;
      VerticalGridView shelfRows = ViewBindings.findChildViewById(rootView, id);
      if (shelfRows == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root class makes this cast throw
      // ClassCastException even when every child was found.
      return new FragmentBrowseTabBinding((FrameLayout) rootView, emptyState, genreBarChips,
          genreGrid, genreTopBar, genreViewAllBtn, genresContainer, genresHeaderTitle, heroBackdrop,
          heroBackdropClip, heroCircles, heroMask, heroMeta, heroMetaRow, heroPanel, heroSynopsis,
          heroTitle, heroWatchContainer, heroWatchFill, heroWatchText, heroWatchTrack,
          shelfContainer, shelfRows);
    }
    // Turns the numeric id into its readable package:type/entry form, such as
    // tv.lumen.browse:id/shelf_rows, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown whose message names the absent view, instead of a later
    // bare null dereference in the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
