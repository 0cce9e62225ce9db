package ru.vellanix.apps.ultima.utils.drawable;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.graphics.drawable.DrawableWrapper;
import androidx.core.graphics.drawable.WrappedDrawable;

import ru.vellanix.core.util.throwables.Impossibru;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.M;

/**
 * Looks inside drawables that wrap another one.
 */
public final class DrawableWrapperCompat {

    private DrawableWrapperCompat() {
        throw new Impossibru();
    }

    /**
     * The drawable wrapped by an androidx, appcompat or platform wrapper, or by an inset drawable;
     * null for any other drawable, so a caller recursing through wrappers always stops.
     */
    @SuppressLint("RestrictedApi")
    @Nullable
    public static Drawable unwrap(@NonNull Drawable drawable) {
        if (drawable instanceof WrappedDrawable) {
            return ((WrappedDrawable) drawable).getWrappedDrawable();
        } else if (drawable instanceof DrawableWrapper) {
            return ((DrawableWrapper) drawable).getWrappedDrawable();
        } else if (SDK_INT >= M && drawable instanceof android.graphics.drawable.DrawableWrapper) {
            return ((android.graphics.drawable.DrawableWrapper) drawable).getDrawable();
        } else if (drawable instanceof InsetDrawable) {
            return ((InsetDrawable) drawable).getDrawable();
        }
        return null;
    }

}
