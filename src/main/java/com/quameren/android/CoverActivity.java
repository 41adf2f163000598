/*
 * Runs a calculator screen that stays open only while the disguise preference in vh_settings is
 * true; otherwise it shows a toast, turns disguise mode off and finishes. Digit buttons get a
 * DigitKeyListener carrying their digit, and the other keys a CalcKeyListener carrying a code.
 * appendKey edits the shared expression builder and redraws valueView through refreshValueView.
 * When AppLockManager.unlocked is already set on resume, openWebActivity leaves at once.
 */
package com.quameren.android;

import androidx.core.view.ViewCompat;

import app.ui.ViewCallbacks;
import app.ui.TouchHandler;

import app.core.AppUtilsKt;
import app.core.LaunchTask;
import app.core.DigitKeyListener;
import app.core.AppLockManager;
import app.core.CallbackHolder;
import app.core.CalcKeyListener;

import app.text.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Iterator;

/** A calculator screen, shown while the disguise setting is on. */
public final class CoverActivity extends AppCompatActivity {

    public static final int NONE = 0;

    /**
     * Text of the expression being typed; refreshValueView shows "0" in its place while it is
     * empty.
     */
    public final StringBuilder expression = new StringBuilder();

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final LaunchTask openLockRunnable = new LaunchTask(this, NONE);

    /**
     * Cleared by appendKey each time a key arrives, together with emptying exprView.
     */
    public boolean resultShown;

    public TextView exprView;

    public TextView valueView;

    @Override public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Checked before any layout is set, so with disguise off the calculator is never shown:
        // the activity finishes and returns before setContentView.
        if (!getSharedPreferences("vh_settings", MODE_PRIVATE).getBoolean("disguise", false)) {
            Toast.makeText(getApplicationContext(),
                    2131886184, Toast.LENGTH_LONG).show();
            AppUtilsKt.setDisguiseMode(this, false);
            finish();
            return;
        }

        setContentView(2131558429);

        exprView = findViewById(R.id.exprView);
        valueView = findViewById(R.id.valueView);

        final View root = findViewById(R.id.root);
        ViewCallbacks insetsListener = new ViewCallbacks(2, root);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);

        getOnBackPressedDispatcher().addCallback(this, new CallbackHolder(this, 0));

        // A button's position in this array is the digit handed to its DigitKeyListener: calc_0
        // gets 0 and calc_9 gets 9.
        Integer[] digitIds = {R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
                R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9};
        Iterator iterator = Arrays.asList(digitIds).iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Integer digitId = (Integer) iterator.next();
            // count is raised before use, so i is zero-based: on the first pass count becomes 1
            // and i is 0.
            count = count + 1;
            int i = count - 1;
            int id = digitId;

            View digitView = findViewById(id);
            digitView.setOnClickListener(new DigitKeyListener(this, i));
        }
        findViewById(R.id.calc_dot).setOnClickListener(new CalcKeyListener(this, 3));
        findViewById(R.id.calc_add).setOnClickListener(new CalcKeyListener(this, 4));
        findViewById(R.id.calc_subtract).setOnClickListener(new CalcKeyListener(this, 5));
        findViewById(R.id.calc_multiply).setOnClickListener(new CalcKeyListener(this, 6));
        findViewById(R.id.calc_divide).setOnClickListener(new CalcKeyListener(this, 7));
        findViewById(R.id.calc_equals).setOnClickListener(new CalcKeyListener(this, 8));
        findViewById(R.id.calc_clear).setOnClickListener(new CalcKeyListener(this, 0));
        findViewById(R.id.calc_del).setOnClickListener(new CalcKeyListener(this, 1));
        View backspace = findViewById(R.id.calc_backspace);
        backspace.setOnClickListener(new CalcKeyListener(this, 2));
        // Backspace gets both a click listener with code 2 and a separate touch handler.
        backspace.setOnTouchListener(new TouchHandler(1, this));

        // Shows "0" at start, since the expression is still empty.
        refreshValueView();
    }

    @Override public final void onResume() {
        super.onResume();
        // If the app was unlocked while this screen was away, skip the calculator and go straight
        // on.
        if (AppLockManager.unlocked) openWebActivity();
    }

    @Override public final void onPause() {
        // Drops any pending openLockRunnable so it cannot fire after the screen is left.
        handler.removeCallbacks(openLockRunnable);
        super.onPause();
    }

    public final void openWebActivity() {
        // Set before leaving, so later reads of AppLockManager.unlocked, including this class's
        // onResume, see the app as unlocked.
        AppLockManager.unlocked = true;
        // WebActivity is started only when this is the task root; otherwise finishing returns to
        // the activity beneath.
        if (isTaskRoot()) startActivity(new Intent(this, WebActivity.class));
        finish();
        // Zero for both animations means the switch happens without a transition animation.
        overridePendingTransition(NONE, NONE);
    }

    public final void appendKey(char ch) {
        resultShown = false;
        exprView.setText("");
        // With an empty expression, any char other than the minus sign U+2212 is ignored.
        if (expression.length() == 0) {
            if (ch == '\u2212') expression.append(ch);   // allow a leading minus
        } else {
            // Replace a trailing operator instead of building "5+×"
            if (StringUtils.contains("+−×÷", StringUtils.last(expression))) {
                // A lone leading minus can only be swapped for another minus: "−" plus "+" stays
                // "−", while "5+" plus "×" becomes "5×".
                if (expression.length() > 1 || ch == '\u2212')
                    expression.setCharAt(expression.length() - 1, ch);
            } else {
                if (StringUtils.last(expression) == '.')
                    expression.deleteCharAt(expression.length() - 1);   // "5." + "+" is just "5+"
                expression.append(ch);
            }
        }
        refreshValueView();
    }

    public final void refreshValueView() {
        valueView.setText(expression.length() == 0 ? "0" : expression.toString());
    }

}
