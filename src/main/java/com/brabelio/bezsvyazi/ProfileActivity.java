/*
 * Shows the signed-in account's email, verification state and Pro subscription status, and hands
 * each button to a ProfileClickListener chosen by an index. onCreate sends the user to
 * AuthActivity when no session is stored. Otherwise it binds the views and paints the cached
 * account and Pro data at once. onResume then starts a ProfileTask through loadProfile, and that
 * task is given this activity. showCodeDialog, createPasswordField and wrapViews build dialog
 * content, and showCodeDialog uses wrapViews to pad its input field.
 */
package com.brabelio.bezsvyazi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.util.Date;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import unnamed.Account;
import unnamed.AccountStore;
import unnamed.BadgeShapes;
import unnamed.CodeChallenge;
import unnamed.CodeDialogShowListener;
import unnamed.Entitlement;
import unnamed.IndexedCallback;
import unnamed.ProfileClickListener;
import unnamed.ProfileTask;
import unnamed.UiUtils;

/**
 * Profile / Cabinet — logged-in user info, password/email management, logout.
 */
public final class ProfileActivity extends BaseActivity {

    public TextView email, avatar, verified, proStatus;
    public MaterialButton resend;
    public SwipeRefreshLayout refresh;
    /**
     * Set only in the constructor, so it is always true, and hasScreenOption reports it.
     */
    public final boolean screenOption;

    public ProfileActivity() {
        screenOption = true;
    }

    @Override
    public final boolean hasScreenOption() {
        return screenOption;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no session, the activity opens AuthActivity, finishes and returns before
        // setContentView. None of the view fields are assigned on this path, so nothing below may
        // run for a logged-out user.
        if (!AccountStore.isLoggedIn(this)) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_profile);

        UiUtils.applyInsets(findViewById(R.id.profileRoot), UiUtils.BOTTOM | UiUtils.SIDES);
        UiUtils.applyInsets(findViewById(R.id.profileContent), UiUtils.TOP | UiUtils.SIDES);
        ((MaterialToolbar) findViewById(R.id.toolbar))
                .setNavigationOnClickListener(new ProfileClickListener(this, 0));

        refresh = findViewById(R.id.profileRefresh);
        email = findViewById(R.id.profileEmail);
        avatar = findViewById(R.id.profileAvatar);
        verified = findViewById(R.id.profileVerified);
        resend = findViewById(R.id.profileResend);
        proStatus = findViewById(R.id.profileProStatus);

        // The avatar is an oval whose fill and text colours come from theme attributes, each with
        // a colour resource passed as the second choice.
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(UiUtils.themeColorOrDefault(this, R.attr.colorHeroBadge, R.color.vermilion));
        avatar.setBackground(avatarBg);
        avatar.setTextColor(UiUtils.themeColorOrDefault(this, R.attr.colorOnHeroBadge, R.color.hero_on_container));

        // The Pro badge gets its shape and colour with animate set to false, so they apply at once
        // even though the view is not yet laid out.
        ShapeBadgeView proBadge = findViewById(R.id.profileProBadge);
        proBadge.setShape(BadgeShapes.PRO_SHAPE, false);
        proBadge.setFillColor(UiUtils.themeColor(proBadge.getContext(), R.attr.colorTertiary), false);
        proBadge.setIcon(R.drawable.ms_star_fill, UiUtils.themeColor(proBadge.getContext(), R.attr.colorOnTertiary));

        refresh.setOnRefreshListener(new IndexedCallback(14, this));
        resend.setOnClickListener(new ProfileClickListener(this, 3));
        findViewById(R.id.profileProCard).setOnClickListener(new ProfileClickListener(this, 4));

        findViewById(R.id.profileChangePassword).setOnClickListener(new ProfileClickListener(this, 5));
        findViewById(R.id.profileChangeEmail).setOnClickListener(new ProfileClickListener(this, 6));
        findViewById(R.id.profileSignOutOthers).setOnClickListener(new ProfileClickListener(this, 7));
        findViewById(R.id.profileCabinet).setOnClickListener(new ProfileClickListener(this, 8));
        findViewById(R.id.profilePolicy).setOnClickListener(new ProfileClickListener(this, 9));
        findViewById(R.id.profileLogout).setOnClickListener(new ProfileClickListener(this, 1));
        findViewById(R.id.profileDelete).setOnClickListener(new ProfileClickListener(this, 2));

        // Cached data is bound straight away so the screen is filled before any fresh load.
        // bindProfile accepts a null account, but it dereferences the Pro status without a check,
        // so getEntitlement must not return null.
        bindProfile(AccountStore.getAccount(this), AccountStore.getEntitlement(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads every time the screen returns to the foreground, without the spinner. The login
        // check repeats because the session may have ended while the activity was in the
        // background.
        if (AccountStore.isLoggedIn(this)) loadProfile(false);
    }

    // ---- data ---------------------------------------------------------------

    public final void loadProfile(boolean fromRefresh) {
        // Only an explicit refresh turns the swipe spinner on; a call with false leaves it as it
        // is.
        if (fromRefresh) refresh.setRefreshing(true);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, new ProfileTask(this));
    }

    public final void bindProfile(Account account, Entitlement pro) {
        // A null account and a null email both become "", which clears the email text and makes
        // the avatar show "?".
        String mail = account != null ? account.email : null;
        if (mail == null) mail = "";
        email.setText(mail);

        // The avatar shows the upper-cased first character of the email, so "user@mail" gives "U".
        avatar.setText(mail.isEmpty() ? "?" : Character.toUpperCase(mail.charAt(0)) + "");

        // A missing account counts as not verified, so the resend button is shown.
        boolean isVerified = account != null && account.verified;
        verified.setText(isVerified ? R.string.acc_verified : R.string.acc_not_verified);
        verified.setCompoundDrawablesRelativeWithIntrinsicBounds(
                isVerified ? R.drawable.ms_check : R.drawable.ms_mail, 0, 0, 0);
        // Index 0 of the relative drawables is the start drawable set just above; it is tinted
        // green-ish success or warning by verification state, and the null check covers a drawable
        // that failed to load.
        Drawable dot = verified.getCompoundDrawablesRelative()[0];
        if (dot != null) dot.setTint(getColor(
                isVerified ? R.color.hero_success : R.color.hero_warning));
        resend.setVisibility(isVerified ? View.GONE : View.VISIBLE);

        // Lifetime Pro wins first. Next, an active plan with an expiry shows the date, worded by
        // autoRenew. Anything else, including an active plan whose expiresAt is null, shows the
        // free summary. expiresAt is in seconds and is scaled to milliseconds for Date, so 90000
        // becomes 90,000,000 ms.
        proStatus.setText(pro.lifetime
                ? getString(R.string.pro_status_lifetime)
                : pro.active && pro.expiresAt != null
                        ? getString(pro.autoRenew
                                        ? R.string.pro_status_until_renew
                                        : R.string.pro_status_until,
                                DateFormat.getDateInstance(DateFormat.MEDIUM)
                                        .format(new Date(pro.expiresAt * 1000L)))
                        : getString(R.string.pro_settings_summary_free));
    }

    // ---- dialog helpers -----------------------------------------------------

    /** Asks for the six-digit confirmation code sent for an email or password change. */
    public static final void showCodeDialog(ProfileActivity activity, CodeChallenge challenge) {
        // The number input class and the six-character length filter keep the entry to at most six
        // digits.
        TextInputEditText codeField = new TextInputEditText(activity, null);
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        TextInputLayout layout = new TextInputLayout(activity, null);
        layout.setHint(activity.getString(R.string.acc_code_hint));
        layout.addView(codeField);
        // Only the exact channel "email" selects the email title; any other channel gets the
        // password title, and a null channel would throw here.
        boolean isEmail = challenge.channel.equals("email");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(isEmail ? R.string.acc_code_title_email : R.string.acc_code_title_password);
        builder.setMessage(activity.getString(R.string.acc_code_sent, challenge.target));
        builder.setView(activity.wrapViews(layout));
        // Both buttons are added without listeners; the show listener set below receives the
        // dialog, field, layout, activity, challenge and channel flag.
        builder.setPositiveButton(R.string.acc_confirm, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new CodeDialogShowListener(dialog, codeField, layout, activity, challenge, isEmail));
        dialog.show();
        // Focus is requested after show, when the field is attached to the dialog's window.
        codeField.requestFocus();
    }

    /**
     * Builds a masked text input with a show/hide toggle and returns the layout together with its
     * inner field, so a caller can place the layout in a dialog and still read the field.
     */
    public final Pair<TextInputLayout, TextInputEditText> createPasswordField(int hintRes) {
        TextInputEditText field = new TextInputEditText(this, null);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextInputLayout layout = new TextInputLayout(this, null);
        layout.setHint(getString(hintRes));
        layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        layout.addView(field);
        return new Pair<>(layout, field);
    }

    public final FrameLayout wrapViews(View... views) {
        // 24 dp is converted to pixels, so at density 2.0 the side padding is 48 px and the gap
        // between views and the top padding are 24 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < views.length; i++) {
            // The first view gets no top margin, so the gaps appear only between views.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.topMargin = pad / 2;
            column.addView(views[i], lp);
        }
        FrameLayout frame = new FrameLayout(this);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(column);
        return frame;
    }
}
