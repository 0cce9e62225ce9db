/*
 * Colors a player screen from album art. setArtUri prefetches the art at a screen-derived size and
 * as a 256-px square decode, builds a ColorScheme from the scaled decode, then shows the image and
 * applies the scheme to the gradient overlays, playlist background and adapter, system bars and
 * toolbar. If loading outlasts 600 ms, the default white/black scheme and empty image show in the
 * meantime, and a failed load leaves that default in place. View references live between
 * onViewCreated and onDestroyView, while the current scheme and image URI stay in fields so a
 * recreated view is restored to them. setArtUri, onPrepareOptionsMenu and every scheme update need
 * onViewCreated to have run.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.util.ObjectsCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.palette.graphics.Palette;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorScheme;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistAdapter;
import ru.vellanix.apps.ultima.utils.FrescoImageHelper;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.palette.LightnessFilter;

import static ru.vellanix.core.util.Assertions.throwIfNull;

final class ColorizationHelper {

    /**
     * SRC_IN keeps only the tint color wherever the drawable has pixels, so each gradient takes
     * the scheme color while keeping its own alpha shape.
     */
    private static final PorterDuff.Mode TINT_MODE = PorterDuff.Mode.SRC_IN;
    // Lightness bounds for the palette filter
    private static final float MIN_LIGHTNESS = 0.02f;
    private static final float MAX_LIGHTNESS = 0.98f;
    /**
     * Edge in pixels of the square decode that the color scheme is computed from; the displayed
     * image uses the larger size from getBackgroundImageSize.
     */
    private static final int SCALED_IMAGE_SIZE = 256;
    /**
     * A load finishing sooner cancels this timer, so the default scheme never flashes between
     * quick art changes.
     */
    private static final int DEFAULT_COLORIZATION_DELAY_MS = 600;
    private static final int STATUSBAR_ALPHA = 221; // = 255 * 0.866
    /**
     * Fallback pixel size, used when the configuration reports smallestScreenWidthDp as 0, meaning
     * undefined.
     */
    private static final int DEFAULT_IMAGE_SIZE = 800;
    private static final ColorScheme DEFAULT_COLOR_SCHEME = new ColorScheme(Color.WHITE, Color.BLACK);
    private static final Uri DEFAULT_IMAGE_URI = Uri.EMPTY;

    private final FrescoImageHelper mFrescoImageHelper;
    private final ColorSchemeFactory mColorSchemeFactory;

    /**
     * These two outlive the views; onViewCreated reapplies them to a new view hierarchy.
     */
    private ColorScheme mColorScheme = DEFAULT_COLOR_SCHEME;
    private Uri mImageUri = DEFAULT_IMAGE_URI;
    /**
     * The art last applied successfully, or null; setArtUri compares against it to skip repeat
     * requests.
     */
    private ArtUri mArtUri;
    /**
     * Each is non-null only while its work is pending; the cancel methods reset them to null, and
     * setArtUri reads a null mColorizationDisposable as nothing loading.
     */
    private Disposable mColorizationDisposable, mDefaultColorizationDisposable;

    private Context mContext;
    private Window mWindow;
    private SimpleDraweeView mImage;
    private AppCompatImageView mTopGradient, mBottomGradient, mRightGradient;
    private View mPlaylistView;
    private PlaylistAdapter mPlaylistAdapter;
    private Toolbar mToolbar;

    public ColorizationHelper(@NonNull FrescoImageHelper frescoImageHelper, @NonNull ColorSchemeFactory colorSchemeFactory) {
        throwIfNull(frescoImageHelper, colorSchemeFactory);
        mFrescoImageHelper = frescoImageHelper;
        mColorSchemeFactory = colorSchemeFactory;
    }

    /* Public API */

    void onViewCreated(@NonNull Context context,
                       @NonNull Window window,
                       @NonNull SimpleDraweeView image,
                       @NonNull AppCompatImageView topGradient,
                       @NonNull AppCompatImageView bottomGradient,
                       AppCompatImageView rightGradient,
                       @NonNull View playlist,
                       @NonNull PlaylistAdapter playlistAdapter,
                       @NonNull Toolbar toolbar) {
        throwIfNull(context, window, image, playlist, playlistAdapter);
        throwIfNull(topGradient, bottomGradient);
        throwIfNull(toolbar);
        // mRightGradient is optional
        mContext = context;
        mWindow = window;
        mImage = image;
        mTopGradient = topGradient;
        mBottomGradient = bottomGradient;
        mRightGradient = rightGradient;
        mPlaylistView = playlist;
        mPlaylistAdapter = playlistAdapter;
        mToolbar = toolbar;
        // Tint modes are set once here; tint colors are applied with each color scheme
        ImageViewCompat.setImageTintMode(mBottomGradient, TINT_MODE);
        ImageViewCompat.setImageTintMode(mTopGradient, TINT_MODE);
        if (mRightGradient != null) {
            ImageViewCompat.setImageTintMode(mRightGradient, TINT_MODE);
        }
        // Shows the scheme and image kept from an earlier view, or the defaults on first creation.
        applyColorScheme(mColorScheme);
        setImage(mImageUri);
    }

    void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Tint on the next main loop pass, after the toolbar has handled the menu
        mToolbar.post(() -> tintToolbar(mColorScheme.getElementColor()));
    }

    void onDestroyView() {
        // Cancelled before the views are nulled so no pending callback touches a released view.
        cancelColorization();
        cancelDefaultColorization();
        mContext = null;
        mWindow = null;
        mImage = null;
        mTopGradient = mBottomGradient = mRightGradient = null;
        mPlaylistView = null;
        mPlaylistAdapter = null;
        mToolbar = null;
    }

    void setArtUri(@Nullable ArtUri artUri) {
        // Repeating the art shown does nothing while no other art is loading; asked again while
        // other art loads, it is loaded again and the other load is cancelled.
        if(ObjectsCompat.equals(mArtUri, artUri) && mColorizationDisposable == null) return;
        // Both are cancelled before new work starts, so at most one load and one default timer
        // exist at a time.
        cancelColorization();
        cancelDefaultColorization();

        // With no art the default is applied at once, without the delayed timer.
        if(artUri == null) {
            mArtUri = artUri;
            onColorSchemeUpdated(DEFAULT_COLOR_SCHEME);
            onImageUriUpdated(DEFAULT_IMAGE_URI);
        } else {
            // Example: a load done at 400 ms cancels the timer in its callback; one done at 900 ms
            // lets the default show at 600 ms and then replaces it.
            scheduleDelayedDefaultColorization();
            // The size comes from getBackgroundImageSize, e.g. a 360 dp smallest width at density
            // 3 gives 1080 px.
            final Uri imageUri = artUri.getUri(getBackgroundImageSize());
            final Completable fullSizeImageDone = mFrescoImageHelper.prefetchImage(ImageRequest.fromUri(imageUri));
            final ImageRequest scaledImageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setResizeOptions(ResizeOptions.forSquareSize(SCALED_IMAGE_SIZE)).build();
            final Completable scaledImageDone = mFrescoImageHelper.prefetchImage(scaledImageRequest);

            // The result of this call is never subscribed, so no palette work runs from it; the
            // scheme comes from colorScheme below.
            mFrescoImageHelper.palette(scaledImageRequest, ColorizationHelper::configPaletteBuilder).map(mColorSchemeFactory::create);

            final Single<ColorScheme> colorScheme = mFrescoImageHelper.colorScheme(scaledImageRequest, mContext);
            // Steps run in order on an io thread: full-size prefetch, then scaled prefetch, then
            // the scheme; a failure at any step skips the rest and goes to the error callback on
            // the main thread.
            mColorizationDisposable = fullSizeImageDone
                    .andThen(scaledImageDone)
                    .andThen(colorScheme)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(scheme -> {
                        // Nulling mColorizationDisposable here lets setArtUri's repeat check see
                        // that nothing is loading; the timer is cancelled in case it has not fired
                        // yet.
                        cancelColorization();
                        cancelDefaultColorization();
                        // mArtUri is recorded only on success; after a failure it is cleared, as
                        // the default is shown, so asking for the same or the earlier art retries.
                        mArtUri = artUri;
                        // The full-size URI is shown, matching the first prefetch, while the
                        // scheme came from the scaled decode.
                        onImageUriUpdated(imageUri);
                        onColorSchemeUpdated(scheme);
                    }, e -> {
                        cancelColorization();
                        cancelDefaultColorization();
                        mArtUri = null;
                        onImageUriUpdated(DEFAULT_IMAGE_URI);
                        onColorSchemeUpdated(DEFAULT_COLOR_SCHEME);
                    });
        }
    }

    /* Private API */

    private void onColorSchemeUpdated(@NonNull ColorScheme colorScheme) {
        throwIfNull(colorScheme);
        // Stored before applying so onPrepareOptionsMenu and a later onViewCreated use the latest
        // scheme.
        mColorScheme = colorScheme;
        applyColorScheme(mColorScheme);
    }

    private void onImageUriUpdated(@NonNull Uri imageUri) {
        throwIfNull(imageUri);
        mImageUri = imageUri;
        setImage(mImageUri);
    }

    private void applyColorScheme(@NonNull ColorScheme colorScheme) {
        throwIfNull(colorScheme);

        final int backgroundColor = colorScheme.getBackgroundColor();
        tintGradients(backgroundColor);
        // One background color feeds the gradients, the system bars (via tintGradients) and the
        // playlist background, so they blend.
        mPlaylistView.setBackgroundColor(backgroundColor);
        mPlaylistAdapter.setColorScheme(colorScheme);
        tintToolbar(colorScheme.getElementColor());
    }

    private void setImage(@NonNull Uri uri) {
        throwIfNull(uri);
        mImage.setImageURI(uri);
    }

    private void scheduleDelayedDefaultColorization() {
        mDefaultColorizationDisposable = Observable.timer(DEFAULT_COLORIZATION_DELAY_MS, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(t -> {
                onColorSchemeUpdated(DEFAULT_COLOR_SCHEME);
                onImageUriUpdated(DEFAULT_IMAGE_URI);
            }, SafeLog::log);
    }

    private void cancelDefaultColorization() {
        if(mDefaultColorizationDisposable != null) {
            mDefaultColorizationDisposable.dispose();
        }
        mDefaultColorizationDisposable = null;
    }

    private void cancelColorization() {
        if(mColorizationDisposable != null) {
            mColorizationDisposable.dispose();
        }
        mColorizationDisposable = null;
    }

    /**
     * Smallest width keeps the requested size the same in both orientations.
     */
    private int getBackgroundImageSize() {
        final Resources res = mContext.getResources();
        final DisplayMetrics displayMetrics = res.getDisplayMetrics();
        final int smallestWidthDp = res.getConfiguration().smallestScreenWidthDp;
        if(smallestWidthDp == 0) {
            return DEFAULT_IMAGE_SIZE;
        } else {
            // Converts dp to pixels with the display density; the cast truncates any fraction.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallestWidthDp, displayMetrics);
        }
    }

    /**
     * Configures a palette builder: resizeBitmapArea(-1) turns off Palette's own downscaling, and
     * the default filters are replaced by a single lightness filter bounded by MIN_LIGHTNESS and
     * MAX_LIGHTNESS.
     */
    private static Palette.Builder configPaletteBuilder(@NonNull Palette.Builder builder) {
        throwIfNull(builder);
        builder
                .resizeBitmapArea(-1)
                .clearFilters()
                .addFilter(new LightnessFilter(MIN_LIGHTNESS, MAX_LIGHTNESS));
        return builder;
    }

    private void tintGradients(@ColorInt int color) {
        ImageViewCompat.setImageTintList(mBottomGradient, ColorStateList.valueOf(color));
        ImageViewCompat.setImageTintList(mTopGradient, ColorStateList.valueOf(color));
        if (mRightGradient != null) {
            ImageViewCompat.setImageTintList(mRightGradient, ColorStateList.valueOf(color));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Set lightness/darkness of status/navigation bar icons
                final View decorView = mWindow.getDecorView();
                int flags = decorView.getSystemUiVisibility();
                // Luminance above 0.5 marks a light background, which gets dark system icons;
                // white (1.0) sets the light flag and black (0.0) clears it.
                final boolean bright = ColorUtils.calculateLuminance(color) > 0.5d;
                if (bright) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(flags);

                // The content view receives the decor flags with only the light-navigation-bar bit
                // set or cleared to match.
                final View contentView = mWindow.findViewById(android.R.id.content);
                if (bright) {
                    flags = flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                contentView.setSystemUiVisibility(flags);
            }

            // Set status bar and navigation bar color (API>=21) with some little transparency
            mWindow.setStatusBarColor(ColorUtils.setAlphaComponent(color, STATUSBAR_ALPHA));
            mWindow.setNavigationBarColor(ColorUtils.setAlphaComponent(color, STATUSBAR_ALPHA));
        }
    }

    private void tintToolbar(@ColorInt int elementColor) {
        // Tint menu item icons, their ripples and the title
        final Menu menu = mToolbar.getMenu();
        final int menuItemsCount = menu.size();
        // Icons take a color derived from elementColor by TintHelper, not elementColor itself.
        final int buttonsColor = TintHelper.buttonIconColor(elementColor);
        for(int i = 0; i < menuItemsCount; ++i) {
            final MenuItem menuItem = menu.getItem(i);
            MenuItemCompat.setIconTintMode(menuItem, TINT_MODE);
            MenuItemCompat.setIconTintList(menuItem, ColorStateList.valueOf(buttonsColor));

            // Then tint pressed state (ripple color)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An item with no view found by its id gets a null background, and its ripple is
                // left untouched.
                View actionItem = mToolbar.findViewById(menuItem.getItemId());
                final Drawable background = actionItem == null ? null : actionItem.getBackground();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
                    final int rippleColor = TintHelper.buttonBackgroundColor(elementColor);
                    final RippleDrawable rippleDrawable = (RippleDrawable) background;
                    rippleDrawable.setColor(ColorStateList.valueOf(rippleColor));
                }
            }
        }
        // The title uses the element color unchanged, unlike the icons.
        mToolbar.setTitleTextColor(elementColor);
    }
}
