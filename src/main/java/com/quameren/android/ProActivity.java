/*
 * Runs the screen where a user activates a pro licence, either by typing a six-digit code or by
 * opening a link. It also shows the current licence state. Typed codes go through submitCode, and
 * links go through handleIntent from onCreate and onNewIntent. Both paths keep only the digits and
 * pass an exact six-digit code to startClaim, which runs ProRemoteTask on its own thread. A "k"
 * parameter on the custom scheme goes instead to applyActivationState, which asks LicenseManager
 * to activate it and then resets the screen or shows an error. onCreate fills the view fields, and
 * every other method here needs them set.
 */
package com.quameren.android;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import app.core.SearchActionListener;
import app.core.Licence;
import app.core.LicenseManager;
import app.core.ProRemoteTask;
import app.core.ProClickListener;
import app.core.ToolbarInsetsListener;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.ArraysKt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;

import c1.e_2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import com.google.android.material.color.MaterialColors;

import app.collections.CollectionUtils;

/**
 * Each method that reads a view field first checks that onCreate has assigned it.
 */
public final class ProActivity extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;
    /**
     * Stays "pro" unless onCreate finds a "from" extra of one to twelve lowercase letters.
     */
    public String source = "pro";
    public TextInputEditText codeInput;
    public TextView statusView;
    public MaterialButton activateButton;
    /**
     * Volatile so that a write from the claim thread is seen on the main thread. While it is true,
     * startClaim returns at once, so repeated taps or links start only one claim.
     */
    public volatile boolean claiming;

    /**
     * Sets the guard flag, disables the activate button and shows a neutral progress status. It
     * then starts a thread named "vh-claim" that runs ProRemoteTask with this activity and the
     * code.
     */
    public final void startClaim(final String code) {
        if (this.claiming) {
            return;
        }
        this.claiming = true;
        MaterialButton activateButton = this.activateButton;
        if (activateButton == null) {
            e_2.h("activateButton");
            throw null;
        }
        activateButton.setEnabled(false);
        showStatus(Integer.valueOf(2131886522), false);
        new Thread(new ProRemoteTask(this, code), "vh-claim").start();
    }

    /**
     * A null resource hides the status view and stops there. Otherwise the view is shown with that
     * text, coloured with colorError when error is true and with colorOnSurfaceVariant when it is
     * false.
     */
    public final void showStatus(Integer res, boolean error) {
        View statusView = this.statusView;
        if (statusView == null) {
            e_2.h("status");
            throw null;
        }
        // 8 and 0 are View.GONE and View.VISIBLE.
        statusView.setVisibility(res == null ? 8 : 0);
        if (res == null) {
            return;
        }
        TextView textView = this.statusView;
        if (textView == null) {
            e_2.h("status");
            throw null;
        }
        textView.setText(res.intValue());
        TextView textView2 = this.statusView;
        if (textView2 == null) {
            e_2.h("status");
            throw null;
        }
        textView2.setTextColor(MaterialColors.getColor(textView2, error ? R.attr.colorError : R.attr.colorOnSurfaceVariant));
    }

    /**
     * Called after a successful activation. It hides the status, empties the code field and
     * redraws the licence sections. The Snackbar is anchored on the root view that onCreate gives
     * the insets listener.
     */
    public final void resetActivation() {
        showStatus(null, false);
        TextInputEditText textInputEditText = this.codeInput;
        if (textInputEditText != null) {
            textInputEditText.setText("");
            refreshLicenseUi();
            Snackbar.make(findViewById(2131362263), 2131886463, 0).show();
        } else {
            e_2.h("code");
            throw null;
        }
    }

    /**
     * Branches on the ordinal of LicenseManager.activate's result. 0 resets the screen as a
     * success, while 1 and 2 each show their own message in error colour. Any other ordinal throws
     * NoWhenBranchMatchedException.
     */
    public final void applyActivationState(String key) {
        int ordinal = LicenseManager.INSTANCE.activate(this, key).ordinal();
        if (ordinal == 0) {
            resetActivation();
            return;
        }
        if (ordinal == 1) {
            showStatus(Integer.valueOf(2131886467), true);
        } else {
            if (ordinal != 2) {
                throw new NoWhenBranchMatchedException();
            }
            showStatus(Integer.valueOf(2131886468), true);
        }
    }

    /**
     * Rebuilds the visible sections from LicenseManager.currentLicense. A licence whose plan is
     * "trial" counts as a trial, and any other licence counts as activated. For example, with no
     * licence and no trial started, the first and third views show, the second hides and the trial
     * text view hides.
     */
    public final void refreshLicenseUi() {
        Licence currentLicense2 = LicenseManager.INSTANCE.currentLicense(this);
        boolean trial = e_2.a(currentLicense2 != null ? currentLicense2.plan : null, "trial");
        boolean activated = currentLicense2 != null && !trial;
        View findViewById = findViewById(2131362179);
        e_2.d("findViewById(...)", findViewById);
        findViewById.setVisibility(activated ? 8 : 0);
        View findViewById2 = findViewById(2131361861);
        e_2.d("findViewById(...)", findViewById2);
        findViewById2.setVisibility(activated ? 0 : 8);
        View findViewById3 = findViewById(2131362394);
        e_2.d("findViewById(...)", findViewById3);
        findViewById3.setVisibility(currentLicense2 == null && !LicenseManager.hasTrialStarted(this) ? 0 : 8);
        final TextView textView = (TextView) findViewById(2131362395);
        e_2.b(textView);
        // The trial text stays hidden unless the licence is a trial, or there is no licence and a
        // trial was started. In that second case it shows the non-trial string from the else
        // branch below.
        textView.setVisibility(!trial && (currentLicense2 != null || !LicenseManager.hasTrialStarted(this)) ? 8 : 0);
        String statusText;
        if (trial) {
            e_2.b(currentLicense2);
            // expiry is held in seconds and Date wants milliseconds, so 100 becomes 100000.
            long expiryMillis = currentLicense2.expiry * 1000;
            // The skeleton lets the locale order the month, day, locale-preferred hour and
            // minutes.
            String bestDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdjmm");
            String formatted = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault()).format(new Date(expiryMillis));
            e_2.d("format(...)", formatted);
            statusText = getString(2131886516, formatted);
        } else {
            statusText = getString(2131886517);
        }
        textView.setText(statusText);
        // The plan and expiry views below are filled only for an activated licence.
        if (currentLicense2 == null || trial) {
            return;
        }
        // The plan "android" picks one label, and every other plan picks the other.
        int planLabel = currentLicense2.plan.equals("android") ? 2131886498 : 2131886497;
        String[] parts = new String[2];
        parts[0] = getString(planLabel);
        e_2.d("getString(...)", parts[0]);
        TextView planView = (TextView) findViewById(2131362219);
        parts[1] = currentLicense2.email;
        // Empty parts are dropped before joining. An empty email leaves just the plan label with
        // no trailing separator, and a present email is joined after the label with a middle dot.
        Iterable iterable = ArraysKt.asList(parts);
        ArrayList list = new ArrayList();
        for (Object part : iterable) {
            if (((String) part).length() > 0) {
                list.add(part);
            }
        }
        planView.setText(CollectionUtils.joinToString(list, " \u00b7 ", null, 62));
        final TextView textView2 = (TextView) findViewById(2131362401);
        long expiry = currentLicense2.expiry;
        String expiryText;
        // An expiry of 0 or less shows the no-expiry string instead of a date.
        if (expiry > 0L) {
            long expiryMillis = expiry * 1000;
            Calendar now = Calendar.getInstance();
            Calendar expiryDate = Calendar.getInstance();
            expiryDate.setTimeInMillis(expiryMillis);
            // The year is left out when it matches the current year. An expiry in the current year
            // uses "MMMd", and one in any other year uses "MMMdyyyy".
            String skeleton = now.get(Calendar.YEAR) == expiryDate.get(Calendar.YEAR) ? "MMMd" : "MMMdyyyy";
            String bestDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
            String formatted = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault()).format(new Date(expiryMillis));
            e_2.d("format(...)", formatted);
            // non-breaking spaces keep the date on one line
            String unbroken = formatted.replace(' ', '\u00a0');
            e_2.d("replace(...)", unbroken);
            expiryText = getString(2131886521, unbroken);
        } else {
            expiryText = getString(2131886520);
        }
        textView2.setText(expiryText);
    }

    /**
     * Ignores a null intent or an intent with no data. An https link on host app.example with path
     * /activate has its "code" parameter reduced to digits. Only an exact six-digit result fills
     * the field and starts a claim, so "12-34 56" becomes "123456" and is claimed, while "12345"
     * is ignored.
     */
    public final void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        if (e_2.a(data.getScheme(), "https") && e_2.a(data.getHost(), "app.example") && e_2.a(data.getPath(), "/activate")) {
            String queryParameter = data.getQueryParameter("code");
            String digits;
            if (queryParameter != null) {
                StringBuilder builder = new StringBuilder();
                int length = queryParameter.length();
                for (int i = 0; i < length; i++) {
                    char charAt = queryParameter.charAt(i);
                    if (Character.isDigit(charAt)) {
                        builder.append(charAt);
                    }
                }
                digits = builder.toString();
                e_2.d("toString(...)", digits);
            } else {
                digits = null;
            }
            if (digits == null) {
                digits = "";
            }
            if (digits.length() == 6) {
                TextInputEditText textInputEditText = this.codeInput;
                if (textInputEditText == null) {
                    e_2.h("code");
                    throw null;
                }
                textInputEditText.setText(digits);
                startClaim(digits);
                return;
            }
            return;
        }
        if (!e_2.a(data.getScheme(), "quameren") || !e_2.a(data.getHost(), "pro")) {
            return;
        }
        String queryParameter = data.getQueryParameter("k");
        if (queryParameter == null) {
            return;
        }
        // The "k" value is passed on unchanged, with no digit filtering.
        applyActivationState(queryParameter);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate and before the layout is set.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(2131558435);
        MaterialToolbar materialToolbar = (MaterialToolbar) findViewById(2131362376);
        materialToolbar.setNavigationOnClickListener(new ProClickListener(this, 0));
        ToolbarInsetsListener insetsListener = new ToolbarInsetsListener(materialToolbar, findViewById(2131362277), 0);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(2131362263), insetsListener);
        // These three fields are assigned before any listener or handleIntent can reach them.
        this.codeInput = (TextInputEditText) findViewById(2131361938);
        this.statusView = (TextView) findViewById(2131362333);
        this.activateButton = (MaterialButton) findViewById(2131361859);
        Intent intent = getIntent();
        String stringExtra;
        if (intent != null) {
            stringExtra = intent.getStringExtra("from");
            if (stringExtra != null) {
                // Any value outside the pattern falls back to "pro". For example, "settings" is
                // kept, while "Settings" and "a-b" become "pro".
                Pattern pattern = Pattern.compile("[a-z]{1,12}");
                e_2.d("compile(...)", pattern);
                if (!pattern.matcher(stringExtra).matches()) {
                    stringExtra = null;
                }
                if (stringExtra == null) {
                    stringExtra = "pro";
                }
            } else {
                stringExtra = "pro";
            }
        } else {
            stringExtra = "pro";
        }
        this.source = stringExtra;
        findViewById(2131361890).setOnClickListener(new ProClickListener(this, 1));
        findViewById(2131362393).setOnClickListener(new ProClickListener(this, 2));
        MaterialButton materialButton = this.activateButton;
        if (materialButton == null) {
            e_2.h("activateButton");
            throw null;
        }
        materialButton.setOnClickListener(new ProClickListener(this, 3));
        TextInputEditText textInputEditText = this.codeInput;
        if (textInputEditText == null) {
            e_2.h("code");
            throw null;
        }
        textInputEditText.setOnEditorActionListener(new SearchActionListener(this, 1));
        findViewById(2131362209).setOnClickListener(new ProClickListener(this, 4));
        findViewById(2131362097).setOnClickListener(new ProClickListener(this, 5));
        findViewById(2131362253).setOnClickListener(new ProClickListener(this, 6));
        // Runs last so that a link arriving with the launch intent finds codeInput and
        // activateButton ready before startClaim.
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        e_2.e("intent", intent);
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onResume() {
        // Re-reads the licence each time the screen comes to the front, so a licence changed
        // elsewhere shows up here.
        super.onResume();
        refreshLicenseUi();
    }

    /**
     * Keeps only the digits of the typed text, so "123 456" claims "123456". Null text becomes "",
     * and any result that is not six digits moves focus to the input layout instead of claiming.
     */
    public final void submitCode() {
        TextInputEditText textInputEditText = this.codeInput;
        String digits = null;
        if (textInputEditText == null) {
            e_2.h("code");
            throw null;
        }
        Editable text = textInputEditText.getText();
        if (text != null) {
            String entered = text.toString();
            StringBuilder builder = new StringBuilder();
            int length = entered.length();
            for (int i = 0; i < length; i++) {
                char charAt = entered.charAt(i);
                if (Character.isDigit(charAt)) {
                    builder.append(charAt);
                }
            }
            digits = builder.toString();
            e_2.d("toString(...)", digits);
        }
        if (digits == null) {
            digits = "";
        }
        if (digits.length() == 6) {
            startClaim(digits);
        } else {
            ((TextInputLayout) findViewById(2131361943)).requestFocus();
        }
    }
}
