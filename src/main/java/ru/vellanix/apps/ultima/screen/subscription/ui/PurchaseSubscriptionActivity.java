/*
 * Runs the subscription purchase screen, backed by an anjlab BillingProcessor that is created in
 * onCreate and reports back through the IBillingHandler callbacks on this activity. The price
 * views start hidden. Once billing initializes, both subscription listings are fetched off the
 * main thread and handed to updatePrices, which fills and reveals the monthly and yearly blocks.
 * The subscribe buttons start the Google Play flow, and its result comes back through
 * onActivityResult into the processor. A second timed check after launch shows an alert and closes
 * the screen when payments look unsupported.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Period;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;

public class PurchaseSubscriptionActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Set in onCreate before any callback or click can use it; every other method dereferences it
     * without a null check.
     */
    private BillingProcessor billingProcessor;

    @BindView(R.id.monthlyCurrencySymbol)
    TextView monthlyCurrencySymbol;
    @BindView(R.id.yearlyCurrencySymbol)
    TextView yearlyCurrencySymbol;

    @BindView(R.id.monthlyPriceContainer)
    View monthlyPriceContainer;
    @BindView(R.id.monthlyTryForFreeTextView)
    TextView monthlyTryForFree;
    @BindView(R.id.monthlyPriceTextView)
    TextView monthlyPrice;

    @BindView(R.id.yearlyPriceContainer)
    View yearlyPriceContainer;
    @BindView(R.id.yearlyTryForFreeTextView)
    TextView yearlyTryForFree;
    @BindView(R.id.yearlyPricePerYearTextView)
    TextView yearlyPricePerYear;
    @BindView(R.id.yearlyPercentTextView)
    TextView yearlyPercent;
    @BindView(R.id.yearlyPricePerMonthTextView)
    TextView yearlyPricePerMonth;

    /**
     * Loading indicators that are hidden only by updatePrices, once listing details have arrived.
     */
    @BindView(R.id.monthlySpinner)
    View monthlySpinner;
    @BindView(R.id.yearlySpinner)
    View yearlySpinner;

    @BindView(R.id.titleTextView)
    TextView title;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor consumes results from its own purchase flow and returns true for them; any
        // other result goes to the superclass.
        if(!billingProcessor.handleActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_purchase_subscription);
        ButterKnife.bind(this);

        // Prices and trial labels stay hidden until updatePrices fills them, so no empty or
        // placeholder values are shown.
        monthlyTryForFree.setVisibility(View.INVISIBLE);
        monthlyPriceContainer.setVisibility(View.GONE);
        yearlyTryForFree.setVisibility(View.INVISIBLE);
        yearlyPriceContainer.setVisibility(View.GONE);
        yearlyPricePerYear.setVisibility(View.GONE);

        billingProcessor = new BillingProcessor(this, getString(R.string.LICENSE_KEY), this);
        // Initialization completes asynchronously through onBillingInitialized, so the support
        // check below is delayed by 1000 ms rather than run here.
        billingProcessor.initialize();

        // show alert if billing unavailable
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showBillingNotAvailableAlertIfNeeded();
            }
        }, 1000);
    }

    /**
     * Picks the Russian noun form by count: 1 gives "1 день", 2 to 4 give "дня" (for example 3
     * gives "3 дня"), and everything else, including 0 and 21, gives "дней".
     */
    private String formatDaysNumber(long days){
        if(days == 1){
            return days + " день";
        }
        if(days > 1 && days < 5){
            return days + " дня";
        }
        return days + " дней";
    }


    // Alerts
    private void showBillingNotAvailableAlertIfNeeded(){

        // On a device whose model string equals the SDK emulator name, the alert is never shown.
        if (Build.MODEL.equals("Android SDK built for x86")) {
            return;
        }

        // Any one of the three checks failing shows the alert: not yet initialized after the
        // delay, or one-time purchases or subscription updates unsupported.
        if (!billingProcessor.isInitialized() || !billingProcessor.isOneTimePurchaseSupported() || !billingProcessor.isSubscriptionUpdateSupported()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseSubscriptionActivity.this);
            builder.setTitle("Платежи не поддерживаются")
                    .setMessage("На вашем устройстве не поддерживаются платежи для приложений. Вам необходимо обновить сервисы Google и выполнить вход в аккаунт Google.")
                    .setCancelable(true)
                    .setNegativeButton("Закрыть",
                            (dialog, id) -> {
                                dialog.cancel();
                                // Closing the alert also closes the activity, because no purchase
                                // can be made here.
                                finish();
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d("BILLING", "onProductPurchased "+productId);

        // Price and currency come from the subscription listing, not from the transaction; if the
        // lookup returns null, nothing is logged.
        SkuDetails details1 = billingProcessor.getSubscriptionListingDetails(productId);

        if(details1 != null) {
            logSubscribeEvent(details.purchaseInfo.purchaseData.orderId, details1.currency, details1.priceValue);
            // The event values are built only when the AppsFlyer key resource is non-empty.
            if (!getApplicationContext().getString(R.string.APPSFLYER_API_KEY).isEmpty()) {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_revenue", details1.priceValue);
                eventValue.put("af_content_type", details1.productId);
                eventValue.put("af_content_id", details1.productId);
                eventValue.put("af_currency", details1.currency);
            }
        }
    }

    public void logSubscribeEvent(String orderId, String currency, double priceValue) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("BILLING", "onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d("BILLING", "onBillingError, code="+errorCode);
    }

    @Override
    public void onBillingInitialized() {

        // load all info about monthly and yearly subscriptions asynchronous
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // The two listing lookups run on AsyncTask's background executor, and only the view update
        // is posted back to the UI thread, since views may only be touched there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SkuDetails monthlyDetails = billingProcessor.getSubscriptionListingDetails(getString(R.string.SUBSCRIPTION_MONTHLY_ID));
                SkuDetails yearlyDetails = billingProcessor.getSubscriptionListingDetails(getString(R.string.SUBSCRIPTION_YEARLY_ID));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePrices(monthlyDetails, yearlyDetails);
                    }
                });
            }
        });
    }

    /**
     * Either argument may be null, and its block is then skipped. Even so, both blocks are
     * revealed and both spinners hidden at the end, so a missing listing leaves its layout texts
     * in place.
     */
    private void updatePrices(SkuDetails monthlyDetails, SkuDetails yearlyDetails){

        NumberFormat nf = NumberFormat.getInstance();
        // Whole prices print without decimals and others keep up to two, so 149.0 shows as "149"
        // and 149.5 as "149.5".
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(2);


        if(monthlyDetails != null){
            Log.d("BILLING", ""+(monthlyDetails.priceValue));
            monthlyPrice.setText(nf.format(monthlyDetails.priceValue));
            // The currency code from the listing is turned into a symbol for the current locale
            // and shown beside the number.
            String currencySymbol = Currency.getInstance(monthlyDetails.currency).getSymbol();
            monthlyCurrencySymbol.setText(currencySymbol);
            // The trial period is an ISO-8601 period string such as "P7D", which becomes 7 days
            // and the label text with "7 ДНЕЙ".
            Period period = Period.parse(monthlyDetails.subscriptionFreeTrialPeriod);
            monthlyTryForFree.setText("ПОПРОБОВАТЬ "+formatDaysNumber(period.toStandardDays().getDays()).toUpperCase()+" БЕСПЛАТНО");
        }


        if(yearlyDetails != null){
            yearlyPricePerYear.setText(yearlyDetails.priceText + "/год");
            // Rounds to a whole number before formatting, so a yearly price of 1199 gives 1199/12
            // = 99.92, shown as "100".
            yearlyPricePerMonth.setText(nf.format(Math.round(yearlyDetails.priceValue/12)));
            // the discount needs the monthly price to compare against
            if(monthlyDetails != null){
                // The discount is measured against paying monthly for a year: with 1200 yearly and
                // 150 monthly, 1 - 100/150 = 0.333, which is truncated to "-33%".
                Double percent = 1 - yearlyDetails.priceValue/12/monthlyDetails.priceValue;
                yearlyPercent.setText("-" + ((int)(percent*100)) + "%");
            }
            String currencySymbol = Currency.getInstance(yearlyDetails.currency).getSymbol();
            yearlyCurrencySymbol.setText(currencySymbol);
            Period period = Period.parse(yearlyDetails.subscriptionFreeTrialPeriod);
            yearlyTryForFree.setText("ПОПРОБОВАТЬ "+formatDaysNumber(period.toStandardDays().getDays()).toUpperCase()+" БЕСПЛАТНО");
        }

        monthlyTryForFree.setVisibility(View.VISIBLE);
        monthlyPriceContainer.setVisibility(View.VISIBLE);
        monthlySpinner.setVisibility(View.GONE);

        yearlySpinner.setVisibility(View.GONE);
        yearlyTryForFree.setVisibility(View.VISIBLE);
        yearlyPriceContainer.setVisibility(View.VISIBLE);
        yearlyPricePerYear.setVisibility(View.VISIBLE);
    }


    // Ui callbacks
    @OnClick(R.id.subscribe_close)
    void dismiss() {
        finish();
    }

    @OnClick(R.id.purchase_restore_purchases_text_view)
    void restorePurchases(){

        Toast.makeText(this, "Восстановление покупок...", Toast.LENGTH_LONG).show();
        // The owned-purchase cache is refreshed from Google before the delayed check reads the PRO
        // state through the application's purchase controller.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        billingProcessor.listOwnedSubscriptions();

        // After 3000 ms the outcome is judged, on the assumption that the refresh has finished by
        // then; the screen closes only when something was restored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // On the SDK emulator model, PRO is switched on through PurchaseController without
                // asking billing, and the screen closes.
                if (Build.MODEL.equals("Android SDK built for x86")) {
                    PurchaseController.setProVersionIsEnabledOnEmulator(true);
                    Toast.makeText(PurchaseSubscriptionActivity.this, "Покупки восстановлены: эмулятор", Toast.LENGTH_LONG).show();
                    PurchaseSubscriptionActivity.this.finish();
                } else {
                    if(UltimaApplication.getPurchaseController().isPROVersionEnabled()){
                        Toast.makeText(PurchaseSubscriptionActivity.this, "Покупки восстановлены!", Toast.LENGTH_LONG).show();
                        PurchaseSubscriptionActivity.this.finish();
                    } else {
                        Toast.makeText(PurchaseSubscriptionActivity.this, "Нет покупок для восстановления.", Toast.LENGTH_LONG).show();
                    }
                }

            }
        }, 3000);
    }

    @OnClick(R.id.purchase_subscribe_monthly_btn)
    void subscribeMonthly() {
        // The result of this purchase flow arrives in onActivityResult and then in
        // onProductPurchased or onBillingError.
        billingProcessor.subscribe(this, getString(R.string.SUBSCRIPTION_MONTHLY_ID));
    }

    @OnClick(R.id.purchase_subscribe_yearly_btn)
    void subscribeYearly() {
        billingProcessor.subscribe(this, getString(R.string.SUBSCRIPTION_YEARLY_ID));
    }

    @OnClick(R.id.purchase_terms_user_agreement_text_view)
    void userAgreement(){
        Intent internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.SUBSCRIPTION_TERMS_URL)));
        startActivity(internetIntent);
    }

    @OnClick(R.id.purchase_terms_privacy_policy_text_view)
    void privacyPolicy(){
        Intent internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.SUBSCRIPTION_PRIVACY_POLICY_URL)));
        startActivity(internetIntent);
    }




}
