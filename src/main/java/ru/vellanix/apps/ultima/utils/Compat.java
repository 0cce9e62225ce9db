/*
 * Static helpers that hide platform-version differences for drawables, theme colours, text
 * colours, layout transitions and power or network state. The version-dependent methods check
 * SDK_INT themselves and either use the newer API or fall back to an older path or a fixed answer,
 * so callers need no version checks. Theme lookups go through resolveAttributeId, and the two
 * colour helpers built on it throw NotFoundException when the theme lacks the attribute.
 */
package ru.vellanix.apps.ultima.utils;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;

import ru.vellanix.apps.ultima.utils.drawable.DrawableWrapperCompat;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN;
import static android.os.Build.VERSION_CODES.KITKAT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.N;

public final class Compat {

    public static String MEDIA_STORE_EXTRA_MEDIA_GENRE;

    static {
        if (SDK_INT >= LOLLIPOP) {
            MEDIA_STORE_EXTRA_MEDIA_GENRE = "android.intent.extra.genre";
        } else {
            MEDIA_STORE_EXTRA_MEDIA_GENRE = "android.intent.extra.genre"; // MediaStore.EXTRA_MEDIA_GENRE
        }
    }

    private Compat() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    // Applies {@link Drawable#jumpToCurrentState()} to all layers.
    // LayerDrawable implements custom traversal logic, which would not get forwarded automatically.
    private static void findLayerDrawableTraversal(@NonNull final Drawable drawable) {
        // Recurses through wrappers and through getCurrent() until it reaches a LayerDrawable,
        // then calls jumpToCurrentState on each layer, which below API 24 starts the same walk
        // inside that layer. A drawable that is not a layer list, cannot be unwrapped and is its
        // own current drawable ends the walk with no action.
        if (drawable instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                jumpToCurrentState(layerDrawable.getDrawable(i));
            }
        } else {
            final Drawable unwrapped = DrawableWrapperCompat.unwrap(drawable);
            if (unwrapped != null) {
                findLayerDrawableTraversal(unwrapped);
            } else if (drawable.getCurrent() != drawable) {
                findLayerDrawableTraversal(drawable.getCurrent());
            }
        }
    }

    @ColorInt
    public static int getColorFromAttribute(@NonNull final Context context, @AttrRes final int attr) {
        final TypedValue typedValue = resolveAttributeId(context, attr);
        if (typedValue == null) {
            throw new NotFoundException("Unable to find attribute #0x" + Integer.toHexString(attr));
        }
        // With references resolved, a non-zero resourceId means the attribute points at a colour
        // resource, which is loaded from the context; otherwise the colour value sits directly in
        // data, as for a literal colour in the theme.
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
    }

    @ColorInt
    public static int getColorFromDrawable(@NonNull final Drawable drawable) {
        // Only plain colour and shape drawables yield a colour; any other drawable, including
        // gradients and bitmaps, gives Color.TRANSPARENT, which is 0.
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        if (drawable instanceof ShapeDrawable) {
            return ((ShapeDrawable) drawable).getPaint().getColor();
        }
        return Color.TRANSPARENT;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isPowerSaveMode(@NonNull final Context context) {
        // Power-save mode exists only from API 21, so older devices always report false.
        if (SDK_INT >= LOLLIPOP) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isPowerSaveMode();
        }
        return false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isRestrictBackgroundData(@NonNull final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // Returns only whether the active network is metered; the data-saver status is not read
        // here.
        return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isRestrictForegroundData(@NonNull final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // True only when the active network is metered and, on API 24 or later, data saver is
        // enabled for this app; below API 24 the version check makes it always false.
        return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager) &&
                (SDK_INT >= N && connectivityManager.getRestrictBackgroundStatus() == RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    // Below API 24 the layers of a LayerDrawable are jumped to their current state separately before the drawable
    // itself.
    public static void jumpToCurrentState(@NonNull final Drawable drawable) {
        if (SDK_INT < N) {
            findLayerDrawableTraversal(drawable);
        }
        drawable.jumpToCurrentState();
    }

    // Below API 21 a new instance from the drawable's constant state is mutated when the state is available.
    @NonNull
    public static Drawable mutateSafely(@NonNull final Drawable drawable) {
        Drawable result;
        // Callers must use the returned drawable, since below API 21 it can be a new instance
        // while the argument stays unchanged.
        if (SDK_INT >= LOLLIPOP) {
            result = drawable.mutate();
        } else {
            final ConstantState state = drawable.getConstantState();
            result = state != null ? state.newDrawable().mutate() : drawable.mutate();
        }
        return result;
    }

    @Nullable
    @CheckResult
    public static TypedValue resolveAttributeId(@NonNull final Context context, @AttrRes final int attr) {
        final Resources.Theme theme = context.getTheme();
        final TypedValue outValue = new TypedValue();
        // Passing true follows references to the final value; null means the theme does not define
        // the attribute.
        if (theme.resolveAttribute(attr, outValue, true)) {
            return outValue;
        }
        return null;
    }

    public static void setAnimateLayoutChanges(@NonNull final View view, final boolean animate) {
        // Does nothing below API 19 or when the view is not a ViewGroup.
        if ((SDK_INT >= KITKAT) && (view instanceof ViewGroup)) {
            setLayoutTransitionEnabled((ViewGroup) view, animate);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void setLayoutTransitionEnabled(@NonNull final ViewGroup viewGroup, final boolean enabled) {
        // Enabling through this overload leaves CHANGING as it was, and disabling turns it off.
        setLayoutTransitionEnabled(viewGroup, enabled, false);
    }

    public static void setLayoutTransitionEnabled(@NonNull final ViewGroup viewGroup, final boolean enabled, final
    boolean canChangeAppearance) {
        if (enabled) {
            // A transition is created only when none is attached, so an existing one keeps its
            // durations and listeners.
            if (viewGroup.getLayoutTransition() == null) {
                final LayoutTransition layoutTransition = new LayoutTransition();
                viewGroup.setLayoutTransition(layoutTransition);
            }
            // Per-type switches exist from API 16; below that a transition created here keeps its
            // default types.
            if (SDK_INT >= JELLY_BEAN) {
                final LayoutTransition layoutTransition = viewGroup.getLayoutTransition();
                layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
                layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
                layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
                layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                // With canChangeAppearance false, CHANGING is not touched and keeps whatever state
                // it had.
                if (canChangeAppearance) {
                    layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
                }
            }
        } else {
            // Disabling keeps the LayoutTransition attached and only switches every type off, so
            // enabling again reuses it; with none attached there is nothing to do.
            if (viewGroup.getLayoutTransition() != null) {
                final LayoutTransition layoutTransition = viewGroup.getLayoutTransition();
                layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
            }
        }
    }

    public static void setTextColor(@NonNull final TextView view, @ColorRes final int colorId) {
        // A state list keeps pressed or disabled colours working; a null list leaves the current
        // text colour unchanged.
        final ColorStateList color = ContextCompat.getColorStateList(view.getContext(), colorId);
        if (color != null) {
            view.setTextColor(color);
        }
    }

    public static void setTextColorFromAttribute(@NonNull final TextView view, @AttrRes final int attr) {
        final TypedValue typedValue = resolveAttributeId(view.getContext(), attr);
        if (typedValue == null) {
            throw new NotFoundException("Unable to find attribute #0x" + Integer.toHexString(attr));
        }
        // Resolved as in getColorFromAttribute, but a resource goes through setTextColor so state
        // lists survive, and a literal colour becomes a one-colour list.
        if (typedValue.resourceId != 0) {
            setTextColor(view, typedValue.resourceId);
        } else {
            view.setTextColor(ColorStateList.valueOf(typedValue.data));
        }
    }
}
