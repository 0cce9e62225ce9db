/*
 * Connects a playlist row holder to its inflated views: looks up each view by id into the holder's
 * fields, hooks both buttons to the holder's click methods, and reads the art size in pixels.
 * unbind reverses this once, nulling the fields and detaching the click listeners.
 */
package ru.vellanix.apps.ultima.screen.playlist;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.vellanix.apps.ultima.R;

public final class PlaylistItemViewHolder_ViewBinding implements Unbinder {
  private PlaylistItemViewHolder target;

  /**
   * Kept so unbind can detach the listener from the same view.
   */
  private View favouriteButtonView;

  private View actionsButtonView;

  public PlaylistItemViewHolder_ViewBinding(final PlaylistItemViewHolder target, View source) {
    this.target = target;

    // A required lookup throws, naming the field, when the layout lacks the id or the view has
    // another type.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatus'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", SimpleDraweeView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.like_button, "field 'mFavouriteButton' and method 'onFavouriteButtonClick'");
    target.mFavouriteButton = Utils.castView(view, R.id.like_button, "field 'mFavouriteButton'", AppCompatImageButton.class);
    favouriteButtonView = view;
    // The debouncing listener ignores a click arriving right after another, so a quick double tap
    // reaches the holder once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavouriteButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.actions_button, "field 'mActionsButton' and method 'onActionsButtonClick'");
    target.mActionsButton = Utils.castView(view, R.id.actions_button, "field 'mActionsButton'", AppCompatImageButton.class);
    actionsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionsButtonClick();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimensionPixelSize rounds the dimension to whole pixels, giving at least 1 for a nonzero
    // size.
    target.mImageSize = res.getDimensionPixelSize(R.dimen.playlist_image_size);
  }

  @Override
  public void unbind() {
    PlaylistItemViewHolder target = this.target;
    // A second unbind throws, because the first nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mSubtitle = null;
    target.mStatus = null;
    target.mImage = null;
    target.mFavouriteButton = null;
    target.mActionsButton = null;

    // Detaching the listeners keeps clicks from reaching a holder whose view fields are now null.
    favouriteButtonView.setOnClickListener(null);
    favouriteButtonView = null;
    actionsButtonView.setOnClickListener(null);
    actionsButtonView = null;
  }
}
