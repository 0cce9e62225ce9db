/*
 * An AppCompat text view that passes its constructor attributes and style to a
 * TextViewAppearanceHelper and routes text-appearance changes and drawable state jumps through it,
 * so later style changes reach the helper too.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.M;

public class FontTextView extends AppCompatTextView {

    private final TextViewAppearanceHelper mAppearanceHelper;

    public FontTextView(final Context context) {
        super(context);
        mAppearanceHelper = new TextViewAppearanceHelper(this);
    }

    public FontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mAppearanceHelper = new TextViewAppearanceHelper(this, attrs);
    }

    public FontTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAppearanceHelper = new TextViewAppearanceHelper(this, attrs, defStyleAttr);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        // The whole state jump is left to the helper, and super is not called.
        mAppearanceHelper.jumpDrawablesToCurrentState();
    }

    @Override
    public void setTextAppearance(final int resId) {
        // The helper runs after super has applied the style, so it works on the updated view.
        super.setTextAppearance(resId);
        mAppearanceHelper.setTextAppearance(getContext(), resId);
    }

    @Override
    public void setTextAppearance(final Context context, final int resId) {
        super.setTextAppearance(context, resId);
        // The platform's two-argument form forwards to the one-argument override from API 23, so
        // calling the helper here only below 23 avoids a second call for the same change.
        if (SDK_INT < M) {
            mAppearanceHelper.setTextAppearance(context, resId);
        }
    }
}
