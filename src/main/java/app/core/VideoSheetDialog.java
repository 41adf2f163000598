package app.core;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.j_2;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quameren.android.WebActivity;

import app.ui.DispatchHolder;
import app.vault.ClientStore;
import app.vault.Found;
import app.vault.MediaKind;
import app.vault.MediaPatterns;
import app.vault.SiteOption;
import app.vault.VaultUtils;
import back.DismissController;
import collect.CollectionUtils;
import collect.CollectionUtils2;
import collect.CollectionUtils3;
import collect.EmptyItems;
import delegates.InsetsListener;
import dialogs.BaseDialog;
import motion.ContentTransition;
import motion.TransitionTarget;
import ranges.IndexRange;
import sheet.EdgeToEdgeHelper;
import sheet.SheetStateListener;
import strings.StringUtils;
import strings.StringUtils2;
import touch.TouchConsumer;
import views.ViewInsets;
import views.ViewTags;
import windowing.WindowFitting;

import java.net.URI;
import java.util.ArrayList;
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
public final class VideoSheetDialog extends BaseDialog {

    /**
     * Class-level stability marker; no code in this class reads it.
     */
    public static final int STABILITY = 0;

    public boolean selecting;
    public BottomSheetBehavior behavior;
    public FrameLayout pendingInsetsEnforce;
    public CoordinatorLayout root;
    public FrameLayout container;
    public boolean enforceInsets;
    public EdgeToEdgeHelper edgeToEdge;
    public DismissController dismissController;
    public boolean cancelable = true;
    public boolean canceledOnTouchOutside = true;
    public final SheetStateListener sheetCallback = new SheetStateListener(this, 0);
    public boolean drawUnderNavigationBar;
    public final WebActivity activity;
    public final MediaDetector detector;
    public final VideoListAdapter adapter;
    public List picks;
    public final HashMap cooldown;
    public final ArrayList pickedUrls;
    public final LinkedHashSet selected;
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

    public VideoSheetDialog(final WebActivity act, final MediaDetector detector) {
        super(act, VideoSheetDialog.dlgTheme(act));
        // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView
        // below.
        getDelegate().requestWindowFeature(1);
        this.drawUnderNavigationBar = getContext().getTheme().obtainStyledAttributes(new int[]{2130968967}).getBoolean(0, false);
        this.drawUnderNavigationBar = getContext().getTheme().obtainStyledAttributes(new int[]{2130968967}).getBoolean(0, false);
        this.activity = act;
        this.detector = detector;
        this.adapter = new VideoListAdapter(1, this);
        this.picks = EmptyItems.INSTANCE;
        this.cooldown = new HashMap();
        this.pickedUrls = new ArrayList();
        this.selected = new LinkedHashSet();
        // && binds tighter than ||, so this reads: imported-playlist config OR (leave_no_trace AND
        // unlocked). Either way, the window is secured before any content is set.
        if (PrivacyHelper.nukeImportedPlaylistFromConfig(act)
                || act.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false)
                && FeatureFlags.INSTANCE.isUnlocked(act)) {
            PrivacyHelper.secureWindow(this);
        }
        // Every setContentView overload goes through wrapContent. The layout therefore always ends
        // up inside the bottom-sheet container rather than directly in the dialog window.
        setContentView(2131558528);
        this.countLine = (TextView) findViewById(2131361955);
        this.subtitleLine = (TextView) findViewById(2131362050);
        this.emptyText = findViewById(2131361996);
        this.emptyTitle = (TextView) findViewById(2131362002);
        this.warnBanner = (TextView) findViewById(2131362001);
        this.selectBtn = (MaterialButton) findViewById(2131362295);
        this.confirmBtn = (MaterialButton) findViewById(2131361882);
        this.selectBtn.setOnClickListener(new SheetClickListener(this, 0));
        this.confirmBtn.setOnClickListener(new SheetClickListener(this, 1));
        this.qualityRow = findViewById(2131362235);
        this.qualityValue = (TextView) findViewById(2131362234);
        this.legacyRow = findViewById(2131362237);
        this.privacySwitch = (MaterialSwitch) findViewById(2131362236);
        this.qualityRow.setOnClickListener(new SheetClickListener(this, 2));
        final View reloadRow = findViewById(2131362254);
        reloadRow.setOnClickListener(new SheetClickListener(this, 3));
        final RecyclerView recycler = (RecyclerView) findViewById(2131362091);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        recycler.setItemAnimator(null);
        // By now setContentView has run ensureBehavior, and ensureBehavior returns early once the
        // sheet frame exists, so repeat calls are harmless.
        if (behavior == null) {
            ensureBehavior();
        }
        final BottomSheetBehavior sheetBehavior = behavior;
        sheetBehavior.J = true;
        if (sheetBehavior == null) {
            ensureBehavior();
        }
        // State 3 is BottomSheetBehavior.STATE_EXPANDED, so the sheet opens fully expanded.
        behavior.setState(3);
        refresh();
    }

    /**
     * All three overloads wrap the content the same way so callers never bypass the sheet frame.
     */
    @Override
    public final void setContentView(final int n) {
        super.setContentView(this.wrapContent(null, n, null));
    }

    @Override
    public final void setContentView(final View view) {
        super.setContentView(this.wrapContent(view, 0, null));
    }

    @Override
    public final void setContentView(final View view, final ViewGroup.LayoutParams layoutParams) {
        super.setContentView(this.wrapContent(view, 0, layoutParams));
    }

    /**
     * Uses the dialog theme named by the context's theme attribute if one resolves. Otherwise it
     * falls back to a fixed style resource.
     */
    private static int dlgTheme(final Context context) {
        final TypedValue typedValue = new TypedValue();
        boolean resolveAttribute = context.getTheme().resolveAttribute(2130968692, typedValue, true);
        int n_2;
        if (resolveAttribute) {
            n_2 = typedValue.resourceId;
        } else {
            n_2 = 2131952174;
        }
        return n_2;
    }

    /**
     * Size of the given variant: its own size if known, else an estimate from
     * bitrate and duration, else the size reported for the whole item.
     */
    public static final long estimatedSize(final VideoSheetDialog dialog, final Found found, final SiteOption option) {
        if (option != null) {
            final long sizeBytes = option.sizeBytes;
            if (sizeBytes > 0L) {
                return sizeBytes;
            }
        }
        if (option != null) {
            final double durationSeconds = found.durationSeconds;
            if (durationSeconds > 0.0) {
                // Bitrate is in bits per second, so /8 gives bytes per second. For example,
                // 1,000,000 bps over 60 s gives 7,500,000 bytes.
                return (long) (option.bitrate / 8.0 * durationSeconds);
            }
        }
        return found.sizeBytes;
    }

    /** Label of a variant: its own label, else its height ("720p") or bitrate ("128k"). */
    public static String sizeLabel(final SiteOption option) {
        final String label = option.label;
        if (label.length() == 0) {
            final int height = option.height;
            StringBuilder builder;
            String suffix;
            if (height > 0) {
                builder = new StringBuilder();
                builder.append(height);
                suffix = "p";
            } else {
                // Integer division truncates, so 128,500 bps becomes "128k".
                final long kilobits = option.bitrate / 1000;
                builder = new StringBuilder();
                builder.append(kilobits);
                suffix = "k";
            }
            return builder.append(suffix).toString();
        }
        return label;
    }

    /**
     * Resolves the download for this item. It first tries the id recorded under the chosen
     * variant's URL, or the item URL if there is no variant. Then it falls back to matching
     * download URLs.
     */
    public final DownloadEntry findDownloader(final Found found) {
        final HashMap lookupByName = this.activity.lookupByName;
        final SiteOption best = this.pickBestFormat(found);
        final String url = found.url;
        String key;
        if (best == null || (key = best.url) == null) {
            key = url;
        }
        final Number id = (Integer) lookupByName.get(key);
        Object match = null;
        if (id != null) {
            final int value = id.intValue();
            // Iterates a snapshot, so changes to Downloads.entries during the loop do not affect
            // it.
            for (final Object next : CollectionUtils.snapshot(Downloads.entries)) {
                if (((DownloadEntry) next).id == value) {
                    return (DownloadEntry) next;
                }
            }
        }
        final List entries = CollectionUtils.snapshot(Downloads.entries);
        // Walks backwards so the most recently added entry with a matching URL is the one
        // returned. Returns null when nothing matches.
        final ListIterator listIterator = entries.listIterator(entries.size());
        while (listIterator.hasPrevious()) {
            final Object previous = listIterator.previous();
            final String entryUrl = ((DownloadEntry) previous).url;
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
        return (DownloadEntry) match;
    }

    /**
     * Inflates the sheet frame once, and wires the behavior callback, hideability and dismiss
     * controller to it. Later calls do nothing.
     */
    public final void ensureBehavior() {
        if (pendingInsetsEnforce == null) {
            final FrameLayout unwrap = (FrameLayout) View.inflate(this.getContext(), 2131558439, null);
            pendingInsetsEnforce = unwrap;
            root = (CoordinatorLayout) unwrap.findViewById(2131361953);
            container = (FrameLayout) unwrap.findViewById(2131361967);
            final BottomSheetBehavior from = BottomSheetBehavior.from(container);
            behavior = from;
            final SheetStateListener sheetCallback = this.sheetCallback;
            from.addBottomSheetCallback(sheetCallback);
            // Hideable follows cancelable, so a non-cancelable sheet cannot be dragged away.
            behavior.setHideable(cancelable);
            dismissController = new DismissController(behavior, container);
        }
    }

    public final String formatExtension(final Found found) {
        // Kinds with ordinal 0 always save as mp4; ordinal 6 uses the chosen variant's extension.
        final int ordinal = found.kind.ordinal();
        if (ordinal != 0) {
            if (ordinal != 6) {
                return MediaPatterns.extensionFor(found.url, found.contentType);
            }
            final SiteOption best = this.pickBestFormat(found);
            // With no variant this falls through to "mp4".
            if (best != null) {
                return best.extension;
            }
        }
        return "mp4";
    }

    /**
     * n is the item's zero-based position. Only positions after the first get a visible number,
     * e.g. n = 2 appends " 3".
     */
    public final String buildTitle(final Found found, final int n) {
        final String title = found.title;
        // An empty item title falls back to the page's default title. Only if that also trims to
        // nothing is a generic name built.
        final String trim = StringUtils.trim(title.length() == 0 ? (String) this.detector.store.defaultTitle : title).toString();
        if (trim.length() == 0) {
            final String string = getContext().getString(found.kind == MediaKind.AUDIO ? 2131886264 : 2131886265);
            final SiteOption best = this.pickBestFormat(found);
            String label;
            if (best == null || (label = VideoSheetDialog.sizeLabel(best)) == null) {
                final int height = found.height;
                if (height > 0) {
                    label = height + "p";
                } else {
                    label = "";
                }
            }
            // The generic name joins "media word, variant label, number". Empty parts are dropped
            // first so no double spaces appear.
            final Iterable parts = CollectionUtils2.listOf(new String[]{string, label, n != 0 ? String.valueOf(n + 1) : ""});
            final ArrayList nonEmpty = new ArrayList();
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
     * Chooses the variant to download. With fewer than two options it returns the only one, or
     * null for none.
     */
    public final SiteOption pickBestFormat(final Found found) {
        final int size = found.options.size();
        final List options = found.options;
        if (size < 2) {
            return (SiteOption) CollectionUtils.firstOrNull(options);
        }
        // A choice the user made for this item URL is used only while its index is still inside
        // the option list. A stale index is ignored.
        final Integer choice = (Integer) this.activity.choiceIds.get(found.url);
        if (choice != null) {
            final IndexRange indices = CollectionUtils2.indices(options);
            final int index = choice;
            if (index >= 0 && index <= indices.last) {
                return (SiteOption) options.get(choice);
            }
        }
        // For extracted media, only options with a known height are ranked.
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
                // If no height-bearing option fits the preferred quality, the last option of the
                // full list is used.
                return chooseVariant == null ? (SiteOption) CollectionUtils.lastOrNull(options) : chooseVariant;
            }
            // With no quality preference, the first mp4 among the height-bearing options is used,
            // else the last option.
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
        // Other kinds let chooseVariant decide, including when quality is 0.
        return VaultUtils.chooseVariant(options, this.quality());
    }

    /** Preferred quality: per-site setting, then the metered-network setting, then the global one. */
    public final int quality() {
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
            siteQuality = context.getSharedPreferences("vh_sites", 0).getInt("q".concat(SiteSettings.siteKey(context, host)), 0);
        }
        // 0 means unset at every level, so the next source is consulted.
        if (siteQuality > 0) {
            return siteQuality;
        }
        final int mobileQuality = getContext().getSharedPreferences("vh_settings", 0).getInt("mobile_quality", 0);
        // The network is only checked when a mobile quality is actually set.
        if (mobileQuality > 0 && this.activity.getSystemService(ConnectivityManager.class).isActiveNetworkMetered()) {
            return mobileQuality;
        }
        return getContext().getSharedPreferences("vh_settings", 0).getInt("quality", 0);
    }

    /**
     * Rebuilds the list and every header, button and empty-state view from the detector's current
     * items.
     */
    public final void refresh() {
        final List found = ClientStore.getSuffix(this.detector.store.getItems());
        // pickedUrls keeps each URL once, in first-seen order, and is never trimmed here.
        for (final Found item : (List<Found>) found) {
            if (!this.pickedUrls.contains(item.url)) {
                this.pickedUrls.add(item.url);
            }
        }
        final List sorted = this.picks = CollectionUtils.sortedWith(found, new SortComparator(0, this));
        final ArrayList selectable = new ArrayList();
        final Iterator iterator = sorted.iterator();
        while (iterator.hasNext()) {
            final Object next = iterator.next();
            if (this.isSelectable((Found) next)) {
                selectable.add(next);
            }
        }
        final ArrayList urls = new ArrayList(CollectionUtils3.sizeOrDefault(selectable, 10));
        for (final Object item : selectable) {
            urls.add(((Found) item).url);
        }
        // Drops selections whose items vanished or are no longer selectable, so the confirm count
        // matches what can be started.
        this.selected.retainAll(CollectionUtils.toSet(urls));
        final String countText;
        // In selection mode the counter shows how many are selected; otherwise it shows how many
        // items exist.
        if (this.selecting) {
            countText = this.getContext().getString(2131886610, Integer.valueOf(this.selected.size()));
        } else {
            countText = this.getContext().getString(2131886599, Integer.valueOf(this.picks.size()));
        }
        this.countLine.setText(TextStyler.applyNumberTypeface(this.countLine, countText));
        boolean showSelect;
        if (!this.selecting) {
            final List items = this.picks;
            int count;
            if (items != null && items.isEmpty()) {
                count = 0;
            } else {
                final Iterator iterator2 = items.iterator();
                count = 0;
                while (iterator2.hasNext()) {
                    if (this.isSelectable((Found) iterator2.next()) && ++count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            // The select button appears only when at least two items can still be downloaded. It
            // always stays visible while selecting, so the mode can be left.
            showSelect = count >= 2;
        } else {
            showSelect = true;
        }
        // 0 is View.VISIBLE and 8 is View.GONE.
        this.selectBtn.setVisibility(showSelect ? 0 : 8);
        this.selectBtn.setText(this.selecting ? 2131886609 : 2131886608);
        this.confirmBtn.setVisibility(this.selecting ? 0 : 8);
        // Confirm is disabled while nothing is selected. The label uses a plural form chosen by
        // the selected count.
        this.confirmBtn.setEnabled(!this.selected.isEmpty());
        this.confirmBtn.setText(this.getContext().getResources().getQuantityString(2131820551, this.selected.size(), Integer.valueOf(this.selected.size())));
        final String currentUrl = this.detector.currentUrl;
        String host = "";
        try {
            final String rawHost = new URI(currentUrl).getHost();
            host = StringUtils.removePrefix(rawHost == null ? "" : rawHost, "www.");
        } catch (Exception ignored) {
        }
        this.subtitleLine.setText(host);
        this.emptyText.setVisibility(this.picks.isEmpty() ? 0 : 8);
        final MediaDetector detector = this.detector;
        boolean pending = false;
        // pendingKeys is shared with the detector, so it is read under its own lock. A key counts
        // for this page when it starts with the page URL followed by "|".
        synchronized (detector.pendingKeys) {
            final HashSet keys = detector.pendingKeys;
            for (final Object key : keys) {
                if (StringUtils2.startsWith((String) key, detector.currentUrl + "|", false)) {
                    pending = true;
                    break;
                }
            }
        }
        final String pendingUrl = this.detector.pendingUrl;
        this.emptyTitle.setText(pending ? 2131886606 : 2131886601);
        // The banner prefers the pending message, then an error for pendingUrl, then the default
        // text.
        this.warnBanner.setText(pending ? this.getContext().getString(2131886605)
                : pendingUrl != null ? this.getContext().getString(VideoExtractor.getErrorMessageId(pendingUrl))
                : this.getContext().getString(2131886600));
        final View viewById = this.findViewById(2131362254);
        if (viewById != null) {
            // Reload is offered only when nothing is pending for this page and the page URL starts
            // with "http".
            viewById.setVisibility(!pending && StringUtils2.startsWith(this.detector.currentUrl, "http", false) ? 0 : 8);
        }
        this.updateSettingsRows();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The legacy row and the privacy switch are mutually exclusive, depending on the unlock state.
     * The switch is on only when unlocked, privacy is active and this host is marked private.
     */
    public final void updateSettingsRows() {
        final boolean empty = this.picks.isEmpty();
        boolean checked = false;
        this.qualityRow.setVisibility(!empty ? 0 : 8);
        final Context context = getContext();
        final boolean unlocked = FeatureFlags.INSTANCE.isUnlocked(context);
        this.legacyRow.setVisibility(!unlocked ? 0 : 8);
        this.privacySwitch.setVisibility(unlocked ? 0 : 8);
        if (unlocked) {
            if (PrivacyPrefs.isActive(getContext())) {
                final Context siteContext = getContext();
                final String currentUrl = this.detector.currentUrl;
                String host = "";
                try {
                    final String rawHost = new URI(currentUrl).getHost();
                    host = StringUtils.removePrefix(rawHost == null ? "" : rawHost, "www.");
                } catch (Exception ignored) {
                }
                if (SiteSettings.isPrivateSite(siteContext, host)) {
                    checked = true;
                }
            }
        }
        this.privacySwitch.setChecked(checked);
        this.qualityValue.setText(unlocked ? 2131886603 : 2131886604);
    }

    /**
     * Items whose download status maps to groups 1–5 cannot be selected. A failed download that
     * cannot be resumed cannot be selected either. Items with no download can.
     */
    public final boolean isSelectable(final Found found) {
        final DownloadEntry entry = this.findDownloader(found);
        final DownloadStatus status = entry != null ? entry.status : null;
        int group;
        if (status == null) {
            group = -1;
        } else {
            group = DownloadStatusMap.ORDINAL_MAP[status.ordinal()];
        }
        if (group != 1 && group != 2 && group != 3 && group != 4 && group != 5) {
            final DownloadEntry again = this.findDownloader(found);
            if ((again != null ? again.status : null) == DownloadStatus.FAILED) {
                final DownloadEntry failed = this.findDownloader(found);
                if (failed != null && !failed.resumable) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void cancel() {
        // Makes sure the sheet frame and behavior exist before the dialog cancels.
        if (behavior == null) {
            this.ensureBehavior();
        }
        super.cancel();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Window window = this.getWindow();
        if (window != null) {
            final int navigationBarColor = window.getNavigationBarColor();
            boolean b;
            // Edge-to-edge applies only when the theme asks for it and the navigation bar colour
            // is not fully opaque. Otherwise the frame, the root and the decor keep fitting system
            // windows.
            if (this.drawUnderNavigationBar && Color.alpha(navigationBarColor) < 255) {
                b = true;
            } else {
                b = false;
            }
            final View sheetFrame = this.pendingInsetsEnforce;
            if (sheetFrame != null) {
                sheetFrame.setFitsSystemWindows(!b);
            }
            final CoordinatorLayout root = this.root;
            if (root != null) {
                root.setFitsSystemWindows(!b);
            }
            WindowFitting.setDecorFitsSystemWindows(window, !b);
            final EdgeToEdgeHelper edgeToEdge = this.edgeToEdge;
            if (edgeToEdge != null) {
                edgeToEdge.setWindow(window);
            }
        }
        final DismissController dismissController = this.dismissController;
        if (dismissController != null) {
            final boolean cancelable = this.cancelable;
            final View view = (View) dismissController.view;
            final ContentTransition contentTransition = (ContentTransition) dismissController.transition;
            // The dismiss transition runs only while the sheet is cancelable, and is stopped
            // otherwise.
            if (cancelable) {
                if (contentTransition != null) {
                    contentTransition.start((TransitionTarget) dismissController.target, view, false);
                    return;
                }
            } else if (contentTransition != null) {
                contentTransition.stop(view);
            }
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Window window = this.getWindow();
        if (window != null) {
            // Transparent status bar. Integer.MIN_VALUE is
            // WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, and -1 is MATCH_PARENT
            // in both dimensions.
            window.setStatusBarColor(0);
            window.addFlags(Integer.MIN_VALUE);
            window.setLayout(-1, -1);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Releases the window from the edge-to-edge helper and stops any running dismiss
        // transition.
        final EdgeToEdgeHelper edgeToEdge = this.edgeToEdge;
        if (edgeToEdge != null) {
            edgeToEdge.setWindow(null);
        }
        final DismissController dismissController = this.dismissController;
        if (dismissController != null) {
            final ContentTransition contentTransition = (ContentTransition) dismissController.transition;
            if (contentTransition != null) {
                contentTransition.stop((View) dismissController.view);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        final BottomSheetBehavior sheetBehavior = this.behavior;
        // 5 is STATE_HIDDEN and 4 is STATE_COLLAPSED. A sheet left hidden by an earlier swipe is
        // brought back when shown again.
        if (sheetBehavior != null && sheetBehavior.getState() == 5) {
            sheetBehavior.setState(4);
        }
    }

    /**
     * Starts one download, using the chosen variant's URL when there is one.
     */
    public final void startDownload(final Found found, final int n, final boolean b) {
        final SiteOption siteOption = this.pickBestFormat(found);
        String a;
        if (siteOption == null || (a = siteOption.url) == null) {
            a = found.url;
        }
        final long uptimeMillis = SystemClock.uptimeMillis();
        final HashMap cooldown = this.cooldown;
        final Long last = (Long) cooldown.get(a);
        // Ignore repeated taps on the same item within 800 ms.
        if (uptimeMillis - (last != null ? last.longValue() : 0L) < 800L) {
            return;
        }
        // The timestamp is stored before starting, so a second tap arriving meanwhile is rejected.
        cooldown.put(a, uptimeMillis);
        final String buildTitle = this.buildTitle(found, n);
        final String formatExtension = this.formatExtension(found);
        String variantUrl = "";
        // Only HLS items pass a variant URL; all others pass an empty string.
        if (found.kind == MediaKind.HLS) {
            final SiteOption variant = this.pickBestFormat(found);
            if (variant != null) {
                variantUrl = variant.variantUrl;
            }
        }
        this.activity.startDownload(a, found.kind, buildTitle, formatExtension, found.headers, a, b, variantUrl);
    }

    /**
     * Passing a layout id inflates it against the coordinator for its layout params without
     * attaching it. Passing a view uses that view as it is.
     */
    public final FrameLayout wrapContent(View view, final int n, final ViewGroup.LayoutParams layoutParams) {
        this.ensureBehavior();
        final CoordinatorLayout layout = (CoordinatorLayout) this.pendingInsetsEnforce.findViewById(2131361953);
        if (n != 0 && view == null) {
            view = this.getLayoutInflater().inflate(n, layout, false);
        }
        // Inset handling on the sheet is installed only when drawing under the navigation bar.
        if (this.drawUnderNavigationBar) {
            final FrameLayout sheet = this.container;
            final DispatchHolder listener = new DispatchHolder(9, this);
            ViewInsets.setOnApplyWindowInsetsListener(sheet, listener);
        }
        // Clears the container first, so a second setContentView replaces the content instead of
        // stacking it.
        this.container.removeAllViews();
        if (layoutParams == null) {
            this.container.addView(view);
        } else {
            this.container.addView(view, layoutParams);
        }
        layout.findViewById(2131362381).setOnClickListener(new j_2(4, this));
        ViewTags.setDelegate(this.container, new InsetsListener(4, this));
        this.container.setOnTouchListener(new TouchConsumer(1));
        // The dialog window receives the outer frame, not the content view.
        return this.pendingInsetsEnforce;
    }

    @Override
    public final void setCancelable(final boolean b) {
        super.setCancelable(b);
        // Acts only on an actual change. Hideability and the dismiss transition then follow the
        // new value.
        if (this.cancelable != b) {
            this.cancelable = b;
            final BottomSheetBehavior behavior = this.behavior;
            if (behavior != null) {
                behavior.setHideable(b);
            }
            if (this.getWindow() != null) {
                final DismissController dismissController = this.dismissController;
                if (dismissController != null) {
                    final boolean cancelable = this.cancelable;
                    final View view = (View) dismissController.view;
                    final ContentTransition contentTransition = (ContentTransition) dismissController.transition;
                    if (cancelable) {
                        if (contentTransition != null) {
                            contentTransition.start((TransitionTarget) dismissController.target, view, false);
                            return;
                        }
                    } else if (contentTransition != null) {
                        contentTransition.stop(view);
                    }
                }
            }
        }
    }

    @Override
    public final void setCanceledOnTouchOutside(final boolean b) {
        super.setCanceledOnTouchOutside(b);
        // Allowing outside taps to cancel also makes the dialog cancelable.
        if (b && !this.cancelable) {
            this.cancelable = true;
        }
        this.canceledOnTouchOutside = b;
        this.enforceInsets = true;
    }
}
