/*
 * An AppCompat button that hands its constructor attributes and style to a
 * TextViewAppearanceHelper and sends text-appearance changes and drawable state jumps through that
 * helper, so styles applied later reach it as well as those from XML.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.M;

@SuppressWarnings("unused")
public class FontButton extends AppCompatButton {

    private final TextViewAppearanceHelper mAppearanceHelper;

    public FontButton(final Context context) {
        super(context);
        mAppearanceHelper = new TextViewAppearanceHelper(this);
    }

    public FontButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mAppearanceHelper = new TextViewAppearanceHelper(this, attrs);
    }

    public FontButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAppearanceHelper = new TextViewAppearanceHelper(this, attrs, defStyleAttr);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        // The helper replaces the platform behaviour here, and super is not called.
        mAppearanceHelper.jumpDrawablesToCurrentState();
    }

    @Override
    public void setTextAppearance(final int resId) {
        // super applies the style first, and the helper then acts on the view with that style in
        // place.
        super.setTextAppearance(resId);
        mAppearanceHelper.setTextAppearance(getContext(), resId);
    }

    @Override
    public void setTextAppearance(final Context context, final int resId) {
        super.setTextAppearance(context, resId);
        // From API 23 the platform's two-argument form forwards to the one-argument override
        // above, so this guard keeps the helper to one call for each appearance change.
        if (SDK_INT < M) {
            mAppearanceHelper.setTextAppearance(context, resId);
        }
    }
}
