/*
 * Progress callback for a running task. Each call receives a byte count, adds it to a running
 * total held in a LongRef, and reports that total against totalSize to the VaultService for the
 * given task.
 */
package app.core;

import com.quameren.android.VaultService;

import kotlin.jvm.internal.Ref.LongRef;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class VaultOffsetCallback implements Function1 {
    public final int kind;
    public final TaskState file;
    /**
     * Callbacks built over the same LongRef add into one total; for example, chunks of 4096 and
     * 1024 bytes report 4096 and then 5120.
     */
    public final LongRef offset;
    public final VaultService service;
    public final long totalSize;

    public VaultOffsetCallback(LongRef longRef, VaultService vaultService, TaskState backupTask, long j, int i) {
        this.kind = i;
        this.offset = longRef;
        this.service = vaultService;
        this.file = backupTask;
        this.totalSize = j;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        LongRef longRef = this.offset;
        switch (this.kind) {
            case 0:
                long longValue = ((Long) obj).longValue();
                longRef.element += longValue;
                this.service.updateProgress(this.file, longRef.element, this.totalSize);
                return Unit.INSTANCE;
            default:
                long longValue2 = ((Long) obj).longValue();
                longRef.element += longValue2;
                this.service.updateProgress(this.file, longRef.element, this.totalSize);
                return Unit.INSTANCE;
        }
    }
}
