package app.core;

import com.quameren.android.DownloadService;

import kotlin.jvm.functions.Function0;

public final class IndexedSupplier implements Function0 {

    public final int index;

    public final DownloadTask owner;

    public IndexedSupplier(DownloadTask downloadtask, int i) {
        this.index = i;
        this.owner = downloadtask;
    }

    @Override
    public final Object invoke() {
        int i = index;
        DownloadTask downloadtask = owner;
        switch (i) {
            case 0:
                int j = DownloadService.defaultFlags;
                return Boolean.valueOf(downloadtask.finished);
            case 1:
                int i1 = DownloadService.defaultFlags;
                return Boolean.valueOf(downloadtask.finished || downloadtask.notified);
            default:
                int k = DownloadService.defaultFlags;
                return Boolean.valueOf(downloadtask.finished);
        }
    }
}
