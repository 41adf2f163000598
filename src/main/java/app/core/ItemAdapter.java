/*
 * Adapts one RecyclerView to three screens chosen by kind: 0 shows the downloads list of a
 * DownloadsActivity, 1 the found-media rows of a VideoSheetDialog, and any other value the items
 * of a PrivateActivity. Each override switches on kind and casts host to the matching type, so
 * host must have that runtime type or the first call throws ClassCastException. getItemViewType
 * picks a row type, onCreateViewHolder inflates the layout for it, and onBindViewHolder reads the
 * same host list at the same position to fill text, colors, progress bars and click listeners from
 * download state, vault state and license access. The private list may start with one status row,
 * which shifts every later position by one.
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listeners.GenericClickListener;
import app.listeners.VideoClickListener;
import app.refs.Intrinsics;
import app.tasks.KeyRequest;
import app.theme.ThemeUtils;
import app.text.StringUtils;
import app.text.StringUtils2;
import app.vault.Found;
import app.vault.MediaKind;
import app.vault.RangeUnsupportedException;
import app.vault.SiteOption;
import app.vault.VaultEntry;
import app.vault.VaultUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.quameren.android.DownloadsActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.R;

import java.util.Locale;

/**
 * Holds no list of its own: counts and items are read live from host on each call, so a host must
 * change its list before notifying the adapter of that change.
 */
public final class ItemAdapter extends RecyclerView.Adapter {

    /** Selects the screen served: 0 downloads, 1 video sheet, otherwise private items. */
    public final int kind;

    /**
     * Screen whose lists back the rows; every method casts it to the type that kind selects,
     * without checking.
     */
    public final Object host;

    /**
     * Neither argument is checked here; a kind that does not match host only fails at the first
     * cast in a later callback.
     */
    public ItemAdapter(int kind, Object host) { this.kind = kind; this.host = host; }

    @Override
    public final int getItemCount() {
        Object host = this.host;
        switch (kind) {
            case 0: return ((DownloadsActivity) host).items.size();
            case 1: return ((VideoSheetDialog) host).items.size();
            default: {
                PrivateActivity a = (PrivateActivity) host;
                // The status row exists only while getStatusMessage() is non-null, adding one to
                // the count; for example, 5 visible items with a message gives 6 rows, and without
                // one gives 5.
                return a.visibleItems.size() + (a.getStatusMessage() != null ? 1 : 0);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object host = this.host;
        switch (kind) {
            case 0: {
        // Types map as 0 header, 1 active job, 2 saved file, 3 vault banner; onCreateViewHolder
        // inflates a layout from exactly these numbers.
        DownloadListItem item = ((DownloadsActivity) host).items.get(position);
        if (item instanceof HeaderItem) return 0;
        if (item instanceof ActiveJobState) return 1;
        if (item instanceof FileItem) return 2;
        // The banner is a single shared instance, matched by equality rather than by class.
        if (Intrinsics.areEqual(item, VaultBannerItem.INSTANCE)) return 3;
        // Any other list element is rejected, the same way onBindViewHolder rejects it.
        throw new RangeUnsupportedException();
            }
            // Every video row uses the default type, so the video branch of onCreateViewHolder
            // ignores viewType.
            case 1: return super.getItemViewType(position);
            default: {
        // Only position 0 becomes the status row, and only while a message exists; with a message,
        // position 0 gives 0 and position 1 gives 1, and without one every row gives 1. This must
        // agree with getItemCount and the position shift applied when binding private items.
        return position == 0 && ((PrivateActivity) host).getStatusMessage() != null ? 0 : 1;
            }
        }
    }

    @Override
    public final void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        // str and charSequence both start as the empty string and serve as fallbacks in several
        // branches below, such as an empty speed suffix, percentage or host part.
        String str = "";
        CharSequence charSequence = str;
        switch (kind) {
            case 0: {
        View view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue("itemView", view);
        DownloadListItem item = ((DownloadsActivity) host).items.get(position);
        if (item instanceof HeaderItem) {
            ((TextView) view).setText(((HeaderItem) item).text);
            return;
        }
        if (item instanceof ActiveJobState) {
            DownloadTask job = ((ActiveJobState) item).job;
            Context context = view.getContext();
            TextView textView = (TextView) view.findViewById(R.id.title);
            String title;
            // A private job shows its real name only when the open vault's slot equals the version
            // in the job's vaultInfo; each side is null when its object is missing, and on a
            // mismatch the locked-status string is shown.
            if (job.isPrivate) {
                OpenVault keys = VaultManager.state;
                OpenVault state = VaultManager.state;
                Integer valueOf = state != null ? Integer.valueOf(state.slot) : null;
                KeyRequest keys2 = job.vaultInfo;
                title = Intrinsics.areEqual(valueOf, keys2 != null ? Integer.valueOf(keys2.version) : null) ? job.baseName : ((DownloadsActivity) host).getString(R.string.status_locked);
            } else {
                title = job.baseName;
            }
            textView.setText(title);
            TextView textView2 = (TextView) view.findViewById(R.id.status_text);
            LinearProgressIndicator linearProgressIndicator = (LinearProgressIndicator) view.findViewById(R.id.progress_bar);
            View actionButton = (MaterialButton) view.findViewById(R.id.action);
            MaterialButton materialButton = (MaterialButton) view.findViewById(R.id.pause_btn);
            // Status color is reset on every bind because the FAILED branch paints it with
            // colorError and rows are recycled.
            textView2.setTextColor(ThemeUtils.resolveColor(view, R.attr.colorOnSurfaceVariant));
            DownloadState downloadState = job.state;
            DownloadState downloadState2 = DownloadState.FAILED;
            DownloadState downloadState3 = DownloadState.CANCELLED;
            // z marks the two terminal states, FAILED and CANCELLED, which change the action
            // button into delete and allow retry.
            boolean z = downloadState == downloadState2 || job.state == downloadState3;
            DownloadState downloadState4 = job.state;
            DownloadState downloadState5 = DownloadState.PAUSED;
            DownloadState downloadState6 = DownloadState.RUNNING;

            // z2 treats a RUNNING job with pauseRequested set the same as PAUSED, so it gets the resume
            // icon and the paused-style status text.
            boolean z2 = downloadState4 == downloadState5 || (job.state == downloadState6 && job.pauseRequested);
            Intrinsics.checkNotNull(actionButton);
            // The action button is GONE (8) for DONE jobs and VISIBLE (0) otherwise;
            // ConfirmClickListener gets z so the click matches the delete or cancel description.
            actionButton.setVisibility(job.state == DownloadState.DONE ? 8 : 0);
            actionButton.setContentDescription(((DownloadsActivity) host).getString(z ? R.string.cd_delete : R.string.cd_cancel));
            DownloadsActivity activity = (DownloadsActivity) host;
            actionButton.setOnClickListener(new ConfirmClickListener(z, activity, job, 0));
            View findViewById = view.findViewById(R.id.copy_link);
            DownloadsActivity downloadsActivity = (DownloadsActivity) host;
            Intrinsics.checkNotNull(findViewById);
            // Copy-link is offered only for FAILED jobs that are not private and whose pageUrl
            // starts with "http".
            boolean showCopyLink = job.state == downloadState2 && !job.isPrivate && StringUtils2.startsWith(job.pageUrl, "http", false);
            findViewById.setVisibility(showCopyLink ? 0 : 8);
            findViewById.setOnClickListener(new DownloadActionListener(job, downloadsActivity));
            // Retry needs a terminal state and the job's active flag; a cancelled job with active
            // false gets no retry button.
            boolean canRetry = z && job.active;
            boolean isActive = job.state == downloadState6 || job.state == DownloadState.QUEUED;
            Intrinsics.checkNotNull(materialButton);
            // Button icon priority is retry, then resume, then pause; for example, a FAILED active
            // job shows refresh even though it is not running, and a RUNNING job with
            // pauseRequested shows play.
            materialButton.setVisibility((canRetry || z2 || isActive) ? 0 : 8);
            if (canRetry) {
                materialButton.setIconResource(R.drawable.ic_refresh);
                materialButton.setContentDescription(((DownloadsActivity) host).getString(R.string.cd_retry));
            } else if (z2) {
                materialButton.setIconResource(R.drawable.ic_play);
                materialButton.setContentDescription(((DownloadsActivity) host).getString(R.string.cd_resume));
            } else {
                materialButton.setIconResource(R.drawable.ic_pause);
                materialButton.setContentDescription(((DownloadsActivity) host).getString(R.string.cd_pause));
            }
            DownloadsActivity activity2 = (DownloadsActivity) host;
            // The same two flags used to pick the icon are handed to ToggleClickListener so its
            // action matches what the button shows.
            materialButton.setOnClickListener(new ToggleClickListener(canRetry, z2, activity2, job));
            // The whole row is clickable only for terminal, non-private jobs with a non-empty
            // pageUrl; in every other case the listener, clickable flag and description are
            // cleared so a recycled row does not keep them.
            if (!z || job.pageUrl.length() <= 0 || job.isPrivate) {
                view.setOnClickListener(null);
                view.setClickable(false);
                view.setContentDescription(null);
            } else {
                DownloadsActivity activity3 = (DownloadsActivity) host;
                view.setOnClickListener(new DownloadActionListener(activity3, job));
                view.setContentDescription(((DownloadsActivity) host).getString(2131886417) + ", " + job.baseName);
            }
            // Progress is a fraction scaled to whole percent by truncation: getProgress 0.456
            // gives 45.6, cast to 45, shown as "45%". With totalBytes 0 or less the text stays
            // empty.
            String percentText = job.totalBytes > 0 ? ((int) (job.getProgress() * 100.0f)) + "%" : "";
            // The size suffix is added only when bytesPerSecond is positive. Otherwise str and
            // charSequence remain the initial empty string.
            if (job.bytesPerSecond > 0) {
                // The status_size_suffix string is filled with the formatted bytesPerSecond value;
                // str keeps this result for the RUNNING text further down.
                str = ((DownloadsActivity) host).getString(R.string.status_size_suffix, AppUtilsKt.formatFileSize(job.bytesPerSecond));
                charSequence = str;
            }
            Intrinsics.checkNotNull(charSequence);
            // The paused-style check runs before the state checks, so a RUNNING job with
            // pauseRequested never reaches the RUNNING branch; its bar is shown only with a known
            // total and is set without animation.
            if (z2) {
                Intrinsics.checkNotNull(context);
                String string = ((DownloadsActivity) host).getString(R.string.status_metadata_prefix);
                Intrinsics.checkNotNullExpressionValue("getString(...)", string);
                textView2.setText(AppUtilsKt.buildFormattedText(context, AppUtilsKt.plainItem(string), AppUtilsKt.boldItem(percentText), AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(job.bytesDone))));
                Intrinsics.checkNotNull(linearProgressIndicator);
                linearProgressIndicator.setVisibility(job.totalBytes > 0 ? 0 : 8);
                if (job.totalBytes > 0) {
                    linearProgressIndicator.setIndeterminate(false);
                    linearProgressIndicator.setProgressCompat((int) (job.getProgress() * 100.0f), false);
                    return;
                }
                return;
            }
            // Queued jobs show the waiting text and an indeterminate bar; a bar that is already
            // indeterminate is left untouched.
            if (job.state == DownloadState.QUEUED) {
                textView2.setText(((DownloadsActivity) host).getString(R.string.status_waiting));
                Intrinsics.checkNotNull(linearProgressIndicator);
                linearProgressIndicator.setVisibility(0);
                if (linearProgressIndicator.isIndeterminate()) {
                    return;
                }
                linearProgressIndicator.setIndeterminate(true);
                return;
            }
            // RUNNING with paused set shows the paused text and keeps the bar visible without
            // changing its progress.
            if (job.state == DownloadState.RUNNING) {
                Intrinsics.checkNotNull(linearProgressIndicator);
                linearProgressIndicator.setVisibility(0);
                if (job.paused) {
                    textView2.setText(((DownloadsActivity) host).getString(R.string.status_paused));
                    return;
                }
                // With a known total the bar is determinate and animated, and the text joins
                // percentage, bytes done and the speed suffix; without one, the bar goes
                // indeterminate and the text starts with the downloading prefix instead of a
                // percentage.
                if (job.totalBytes > 0) {
                    linearProgressIndicator.setIndeterminate(false);
                    linearProgressIndicator.setProgressCompat((int) (job.getProgress() * 100.0f), true);
                    Intrinsics.checkNotNull(context);
                    textView2.setText(AppUtilsKt.buildFormattedText(context, AppUtilsKt.boldItem(percentText), AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(job.bytesDone)), AppUtilsKt.boldItem(str)));
                    return;
                }
                if (!linearProgressIndicator.isIndeterminate()) {
                    linearProgressIndicator.setIndeterminate(true);
                }
                Intrinsics.checkNotNull(context);
                String string2 = ((DownloadsActivity) host).getString(R.string.status_downloading_prefix);
                Intrinsics.checkNotNullExpressionValue("getString(...)", string2);
                textView2.setText(AppUtilsKt.buildFormattedText(context, AppUtilsKt.plainItem(string2), AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(job.bytesDone)), AppUtilsKt.boldItem(str)));
                return;
            }
            if (job.state == DownloadState.MERGING) {
                // When extension is empty, "mp4" is used and then upper-cased with Locale.ROOT,
                // giving "MP4" regardless of device locale.
                String string3 = ((DownloadsActivity) host).getString(2131886627, new Object[]{(job.extension.length() == 0 ? "mp4" : job.extension).toUpperCase(Locale.ROOT)});
                // The upper-cased extension fills the format argument of the string resource
                // fetched above.
                textView2.setText(string3);
                Intrinsics.checkNotNull(linearProgressIndicator);
                linearProgressIndicator.setVisibility(0);
                if (linearProgressIndicator.isIndeterminate()) {
                    return;
                }
                linearProgressIndicator.setIndeterminate(true);
                return;
            }
            // FAILED is checked against downloadState2, the same FAILED constant used for z.
            if (job.state == downloadState2) {
                str = job.errorMessage;
                // A failed job with no errorMessage falls back to the generic failed message.
                if (str == null) {
                    str = ((DownloadsActivity) host).getString(R.string.status_failed);
                    Intrinsics.checkNotNullExpressionValue("getString(...)", str);
                }
                textView2.setText(str);
                // This error color stays only until the next bind, which resets it to
                // colorOnSurfaceVariant.
                textView2.setTextColor(ThemeUtils.resolveColor(view, R.attr.colorError));
                Intrinsics.checkNotNull(linearProgressIndicator);
                linearProgressIndicator.setVisibility(8);
                return;
            }
            // Cancelled jobs get plain status text and no bar.
            if (job.state == downloadState3) {
                textView2.setText(((DownloadsActivity) host).getString(R.string.status_cancelled));
                Intrinsics.checkNotNull(linearProgressIndicator);
                linearProgressIndicator.setVisibility(8);
                return;
            }
            // Remaining states, such as DONE, reach here and only hide the bar.
            Intrinsics.checkNotNull(linearProgressIndicator);
            linearProgressIndicator.setVisibility(8);
                return;
            }
            if (item instanceof FileItem) {
                // Subtitle parts in order: host as plain text, size in bold, saved date as plain
                // text.
                TextPart[] formattedTextPartArr = new TextPart[3];
                HistoryItem item2 = ((FileItem) item).saved;
                DownloadsActivity activity = (DownloadsActivity) host;
                FileItem fileItem = (FileItem) item;
                // Row tap runs DeferredAction mode 1 and the menu button runs Callback mode 3,
                // each wrapped in a GenericClickListener below.
                DeferredAction onClickListener = new DeferredAction(activity, 1, fileItem);
                Callback menuAction = new Callback(activity, 3, fileItem);
                Intrinsics.checkNotNullParameter("s", item2);
                ((TextView) view.findViewById(R.id.title)).setText(item2.name);
                TextView textView3 = (TextView) view.findViewById(R.id.subtitle);
                Context context2 = view.getContext();
                Intrinsics.checkNotNullExpressionValue("getContext(...)", context2);
                formattedTextPartArr[0] = AppUtilsKt.plainItem(item2.host);
                formattedTextPartArr[1] = AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(item2.bytes));
                formattedTextPartArr[2] = AppUtilsKt.plainItem(AppUtilsKt.formatDate(item2.savedAt));
                textView3.setText(AppUtilsKt.buildFormattedText(context2, formattedTextPartArr));
                // The extension after the last '.' in the name, defaulting to "mp4", is mapped to
                // a MIME type; a type starting with "audio/" picks the first icon resource, any
                // other type the second.
                boolean isAudio = StringUtils2.startsWith(VaultUtils.mimeForExtension(StringUtils.extensionOrDefault('.', item2.name, "mp4")), "audio/", false);
                ((ImageView) view.findViewById(R.id.thumb)).setImageResource(isAudio ? 2131230865 : 2131230917);
                view.setOnClickListener(new GenericClickListener(3, onClickListener));
                MaterialButton materialButton2 = (MaterialButton) view.findViewById(R.id.btn_media_menu);
                // The options button description includes the file name so each row's button is
                // announced distinctly.
                materialButton2.setContentDescription(view.getContext().getString(R.string.cd_options, item2.name));
                materialButton2.setOnClickListener(new GenericClickListener(4, menuAction));
                return;
            }
            // Banner subtitle: an open vault with savedCount 0 or more shows the count; a closed
            // vault with a key file shows the load-key text; closed with no key and no pro access
            // shows the scan prompt when privateFileCount is 0 or less, else the save-limit text;
            // closed with pro access and no key also shows the save-limit text.
            if (Intrinsics.areEqual(item, VaultBannerItem.INSTANCE)) {
                LicenseManager licenseManager = LicenseManager.INSTANCE;
                Context context3 = view.getContext();
                Intrinsics.checkNotNullExpressionValue("getContext(...)", context3);
                boolean hasPro = licenseManager.hasAccess(context3);
                TextView textView4 = (TextView) view.findViewById(R.id.subtitle);
                OpenVault keys3 = VaultManager.state;
                Context context4 = view.getContext();
                Intrinsics.checkNotNullExpressionValue("getContext(...)", context4);
                boolean hasKey = VaultManager.hasKeyFile(context4);
                // The saved count is shown only when the vault is open and savedCount is 0 or
                // more. An open vault with a negative savedCount leaves the subtitle as the
                // empty string.
                if (VaultManager.isOpen() && ((DownloadsActivity) host).savedCount >= 0) {
                    Intrinsics.checkNotNull(textView4);
                    // savedCount is passed both as plural quantity and as format argument, so 1
                    // selects the singular form and shows "1".
                    String quantityString = ((DownloadsActivity) host).getResources().getQuantityString(R.plurals.saved_count, ((DownloadsActivity) host).savedCount, Integer.valueOf(((DownloadsActivity) host).savedCount));
                    Intrinsics.checkNotNullExpressionValue("getQuantityString(...)", quantityString);
                    // The formatted count is passed through applyNumberTypeface with the subtitle
                    // view before being shown.
                    charSequence = AppUtilsKt.applyNumberTypeface(textView4, quantityString);
                } else if (!VaultManager.isOpen()) {
                    if (hasKey) {
                        charSequence = ((DownloadsActivity) host).getString(R.string.status_load_key);
                        Intrinsics.checkNotNullExpressionValue("getString(...)", charSequence);
                    } else if (!hasPro) {
                        DownloadsActivity activity4 = (DownloadsActivity) host;
                        if (activity4.privateFileCount <= 0) {
                            charSequence = activity4.getString(R.string.status_scan_prompt);
                            Intrinsics.checkNotNullExpressionValue("getString(...)", charSequence);
                        } else {
                            charSequence = ((DownloadsActivity) host).getString(R.string.status_save_limit);
                            Intrinsics.checkNotNullExpressionValue("getString(...)", charSequence);
                        }
                    } else {
                        charSequence = ((DownloadsActivity) host).getString(R.string.status_save_limit);
                        Intrinsics.checkNotNullExpressionValue("getString(...)", charSequence);
                    }
                }
                textView4.setText(charSequence);
                View findViewById2 = view.findViewById(R.id.empty_purchase_note);
                Intrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById2);
                // The purchase note appears only when there is no pro access, no key file and
                // privateFileCount is 0.
                findViewById2.setVisibility((hasPro || hasKey || ((DownloadsActivity) host).privateFileCount != 0) ? 8 : 0);
                DownloadsActivity activity5 = (DownloadsActivity) host;
                // Banner taps go to DownloadsClickListener mode 1.
                view.setOnClickListener(new DownloadsClickListener(activity5, 1));
                return;
            }
            // List elements of any other class end here with the same exception getItemViewType
            // throws.
            throw new RangeUnsupportedException();
            }
            case 1: {
        // The cast holds because the video branch of onCreateViewHolder always creates a
        // VideoViewHolder.
        VideoViewHolder itemViewHolder = (VideoViewHolder) holder;
        Found found = ((VideoSheetDialog) host).items.get(position);
        Intrinsics.checkNotNullParameter("f", found);
        Context context5 = itemViewHolder.itemView.getContext();
        VideoSheetDialog param = itemViewHolder.dialog;
        // Title and best format come from the holder's dialog; the chosen format is reused below
        // for the size estimate and the primary button label.
        String buildTitle = param.buildTitle(found, position);
        SiteOption pickBestFormat = param.pickBestFormat(found);
        // MediaKind.AUDIO picks the first icon resource, any other kind the second.
        itemViewHolder.thumbnail.setImageResource(found.kind == MediaKind.AUDIO ? 2131230865 : 2131230917);
        itemViewHolder.titleText.setText(buildTitle);
        String extension = param.formatExtension(found);
        itemViewHolder.subtitleText.setText(extension.toUpperCase(Locale.ROOT));
        Intrinsics.checkNotNull(context5);
        TextPart boldItem = AppUtilsKt.boldItem(AppUtilsKt.formatDuration(found.duration));
        String size = AppUtilsKt.formatFileSize(VideoSheetDialog.estimatedSize(itemViewHolder.dialog, found, pickBestFormat));
        // For HLS and EXTRACTED kinds a non-empty size estimate is wrapped in a further string
        // resource; an empty estimate stays empty.
        if (size.length() > 0 && (found.kind == MediaKind.HLS || found.kind == MediaKind.EXTRACTED)) {
            size = context5.getString(2131886614, size);
        }
        Intrinsics.checkNotNull(size);
        TextPart boldItem2 = AppUtilsKt.boldItem(size);
        // Height label: height 720 gives "720p"; HLS, EXTRACTED or a height of 0 or less give an
        // empty part.
        TextPart boldItem3 = AppUtilsKt.boldItem((found.kind == MediaKind.HLS || found.kind == MediaKind.EXTRACTED || found.height <= 0) ? "" : found.height + "p");
        SpannableStringBuilder buildFormattedText = AppUtilsKt.buildFormattedText(context5, boldItem, boldItem2, boldItem3);
        boolean hasVariants = found.variants.size() >= 2;
        // The size button is visible only with two or more variants, but its label, description
        // and VideoClickListener mode 1 are set only when a best format was also found.
        itemViewHolder.primaryButton.setVisibility(hasVariants ? 0 : 8);
        if (pickBestFormat != null && found.variants.size() >= 2) {
            TextView textView5 = itemViewHolder.primaryButton;
            param.getClass();
            textView5.setText(VideoSheetDialog.sizeLabel(pickBestFormat));
            View view2 = itemViewHolder.primaryButton;
            param.getClass();
            view2.setContentDescription(context5.getString(R.string.cd_download_size, VideoSheetDialog.sizeLabel(pickBestFormat)));
            itemViewHolder.primaryButton.setOnClickListener(new VideoClickListener(itemViewHolder, 1, found));
        }
        DownloadTask downloadTask = param.findDownloader(found);
        // Every bind first restores defaults (text color, hidden bar, not activated, both buttons
        // enabled, secondary visible as a cancel button with surface tints), because the state
        // branches below change these on recycled holders.
        int resolveColor = ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorOnSurfaceVariant);
        itemViewHolder.durationText.setTextColor(resolveColor);
        itemViewHolder.progressBar.setVisibility(8);
        itemViewHolder.itemView.setActivated(false);
        itemViewHolder.primaryButton.setEnabled(true);
        itemViewHolder.secondaryButton.setEnabled(true);
        itemViewHolder.secondaryButton.setVisibility(0);
        itemViewHolder.secondaryButton.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorSurfaceContainerHigh)));
        itemViewHolder.secondaryButton.setIconTint(ColorStateList.valueOf(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorOnSurface)));
        itemViewHolder.secondaryButton.setIconResource(R.drawable.ic_clear);
        itemViewHolder.secondaryButton.setContentDescription(context5.getString(R.string.cd_cancel_download, buildTitle));
        VideoSheetDialog clickSheet = itemViewHolder.dialog;
        // This listener serves rows with no download and cancelled or unlisted states; it gets the
        // row position along with the item.
        ItemClickListener itemClickListener = new ItemClickListener(clickSheet, found, position);
        // A null state means findDownloader returned no task for this item.
        DownloadState state = downloadTask != null ? downloadTask.state : null;
        if (state == null) {
            // No download for this item yet: show its format summary
            itemViewHolder.durationText.setText(buildFormattedText);
            itemViewHolder.secondaryButton.setOnClickListener(itemClickListener);
            itemViewHolder.itemView.setOnClickListener(itemClickListener);
        } else {
        switch (state) {
            case CANCELLED:
                itemViewHolder.durationText.setText(context5.getString(R.string.status_cancelled));
                itemViewHolder.secondaryButton.setOnClickListener(itemClickListener);
                itemViewHolder.itemView.setOnClickListener(itemClickListener);
                break;
            // DONE shows a plain prefix and bytes done in colorSuccess; both the folder button and
            // the row open it through MediaItemClickListener mode 1.
            case DONE:
                TextView textView6 = itemViewHolder.durationText;
                TextPart[] textPartArr = new TextPart[2];
                String string5 = context5.getString(2131886630);
                Intrinsics.checkNotNullExpressionValue("getString(...)", string5);
                textPartArr[0] = AppUtilsKt.plainItem(string5);
                textPartArr[1] = AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(downloadTask.bytesDone));
                textView6.setText(AppUtilsKt.buildFormattedText(context5, textPartArr));
                itemViewHolder.durationText.setTextColor(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorSuccess));
                itemViewHolder.secondaryButton.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorSuccessContainer)));
                itemViewHolder.secondaryButton.setIconTint(ColorStateList.valueOf(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorOnSurface)));
                itemViewHolder.secondaryButton.setIconResource(R.drawable.ic_folder_open);
                itemViewHolder.secondaryButton.setContentDescription(context5.getString(R.string.cd_open_folder));
                VideoSheetDialog mediaSheet = itemViewHolder.dialog;
                MediaItemClickListener onClickListener2 = new MediaItemClickListener(mediaSheet, downloadTask, 1);
                itemViewHolder.secondaryButton.setOnClickListener(onClickListener2);
                itemViewHolder.itemView.setOnClickListener(onClickListener2);
                break;
            case FAILED:
                TextView textView7 = itemViewHolder.durationText;
                // A FAILED task without errorMessage falls back to a fixed string resource.
                String str2 = downloadTask.errorMessage;
                if (str2 == null) {
                    str2 = context5.getString(2131886626);
                    Intrinsics.checkNotNullExpressionValue("getString(...)", str2);
                }
                textView7.setText(str2);
                itemViewHolder.durationText.setTextColor(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorError));
                // Only an active failed task can be retried, through MediaItemClickListener mode 2
                // on both button and row; otherwise the secondary button is hidden and the row is
                // made non-clickable.
                if (downloadTask.active) {
                    VideoSheetDialog retrySheet = itemViewHolder.dialog;
                    MediaItemClickListener onClickListener3 = new MediaItemClickListener(retrySheet, downloadTask, 2);
                    itemViewHolder.secondaryButton.setIconResource(R.drawable.ic_refresh);
                    itemViewHolder.secondaryButton.setContentDescription(context5.getString(R.string.cd_retry));
                    itemViewHolder.secondaryButton.setOnClickListener(onClickListener3);
                    itemViewHolder.itemView.setOnClickListener(onClickListener3);
                    break;
                } else {
                    itemViewHolder.secondaryButton.setVisibility(8);
                    itemViewHolder.itemView.setOnClickListener(null);
                    itemViewHolder.itemView.setClickable(false);
                    break;
                }
            case MERGING:
            case QUEUED:
            case RUNNING:
                // In-progress states mark the row activated and disable the size button so no
                // second format is started.
                itemViewHolder.progressBar.setVisibility(0);
                itemViewHolder.itemView.setActivated(true);
                itemViewHolder.primaryButton.setEnabled(false);
                // Only RUNNING with a known total gets a determinate, animated bar; MERGING,
                // QUEUED and RUNNING without a total get an indeterminate one.
                if (downloadTask.state == DownloadState.RUNNING && downloadTask.totalBytes > 0) {
                    itemViewHolder.progressBar.setIndeterminate(false);
                    itemViewHolder.progressBar.setProgressCompat((int) (downloadTask.getProgress() * 100.0f), true);
                } else if (!itemViewHolder.progressBar.isIndeterminate()) {
                    itemViewHolder.progressBar.setIndeterminate(true);
                }
                TextView textView8 = itemViewHolder.durationText;
                // Text is chosen by the enum ordinal, so it depends on the declaration order of
                // DownloadState: ordinal 0 gets the waiting text, ordinal 2 the extension text,
                // and the rest the running text.
                switch (downloadTask.state.ordinal()) {
                    case 0: {
                        charSequence = context5.getString(R.string.status_waiting);
                        Intrinsics.checkNotNullExpressionValue("getString(...)", charSequence);
                        break;
                    }
                    case 2: {
                        String string6 = downloadTask.extension;
                        // An empty extension falls back to "mp4" before being upper-cased with
                        // Locale.ROOT.
                        String extensionName = string6.length() == 0 ? "mp4" : string6;
                        Object[] objArr = new Object[1];
                        Intrinsics.checkNotNullExpressionValue("toUpperCase(...)", objArr[0] = extensionName.toUpperCase(Locale.ROOT));
                        String string7 = context5.getString(2131886627, objArr);
                        Intrinsics.checkNotNullExpressionValue("getString(...)", string7);
                        charSequence = string7;
                        break;
                    }
                    default:
                        if (downloadTask.paused) {
                            String string8 = context5.getString(R.string.status_paused);
                            Intrinsics.checkNotNullExpressionValue("getString(...)", string8);
                            charSequence = string8;
                            break;
                        } else if (downloadTask.totalBytes <= 0 && downloadTask.bytesDone <= 0) {
                            charSequence = context5.getString(R.string.status_downloading_prefix);
                            Intrinsics.checkNotNullExpressionValue("getString(...)", charSequence);
                            break;
                        } else {
                            // The percentage is empty when totalBytes is unknown. The size suffix
                            // comes from bytesPerSecond only when it is positive.
                            TextPart percentPart = AppUtilsKt.boldItem(downloadTask.totalBytes > 0 ? ((int) (downloadTask.getProgress() * 100.0f)) + "%" : "");
                            TextPart sizePart = AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(downloadTask.bytesDone));
                            if (downloadTask.bytesPerSecond > 0) {
                                str = context5.getString(R.string.status_size_suffix, AppUtilsKt.formatFileSize(downloadTask.bytesPerSecond));
                                charSequence = str;
                            }
                            Intrinsics.checkNotNull(charSequence);
                            charSequence = AppUtilsKt.buildFormattedText(context5, percentPart, sizePart, AppUtilsKt.boldItem(str));
                            break;
                        }
                }
                textView8.setText(charSequence);
                // Secondary button becomes a cancel button in tertiary colors;
                // DebouncedClickListener gets the item and its task, and the row itself stops
                // reacting to taps.
                itemViewHolder.secondaryButton.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorTertiary)));
                itemViewHolder.secondaryButton.setIconTint(ColorStateList.valueOf(ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorOnTertiary)));
                itemViewHolder.secondaryButton.setIconResource(2131230883);
                itemViewHolder.secondaryButton.setContentDescription(context5.getString(R.string.cd_cancel));
                VideoSheetDialog clickSheet1 = itemViewHolder.dialog;
                DebouncedClickListener debouncedClickListener = new DebouncedClickListener(clickSheet1, found, downloadTask);
                itemViewHolder.secondaryButton.setOnClickListener(debouncedClickListener);
                itemViewHolder.itemView.setOnClickListener(null);
                itemViewHolder.itemView.setClickable(false);
                break;
            case PAUSED:
                // Paused tasks show a bar only with a known total, set without animation.
                itemViewHolder.progressBar.setVisibility(downloadTask.totalBytes > 0 ? 0 : 8);
                if (downloadTask.totalBytes > 0) {
                    itemViewHolder.progressBar.setIndeterminate(false);
                    itemViewHolder.progressBar.setProgressCompat((int) (downloadTask.getProgress() * 100.0f), false);
                }
                itemViewHolder.itemView.setActivated(true);
                itemViewHolder.primaryButton.setEnabled(false);
                TextView textView9 = itemViewHolder.durationText;
                TextPart[] textPartArr2 = new TextPart[3];
                String string9 = context5.getString(R.string.status_metadata_prefix);
                Intrinsics.checkNotNullExpressionValue("getString(...)", string9);
                textPartArr2[0] = AppUtilsKt.plainItem(string9);
                if (downloadTask.totalBytes > 0) {
                    // In this branch str is still the initial empty string, so an unknown total
                    // leaves the percentage part empty; with getProgress 0.25 the part is "25%".
                    str = ((int) (downloadTask.getProgress() * 100.0f)) + "%";
                }
                textPartArr2[1] = AppUtilsKt.boldItem(str);
                textPartArr2[2] = AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(downloadTask.bytesDone));
                textView9.setText(AppUtilsKt.buildFormattedText(context5, textPartArr2));
                itemViewHolder.secondaryButton.setIconResource(R.drawable.ic_play);
                itemViewHolder.secondaryButton.setContentDescription(context5.getString(R.string.cd_resume));
                VideoSheetDialog clickSheet2 = itemViewHolder.dialog;
                // Resume goes through MediaItemClickListener mode 0 on both button and row.
                MediaItemClickListener onClickListener4 = new MediaItemClickListener(clickSheet2, downloadTask, 0);
                itemViewHolder.secondaryButton.setOnClickListener(onClickListener4);
                itemViewHolder.itemView.setOnClickListener(onClickListener4);
                break;
            // Any state not listed above is shown as if no download existed.
            default:
                itemViewHolder.durationText.setText(buildFormattedText);
                itemViewHolder.secondaryButton.setOnClickListener(itemClickListener);
                itemViewHolder.itemView.setOnClickListener(itemClickListener);
                break;
        }
        }
        itemViewHolder.durationText.setSingleLine(false);
        TextView textView10 = itemViewHolder.durationText;
        // Failed rows allow three lines of status text, all others two.
        textView10.setMaxLines(state == DownloadState.FAILED ? 3 : 2);
        VideoSheetDialog sheet2 = itemViewHolder.dialog;
        // Selection mode runs after the state switch, so for selectable items the checkbox
        // replaces whatever secondary button and listeners the state set; membership is keyed by
        // the item's url in selectedIds.
        if (sheet2.selectionMode && sheet2.isSelectable(found)) {
            boolean contains = itemViewHolder.dialog.selectedIds.contains(found.url);
            // A selected row gets a colorSurfaceContainerHigh button background; an unselected one
            // gets color 0.
            int resolveColor2 = contains ? ThemeUtils.resolveColor(itemViewHolder.itemView, R.attr.colorSurfaceContainerHigh) : 0;
            int resolveColor3 = ThemeUtils.resolveColor(itemViewHolder.itemView, contains ? R.attr.colorOnSurface : R.attr.colorOnSurfaceVariant);
            itemViewHolder.secondaryButton.setVisibility(0);
            itemViewHolder.secondaryButton.setBackgroundTintList(ColorStateList.valueOf(resolveColor2));
            itemViewHolder.secondaryButton.setIconTint(ColorStateList.valueOf(resolveColor3));
            itemViewHolder.secondaryButton.setIconResource(contains ? 2131230879 : R.drawable.ic_check_box_outline);
            itemViewHolder.secondaryButton.setContentDescription(context5.getString(contains ? 2131886547 : 2131886546, buildTitle));
            VideoSheetDialog sheet3 = itemViewHolder.dialog;
            // VideoClickListener mode 2 handles the toggle from both the checkbox and the row.
            VideoClickListener videoClickListener = new VideoClickListener(sheet3, 2, found);
            itemViewHolder.secondaryButton.setOnClickListener(videoClickListener);
            itemViewHolder.itemView.setOnClickListener(videoClickListener);
            return;
        }
        return;
            }
            default: {
        View view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue("itemView", view);
        // Type 0 here is the status row, which only exists at position 0.
        if (getItemViewType(position) == 0) {
            TextView textView = (TextView) view.findViewById(2131362174);
            PrivateActivity activity = (PrivateActivity) host;
            textView.setText(activity.getStatusMessage());
            TaskState currentTaskState = AppState.state;
            TaskState taskStatus = AppState.state;
            LinearProgressIndicator linearProgressIndicator2 = (LinearProgressIndicator) view.findViewById(R.id.task_progress);
            MaterialButton taskButton = (MaterialButton) view.findViewById(R.id.task_cancel_btn);
            Intrinsics.checkNotNull(linearProgressIndicator2);
            // The progress bar shows only while AppState holds a task; a cancelled task gets an
            // indeterminate bar and its progress value is not applied.
            linearProgressIndicator2.setVisibility(taskStatus != null ? 0 : 8);
            if (taskStatus != null) {
                linearProgressIndicator2.setIndeterminate(taskStatus.cancelled);
                if (!taskStatus.cancelled) {
                    linearProgressIndicator2.setProgressCompat(taskStatus.progress, true);
                }
                Intrinsics.checkNotNull(taskButton);
                taskButton.setVisibility(0);
                taskButton.setText(R.string.cd_cancel);
                // With a task running, the button cancels it through GenericClickListener mode 6,
                // which receives the task.
                taskButton.setOnClickListener(new GenericClickListener(6, taskStatus));
                return;
            }
            Intrinsics.checkNotNull(taskButton);
            // Without a task the button offers the update-key action through PrivateClickListener
            // mode 2, and is hidden in trash mode.
            taskButton.setVisibility(((PrivateActivity) host).trashMode ? 8 : 0);
            taskButton.setText(R.string.action_update_key);
            activity = (PrivateActivity) host;
            taskButton.setOnClickListener(new PrivateClickListener(activity, 2));
            return;
        }
        PrivateActivity activity2 = (PrivateActivity) host;
        // Positions are shifted back past the status row; with a message present, position 3 reads
        // visibleItems index 2.
        VaultEntry item3 = activity2.visibleItems.get(position - (activity2.getStatusMessage() != null ? 1 : 0));
        ((TextView) view.findViewById(R.id.title)).setText(item3.name);
        PrivateActivity activity3 = (PrivateActivity) host;
        // j2 stays -1 outside trash mode, which later selects the added date and host instead of
        // the days-left text.
        long j2 = -1;
        if (activity3.trashMode) {
            // Days left before a trashed item is purged (30-day retention)
            j2 = ((2592000000L + item3.trashedAt) - System.currentTimeMillis()) / 86400000;
            if (j2 < 0) {
                j2 = 0;
            }
        }
        TextView textView2 = (TextView) view.findViewById(R.id.subtitle);
        Context context2 = view.getContext();
        Intrinsics.checkNotNullExpressionValue("getContext(...)", context2);
        // durationMs is converted to seconds as a double, so 90500 ms becomes 90.5.
        TextPart boldItem = AppUtilsKt.boldItem(AppUtilsKt.formatDuration(item3.durationMs / 1000.0d));
        TextPart boldItem2 = AppUtilsKt.boldItem(AppUtilsKt.formatFileSize(item3.bytes));
        TextPart datePart;
        // In trash mode the date part becomes a plural days-left string; otherwise it is the added
        // date.
        if (j2 >= 0) {
            String quantityString2 = activity3.getResources().getQuantityString(R.plurals.trash_days_left, (int) j2, Integer.valueOf((int) j2));
            Intrinsics.checkNotNullExpressionValue("getQuantityString(...)", quantityString2);
            datePart = AppUtilsKt.plainItem(quantityString2);
        } else {
            datePart = AppUtilsKt.plainItem(AppUtilsKt.formatDate(item3.addedAt));
        }
        // The host part is filled only outside trash mode; in trash mode str stays empty, so the
        // last subtitle part is blank.
        if (j2 < 0) {
            str = item3.host;
            charSequence = str;
        }
        textView2.setText(AppUtilsKt.buildFormattedText(context2, boldItem, boldItem2, datePart, AppUtilsKt.plainItem(str)));
        // This separate image view holds the decoded thumbnail; the icon set on the thumb view
        // below is chosen by the MIME type of the item's extension.
        ImageView imageView = (ImageView) view.findViewById(2131362370);
        ((ImageView) view.findViewById(R.id.thumb)).setImageResource(StringUtils2.startsWith(VaultUtils.mimeForExtension(item3.ext), "audio/", false) ? 2131230865 : 2131230917);
        String id = item3.id;
        // The view is tagged with the item id before any decode is queued; ResultHandoffTask
        // receives the view together with the item and raw bytes.
        imageView.setTag(id);
        byte[] thumb = item3.thumb;
        // Items without thumbnail bytes hide the image view.
        if (thumb == null) {
            imageView.setVisibility(8);
        } else {
            // A cached bitmap for this id is shown at once; otherwise the view stays hidden while
            // the bytes are decoded on the activity's executor.
            Bitmap bitmap = (Bitmap) activity3.cache.get(id);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(0);
            } else {
                imageView.setVisibility(8);
                try {
                    // Any exception thrown by execute is ignored, leaving the view hidden.
                    activity3.executor.execute(new ResultHandoffTask(thumb, activity3, item3, imageView, 0));
                } catch (Exception unused) {
                }
            }
        }
        // Row tap uses PrivateItemClickListener mode 1 and the options button mode 2, both given
        // the same item.
        view.setOnClickListener(new PrivateItemClickListener(activity3, item3, 1));
        MaterialButton materialButton3 = (MaterialButton) view.findViewById(R.id.btn_media_menu);
        materialButton3.setContentDescription(activity3.getString(R.string.cd_options, item3.name));
        materialButton3.setOnClickListener(new PrivateItemClickListener(activity3, item3, 2));
        return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (kind) {
            case 0: {
        Intrinsics.checkNotNullParameter("parent", viewGroup);
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        // Inflation mirrors getItemViewType: 0 header, 1 active job, 3 empty banner, and any other
        // value, in practice 2, the saved-file layout.
        if (viewType != 0) {
            if (viewType != 1) {
                if (viewType == 3) {
                    View view = from.inflate(R.layout.item_download_empty, viewGroup, false);
                    // Every download row uses a SimpleViewHolder; onBindViewHolder finds child
                    // views through itemView itself.
                    return new SimpleViewHolder(view);
                }
                View view2 = from.inflate(R.layout.item_download_file, viewGroup, false);
                return new SimpleViewHolder(view2);
            }
            View view3 = from.inflate(R.layout.item_download_active, viewGroup, false);
            return new SimpleViewHolder(view3);
        }
        View view4 = from.inflate(R.layout.item_download_header, viewGroup, false);
        return new SimpleViewHolder(view4);
            }
            case 1: {
        Intrinsics.checkNotNullParameter("parent", viewGroup);
        View view5 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue("inflate(...)", view5);
        VideoSheetDialog videoSheetDialog = (VideoSheetDialog) host;
        // The video holder keeps the host dialog, which binding reads through holder.dialog.
        return new VideoViewHolder(videoSheetDialog, view5);
            }
            default: {
        Intrinsics.checkNotNullParameter("parent", viewGroup);
        // Type 0 inflates the status header and every other type a media row, matching
        // getItemViewType for the private list.
        View view6 = LayoutInflater.from(viewGroup.getContext()).inflate(viewType == 0 ? R.layout.item_private_header : R.layout.item_private_media, viewGroup, false);
        return new SimpleViewHolder(view6);
            }
        }
    }
}
