/*
 * Row view for one playlist entry: shows title, subtitle, status and art, and tints its texts and
 * two buttons from a color scheme. bind fills the views, re-tints only on a changed scheme, starts
 * image loading and stores the click listener; unbind clears that listener. Art comes from the
 * cache first and, on a miss, from a background lookup applied on the main thread, with any
 * earlier lookup cancelled before a new one starts.
 */
package ru.vellanix.apps.ultima.screen.playlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.player.TintHelper;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorScheme;
import ru.vellanix.apps.ultima.utils.Bindable;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;

final class PlaylistItemViewHolder extends RecyclerView.ViewHolder implements Bindable {

  /**
   * Pixel size used to request art at row size.
   */
  @BindDimen(R.dimen.playlist_image_size)
  int mImageSize;
  @BindView(R.id.title)
  TextView mTitle;
  @BindView(R.id.subtitle)
  TextView mSubtitle;
  @BindView(R.id.status)
  TextView mStatus;
  @BindView(R.id.image)
  SimpleDraweeView mImage;
  @BindView(R.id.like_button)
  AppCompatImageButton mFavouriteButton;
  @BindView(R.id.actions_button)
  AppCompatImageButton mActionsButton;
  /**
   * Kept so tintElements can recolor them later; each button gets its own background instance, so
   * the two are tinted separately.
   */
  private final Drawable mFavouriteDrawable;
  private final Drawable mFavouriteBackgroundDrawable;
  private final Drawable mActionsDrawable;
  private final Drawable mActionsBackgroundDrawable;

  /**
   * Null until the first bind, so the first bind always tints.
   */
  private ColorScheme mColorScheme;
  private Listener mListener;
  /**
   * Holds only the background lookup; the cache read finishes inside subscribe.
   */
  private Disposable mImageDisposable;

  PlaylistItemViewHolder(ViewGroup container) {
    super(createView(container));
    // Must run before the buttons below are used, since it fills those fields from the inflated
    // row.
    ButterKnife.bind(this, itemView);
    Context context = container.getContext();
    mFavouriteDrawable = TintHelper.getTintableDrawable(context, R.drawable.playlist_item_like_button);
    mFavouriteButton.setImageDrawable(mFavouriteDrawable);
    mFavouriteBackgroundDrawable = createButtonBackground(context);
    mFavouriteButton.setBackgroundDrawable(mFavouriteBackgroundDrawable);
    mActionsDrawable = TintHelper.getTintableDrawable(context, R.drawable.vc_more);
    mActionsButton.setImageDrawable(mActionsDrawable);
    mActionsBackgroundDrawable = createButtonBackground(context);
    mActionsButton.setBackgroundDrawable(mActionsBackgroundDrawable);
  }

  private void cancelImageLoading() {
    if (mImageDisposable != null) {
      // Stops a pending lookup from setting the previous item's art on a holder that now shows
      // another item.
      mImageDisposable.dispose();
      mImageDisposable = null;
    }
  }

  private static Drawable createButtonBackground(Context context) {
    Assertions.throwIfNull(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // With no content and no mask the ripple is unbounded; white serves until tintElements sets
      // the scheme color.
      return new RippleDrawable(ColorStateList.valueOf(Color.WHITE), null, null);
    }
    // Below Lollipop a tintable holo drawable is used; tintElements relies on this same API split
    // when casting.
    return TintHelper.getTintableDrawable(context, R.drawable.borderless_button_background_holo);
  }

  private static View createView(ViewGroup container) {
    Assertions.throwIfNull(container);
    // attachToRoot is false because RecyclerView attaches the row itself.
    return LayoutInflater.from(container.getContext()).inflate(R.layout.layout_playlist_item, container, false);
  }

  private void loadImage(Maybe<ArtUri> image, Maybe<ArtUri> cachedImage) {
    Assertions.throwIfNull(image, cachedImage);
    cancelImageLoading();
    // The cache read delivers at once: a hit sets the art, while a miss reaches the completion
    // callback.
    cachedImage.onErrorComplete()
            .onTerminateDetach()
            .subscribe(artUri -> setImageArtUri(artUri),
                       SafeLog::log,
                       () -> {
                         // Clears art left from the previous item before the slower lookup runs.
                         mImage.setImageURI(Uri.EMPTY);
                         // The lookup runs on the io scheduler and its art is applied on the main
                         // thread; onTerminateDetach drops references to the callbacks once it
                         // ends.
                         mImageDisposable = image.subscribeOn(Schedulers.io())
                                                 .observeOn(AndroidSchedulers.mainThread())
                                                 .onTerminateDetach()
                                                 .subscribe(artUri -> setImageArtUri(artUri), SafeLog::log);
                       });
  }

  private void setImageArtUri(ArtUri artUri) {
    Assertions.throwIfNull(artUri);
    Uri uri = artUri.getUri(mImageSize);
    mImage.setImageURI(uri);
  }

  private void tintElements(ColorScheme colorScheme) {
    final int elementColor = colorScheme.getElementColor();
    mTitle.setTextColor(TintHelper.primaryTextColor(elementColor));
    mSubtitle.setTextColor(ColorUtils.setAlphaComponent(elementColor, 0xB7)); // 72%
    mStatus.setTextColor(ColorUtils.setAlphaComponent(elementColor, 0x89)); // 54%

    final int buttonIconColor = TintHelper.buttonIconColor(elementColor);
    DrawableCompat.setTint(mFavouriteDrawable, buttonIconColor);
    DrawableCompat.setTint(mActionsDrawable, buttonIconColor);

    final int buttonBackgroundColor = TintHelper.buttonBackgroundColor(elementColor);
    // On Lollipop and later both backgrounds are RippleDrawables, matching the branch in
    // createButtonBackground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ((RippleDrawable) mFavouriteBackgroundDrawable).setColor(ColorStateList.valueOf(buttonBackgroundColor));
      ((RippleDrawable) mActionsBackgroundDrawable).setColor(ColorStateList.valueOf(buttonBackgroundColor));
    } else {
      DrawableCompat.setTint(mFavouriteBackgroundDrawable, buttonBackgroundColor);
      DrawableCompat.setTint(mActionsBackgroundDrawable, buttonBackgroundColor);
    }
  }

  void bind(PlaylistItem playlistItem,
            ColorScheme colorScheme,
            Listener listener) {
    Assertions.throwIfNull(playlistItem, colorScheme);
    if (!ObjectsCompat.equals(mColorScheme, colorScheme)) {
      mColorScheme = colorScheme;
      tintElements(colorScheme);
    }
    mTitle.setText(playlistItem.getTitle());
    mSubtitle.setText(playlistItem.getSubtitle());
    mStatus.setText(playlistItem.getStatus());
    // The activated state shows whether the entry is liked.
    mFavouriteButton.setActivated(playlistItem.isLiked());
    loadImage(playlistItem.getImage(), playlistItem.getCachedImage());
    // The listener may be null; clicks are then ignored.
    mListener = listener;
  }

  @OnClick(R.id.like_button)
  void onFavouriteButtonClick() {
    if (mListener != null) {
      mListener.onFavouriteButtonClick(this);
    }
  }

  @OnClick(R.id.actions_button)
  void onActionsButtonClick() {
    if (mListener != null) {
      mListener.onActionsButtonClick(this);
    }
  }

  @Override
  public void unbind() {
    // Only the listener is cleared; texts, art and any running art lookup stay as they are.
    mListener = null;
  }

  interface Listener {
    void onFavouriteButtonClick(PlaylistItemViewHolder viewHolder);
    void onActionsButtonClick(PlaylistItemViewHolder viewHolder);
  }
}
