/*
 * Wraps a PrivateActivity step as a Function0. Invoking it posts a PrivateActivityTask to the
 * activity's UI thread, with mode 0 or 1, or mode 2 for any other mode, and returns Unit without
 * waiting. runOnUiThread runs the task at once if the caller is already on the UI thread;
 * otherwise the task is queued.
 */
package app.core;

import com.quameren.android.PrivateActivity;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class PrivateActivityUiTask implements Function0<Unit> {

    public final int mode;

    public final PrivateActivity activity;

    public PrivateActivityUiTask(PrivateActivity privateActivity, int mode) {
        this.mode = mode;
        this.activity = privateActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        PrivateActivity privateActivity = this.activity;
        switch (this.mode) {
            case 0:
                int defaultState = PrivateActivity.DEFAULT_STATE;
                privateActivity.runOnUiThread(new PrivateActivityTask(privateActivity, 0));
                return Unit.INSTANCE;
            case 1:
                int defaultState2 = PrivateActivity.DEFAULT_STATE;
                privateActivity.runOnUiThread(new PrivateActivityTask(privateActivity, 1));
                return Unit.INSTANCE;
            default:
                int defaultState3 = PrivateActivity.DEFAULT_STATE;
                privateActivity.runOnUiThread(new PrivateActivityTask(privateActivity, 2));
                return Unit.INSTANCE;
        }
    }
}
