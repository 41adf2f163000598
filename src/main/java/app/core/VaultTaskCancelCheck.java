/*
 * Lets a long vault operation poll whether its task was cancelled. invoke returns the task's
 * cancelled flag, boxed, as it reads at the moment of the call.
 */
package app.core;

import com.quameren.android.VaultService;

import kotlin.jvm.functions.Function0;

/**
 * Both kinds return task.value, read on each invoke, so a value set after construction is what
 * gets returned.
 */
public final class VaultTaskCancelCheck implements Function0 {
    public final VaultService service;
    public final TaskState task;
    /**
     * Both branches of invoke read the same field, so kind does not change the result.
     */
    public final int kind;

    public VaultTaskCancelCheck(VaultService vaultService, TaskState backupTask, int i) {
        this.kind = i;
        this.service = vaultService;
        this.task = backupTask;
    }

    /**
     * Returns the flag as an Object, so callers cast the boxed Boolean.
     */
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                TaskState backupTask = this.task;
                return backupTask.cancelled;
            }
            default: {
                TaskState backupTask2 = this.task;
                return backupTask2.cancelled;
            }
        }
    }
}
