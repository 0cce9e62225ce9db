/*
 * Connects the subscription activity to its layout: the constructor looks up thirteen views and
 * stores them in the activity's fields, then finds six views by id and attaches a debounced click
 * listener to each that calls one activity method. The six clickable views are kept here only so
 * unbind can detach their listeners. Unbind clears the activity's fields and this binding's
 * references and may run only once.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.vellanix.apps.ultima.R;

/**
 * Binds the subscription screen's views by id and wires its six click handlers; unbind must be
 * called once the view hierarchy is gone.
 */
public final class PurchaseSubscriptionActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses the null to detect a second call.
   */
  private PurchaseSubscriptionActivity target;

  /**
   * Held so unbind can remove the close listener; the other five view fields do the same for their
   * handlers.
   */
  private View subscribeCloseView;

  private View restorePurchasesView;

  private View subscribeMonthlyView;

  private View subscribeYearlyView;

  private View userAgreementView;

  private View privacyPolicyView;

  public PurchaseSubscriptionActivity_ViewBinding(PurchaseSubscriptionActivity target) {
    // For an activity, the whole window's decor view is the root searched for every id.
    this(target, target.getWindow().getDecorView());
  }

  public PurchaseSubscriptionActivity_ViewBinding(final PurchaseSubscriptionActivity target, View source) {
    this.target = target;

    // The findRequired helpers throw when the id is missing under the source, and the AsType
    // variant also when the view is not a TextView; the quoted text names the field in that error.
    target.monthlyCurrencySymbol = Utils.findRequiredViewAsType(source, R.id.monthlyCurrencySymbol, "field 'monthlyCurrencySymbol'", TextView.class);
    target.yearlyCurrencySymbol = Utils.findRequiredViewAsType(source, R.id.yearlyCurrencySymbol, "field 'yearlyCurrencySymbol'", TextView.class);
    // Bound as a plain View, so no type check is made for this field.
    target.monthlyPriceContainer = Utils.findRequiredView(source, R.id.monthlyPriceContainer, "field 'monthlyPriceContainer'");
    target.monthlyTryForFree = Utils.findRequiredViewAsType(source, R.id.monthlyTryForFreeTextView, "field 'monthlyTryForFree'", TextView.class);
    target.monthlyPrice = Utils.findRequiredViewAsType(source, R.id.monthlyPriceTextView, "field 'monthlyPrice'", TextView.class);
    target.yearlyPriceContainer = Utils.findRequiredView(source, R.id.yearlyPriceContainer, "field 'yearlyPriceContainer'");
    target.yearlyTryForFree = Utils.findRequiredViewAsType(source, R.id.yearlyTryForFreeTextView, "field 'yearlyTryForFree'", TextView.class);
    target.yearlyPricePerYear = Utils.findRequiredViewAsType(source, R.id.yearlyPricePerYearTextView, "field 'yearlyPricePerYear'", TextView.class);
    target.yearlyPercent = Utils.findRequiredViewAsType(source, R.id.yearlyPercentTextView, "field 'yearlyPercent'", TextView.class);
    target.yearlyPricePerMonth = Utils.findRequiredViewAsType(source, R.id.yearlyPricePerMonthTextView, "field 'yearlyPricePerMonth'", TextView.class);
    target.monthlySpinner = Utils.findRequiredView(source, R.id.monthlySpinner, "field 'monthlySpinner'");
    target.yearlySpinner = Utils.findRequiredView(source, R.id.yearlySpinner, "field 'yearlySpinner'");
    target.title = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'title'", TextView.class);
    // One local is reused for each clickable view; each view is also copied into its own field
    // before its listener is set.
    View view;
    view = Utils.findRequiredView(source, R.id.subscribe_close, "method 'dismiss'");
    subscribeCloseView = view;
    // A debouncing listener ignores a click that comes right after another, so a double tap
    // triggers one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The listener holds the final target parameter, not the field, so it keeps calling the
        // activity until unbind removes the listener.
        target.dismiss();
      }
    });
    view = Utils.findRequiredView(source, R.id.purchase_restore_purchases_text_view, "method 'restorePurchases'");
    restorePurchasesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.restorePurchases();
      }
    });
    view = Utils.findRequiredView(source, R.id.purchase_subscribe_monthly_btn, "method 'subscribeMonthly'");
    subscribeMonthlyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.subscribeMonthly();
      }
    });
    view = Utils.findRequiredView(source, R.id.purchase_subscribe_yearly_btn, "method 'subscribeYearly'");
    subscribeYearlyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.subscribeYearly();
      }
    });
    view = Utils.findRequiredView(source, R.id.purchase_terms_user_agreement_text_view, "method 'userAgreement'");
    userAgreementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.userAgreement();
      }
    });
    view = Utils.findRequiredView(source, R.id.purchase_terms_privacy_policy_text_view, "method 'privacyPolicy'");
    privacyPolicyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.privacyPolicy();
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local first, since the field goes null next and the activity's fields below are
    // reached through this local.
    PurchaseSubscriptionActivity target = this.target;
    // A second unbind throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so a repeat call is refused even if a later step throws.
    this.target = null;

    // Nulling the activity's view fields lets the old hierarchy be collected while the activity
    // lives on; activity code must not use these fields afterwards.
    target.monthlyCurrencySymbol = null;
    target.yearlyCurrencySymbol = null;
    target.monthlyPriceContainer = null;
    target.monthlyTryForFree = null;
    target.monthlyPrice = null;
    target.yearlyPriceContainer = null;
    target.yearlyTryForFree = null;
    target.yearlyPricePerYear = null;
    target.yearlyPercent = null;
    target.yearlyPricePerMonth = null;
    target.monthlySpinner = null;
    target.yearlySpinner = null;
    target.title = null;

    // Removing each listener drops the reference to the activity that the anonymous listener
    // holds.
    subscribeCloseView.setOnClickListener(null);
    subscribeCloseView = null;
    restorePurchasesView.setOnClickListener(null);
    restorePurchasesView = null;
    subscribeMonthlyView.setOnClickListener(null);
    subscribeMonthlyView = null;
    subscribeYearlyView.setOnClickListener(null);
    subscribeYearlyView = null;
    userAgreementView.setOnClickListener(null);
    userAgreementView = null;
    privacyPolicyView.setOnClickListener(null);
    privacyPolicyView = null;
  }
}
