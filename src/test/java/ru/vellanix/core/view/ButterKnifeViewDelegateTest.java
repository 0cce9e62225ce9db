/*
 * Checks that ButterKnifeViewDelegate binds its views in onViewCreated, using
 * Delegate_ViewBinding, and releases them in onDestroyView. Binding again after an unbind works,
 * but binding twice in a row or unbinding with nothing bound throws IllegalStateException.
 */
package ru.vellanix.core.view;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import butterknife.Unbinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButterKnifeViewDelegateTest {

    public static class Delegate extends ButterKnifeViewDelegate {
        View root;
    }

    /** What ButterKnife's processor would generate for Delegate: binds the root view. */
    public static class Delegate_ViewBinding implements Unbinder {
        private Delegate mTarget;

        public Delegate_ViewBinding(Delegate target, View source) {
            mTarget = target;
            target.root = source;
        }

        @Override
        public void unbind() {
            mTarget.root = null;
            // The target is cleared as well, so the spent binding holds no reference to the
            // delegate.
            mTarget = null;
        }
    }

    @Test
    public void bindsOnViewCreatedAndUnbindsOnDestroy() {
        final Delegate delegate = new Delegate();
        final View view = new FrameLayout(RuntimeEnvironment.getApplication());
        delegate.onViewCreated(view);
        assertSame(view, delegate.root);
        delegate.onDestroyView();
        assertNull(delegate.root);
        // A second bind after onDestroyView succeeds, which shows the delegate dropped its
        // previous Unbinder.
        delegate.onViewCreated(view);
        assertSame(view, delegate.root);
    }

    @Test(expected = IllegalStateException.class)
    public void secondBindFails() {
        final Delegate delegate = new Delegate();
        final View view = new FrameLayout(RuntimeEnvironment.getApplication());
        delegate.onViewCreated(view);
        delegate.onViewCreated(view);
    }

    @Test(expected = IllegalStateException.class)
    public void unbindWithoutBindFails() {
        new Delegate().onDestroyView();
    }

}
