package ru.vellanix.apps.ultima.screen.player.colorscheme;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import ru.vellanix.core.util.Assertions;

/**
 * Background from the dominant swatch (white without one); elements black on light backgrounds
 * and white on dark ones.
 */
public final class UltimaColorSchemeFactory implements ColorSchemeFactory {

    @NonNull
    @Override
    public ColorScheme create(@NonNull final Palette palette) {
        Assertions.throwIfNull(palette);
        final Palette.Swatch swatch = palette.getDominantSwatch();
        final int backgroundColor = swatch == null ? Color.WHITE : swatch.getRgb();
        // Relative luminance runs from 0 to 1. Mid-grey 0xFF808080 comes out near 0.22, so it gets
        // white elements even though it looks middling.
        final int elementColor = ColorUtils.calculateLuminance(backgroundColor) > 0.5d ? Color.BLACK : Color.WHITE;
        return new ColorScheme(backgroundColor, elementColor);
    }
}
