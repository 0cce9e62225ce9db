/*
 * Wraps an existing FragmentTransaction for code that may set animations, transitions, shared
 * elements, bread-crumb titles and commit callbacks, but may not change which fragments are shown,
 * touch the back stack, set navigation or reordering, or commit. Refused calls throw before
 * reaching the wrapped transaction. Forwarded calls go straight to it, and reads report its state.
 */
package ru.vellanix.apps.ultima.utils;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * FragmentTransaction wrapper that forwards only the configuration calls to the wrapped transaction. Calls that add,
 * remove or commit fragments throw {@link UnsupportedOperationException}.
 */
@Deprecated
@SuppressWarnings("unused")
public final class FragmentTransactionWrapper extends FragmentTransaction {

    /**
     * The transaction that permitted calls act on; committing it is left to the code that still
     * holds this reference.
     */
    private final FragmentTransaction mFragmentTransaction;

    public FragmentTransactionWrapper(@NonNull final FragmentTransaction fragmentTransaction) {
        mFragmentTransaction = fragmentTransaction;
    }

    @NonNull
    @Override
    public FragmentTransaction add(@IdRes final int containerViewId, @NonNull final Fragment fragment) {
        // Every fragment-changing overload throws whatever its arguments are, so nothing is queued
        // on the wrapped transaction.
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction add(@IdRes final int containerViewId,
                                   @NonNull final Fragment fragment,
                                   @Nullable final String tag) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction add(@NonNull final Fragment fragment, @Nullable final String tag) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction addSharedElement(@NonNull final View sharedElement,
                                                @NonNull final String name) {
        // Forwarding setters return the wrapped transaction, so a call chained on that result goes
        // straight to it and is no longer filtered by this wrapper.
        return mFragmentTransaction.addSharedElement(sharedElement, name);
    }

    @NonNull
    @Override
    public FragmentTransaction addToBackStack(@Nullable final String name) {
        // Back-stack changes are refused even though isAddToBackStackAllowed reports the wrapped
        // transaction's flag.
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction attach(@NonNull final Fragment fragment) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int commit() {
        // All four commit variants throw, so the wrapped transaction is committed only through the
        // reference its creator kept.
        throw new UnsupportedOperationException();
    }

    @Override
    public int commitAllowingStateLoss() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void commitNow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void commitNowAllowingStateLoss() {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction detach(@NonNull final Fragment fragment) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction disallowAddToBackStack() {
        // Also refused, so the wrapped transaction's back-stack permission cannot be changed from
        // here.
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction hide(@NonNull final Fragment fragment) {
        // Visibility changes count as fragment changes here: hide, show, attach and detach all
        // throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAddToBackStackAllowed() {
        return mFragmentTransaction.isAddToBackStackAllowed();
    }

    @Override
    public boolean isEmpty() {
        // Reflects operations that other code queued on the wrapped transaction, since none can be
        // added through this wrapper.
        return mFragmentTransaction.isEmpty();
    }

    @NonNull
    @Override
    public FragmentTransaction remove(@NonNull final Fragment fragment) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction replace(@IdRes final int containerViewId, @NonNull final Fragment fragment) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction replace(@IdRes final int containerViewId,
                                       @NonNull final Fragment fragment,
                                       @Nullable final String tag) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction runOnCommit(@NonNull final Runnable runnable) {
        // Unlike the other forwarding setters, this returns the wrapper itself, so chained calls
        // stay filtered.
        mFragmentTransaction.runOnCommit(runnable);
        return this;
    }

    @NonNull
    @Override
    public FragmentTransaction setAllowOptimization(boolean allowOptimization) {
        return mFragmentTransaction.setAllowOptimization(allowOptimization);
    }

    @NonNull
    @Override
    public FragmentTransaction setBreadCrumbShortTitle(final int res) {
        return mFragmentTransaction.setBreadCrumbShortTitle(res);
    }

    @NonNull
    @Override
    public FragmentTransaction setBreadCrumbShortTitle(@Nullable final CharSequence text) {
        return mFragmentTransaction.setBreadCrumbShortTitle(text);
    }

    @NonNull
    @Override
    public FragmentTransaction setBreadCrumbTitle(final int res) {
        return mFragmentTransaction.setBreadCrumbTitle(res);
    }

    @NonNull
    @Override
    public FragmentTransaction setBreadCrumbTitle(@Nullable final CharSequence text) {
        return mFragmentTransaction.setBreadCrumbTitle(text);
    }

    @NonNull
    @Override
    public FragmentTransaction setCustomAnimations(final int enter, final int exit) {
        return mFragmentTransaction.setCustomAnimations(enter, exit);
    }

    @NonNull
    @Override
    public FragmentTransaction setCustomAnimations(final int enter, final int exit, final int popEnter, final
    int popExit) {
        return mFragmentTransaction.setCustomAnimations(enter, exit, popEnter, popExit);
    }

    @NonNull
    @Override
    public FragmentTransaction setPrimaryNavigationFragment(@Nullable final Fragment fragment) {
        // Primary navigation and reordering are refused as well, though they configure rather than
        // add or remove fragments.
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction setReorderingAllowed(boolean reorderingAllowed) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public FragmentTransaction setTransition(final int transition) {
        return mFragmentTransaction.setTransition(transition);
    }

    @NonNull
    @Override
    public FragmentTransaction setTransitionStyle(final int styleRes) {
        return mFragmentTransaction.setTransitionStyle(styleRes);
    }

    @NonNull
    @Override
    public FragmentTransaction show(@NonNull final Fragment fragment) {
        throw new UnsupportedOperationException();
    }
}
