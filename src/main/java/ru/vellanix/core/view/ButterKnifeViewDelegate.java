package ru.vellanix.core.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import ru.vellanix.core.util.Assertions;

/**
 * {@link ViewDelegate} that binds its views with ButterKnife when the view is created
 * and unbinds them when the view is destroyed.
 */
public abstract class ButterKnifeViewDelegate implements ViewDelegate<View> {

    private Unbinder mUnbinder = null;

    @Override
    public void onViewCreated(final View fragmentView) {
        Assertions.throwIfNull(fragmentView);
        // A non-null unbinder means the views are still bound, so a second bind without
        // onDestroyView in between is rejected.
        if (mUnbinder != null) {
            throw new IllegalStateException("method onViewCreated() called twice");
        }
        mUnbinder = ButterKnife.bind(this, fragmentView);
    }

    @Override
    public void onDestroyView() {
        // A null unbinder means the views were never bound or were already released; either way
        // the call is out of order.
        if (mUnbinder == null) {
            throw new IllegalStateException("method onDestroyView() called twice");
        }
        mUnbinder.unbind();
        // Clearing the unbinder lets onViewCreated bind again for the next view of the same
        // delegate.
        mUnbinder = null;
    }

}
