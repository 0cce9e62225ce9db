/*
 * Answers whether paid features are on by asking the billing processor about two subscription ids
 * read from string resources, with a process-wide flag that turns them on regardless of billing.
 * The controller registers itself as the processor's handler, and once billing is ready it asks
 * for the owned purchases to be loaded again.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import android.content.Context;

import androidx.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import ru.vellanix.apps.ultima.R;

/**
 * Tells whether the PRO version is on: an active monthly or yearly subscription known to Play
 * billing, or the flag set for the emulator.
 */
public class PurchaseController implements BillingProcessor.IBillingHandler {

    /**
     * Static and volatile: one setting for every controller in the process, visible to all threads
     * once written.
     */
    private static volatile boolean sProVersionIsEnabledOnEmulator = false;

    private final BillingProcessor mBillingProcessor;
    private final String mMonthlyId;
    private final String mYearlyId;

    public PurchaseController(Context context) {
        mMonthlyId = context.getString(R.string.SUBSCRIPTION_MONTHLY_ID);
        mYearlyId = context.getString(R.string.SUBSCRIPTION_YEARLY_ID);
        // Passing this registers the controller for the processor's callbacks, which is how
        // onBillingInitialized gets called.
        mBillingProcessor = new BillingProcessor(context, context.getString(R.string.LICENSE_KEY), this);
    }

    public static void setProVersionIsEnabledOnEmulator(boolean enabled) {
        sProVersionIsEnabledOnEmulator = enabled;
    }

    public boolean isPROVersionEnabled() {
        // The flag is checked first, so when it is set no billing query is made at all.
        return sProVersionIsEnabledOnEmulator
                || mBillingProcessor.isSubscribed(mMonthlyId)
                || mBillingProcessor.isSubscribed(mYearlyId);
    }

    @Override
    public void onBillingInitialized() {
        // Reloads owned purchases once the processor is ready, so later isSubscribed checks can
        // see current subscriptions.
        mBillingProcessor.loadOwnedPurchasesFromGoogle();
    }

    @Override
    public void onProductPurchased(String productId, @Nullable TransactionDetails details) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }

}
