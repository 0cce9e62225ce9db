package ru.vellanix.apps.ultima.utils.palette;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;

/**
 * Palette filter that keeps only colours whose HSL lightness lies within the given bounds.
 */
public final class LightnessFilter implements Palette.Filter {

    private static final int INDEX_LIGHTNESS = 2;

    private final float mMinLightness;
    private final float mMaxLightness;

    public LightnessFilter(float minLightness, float maxLightness) {
        mMinLightness = minLightness;
        mMaxLightness = maxLightness;
    }

    @Override
    public boolean isAllowed(int rgb, @NonNull float[] hsl) {
        // Lightness runs from 0 (black) to 1 (white). Both bounds are inclusive, so bounds of 0
        // and 1 keep every colour.
        return hsl[INDEX_LIGHTNESS] >= mMinLightness && hsl[INDEX_LIGHTNESS] <= mMaxLightness;
    }

}
