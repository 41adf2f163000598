/*
 * Builds one flat RecyclerView list from three sources: the in-memory DownloadManager.jobs table,
 * the saved history from DownloadManager.loadHistory, and a vault banner chosen from license and
 * vault state. onStart registers two listeners on DownloadManager and VaultManager, reads the
 * private file count and calls rebuildItems; onStop removes the listeners, so they are held only
 * while the screen is started. rebuildItems replaces items and tells the adapter, built with this
 * activity, to redraw. A daemon thread named vh-count is started at most once per activity, and
 * only while the vault is open.
 */
package com.quameren.android;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import app.ui.ViewCallbacks;

import app.core.DownloadsClickListener;
import app.core.InsetsPaddingListener;
import app.core.VaultManager;
import app.core.DownloadsAction;
import app.core.DownloadsTask;
import app.core.ItemAdapter;
import app.core.ActiveJobState;
import app.core.FileItem;
import app.core.HeaderItem;
import app.core.VaultBannerItem;
import app.core.DownloadTask;
import app.core.DownloadState;
import app.core.DownloadManager;
import app.core.LicenseManager;
import app.core.HistoryItem;
import app.core.DownloadListItem;

import app.vault.VaultUtils;

import kotlin.collections.CollectionsKt;

import androidx.appcompat.app.AppCompatActivity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Lists download jobs, split into active and finished ones, followed by saved downloads. */
public final class DownloadsActivity extends AppCompatActivity {

    public static final int NONE = 0;

    /**
     * Starts empty; rebuildItems assigns a new list each time rather than editing the old one.
     */
    public List<DownloadListItem> items = CollectionsKt.emptyList();

    public final ItemAdapter adapter = new ItemAdapter(NONE, this);

    public View emptyView;

    /**
     * Refreshed on every onStart from VaultManager.listPrivateFiles; a count above zero makes the
     * banner show even without license access.
     */
    public int privateFileCount;

    /** Set once the count thread has been started, so it is started only once. */
    public boolean countStarted;

    public final DownloadsAction storageListener = new DownloadsAction(this, NONE);

    public final DownloadsAction mediaListener = new DownloadsAction(this, 1);

    /**
     * Reset to -1 by startCountThread whenever the vault is closed.
     */
    public int savedCount = -1;

    @Override public final void onCreate(Bundle savedInstanceState) {
        androidx.activity.EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(2131558430);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new DownloadsClickListener(this, NONE));
        toolbar.inflateMenu(2131689473);
        toolbar.setOnMenuItemClickListener(new ViewCallbacks(3, this));

        emptyView = findViewById(R.id.empty);

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // With no item animator, notifyDataSetChanged redraws rows without change animations.
        recyclerView.setItemAnimator(null);

        View root = findViewById(R.id.root);
        InsetsPaddingListener insetsListener = new InsetsPaddingListener(toolbar, recyclerView, this);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
    }

    @Override public final void onStart() {
        super.onStart();
        // Both listeners are fields, so onStop can remove the same instances that were added here.
        DownloadManager.listeners.add(storageListener);
        VaultManager.listeners.add(mediaListener);
        // Must be set before rebuildItems, because the banner decision reads privateFileCount.
        privateFileCount = VaultManager.listPrivateFiles(this).size();
        startCountThread();

        rebuildItems();
    }

    @Override public final void onStop() {
        DownloadManager.listeners.remove(storageListener);
        VaultManager.listeners.remove(mediaListener);
        super.onStop();
    }

    /** Returns true, and says so, when the item's first path segment is not a known storage volume. */
    public final boolean rejectForeignUri(HistoryItem item) {
        // Only the first path segment is tested: external, external_primary or a name from
        // VaultUtils.listExternalVolumes passes, and a URI with no path segments also passes
        // because str is then null.
        Uri uri = Uri.parse(item.uri);
        List<String> pathSegments = uri.getPathSegments();
        String str = (String) CollectionsKt.firstOrNull(pathSegments);
        boolean isForeign = false;
        if (str != null && !str.equals("external") && !str.equals("external_primary")
                && !VaultUtils.listExternalVolumes(this).contains(str)) isForeign = true;

        if (isForeign) showSnackbar(2131886233);
        return isForeign;
    }

    /** Starts the background count once while the vault is open. */
    public final void startCountThread() {
        // countStarted is not reset here, so once a thread has started, later calls never start
        // another, even after the vault closes and opens again.
        if (!VaultManager.isOpen()) {
            savedCount = -1;
            return;
        }
        if (countStarted) return;
        countStarted = true;

        Thread thread = new Thread(new DownloadsTask(this, NONE), "vh-count");
        // Daemon, so this thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /** Rebuilds [items] from the job table and the saved downloads, then refreshes the view. */
    public final void rebuildItems() {
        List<DownloadListItem> newItems = new ArrayList<>();
        // Iterates a list built from DownloadManager.jobs, not the table itself.
        List jobs = CollectionsKt.toList(DownloadManager.jobs);
        List unfinished = new ArrayList();
        Iterator jobIterator = jobs.iterator();
        while (jobIterator.hasNext()) {
            Object element = jobIterator.next();
            // Jobs in state DONE are dropped here and appear in no section.
            if (((DownloadTask)element).state != DownloadState.DONE) unfinished.add(element);
        }
        // Reverses the order so the last job in the table is listed first; zero or one job needs
        // no reversal.
        List ordered = unfinished.size() <= 1
                ? CollectionsKt.toList(unfinished)
                : CollectionsKt.toMutableList(unfinished);
        if (unfinished.size() > 1) Collections.reverse(ordered);
        List active = new ArrayList();
        List finished = new ArrayList();
        Iterator orderedIterator = ordered.iterator();
        while (orderedIterator.hasNext()) {
            Object element = orderedIterator.next();
            DownloadTask job = (DownloadTask)element;
            // Every state outside the four active ones, DONE already removed, goes to the finished
            // section.
            if (job.state != DownloadState.QUEUED  && job.state != DownloadState.RUNNING &&
                    job.state != DownloadState.MERGING && job.state != DownloadState.PAUSED)
                finished.add(element);
            else active.add(element);

        }
        // Queued, running, merging and paused jobs count as active.
        if (!active.isEmpty()) {
            // Each non-empty section gets a header row followed by one row per job; an empty
            // section gets no header at all.
            String activeTitle = getString(2131886190);
            newItems.add(new HeaderItem(activeTitle));
            Iterator activeIterator = active.iterator();
            while (activeIterator.hasNext()) {
                Object element = activeIterator.next();
                DownloadTask activeJob = (DownloadTask)element;
                newItems.add(new ActiveJobState(activeJob));
            }
        }
        if (!finished.isEmpty()) {
            String finishedTitle = getString(2131886200);
            newItems.add(new HeaderItem(finishedTitle));
            Iterator finishedIterator = finished.iterator();
            while (finishedIterator.hasNext()) {
                Object element = finishedIterator.next();
                DownloadTask finishedJob = (DownloadTask)element;
                // Finished jobs use the same row type as active ones.
                newItems.add(new ActiveJobState(finishedJob));
            }
        }
        List<HistoryItem> downloads = DownloadManager.loadHistory(this);
        List otherDownloads = new ArrayList();
        Iterator downloadIterator = downloads.iterator();
        while (downloadIterator.hasNext()) {
            Object element = downloadIterator.next();
            HistoryItem download = (HistoryItem)element;
            // History entries under the private content path prefix are skipped, so only other
            // downloads get rows.
            if (!kotlin.text.StringsKt.startsWith(download.uri,
                    "content://com.quameren.android.files/private/", false))
                otherDownloads.add(element);
        }
        // The banner always goes to index 0, ahead of every header. Without license access it
        // appears only when a key file exists, privateFileCount is above zero or other downloads
        // remain; with access it always appears. Example: no access, no key file, count 0 and no
        // other downloads gives no banner, whatever the jobs are.
        if (!LicenseManager.INSTANCE.hasAccess(this)) {
            if (VaultManager.hasKeyFile(this) || privateFileCount > 0 || !otherDownloads.isEmpty()) {
                newItems.add(0, VaultBannerItem.INSTANCE);
            }
        } else {
            newItems.add(0, VaultBannerItem.INSTANCE);
        }
        // Saved downloads come last, after the banner has been put at the top.
        if (!otherDownloads.isEmpty()) {
            String downloadsTitle = getString(2131886198);
            newItems.add(new HeaderItem(downloadsTitle));
            Iterator otherIterator = otherDownloads.iterator();
            while (otherIterator.hasNext()) {
                Object element = otherIterator.next();
                HistoryItem savedItem = (HistoryItem)element;
                newItems.add(new FileItem(savedItem));
            }
        }
        items = newItems;
        View empty = emptyView;
        boolean hasItems = !newItems.isEmpty();
        // 0 and 8 are View.VISIBLE and View.GONE, so the empty view shows only when no row at all
        // was added, banner included.
        empty.setVisibility(!hasItems ? 0 : 8);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same as showSnackbar.
     */
    public final void showMessage(int messageRes) {
        showSnackbar(messageRes);
    }

    public final void showSnackbar(int messageRes) {
        // The snackbar is anchored to the root view of this layout.
        View anchor = findViewById(R.id.root);

        Snackbar snackBar = Snackbar.make(anchor, messageRes, 0);
        snackBar.show();
    }
}
