package ru.vellanix.apps.ultima.screen.player.colorscheme;

import lombok.Value;

/**
 * Colours of the player screen: a background and the colour of texts and icons drawn on it.
 * Compared by value.
 */
@Value
public class ColorScheme {

    /**
     * Both are ARGB colour ints, such as Color.WHITE or a swatch's getRgb value.
     */
    int backgroundColor;
    int elementColor;
}
