/*
 * Handles a choice in a quality picker dialog. It reads the option value from the chosen radio
 * button's tag, closes the dialog, and then reports the new value through the callback, skips it
 * if unchanged, or sends the user to the pro screen when the value is locked.
 */
package app.core;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;


import kotlin.jvm.functions.Function1;

public final class QualityDialogListener implements RadioGroup.OnCheckedChangeListener {
    public final AlertDialog dialog;
    /**
     * When true, every value passes. When false, only values up to 2 pass.
     */
    public final boolean hasAccess;
    public final Activity activity;
    public final String proSource;
    /**
     * The value already in use. Picking it again reports nothing.
     */
    public final int currentValue;
    public final Function1 callback;

    public QualityDialogListener(AlertDialog dialog, boolean z, Activity activity, String str, int i, Function1 function1) {
        this.dialog = dialog;
        this.hasAccess = z;
        this.activity = activity;
        this.proSource = str;
        this.currentValue = i;
        this.callback = function1;
    }

    /**
     * The option value comes from the Integer tag on the checked view.
     */
    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        Integer num;
        c1.e_2.e("g", radioGroup);
        View findViewById = radioGroup.findViewById(i);
        // An id with no matching view gives a null tag and is treated like an untagged view.
        Object tag = findViewById != null ? findViewById.getTag() : null;
        if (tag instanceof Integer) {
            num = (Integer) tag;
        } else {
            num = null;
        }
        // A view with no Integer tag is ignored and the dialog stays open.
        if (num != null) {
            int intValue = num.intValue();
            // The dialog closes before the access check, so a locked pick also closes it before
            // the pro screen opens.
            this.dialog.dismiss();
            // Values 0 to 2 are always open. Higher values need hasAccess, or else the pro screen
            // opens with the url.
            if (this.hasAccess || intValue <= 2) {
                // Picking the value that is already selected closes the dialog without calling the
                // callback.
                if (intValue != this.currentValue) {
                    // For example, with currentValue 1 and hasAccess false, picking 2 reports 2,
                    // picking 1 only closes the dialog, and picking 3 opens the pro screen.
                    this.callback.invoke(num);
                    return;
                }
                return;
            } else {
                LicenseManager licenseManager = LicenseManager.INSTANCE;
                LicenseManager.startProActivity(this.activity, this.proSource);
                return;
            }
        }
    }
}
