/*
 * Runs the subscription screen: three plan cards, a status line, the buy block, auto-renew and
 * card management, and an optional promo code. onCreate binds the views and builds the plan cards,
 * keyed by plan id. Every change of state ends in updateUi: selecting a plan, applying a promo, or
 * the refresh in onResume. updateUi rebuilds each visibility and label from the stored account and
 * entitlement, so it can be called any number of times. onResume either checks a pending payment
 * saved in preferences or refreshes the subscription of a logged-in user.
 */
package com.brabelio.bezsvyazi;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import unnamed.Account;
import unnamed.AccountStore;
import unnamed.BadgeShapes;
import unnamed.Entitlement;
import unnamed.LinkSpan;
import unnamed.PaymentCheckTask;
import unnamed.Plan;
import unnamed.Promo;
import unnamed.SubscriptionClickListener;
import unnamed.SubscriptionTask;
import unnamed.SwitchListener;
import unnamed.UiUtils;

/** Экран подписки ПРО: покупка тарифов, управление автопродлением и отвязка карты. */
public final class SubscriptionActivity extends BaseActivity {

    /**
     * Always true; isProEnabled reports this value to BaseActivity.
     */
    public final boolean proEnabled = true;
    @Override public final boolean isProEnabled() { return proEnabled; }

    /** Тарифы подписки. */
    public final List<Plan> plans = CollectionsKt.listOf(new Plan[]{
            new Plan("month", 49, true),
            new Plan("year", 299, true),
            new Plan("lifetime", 499, false)});

    /**
     * Starts on the second entry of plans, the "year" plan, so that card is highlighted when the
     * screen opens.
     */
    public Plan selectedPlan = plans.get(1);

    /**
     * Set to true only while updateUi sets the switch's checked state from stored data, which
     * marks that change as not made by the user.
     */
    public boolean isUpdatingAutoRenew = false;

    public TextView statusView;
    public View progressView;
    public View buyBlock;
    public MaterialCheckBox autoRenewCheckBox;
    public View autoRenewNote;
    public TextView noteView;
    public MaterialButton buyButton;
    public MaterialButton secondaryButton;
    public View manageCard;
    public MaterialSwitch autoSwitch;
    public MaterialButton unlinkButton;
    public MaterialButton promoButton;
    public TextView promoNote;
    /**
     * Null means no promo is applied. Its prices map a plan id to a discounted price string.
     */
    public Promo promo;
    /**
     * Keyed by the same ids as plans. It is filled in onCreate and must exist before selectPlan or
     * updateUi runs, because both iterate over it.
     */
    public Map<String, MaterialCardView> planCards;
    /**
     * The last payment check launched. onResume starts no second check while this one is still
     * active.
     */
    public Job paymentJob;

    /** Применяет промокод; если он не действует для выбранного тарифа, выбирается первый подходящий. */
    public static void applyPromo(SubscriptionActivity activity, Promo promoCode) {
        // The promo is stored first, so that the updateUi call reached by either path below
        // already shows the discounted prices.
        activity.promo = promoCode;
        Map<String, String> prices = promoCode.prices;
        // If the promo does not price the selected plan, the first plan it does price is selected,
        // checked in the order month, year, lifetime. For example, with "year" selected and a
        // promo that prices only "month", the month card becomes selected. selectPlan already
        // calls updateUi, which is why the loop returns. If no plan is covered, the selection
        // stays as it was.
        if (!prices.containsKey(activity.selectedPlan.id)) {
            for (Plan plan : activity.plans) {
                if (prices.containsKey(plan.id)) {
                    activity.selectPlan(plan);
                    return;
                }
            }
        }
        activity.updateUi();
    }

    /**
     * Asks for confirmation. The promo is applied only through the positive button, and cancelling
     * leaves the screen as it was.
     */
    public static void showPromoDialog(SubscriptionActivity activity, Promo promoCode) {
        // promoCode.days is passed twice: once as the quantity that picks the plural form, and
        // once as the value formatted into it.
        String plural = activity.getResources().getQuantityString(R.plurals.promo_days, promoCode.days, promoCode.days);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.promo_title);
        builder.setMessage(activity.getString(R.string.promo_days_message, promoCode.code, plural));
        builder.setPositiveButton(R.string.promo_activate, (d, w) -> applyPromo(activity, promoCode));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_subscription);
        UiUtils.applyInsets(findViewById(R.id.proRoot), UiUtils.BOTTOM | UiUtils.SIDES);
        UiUtils.applyInsets(findViewById(R.id.proContent), UiUtils.TOP | UiUtils.SIDES);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        statusView = findViewById(R.id.proStatus);
        progressView = findViewById(R.id.proProgress);
        buyBlock = findViewById(R.id.proBuyBlock);
        autoRenewCheckBox = findViewById(R.id.proAutoRenew);
        autoRenewNote = findViewById(R.id.proAutoRenewNote);
        noteView = findViewById(R.id.proNote);
        buyButton = findViewById(R.id.proBuy);
        secondaryButton = findViewById(R.id.proSecondary);
        manageCard = findViewById(R.id.proManageCard);
        autoSwitch = findViewById(R.id.proAutoSwitch);
        unlinkButton = findViewById(R.id.proUnlink);
        promoButton = findViewById(R.id.proPromo);
        promoNote = findViewById(R.id.proPromoNote);
        promoButton.setOnClickListener(new SubscriptionClickListener(this, 1));

        ShapeBadgeView badge = findViewById(R.id.proBadge);
        badge.setShape(BadgeShapes.PRO_SHAPE, false);
        badge.setFillColor(UiUtils.themeColorOrDefault(this, R.attr.colorHeroBadge, R.color.vermilion), false);
        badge.setIcon(R.drawable.ms_star_fill, UiUtils.themeColorOrDefault(this, R.attr.colorOnHeroBadge, R.color.hero_on_container));

        // The keys must equal the Plan ids, because selectPlan matches a key against plan.id and
        // the promo prices are looked up by the same ids.
        planCards = MapsKt.mapOf(new Pair[]{
                new Pair("month", createPlanCard(R.id.proPlanMonth, plans.get(0), R.string.pro_plan_month, getString(R.string.pro_plan_month_note))),
                new Pair("year", createPlanCard(R.id.proPlanYear, plans.get(1), R.string.pro_plan_year, getString(R.string.pro_plan_year_note))),
                new Pair("lifetime", createPlanCard(R.id.proPlanLifetime, plans.get(2), R.string.pro_plan_lifetime, getString(R.string.pro_plan_lifetime_note)))});

        // Runs only after planCards exists, so that the default plan's card gets its highlight.
        selectPlan(selectedPlan);

        buyButton.setOnClickListener(new SubscriptionClickListener(this, 2));
        findViewById(R.id.proCabinet).setOnClickListener(new SubscriptionClickListener(this, 3));
        unlinkButton.setOnClickListener(new SubscriptionClickListener(this, 4));
        autoSwitch.setOnCheckedChangeListener(new SwitchListener(2, this));
        TextView docs = findViewById(R.id.proDocs);
        String text = getString(R.string.pro_docs);
        Pair[] links = {
                new Pair(getString(R.string.acc_docs_offer), "https://app-docs.example/offer.php"),
                new Pair(getString(R.string.acc_docs_policy), "https://app-docs.example/policy.php")};
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        for (Pair doc : links) {
            String name = (String) doc.getFirst(), url = (String) doc.getSecond();
            // A document name missing from the text gets no link, and the text stays plain there.
            int start = text.indexOf(name);
            if (start >= 0)
                span.setSpan(new LinkSpan(this, url), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        docs.setText(span);
        // Without LinkMovementMethod the link spans show but do not react to taps.
        docs.setMovementMethod(LinkMovementMethod.getInstance());

        updateUi();
    }

    /**
     * Fills a card's title, note and base price. The Plan is stored as the card's tag, which
     * updateUi reads back when it reprices the cards.
     */
    public final MaterialCardView createPlanCard(int viewId, Plan plan, int titleRes, String description) {
        MaterialCardView card = findViewById(viewId);
        ((TextView) card.findViewById(R.id.planTitle)).setText(titleRes);
        ((TextView) card.findViewById(R.id.planNote)).setText(description);
        ((TextView) card.findViewById(R.id.planPrice)).setText(getString(R.string.pro_price, plan.price));
        card.setOnClickListener(v -> selectPlan(plan));
        card.setTag(plan);
        return card;
    }

    @Override public final void onResume() {
        super.onResume();
        // A payment id saved under "pending_payment" in the "account" preferences takes priority
        // over the normal refresh.
        String paymentId = getApplicationContext().getSharedPreferences("account", MODE_PRIVATE).getString("pending_payment", null);
        if (paymentId != null) {
            // Coming back to the screen while a check is running does not start a duplicate check.
            if (paymentJob == null || !paymentJob.isActive()) {
                setLoading(true);
                statusView.setText(R.string.pro_checking_payment);
                paymentJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PaymentCheckTask(this, paymentId));
            }
        } else {
            // With no logged-in user, nothing is fetched and the screen is only redrawn from
            // stored state.
            if (AccountStore.isLoggedIn(this)) BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SubscriptionTask(this));
            else updateUi();
        }
    }

    public final void selectPlan(Plan plan) {
        selectedPlan = plan;
        int colorTertiary = UiUtils.themeColor(this, R.attr.colorTertiary);
        int colorOutlineVariant = UiUtils.themeColor(this, R.attr.colorOutlineVariant);
        for (Map.Entry<String, MaterialCardView> entry : planCards.entrySet()) {
            String id = entry.getKey();
            MaterialCardView card = entry.getValue();
            boolean selected = Objects.equals(id, plan.id);
            card.setChecked(selected);
            // The selected card gets a 2dp stroke in the tertiary color, the others a 1dp stroke
            // in the outline color. At a density of 3.0 this is 6px against 3px.
            card.setStrokeWidth((int) ((selected ? 2 : 1) * getResources().getDisplayMetrics().density));
            card.setStrokeColor(selected ? colorTertiary : colorOutlineVariant);
        }
        updateUi();
    }

    public final void updateUi() {
        boolean loggedIn = AccountStore.isLoggedIn(this);
        Account owner = AccountStore.getAccount(this);
        Entitlement entitlement = AccountStore.getEntitlement(this);
        String card = entitlement.card;
        boolean recurrent = entitlement.autoRenew, active = entitlement.active, lifetime = entitlement.lifetime;
        Long expiresAt = entitlement.expiresAt;

        // A lifetime entitlement always wins. An active one with an expiry shows the date, in the
        // auto-renew wording if auto-renew is on. An active one without an expiry, or an inactive
        // one, shows the free text. expiresAt is in seconds, so it is multiplied by 1000 for Date.
        statusView.setText(lifetime ? getString(R.string.pro_status_lifetime) :
                active ? (expiresAt != null ? getString(recurrent ? R.string.pro_status_until_renew : R.string.pro_status_until,
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expiresAt * 1000))) : getString(R.string.pro_status_free))
                : getString(R.string.pro_status_free));

        // The management card is shown only for a logged-in user whose active, non-lifetime
        // entitlement has a linked card or auto-renew turned on.
        boolean canManage = loggedIn && entitlement.active && !entitlement.lifetime && (card != null || entitlement.autoRenew);
        manageCard.setVisibility(canManage ? View.VISIBLE : View.GONE);
        // The flag wraps setChecked so that the change counts as a sync from stored state, not as
        // a user toggle.
        isUpdatingAutoRenew = true;
        autoSwitch.setChecked(recurrent);
        // The switch can be used only while a card is linked. setLoading applies the same rule.
        autoSwitch.setEnabled(card != null);
        isUpdatingAutoRenew = false;
        unlinkButton.setVisibility(card != null ? View.VISIBLE : View.GONE);
        unlinkButton.setText(card != null ? getString(R.string.pro_unlink_card, card) : getString(R.string.pro_unlink));

        buyBlock.setVisibility(lifetime ? View.GONE : View.VISIBLE);
        boolean showPromo = loggedIn && !lifetime;
        promoButton.setVisibility(showPromo ? View.VISIBLE : View.GONE);
        promoButton.setText(promo != null ? R.string.promo_remove : R.string.promo_have_code);
        promoNote.setVisibility(showPromo && promo != null ? View.VISIBLE : View.GONE);
        if (promo != null) promoNote.setText(getString(R.string.promo_discount_note, promo.code, promo.days));
        for (Map.Entry<String, MaterialCardView> entry : planCards.entrySet()) {
            Object tag = entry.getValue().getTag();
            Plan plan = tag instanceof Plan ? (Plan) tag : null;
            if (plan == null) continue;
            int price = plan.price;
            TextView priceView = entry.getValue().findViewById(R.id.planPrice);
            // A plan with no entry in the promo's prices keeps its normal price. For example, with
            // a base price of 299 and a promo price of "199.5", the card shows a struck-out "299"
            // at 75% size followed by the promo text built from "199,50".
            String discounted = promo != null ? promo.prices.get(plan.id) : null;
            if (discounted == null) {
                priceView.setText(getString(R.string.pro_price, price));
            } else {
                String oldPrice = String.valueOf(price);
                SpannableStringBuilder text = new SpannableStringBuilder();
                text.append(oldPrice, new StrikethroughSpan(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The size span covers only the old price, so the promo part keeps its full size.
                text.setSpan(new RelativeSizeSpan(0.75f), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append("  ").append(getString(R.string.promo_price, formatPrice(discounted)));
                priceView.setText(text);
            }
        }
        // Auto-renew is offered only to a logged-in user buying a recurring plan who does not
        // already have auto-renew on. The note below it always follows the checkbox's visibility.
        autoRenewCheckBox.setVisibility(loggedIn && selectedPlan.recurrent && !recurrent ? View.VISIBLE : View.GONE);
        autoRenewNote.setVisibility(autoRenewCheckBox.getVisibility());
        // Both are reset to hidden on every call, and only the branches below show them again.
        // This stops a note from an earlier state staying on screen.
        secondaryButton.setVisibility(View.GONE);
        noteView.setVisibility(View.GONE);

        // A logged-out user sees the buy button turned into a login button, and the rest of the
        // buy logic is skipped.
        if (!loggedIn) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(R.string.pro_login_note);
            buyButton.setText(R.string.pro_login_button);
            buyButton.setIconResource(R.drawable.ic_person);
            return;
        }

        // An unverified account still sees the regular price, plus a note with its email and a
        // resend button.
        if (owner != null && !owner.verified) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(getString(R.string.pro_verify_note, owner.email));
            buyButton.setText(getString(R.string.pro_buy, selectedPlan.price));
            buyButton.setIconResource(R.drawable.ms_star_fill);
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.acc_resend);
            secondaryButton.setOnClickListener(new SubscriptionClickListener(this, 5));
            return;
        }

        // A promo price is used only if the promo covers the selected plan. An active subscription
        // gets the "extend" wording instead of "buy".
        String discounted = promo != null ? promo.prices.get(selectedPlan.id) : null;
        buyButton.setText(discounted != null ? getString(active ? R.string.promo_extend : R.string.promo_buy, formatPrice(discounted)) :
                getString(active ? R.string.pro_extend : R.string.pro_buy, selectedPlan.price));
        buyButton.setIconResource(R.drawable.ms_star_fill);
    }

    /**
     * Whole numbers drop their decimals, so "150.0" becomes "150". Fractions get two decimals with
     * a comma, so "149.5" becomes "149,50". Text that is not a number is returned unchanged.
     * Locale.ROOT makes sure the separator is a dot before it is replaced.
     */
    public static String formatPrice(String price) {
        Double value = StringsKt.toDoubleOrNull(price);
        return value == null ? price :
                value % 1.0 == 0.0 ? String.valueOf((long) (double) value)
                        : String.format(Locale.ROOT, "%.2f", value).replace('.', ',');
    }

    public final void setLoading(boolean isFetching) {
        progressView.setVisibility(isFetching ? View.VISIBLE : View.GONE);
        buyButton.setEnabled(!isFetching);
        // The switch is re-enabled only when a card is linked, which matches the rule in updateUi.
        autoSwitch.setEnabled(!isFetching && AccountStore.getEntitlement(this).card != null);
        unlinkButton.setEnabled(!isFetching);
    }
}
