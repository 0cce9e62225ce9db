package ru.vellanix.apps.ultima.utils;

import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.res.ResourcesCompat;

import ru.vellanix.core.util.Assertions;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.M;

/**
 * Drawable state jumps and text appearance fonts for the Font* views.
 */
public final class TextViewAppearanceHelper {

    /**
     * Sorted by attribute id, as obtainStyledAttributes requires.
     */
    private static final int[] APPEARANCE_ATTRS = {android.R.attr.textStyle, android.R.attr.fontFamily};
    /**
     * These are indices into APPEARANCE_ATTRS and must follow that array's order.
     */
    private static final int INDEX_TEXT_STYLE = 0;
    private static final int INDEX_FONT_FAMILY = 1;

    private final TextView mTextView;

    public TextViewAppearanceHelper(@NonNull TextView textView) {
        Assertions.throwIfNull(textView);
        mTextView = textView;
    }

    /**
     * The attributes themselves are applied by the view's AppCompat base class.
     */
    public TextViewAppearanceHelper(@NonNull TextView textView, @Nullable AttributeSet attrs) {
        this(textView);
    }

    /**
     * The attributes themselves are applied by the view's AppCompat base class.
     */
    public TextViewAppearanceHelper(@NonNull TextView textView, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(textView);
    }

    /**
     * Jumps the background, foreground, compound drawables and state list animator of the view
     * to their current state, through {@link Compat#jumpToCurrentState(Drawable)} so that the
     * layers of layer drawables jump too.
     */
    public void jumpDrawablesToCurrentState() {
        jumpToCurrentState(mTextView.getBackground());
        // View has getForeground only from API 23.
        if (SDK_INT >= M) {
            jumpToCurrentState(mTextView.getForeground());
        }
        for (Drawable drawable : mTextView.getCompoundDrawables()) {
            jumpToCurrentState(drawable);
        }
        // State list animators exist only from API 21.
        if (SDK_INT >= LOLLIPOP) {
            final StateListAnimator animator = mTextView.getStateListAnimator();
            if (animator != null) {
                animator.jumpToCurrentState();
            }
        }
    }

    /**
     * Sets the typeface of the appearance's font family (a font resource or a family name) in its
     * text style; an appearance without a font family leaves the typeface as it is.
     */
    public void setTextAppearance(@NonNull Context context, @StyleRes int resId) {
        final TypedArray appearance = context.obtainStyledAttributes(resId, APPEARANCE_ATTRS);
        try {
            // Typeface.NORMAL is used when the appearance sets no text style. The style also goes
            // to setTypeface, so bold or italic is kept or synthesised.
            final int style = appearance.getInt(INDEX_TEXT_STYLE, Typeface.NORMAL);
            final int fontId = appearance.getResourceId(INDEX_FONT_FAMILY, 0);
            final Typeface typeface;
            // An id of 0 means the attribute is absent or a plain string. It is tested first
            // because getResourceTypeName throws for 0.
            if (fontId != 0 && "font".equals(context.getResources().getResourceTypeName(fontId))) {
                typeface = ResourcesCompat.getFont(context, fontId);
            } else {
                final String family = appearance.getString(INDEX_FONT_FAMILY);
                // A family name is created in the requested style. A null name leaves the current
                // typeface alone.
                typeface = family == null ? null : Typeface.create(family, style);
            }
            if (typeface != null) {
                mTextView.setTypeface(typeface, style);
            }
        } finally {
            // Recycled in finally so that a failing font lookup still releases the array.
            appearance.recycle();
        }
    }

    private static void jumpToCurrentState(@Nullable Drawable drawable) {
        if (drawable != null) {
            Compat.jumpToCurrentState(drawable);
        }
    }

}
