/*
 * Static colour and drawable helpers for the player screen. They derive button and text colours
 * from a base colour by changing only its alpha, chosen by the colour's luminance, and load a
 * drawable prepared for SRC_IN tinting.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.vellanix.apps.ultima.utils.Compat;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

public final class TintHelper {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private TintHelper() {
        throw new Impossibru();
    }

    public static int buttonBackgroundColor(final int color) {
        // Light colours (luminance above 0.5) get alpha (int)(255 * 0.2) = 51, and darker ones get
        // 31, so a dark base colour yields a fainter background; the RGB part is kept.
        if (ColorUtils.calculateLuminance(color) > 0.5) {
            return ColorUtils.setAlphaComponent(color, (int) (255 * 0.2));
        } else {
            return ColorUtils.setAlphaComponent(color, 31);
        }
    }

    public static int buttonIconColor(final int color) {
        // (int)(255 * 0.54) truncates 137.7 to 137; only the alpha changes.
        return ColorUtils.setAlphaComponent(color, (int) (255 * 0.54));
    }

    @NonNull
    public static Drawable getTintableDrawable(@NonNull final Context context, @DrawableRes final int resId) {
        Assertions.throwIfNull(context);
        // DrawableCompat.wrap lets DrawableCompat tint calls take effect on older platform
        // versions; SRC_IN then keeps the drawable's shape from its alpha and fills it with the
        // tint colour.
        final Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId));
        final Drawable mutated = Compat.mutateSafely(d);
        DrawableCompat.setTintMode(mutated, PorterDuff.Mode.SRC_IN);
        return mutated;
    }

    public static int primaryTextColor(final int color) {
        // Light colours are returned unchanged, and darker ones get alpha (int)(255 * 0.87) = 221.
        if (ColorUtils.calculateLuminance(color) > 0.5) {
            return color;
        } else {
            return ColorUtils.setAlphaComponent(color, (int) (255 * 0.87));
        }
    }
}
