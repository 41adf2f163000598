/*
 * Shows the media found on the page that the detector tracks as a sorted list in a bottom sheet,
 * with a counter, empty and warning states, settings rows and per-entry download controls.
 * refresh() rebuilds everything from detector.queueStore. It trims the selection to entries that
 * can still be selected, updates every header view and then rebinds the adapter. Variant choice
 * goes through pickBestFormat, and findDownloader, formatExtension, buildTitle and startDownload
 * all reuse it, so they agree on which URL stands for an entry. Host-specific maps and calls come
 * from browser when it is set, otherwise from activity.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

import app.collections.CollectionUtils;
import app.vault.PageMediaStore;
import app.vault.Found;
import app.vault.MediaKind;
import app.vault.MediaPatterns;
import app.vault.SiteOption;
import app.vault.VaultUtils;
import strings.StringUtils;
import strings.StringUtils2;
import collect.CollectionUtils2;
import kotlin.collections.CollectionsKt;
import ranges.IndexRange;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * Bottom sheet listing the media detected on the current page, with controls
 * to pick a format, select several entries and start downloads.
 */
public final class VideoSheetDialog extends BottomSheetDialog {

    public static final int STABILITY = 0;

    /**
     * When true, the counter shows how many entries are selected instead of the total, and the
     * confirm button is shown.
     */
    public boolean selectionMode;
    public final WebActivity activity;
    /** Set instead of activity when the sheet serves BrowserActivity. */
    public final BrowserActivity browser;
    public final MediaDetector detector;
    public final ItemAdapter adapter;
    /**
     * Sorted visible entries from the last refresh. It starts as an empty list so size checks work
     * before the first refresh.
     */
    public List<Found> items;
    /**
     * Maps a download URL to the uptime in milliseconds of the last tap that startDownload
     * accepted, for its tap cooldown.
     */
    public final HashMap lastOpenTimes;
    /**
     * refresh appends the URL of every entry it sees, once each, in first-seen order. Nothing in
     * this class removes them.
     */
    public final ArrayList pickedUrls;
    /**
     * URLs of selected entries in insertion order. refresh keeps only those whose entries are
     * still selectable.
     */
    public final LinkedHashSet selectedIds;
    public final TextView countLine;
    public final TextView subtitleLine;
    public final View emptyText;
    public final TextView emptyTitle;
    public final TextView warnBanner;
    public final MaterialButton selectBtn;
    public final MaterialButton confirmBtn;
    public final View qualityRow;
    public final TextView qualityValue;
    public final View legacyRow;
    public final MaterialSwitch privacySwitch;

    /**
     * Secures the window first, then inflates the layout, binds views and wires listeners. It
     * expands the sheet and calls refresh so the list is filled before it is first shown.
     */
    public VideoSheetDialog(final AppCompatActivity act, final MediaDetector detector) {
        super(act);
        this.activity = act instanceof WebActivity ? (WebActivity) act : null;
        this.browser = act instanceof BrowserActivity ? (BrowserActivity) act : null;
        this.detector = detector;
        this.adapter = new ItemAdapter(1, this);
        this.items = Collections.emptyList();
        this.lastOpenTimes = new HashMap();
        this.pickedUrls = new ArrayList();
        this.selectedIds = new LinkedHashSet();
        // && binds tighter than ||, so a required app lock alone secures the window, while the
        // leave_no_trace setting counts only together with license access.
        if (AppLockManager.isLockRequired(act)
                || act.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false)
                && LicenseManager.INSTANCE.hasAccess(act)) {
            AppLockManager.secureWindow(this);
        }
        setContentView(2131558528);
        this.countLine = (TextView) findViewById(2131361955);
        this.subtitleLine = (TextView) findViewById(2131362050);
        this.emptyText = findViewById(2131361996);
        this.emptyTitle = (TextView) findViewById(2131362002);
        this.warnBanner = (TextView) findViewById(2131362001);
        this.selectBtn = (MaterialButton) findViewById(2131362295);
        this.confirmBtn = (MaterialButton) findViewById(2131361882);
        // One listener class serves all four controls; the integer tells it which control was
        // tapped.
        this.selectBtn.setOnClickListener(new PageClickListener(this, 0));
        this.confirmBtn.setOnClickListener(new PageClickListener(this, 1));
        this.qualityRow = findViewById(2131362235);
        this.qualityValue = (TextView) findViewById(2131362234);
        this.legacyRow = findViewById(2131362237);
        this.privacySwitch = (MaterialSwitch) findViewById(2131362236);
        this.qualityRow.setOnClickListener(new PageClickListener(this, 2));
        final View reloadRow = findViewById(2131362254);
        reloadRow.setOnClickListener(new PageClickListener(this, 3));
        final RecyclerView recycler = (RecyclerView) findViewById(2131362091);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        // With no item animator, the full rebinds that refresh triggers through
        // notifyDataSetChanged are not animated.
        recycler.setItemAnimator(null);
        // Skipping the collapsed state lets the sheet go straight from expanded to hidden when
        // dragged down.
        getBehavior().setSkipCollapsed(true);
        getBehavior().setState(3);
        refresh();
    }

    /**
     * Size of the given variant: its own size if known, else an estimate from
     * bitrate and duration, else the size reported for the whole item.
     */
    public static final long estimatedSize(final VideoSheetDialog dialog, final Found found, final SiteOption option) {
        // A variant's own positive size wins. Zero or negative means unknown and falls through.
        if (option != null) {
            final long sizeBytes = option.sizeBytes;
            if (sizeBytes > 0L) {
                return sizeBytes;
            }
        }
        if (option != null) {
            final double durationSeconds = found.duration;
            if (durationSeconds > 0.0) {
                // Bandwidth is in bits per second, so dividing by 8 gives bytes. For example,
                // 2,000,000 / 8 × 60 s = 15,000,000 bytes.
                return (long) (option.bandwidth / 8.0 * durationSeconds);
            }
        }
        return found.bytes;
    }

    /** Label of a variant: its own label, else its height ("720p") or bitrate ("128k"). */
    public static String sizeLabel(final SiteOption option) {
        final String label = option.label;
        // An empty label is replaced. For example, height 0 and bandwidth 128,500 give 128,500 /
        // 1000 = 128 by integer division, so the label is "128k".
        if (label.length() == 0) {
            final int height = option.height;
            StringBuilder builder;
            String suffix;
            if (height > 0) {
                builder = new StringBuilder();
                builder.append(height);
                suffix = "p";
            } else {
                final long kilobits = option.bandwidth / 1000;
                builder = new StringBuilder();
                builder.append(kilobits);
                suffix = "k";
            }
            return builder.append(suffix).toString();
        }
        return label;
    }

    /**
     * Finds the download job for an entry, or null. It first looks up a job id under the entry's
     * URL in the host's jobIds map. If there is no id, or no job with that id, it matches jobs by
     * URL instead.
     */
    public final DownloadTask findDownloader(final Found found) {
        final HashMap lookupByName = this.browser != null ? this.browser.getJobIds() : this.activity.jobIds;
        final SiteOption best = this.pickBestFormat(found);
        final String url = found.url;
        String key;
        // The key is the chosen variant's URL, or the entry's own URL when there is no variant or
        // the variant has no URL.
        if (best == null || (key = best.url) == null) {
            key = url;
        }
        final Number id = (Integer) lookupByName.get(key);
        Object match = null;
        if (id != null) {
            final int value = id.intValue();
            for (final Object next : CollectionUtils.toList(DownloadManager.jobs)) {
                if (((DownloadTask) next).id == value) {
                    return (DownloadTask) next;
                }
            }
        }
        final List entries = CollectionUtils.toList(DownloadManager.jobs);
        // Walking from the end means the job nearest the end of DownloadManager.jobs wins when
        // several share the URL.
        final ListIterator listIterator = entries.listIterator(entries.size());
        while (listIterator.hasPrevious()) {
            final Object previous = listIterator.previous();
            final String entryUrl = ((DownloadTask) previous).url;
            final SiteOption current = this.pickBestFormat(found);
            String currentUrl;
            if (current == null || (currentUrl = current.url) == null) {
                currentUrl = url;
            }
            if (Objects.equals(entryUrl, currentUrl)) {
                match = previous;
                break;
            }
        }
        return (DownloadTask) match;
    }

    public final String formatExtension(final Found found) {
        // Kinds with ordinal 0 always save as mp4; ordinal 6 uses the chosen variant's extension.
        final int ordinal = found.kind.ordinal();
        if (ordinal != 0) {
            if (ordinal != 6) {
                // Kinds other than ordinals 0 and 6 take an extension guessed from the URL and
                // content type.
                return MediaPatterns.guessExtension(found.url, found.contentType);
            }
            final SiteOption best = this.pickBestFormat(found);
            if (best != null) {
                return best.extension;
            }
        }
        // Ordinal 6 also ends up here when it has no variant.
        return "mp4";
    }

    /**
     * The number n is shown as n + 1 and only when n is non-zero. For example, title "Clip" gives
     * "Clip" for n = 0 and "Clip 3" for n = 2. An empty title falls back to the queue store's page
     * title.
     */
    public final String buildTitle(final Found found, final int n) {
        final String title = found.title;
        final String trim = StringUtils.trim(title.length() == 0 ? this.detector.queueStore.title : title).toString();
        if (trim.length() == 0) {
            // With no usable title at all, the name is built from a generic audio or video word, a
            // quality label and the number.
            final String string = getContext().getString(found.kind == MediaKind.AUDIO ? 2131886264 : 2131886265);
            final SiteOption best = this.pickBestFormat(found);
            String label;
            // sizeLabel always returns a string, so the height fallback is reached only when there
            // is no variant.
            if (best == null || (label = VideoSheetDialog.sizeLabel(best)) == null) {
                final int height = found.height;
                if (height > 0) {
                    label = height + "p";
                } else {
                    label = "";
                }
            }
            final Iterable parts = CollectionUtils2.listOf(new String[]{string, label, n != 0 ? String.valueOf(n + 1) : ""});
            final ArrayList nonEmpty = new ArrayList();
            // Empty parts are dropped so the joined name has no double spaces. For example, the
            // generic word, "720p" and n = 1 give "<word> 720p 2".
            for (final Object part : parts) {
                if (((String) part).length() > 0) {
                    nonEmpty.add(part);
                }
            }
            return CollectionUtils.joinToString(nonEmpty, " ", null, 62);
        }
        if (n == 0) {
            return trim;
        }
        return trim + " " + (n + 1);
    }

    /**
     * Returns null only when there are no variants. A single variant is returned as is. With two
     * or more, a stored per-URL choice wins, then rules based on quality.
     */
    public final SiteOption pickBestFormat(final Found found) {
        final int size = found.variants.size();
        final List options = found.variants;
        if (size < 2) {
            return (SiteOption) CollectionUtils.firstOrNull(options);
        }
        final Integer choice = (Integer) (this.browser != null ? this.browser.getChoiceIds() : this.activity.getChoiceIds()).get(found.url);
        if (choice != null) {
            final IndexRange indices = CollectionUtils2.indices(options);
            final int index = choice;
            // An out-of-range stored index is ignored, not trusted, and falls through to the
            // quality rules.
            if (index >= 0 && index <= indices.last) {
                return (SiteOption) options.get(choice);
            }
        }
        // For extracted media, only variants with a known height are considered for quality
        // matching or the mp4 preference. When neither gives a result, it falls back to the last
        // variant.
        if (found.kind == MediaKind.EXTRACTED) {
            final ArrayList list = new ArrayList();
            final Iterator iterator = options.iterator();
            while (iterator.hasNext()) {
                final Object next = iterator.next();
                if (((SiteOption) next).height > 0) {
                    list.add(next);
                }
            }
            final int quality = this.quality();
            if (quality > 0) {
                final SiteOption chooseVariant = VaultUtils.chooseVariant(list, quality);
                return chooseVariant == null ? (SiteOption) CollectionUtils.lastOrNull(options) : chooseVariant;
            }
            SiteOption mp4 = null;
            for (final Object candidate : list) {
                if (((SiteOption) candidate).extension.equals("mp4")) {
                    mp4 = (SiteOption) candidate;
                    break;
                }
            }
            if (mp4 == null) {
                return (SiteOption) CollectionUtils.lastOrNull(options);
            }
            return mp4;
        }
        // Other kinds always go through chooseVariant, even when quality() is 0.
        return VaultUtils.chooseVariant(options, this.quality());
    }

    /** Preferred quality: per-site setting, then the metered-network setting, then the global one. */
    public final int quality() {
        // Each source uses 0 to mean unset, and a 0 passes the decision on to the next source.
        final Context context = getContext();
        final String currentUrl = this.detector.currentUrl;
        String host = "";
        try {
            final String rawHost = new URI(currentUrl).getHost();
            host = StringUtils.removePrefix(rawHost == null ? "" : rawHost, "www.");
        } catch (Exception ignored) {
        }
        int siteQuality;
        if (host.length() == 0) {
            siteQuality = 0;
        } else {
            siteQuality = context.getSharedPreferences("vh_sites", 0).getInt("q".concat(SitePrefs.hashSite(context, host)), 0);
        }
        if (siteQuality > 0) {
            return siteQuality;
        }
        final int mobileQuality = getContext().getSharedPreferences("vh_settings", 0).getInt("mobile_quality", 0);
        // The mobile setting applies only while the active network is metered.
        if (mobileQuality > 0 && getContext().getSystemService(ConnectivityManager.class).isActiveNetworkMetered()) {
            return mobileQuality;
        }
        return getContext().getSharedPreferences("vh_settings", 0).getInt("quality", 0);
    }

    /** BrowserActivity's name for refresh. */
    public final void onState() {
        refresh();
    }

    /**
     * Must run after the detector's items, URL, pending extractions or the download state change,
     * since every view in the sheet is derived here.
     */
    public final void refresh() {
        final List found = PageMediaStore.visibleItems(this.detector.queueStore.items());
        for (final Found item : (List<Found>) found) {
            if (!this.pickedUrls.contains(item.url)) {
                this.pickedUrls.add(item.url);
            }
        }
        // The sorted list replaces items, so the adapter, the counter and the empty state all read
        // the same order.
        final List sorted = this.items = CollectionUtils.sortedWith(found, new SortComparator(0, this));
        final ArrayList selectable = new ArrayList();
        final Iterator iterator = sorted.iterator();
        while (iterator.hasNext()) {
            final Object next = iterator.next();
            if (this.isSelectable((Found) next)) {
                selectable.add(next);
            }
        }
        final ArrayList urls = new ArrayList(CollectionsKt.collectionSizeOrDefault(selectable, 10));
        for (final Object item : selectable) {
            urls.add(((Found) item).url);
        }
        // Selected URLs whose entries vanished or became unselectable are dropped before the
        // counter and confirm button are computed.
        this.selectedIds.retainAll(CollectionUtils.toSet(urls));
        final String countText;
        if (this.selectionMode) {
            countText = this.getContext().getString(2131886610, Integer.valueOf(this.selectedIds.size()));
        } else {
            countText = this.getContext().getString(2131886599, Integer.valueOf(this.items.size()));
        }
        this.countLine.setText(AppUtilsKt.applyNumberTypeface(this.countLine, countText));
        boolean showSelect;
        // Outside selection mode, the select button appears only when at least two entries are
        // selectable. Inside it, the button stays so the mode can be left.
        if (!this.selectionMode) {
            final List items = this.items;
            int count;
            if (items != null && items.isEmpty()) {
                count = 0;
            } else {
                final Iterator iterator2 = items.iterator();
                count = 0;
                while (iterator2.hasNext()) {
                    // The count can only turn negative by passing Integer.MAX_VALUE, which is what
                    // the exception guards.
                    if (this.isSelectable((Found) iterator2.next()) && ++count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            showSelect = count >= 2;
        } else {
            showSelect = true;
        }
        this.selectBtn.setVisibility(showSelect ? 0 : 8);
        this.selectBtn.setText(this.selectionMode ? 2131886609 : 2131886608);
        this.confirmBtn.setVisibility(this.selectionMode ? 0 : 8);
        // Confirm is enabled only while something is selected. Its plural text uses the same count
        // as its quantity.
        this.confirmBtn.setEnabled(!this.selectedIds.isEmpty());
        this.confirmBtn.setText(this.getContext().getResources().getQuantityString(2131820551, this.selectedIds.size(), Integer.valueOf(this.selectedIds.size())));
        final String currentUrl = this.detector.currentUrl;
        String host = "";
        try {
            final String rawHost = new URI(currentUrl).getHost();
            host = StringUtils.removePrefix(rawHost == null ? "" : rawHost, "www.");
        } catch (Exception ignored) {
        }
        this.subtitleLine.setText(host);
        this.emptyText.setVisibility(this.items.isEmpty() ? 0 : 8);
        final MediaDetector detector = this.detector;
        boolean pending = false;
        // Iterates under the set's own monitor. An extraction counts as pending for this page when
        // a key starts with the current URL followed by "|".
        synchronized (detector.pendingExtractions) {
            final HashSet keys = detector.pendingExtractions;
            for (final Object key : keys) {
                if (StringUtils2.startsWith((String) key, detector.currentUrl + "|", false)) {
                    pending = true;
                    break;
                }
            }
        }
        // Despite the variable name, this holds the detector's extraction error, which selects the
        // error message.
        final String pendingUrl = this.detector.extractionError;
        this.emptyTitle.setText(pending ? 2131886606 : 2131886601);
        // The banner prefers the pending message, then an error for extractionError, then the default
        // text.
        this.warnBanner.setText(pending ? this.getContext().getString(2131886605)
                : pendingUrl != null ? this.getContext().getString(VideoExtractor.getErrorMessageId(pendingUrl))
                : this.getContext().getString(2131886600));
        final View viewById = this.findViewById(2131362254);
        if (viewById != null) {
            // The reload row is shown only when nothing is pending and the current URL starts with
            // "http".
            viewById.setVisibility(!pending && StringUtils2.startsWith(this.detector.currentUrl, "http", false) ? 0 : 8);
        }
        this.updateSettingsRows();
        this.adapter.notifyDataSetChanged();
    }

    public final void updateSettingsRows() {
        final boolean empty = this.items.isEmpty();
        boolean checked = false;
        // The quality row is shown only when there are entries.
        this.qualityRow.setVisibility(!empty ? 0 : 8);
        final Context context = getContext();
        final boolean unlocked = LicenseManager.INSTANCE.hasAccess(context);
        // Exactly one of the legacy row and the privacy switch is visible, depending on license
        // access.
        this.legacyRow.setVisibility(!unlocked ? 0 : 8);
        this.privacySwitch.setVisibility(unlocked ? 0 : 8);
        if (unlocked) {
            // The switch is checked only with access, an existing key file and the current host
            // marked private. Otherwise it is reset to unchecked.
            if (VaultManager.hasKeyFile(getContext())) {
                final Context siteContext = getContext();
                final String currentUrl = this.detector.currentUrl;
                String host = "";
                try {
                    final String rawHost = new URI(currentUrl).getHost();
                    host = StringUtils.removePrefix(rawHost == null ? "" : rawHost, "www.");
                } catch (Exception ignored) {
                }
                if (SitePrefs.isPrivate(siteContext, host)) {
                    checked = true;
                }
            }
        }
        this.privacySwitch.setChecked(checked);
        this.qualityValue.setText(unlocked ? 2131886603 : 2131886604);
    }

    /**
     * An entry with no job is selectable. Job states that the switch map puts in cases 1 to 5 make
     * it unselectable. A FAILED job that is no longer active also makes it unselectable.
     */
    public final boolean isSelectable(final Found found) {
        final DownloadTask entry = this.findDownloader(found);
        final DownloadState status = entry != null ? entry.state : null;
        int group;
        if (status == null) {
            group = -1;
        } else {
            group = EnumSwitchMaps.$SwitchMap$app$core$DownloadState[status.ordinal()];
        }
        if (group != 1 && group != 2 && group != 3 && group != 4 && group != 5) {
            final DownloadTask again = this.findDownloader(found);
            if ((again != null ? again.state : null) == DownloadState.FAILED) {
                final DownloadTask failed = this.findDownloader(found);
                if (failed != null && !failed.active) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The variant URL chosen as in findDownloader serves as both the cooldown key and the download
     * URL.
     */
    public final void startDownload(final Found found, final int n, final boolean b) {
        final SiteOption siteOption = this.pickBestFormat(found);
        String a;
        if (siteOption == null || (a = siteOption.url) == null) {
            a = found.url;
        }
        final long uptimeMillis = SystemClock.uptimeMillis();
        final HashMap cooldown = this.lastOpenTimes;
        final Long last = (Long) cooldown.get(a);
        // Ignore repeated taps on the same item within 800 ms.
        if (uptimeMillis - (last != null ? last.longValue() : 0L) < 800L) {
            return;
        }
        // The time is recorded before anything else runs, so a tap that then fails to start a
        // download still blocks repeats for 800 ms.
        cooldown.put(a, uptimeMillis);
        final String buildTitle = this.buildTitle(found, n);
        final String formatExtension = this.formatExtension(found);
        String variantUrl = "";
        // Only HLS entries carry the chosen variant's separate audio URL; other kinds pass an
        // empty string.
        if (found.kind == MediaKind.HLS) {
            final SiteOption variant = this.pickBestFormat(found);
            if (variant != null) {
                variantUrl = variant.audioUrl;
            }
        }
        // The browser host enqueues the download directly. The other host also receives the flag b
        // and the audio URL.
        if (this.browser != null) {
            this.browser.enqueueDownload(a, found.kind, buildTitle, formatExtension, found.headers, a);
            return;
        }
        this.activity.startDownload(a, found.kind, buildTitle, formatExtension, found.headers, a, b, variantUrl);
    }

}
