/*
 * Walks the user through setting, changing or resetting a PIN as a sequence of PinStep screens,
 * chosen by the integer "mode" intent extra. onCreate checks the mode against vault state, binds
 * views and listeners, then either starts the background work at once (mode 4) or shows the CHOOSE
 * step. showState is the one place that swaps the visible panel, toolbar title, back icon and body
 * text, and it records the step in state, which onResume reads. Once the recovery code has been
 * shown, verifyCheckPin checks the user's entry and hands off to completeSetup, which unlocks the
 * app and closes the screen.
 */
package com.quameren.android;

import app.tasks.BackgroundTask;

import app.actions.ClipboardClearTask;

import app.core.VaultManager;
import app.core.AppLockManager;
import app.core.AppUtilsKt;
import app.core.CallbackHolder;
import app.core.PaddingInsetsListener;
import app.core.PinPad;
import app.core.PinInputHandler;
import app.core.PinSetupClickListener;
import app.core.PinStep;
import app.core.SearchActionListener;

import app.vault.VaultUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class PinSetupActivity extends AppCompatActivity {
    /**
     * Read from the "mode" extra in onCreate; 0 is the default, and the values 1 to 4 change
     * titles, the back icon and the flow in showState, startWork and completeSetup.
     */
    public int mode = 0;
    public static final int DEFAULT_MODE = 0;
    public PinStep state = PinStep.CHOOSE;

    /**
     * The chosen PIN; startWork copies it into a local before the background thread receives it.
     */
    public String pin = "";

    /**
     * Shown on the CODE step; verifyCheckPin matches the user's entry against its last normalized
     * characters, and completeSetup clears it.
     */
    public String recoveryCode = "";
    public PinPad pad;
    public TextView body;
    public TextInputLayout checkLayout;
    public TextInputEditText checkField;
    public MaterialToolbar toolbar;
    public View padView, codePanel, checkPanel;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ClipboardClearTask finishTask = new ClipboardClearTask(4, this);
    /**
     * When true, onDestroy runs finishTask at once instead of only removing it from the handler.
     */
    public boolean runPendingOnDestroy;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("mode", DEFAULT_MODE);
        // In default mode the screen closes if a key file already exists, and in any other mode it
        // needs an open vault, so neither case ever shows the layout.
        if (mode == DEFAULT_MODE && VaultManager.hasKeyFile(this)) {
            finish();
            return;
        }
        if (mode != DEFAULT_MODE && !VaultManager.isOpen()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pin_setup);
        toolbar = findViewById(R.id.pin_toolbar);
        body = findViewById(R.id.pin_body);
        padView = findViewById(R.id.pin_pad);
        codePanel = findViewById(R.id.pin_code);
        checkPanel = findViewById(R.id.pin_check);
        checkLayout = findViewById(R.id.field_check);
        checkField = findViewById(R.id.check_input);
        pad = new PinPad(padView, new PinInputHandler(this, 2));
        toolbar.setNavigationOnClickListener(new PinSetupClickListener(this, 0));
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), new PaddingInsetsListener(this, findViewById(R.id.pin_scroll), 2));
        getOnBackPressedDispatcher().addCallback(this, new CallbackHolder(this, 2));
        findViewById(R.id.btn_pin_cancel).setOnClickListener(new PinSetupClickListener(this, 1));
        findViewById(R.id.btn_setup_code).setOnClickListener(new PinSetupClickListener(this, 2));
        findViewById(R.id.btn_code_done).setOnClickListener(new PinSetupClickListener(this, 3));
        findViewById(R.id.btn_check_done).setOnClickListener(new PinSetupClickListener(this, 4));
        checkField.setOnEditorActionListener(new SearchActionListener(this, 0));
        // Mode 4 skips PIN entry and goes straight to the background work.
        if (mode == 4) {
            startWork();
        } else {
            showState(PinStep.CHOOSE);
        }
    }


    @Override
    public final void onDestroy() {
        // Removing any delayed post stops finishTask from running after the activity is gone; the
        // flag then decides whether it runs once here.
        handler.removeCallbacks(finishTask);
        if (runPendingOnDestroy) finishTask.run();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // In a non-default mode, a vault closed while the screen was away closes it on resume,
        // except on the CODE and CHECK steps, which stay open.
        if (mode != DEFAULT_MODE && state != PinStep.CODE && state != PinStep.CHECK && !VaultManager.isOpen()) {
            finish();
        }
    }

    public final void startWork() {
        showState(PinStep.WORKING);
        // showState(WORKING) has just hidden the pad; this shows it again, disabled, unless mode
        // is 4.
        padView.setVisibility(mode == 4 ? View.GONE : View.VISIBLE);
        pad.setEnabled(false);
        String code = pin;
        // The PIN is handed over as a snapshot on a thread named "vh-pin", which keeps the work
        // off the UI thread.
        new Thread(new BackgroundTask(this, 4, code), "vh-pin").start();
    }

    public final void completeSetup() {
        recoveryCode = "";
        AppLockManager.unlocked = true;
        // The "migrate" service is started only in modes 0 and 2, and only when private files
        // exist.
        if ((mode == DEFAULT_MODE || mode == 2) && !VaultManager.listPrivateFiles(this).isEmpty()) {
            AppUtilsKt.startVaultService(this, "migrate", null);
        }
        // PrivateActivity opens next only when the intent asked for it and the vault is open at
        // this point; the screen finishes either way.
        if ("private".equals(getIntent().getStringExtra("next")) && VaultManager.isOpen()) {
            startActivity(new Intent(this, PrivateActivity.class));
        }
        finish();
    }

    public final void verifyCheckPin() {
        Editable text = checkField.getText();
        String entered = VaultUtils.normalizeCode(text != null ? text.toString() : "");
        String expected = VaultUtils.normalizeCode(recoveryCode);
        // Example: a normalized code "ABCD1234" gives "1234", while a code shorter than four
        // characters, such as "AB", is compared whole.
        String expectedCheck = expected.substring(expected.length() - Math.min(4, expected.length()));
        if (!entered.equals(expectedCheck)) {
            // On a mismatch the CHECK step stays up with an error, and setup does not complete.
            checkLayout.setError(getString(R.string.setup_pin_check_wrong));
            return;
        }
        completeSetup();
    }

    public final void showState(PinStep next) {
        state = next;
        boolean pinPad = next == PinStep.CHOOSE || next == PinStep.CONFIRM;
        padView.setVisibility(pinPad ? View.VISIBLE : View.GONE);
        codePanel.setVisibility(next == PinStep.CODE ? View.VISIBLE : View.GONE);
        checkPanel.setVisibility(next == PinStep.CHECK ? View.VISIBLE : View.GONE);
        // No back icon on CHOOSE in mode 2, on CODE unless mode is 4, or at any time while
        // WORKING; for example, mode 4 on CODE keeps the back icon.
        toolbar.setNavigationIcon((next == PinStep.CHOOSE && mode == 2)
                || (next == PinStep.CODE && mode != 4)
                || next == PinStep.WORKING ? null : getDrawable(R.drawable.ic_back));
        switch (next) {
            case CHOOSE -> {
                toolbar.setTitle(getString(switch (mode) {
                    case 1, 2 -> R.string.title_pin_change;
                    case 3 -> R.string.title_pin_reset;
                    default -> R.string.title_pin_set;
                }));
                body.setText(getString(mode == 3 ? R.string.setup_pin_prompt_reset : R.string.setup_pin_prompt));
                // Clearing the entered digits here and in CONFIRM makes each entry step start from
                // an empty pad, and redraws the dots to match.
                pad.entered.setLength(0);
                pad.updateDots();
            }
            case CONFIRM -> {
                toolbar.setTitle(getString(R.string.title_pin_confirm));
                body.setText("");
                pad.entered.setLength(0);
                pad.updateDots();
            }
            case CODE -> {
                toolbar.setTitle(getString(R.string.title_pin_code));
                body.setText(getString(mode == 4 ? R.string.setup_pin_code_retry : R.string.setup_pin_code_prompt));
                ((TextView) findViewById(R.id.pin_code_text)).setText(recoveryCode);
            }
            case CHECK -> {
                toolbar.setTitle(getString(R.string.title_pin_check));
                body.setText(getString(R.string.setup_pin_check_prompt));
                // Each visit to CHECK starts with an empty field and no leftover error.
                checkField.setText("");
                checkLayout.setError(null);
                checkField.requestFocus();
            }
        }
    }
}
