/*
 * Tests of PurchaseSubscriptionActivity: its price texts, buy, terms and close buttons, purchase
 * restore, and how the player's PRO overlay follows what billing knows. The first and third tests
 * set up a RobolectricHost and release it at the end; the second sets none, so the screen finds no
 * billing and shows its alert. open() waits for the prices and checks that no alert appeared, and
 * click() runs the main looper after each press so the screen's reaction is visible to the next
 * assertion.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.host.RobolectricHost;
import ru.vellanix.apps.ultima.screen.PlayerActivity;

/** The PRO check and the subscription screen, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSubscriptionTest {

    /**
     * Limit for the conditional waits on the main looper in this class.
     */
    private static final long WAIT_MILLIS = 20_000;

    @Test
    @Config(qualifiers = "ru-rRU")
    public void showsTheSkuDetailsAndStartsItsActions() {
        final RobolectricHost host = RobolectricHost.setUp();
        final Activity activity = open(new Intent());

        // The monthly price is shown as a whole number, with its currency sign in a separate view.
        assertEquals("149", text(activity, R.id.monthlyPriceTextView));
        assertEquals("83", text(activity, R.id.yearlyPricePerMonthTextView)); // 990 / 12, rounded
        assertEquals("-44%", text(activity, R.id.yearlyPercentTextView)); // 1 - 82.5 / 149
        // The full yearly price keeps kopecks and the locale's decimal comma.
        assertEquals("990,00 ₽/год", text(activity, R.id.yearlyPricePerYearTextView));
        assertEquals("ПОПРОБОВАТЬ 7 ДНЕЙ БЕСПЛАТНО", text(activity, R.id.monthlyTryForFreeTextView));
        assertEquals("ПОПРОБОВАТЬ 7 ДНЕЙ БЕСПЛАТНО", text(activity, R.id.yearlyTryForFreeTextView));
        assertEquals("₽", text(activity, R.id.monthlyCurrencySymbol));
        assertEquals("₽", text(activity, R.id.yearlyCurrencySymbol));
        // The spinner is hidden once prices have loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.monthlySpinner).getVisibility());

        click(activity, R.id.purchase_subscribe_monthly_btn);
        click(activity, R.id.purchase_subscribe_yearly_btn);
        // Billing records each SKU it was asked to sell, in press order: monthly first, then
        // yearly.
        assertEquals(Arrays.asList(activity.getString(R.string.SUBSCRIPTION_MONTHLY_ID),
                activity.getString(R.string.SUBSCRIPTION_YEARLY_ID)), host.getBilling().getBuyIntents());

        click(activity, R.id.purchase_terms_user_agreement_text_view);
        // assertView consumes the started intent, so the privacy check below sees its own intent
        // and not the terms one.
        assertView(activity, R.string.SUBSCRIPTION_TERMS_URL);
        click(activity, R.id.purchase_terms_privacy_policy_text_view);
        assertView(activity, R.string.SUBSCRIPTION_PRIVACY_POLICY_URL);

        // nothing bought: restore says so after its 3 s and the screen stays
        click(activity, R.id.purchase_restore_purchases_text_view);
        // Advances the looper clock by the three seconds restore takes before it reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Нет покупок для восстановления.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A restore that found nothing leaves PRO off.
        assertFalse(UltimaApplication.getPurchaseController().isPROVersionEnabled());

        click(activity, R.id.subscribe_close);
        assertTrue(activity.isFinishing());
        host.tearDown();
    }

    @Test
    public void withoutBillingAnAlertClosesTheScreen() {
        // No RobolectricHost is set up in this test, so the screen has no billing to connect to.
        final ActivityController<PurchaseSubscriptionActivity> controller =
                Robolectric.buildActivity(PurchaseSubscriptionActivity.class).setup();
        // The alert is shown asynchronously, so the test waits for any dialog and then checks that
        // it is showing.
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS, () -> ShadowDialog.getLatestDialog() != null));
        final Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Платежи не поддерживаются", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button's work runs on the looper; after it the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void proFollowsTheSubscriptionKnownToBilling() {
        final RobolectricHost host = RobolectricHost.setUp();
        // Kept as an ActivityController so the player can be paused and resumed around the
        // subscription screen.
        final ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        final PlayerActivity activity = player.get();
        // Lets the player finish its start-up work before the PRO state is read.
        RobolectricHost.runMainLooper(500);
        assertFalse(UltimaApplication.getPurchaseController().isPROVersionEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_features_layout).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.favourite);
        assertEquals(activity.getString(R.string.PRO_FEATURE_TOAST_WARNING), ShadowToast.getTextOfLatestToast());

        // The purchase is added after the player started, so PRO appears only through the restore
        // below.
        host.getBilling().addPurchase(activity.getString(R.string.SUBSCRIPTION_MONTHLY_ID));
        click(activity, R.id.gopro_button);
        final Intent goPro = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseSubscriptionActivity.class.getName(), goPro.getComponent().getClassName());
        // The player is paused, as it would be while another activity covers it.
        player.pause();
        // Started with the intent the go-PRO button produced, as the real launch would be.
        final Activity subscription = open(goPro);
        click(subscription, R.id.purchase_restore_purchases_text_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Покупки восстановлены!", ShadowToast.getTextOfLatestToast());
        // A successful restore finishes the subscription screen by itself and turns PRO on in the
        // app's controller.
        assertTrue(subscription.isFinishing());
        assertTrue(UltimaApplication.getPurchaseController().isPROVersionEnabled());

        // After resume the player is expected to have hidden the overlay that was visible before
        // the purchase.
        player.resume();
        assertEquals(View.GONE, activity.findViewById(R.id.pro_features_layout).getVisibility());
        host.tearDown();
    }

    /** Starts the subscription screen and waits until it shows the prices. */
    private static Activity open(Intent intent) {
        final Activity activity = Robolectric.buildActivity(PurchaseSubscriptionActivity.class, intent).setup().get();
        assertTrue(RobolectricHost.runMainLooper(WAIT_MILLIS,
                () -> activity.findViewById(R.id.monthlyPriceContainer).getVisibility() == View.VISIBLE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // billing works: no alert
        // No dialog at all, which also holds for the caller's earlier screens, since this reads
        // the latest dialog of the whole run.
        assertNull(ShadowDialog.getLatestDialog());
        return activity;
    }

    /** Clicks the view and lets the main looper run (ButterKnife takes one click per frame). */
    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener handled the press, so a view
        // without one fails here.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertView(Activity activity, int url) {
        // getNextStartedActivity removes the intent it returns, so successive calls each check
        // their own launch.
        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Compared as parsed Uri objects, built from the URL string in resources.
        assertEquals(Uri.parse(activity.getString(url)), view.getData());
    }
}
