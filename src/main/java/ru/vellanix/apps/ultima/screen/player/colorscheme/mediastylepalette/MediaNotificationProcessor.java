package ru.vellanix.apps.ultima.screen.player.colorscheme.mediastylepalette;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import ru.vellanix.core.util.Assertions;

/**
 * Picks the colours of a media-style screen from an image: the background is the image's dominant
 * colour and the primary text colour is the most common image colour that is readable on it, or
 * black or white when none is. Call getPaletteSync before reading the colours.
 */
public final class MediaNotificationProcessor {

    /**
     * Contrast ratio required for text on the background (WCAG AA for normal text).
     */
    private static final double MIN_TEXT_CONTRAST = 4.5d;

    /**
     * These give black on white until getPaletteSync has run.
     */
    @ColorInt
    private int mBackgroundColor = Color.WHITE;
    @ColorInt
    private int mPrimaryTextColor = Color.BLACK;

    /**
     * The colours depend on the image only; the context is not kept.
     */
    public MediaNotificationProcessor(final Context context) {
    }

    /**
     * Computes both colours from the bitmap on the calling thread.
     */
    public void getPaletteSync(@NonNull final Bitmap bitmap) {
        Assertions.throwIfNull(bitmap);
        // No filters: a black or white cover should give a black or white background.
        final Palette palette = Palette.from(bitmap).clearFilters().generate();
        final Palette.Swatch dominant = palette.getDominantSwatch();
        mBackgroundColor = dominant == null ? Color.WHITE : dominant.getRgb();
        mPrimaryTextColor = findTextColor(palette, mBackgroundColor);
    }

    @ColorInt
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @ColorInt
    public int getPrimaryTextColor() {
        return mPrimaryTextColor;
    }

    @ColorInt
    private static int findTextColor(@NonNull final Palette palette, @ColorInt final int backgroundColor) {
        Palette.Swatch best = null;
        // The dominant swatch is in this list too, but its contrast with itself is 1, so it never
        // qualifies.
        for (final Palette.Swatch swatch : palette.getSwatches()) {
            // Contrast is (lighter + 0.05) / (darker + 0.05) of the two luminances, so black on
            // white gives 21.
            if (ColorUtils.calculateContrast(swatch.getRgb(), backgroundColor) >= MIN_TEXT_CONTRAST
                    && (best == null || swatch.getPopulation() > best.getPopulation())) {
                best = swatch;
            }
        }
        if (best != null) {
            return best.getRgb();
        }
        // The better of white and black always reaches at least about 4.58, the worst case being a
        // background luminance near 0.18. Ties go to white.
        return ColorUtils.calculateContrast(Color.WHITE, backgroundColor)
                >= ColorUtils.calculateContrast(Color.BLACK, backgroundColor) ? Color.WHITE : Color.BLACK;
    }
}
