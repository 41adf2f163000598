package app.core;

import com.quameren.android.VaultService;

import app.refs.LongRef;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Progress callback. Both kinds add each reported byte count into the LongRef and report the
 * running total.
 */
public final class VaultOffsetCallback implements Function1 {
    public final int kind;
    public final BackupTask file;
    public final LongRef offset;
    public final VaultService service;
    public final long totalSize;

    public VaultOffsetCallback(LongRef longRef, VaultService vaultService, BackupTask backupTask, long j, int i) {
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
                int i = VaultService.IDLE_MODE;
                // With deltas of 4096 and 4096 and a totalSize of 10000, progress reports 4096 and
                // then 8192. Callbacks sharing one LongRef add into the same total.
                longRef.element += longValue;
                this.service.updateProgress(this.file, longRef.element, this.totalSize);
                return Unit.INSTANCE;
            default:
                long longValue2 = ((Long) obj).longValue();
                int i2 = VaultService.IDLE_MODE;
                longRef.element += longValue2;
                this.service.updateProgress(this.file, longRef.element, this.totalSize);
                return Unit.INSTANCE;
        }
    }
}
