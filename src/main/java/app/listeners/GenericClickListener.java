/*
 * One click listener class that acts on an untyped target chosen by kind; the target must be the
 * type its kind expects, or the cast throws ClassCastException.
 */
package app.listeners;

import android.view.View;

import app.core.AppState;
import app.core.CallbackRunner;
import app.core.TaskState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Click listener picked by kind: 3 runs a Function0, 4 hands the view to a Function1, 6 cancels the
 * running vault task.
 */
public final class GenericClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public GenericClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Any kind other than 3 or 4 takes the cancel branch.
        switch (kind) {
            case 3:
                ((Function0) target).invoke();
                return;
            case 4:
                ((Function1) target).invoke(view);
                return;
            default:
                ((TaskState) target).cancelled = true;
                AppState.mainHandler.post(new CallbackRunner(1));
                return;
        }
    }
}
