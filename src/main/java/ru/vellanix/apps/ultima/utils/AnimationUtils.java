/*
 * Provides one shared android.util.Property that reads a View's alpha with getAlpha and writes it
 * with setAlpha, so animation code can target alpha through a property object instead of a name
 * string.
 */
package ru.vellanix.apps.ultima.utils;

import android.util.Property;
import android.view.View;

public final class AnimationUtils {

    /**
     * Built once when the class loads, and every caller gets the same instance, which holds no
     * state of its own.
     */
    @SuppressWarnings("RedundantTypeArguments")
    public static final Property<View, Float> VIEW_PROPERTY_ALPHA = AnimationUtils.<View>createAlphaProperty();

    private AnimationUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    private static Property<View, Float> createAlphaProperty() {
        return new Property<View, Float>(Float.class, "alpha") {

            @Override
            public Float get(final View object) {
                return object.getAlpha();
            }

            @Override
            public boolean isReadOnly() {
                return false;
            }

            @Override
            public void set(final View object, final Float value) {
                object.setAlpha(value);
            }
        };
    }
}
