package app.core;

import com.quameren.android.DownloadService;

public final class ServiceTask implements Runnable {
    public final int index;
    public final DownloadService service;
    public ServiceTask(DownloadService service, int index) {
        this.service = service;
        this.index = index;
    }
    @Override
    public final void run() {
        // Both branches call runQueue, so index does not change what runs.
        switch (index) {
            case 0: service.runQueue(); break;
            default: service.runQueue(); break;
        }
    }
}
