package app.core;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.LockActivity;

public final class LockDialogShowListener implements DialogInterface.OnShowListener {

    public final f.f_2 dialog;

    public final TextInputEditText editText;

    public final TextInputLayout inputLayout;

    public final LockActivity activity;

    public LockDialogShowListener(f.f_2 dialog, TextInputEditText textInputEditText, TextInputLayout textInputLayout, LockActivity lockActivity) {
        this.dialog = dialog;
        this.editText = textInputEditText;
        this.inputLayout = textInputLayout;
        this.activity = lockActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i2 = LockActivity.NONE;
        f.f_2 alertDialog = this.dialog;
        alertDialog.f_3.i.setOnClickListener(new RecoverClickListener(this.editText, alertDialog.f_3.i, this.inputLayout, this.activity, alertDialog));
    }
}
