package ru.vellanix.apps.ultima.widget.multiinset;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout that hands the same window insets to every child, so one child consuming
 * them (a toolbar fitting the status bar, say) does not hide them from its siblings.
 */
public class MultiInsetConstraintLayout extends ConstraintLayout {

    public MultiInsetConstraintLayout(Context context) {
        super(context);
    }

    public MultiInsetConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiInsetConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // super is not called, so this layout applies no insets to itself, only to its children.
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            // Each child gets its own copy: a child consuming its copy leaves the others intact.
            getChildAt(i).dispatchApplyWindowInsets(new WindowInsets(insets));
        }
        // The insets are returned as received, so the parent sees nothing consumed here.
        return insets;
    }
}
