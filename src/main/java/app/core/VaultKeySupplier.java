package app.core;

import com.quameren.android.VaultService;

import kotlin.jvm.functions.Function0;

/**
 * Both kinds return task.value, read on each invoke, so a value set after construction is what
 * gets returned.
 */
public final class VaultKeySupplier implements Function0 {
    public final VaultService service;
    public final BackupTask task;
    public final int kind;

    public VaultKeySupplier(VaultService vaultService, BackupTask backupTask, int i) {
        this.kind = i;
        this.service = vaultService;
        this.task = backupTask;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                BackupTask backupTask = this.task;
                int i = VaultService.IDLE_MODE;
                return backupTask.value;
            }
            default: {
                BackupTask backupTask2 = this.task;
                int i2 = VaultService.IDLE_MODE;
                return backupTask2.value;
            }
        }
    }
}
