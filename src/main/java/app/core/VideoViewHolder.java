/*
 * Holds the views of one video row in a RecyclerView, so binding can set the thumbnail, texts,
 * download and cancel buttons and progress bar without repeated lookups. It also keeps the owning
 * VideoSheetDialog.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.quameren.android.R;

public final class VideoViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public final VideoSheetDialog dialog;
        public final ImageView thumbnail;
        public final TextView titleText;
        public final TextView subtitleText;
        public final TextView durationText;
        public final MaterialButton primaryButton;
        public final MaterialButton secondaryButton;
        public final LinearProgressIndicator progressBar;

        /**
         * All lookups run once here; any id missing from the row layout leaves its field null.
         */
        public VideoViewHolder(VideoSheetDialog dialog, View itemView) {
            super(itemView);
            this.dialog = dialog;
            thumbnail = itemView.findViewById(R.id.video_thumbnail);
            titleText = itemView.findViewById(R.id.video_title);
            subtitleText = itemView.findViewById(R.id.video_subtitle);
            durationText = itemView.findViewById(R.id.video_duration);
            // primaryButton is the download_button and secondaryButton is the cancel_button.
            primaryButton = itemView.findViewById(R.id.download_button);
            secondaryButton = itemView.findViewById(R.id.cancel_button);
            progressBar = itemView.findViewById(R.id.download_progress);
        }
    }
