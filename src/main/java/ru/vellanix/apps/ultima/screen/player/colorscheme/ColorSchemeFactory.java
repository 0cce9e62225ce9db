package ru.vellanix.apps.ultima.screen.player.colorscheme;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;

/**
 * Derives a colour scheme from the palette of an image.
 */
public interface ColorSchemeFactory {

    /**
     * Never null, so an implementation needs a fallback for a palette without swatches.
     */
    @NonNull
    ColorScheme create(@NonNull Palette palette);
}
