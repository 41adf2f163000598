/*
 * Plays one vault entry, named by the "id" extra, full screen through MediaPlayer, which reads the
 * file through a ChunkedMediaSource wrapped around the reader from VaultManager.openVaultFile. The
 * TextureView's Surface and the player can appear in either order, so both onCreate and
 * onSurfaceTextureAvailable attach whichever exists. The prepared flag gates every player query,
 * because MediaPlayer calls before preparation are not valid. The main-thread handler runs the
 * delayed control hiding and progress updates, and onDestroy clears it, releases the player,
 * closes the reader and removes the lock listener that onCreate added. Playback position is
 * written back to the entry on pause through a background thread.
 */
package com.quameren.android;

import app.tasks.BackgroundTask;
import app.tasks.KeyRequest;

import app.callbacks.GestureTouchListener;
import app.callbacks.InsetsListener;
import app.callbacks.ProgressRunnable;

import app.core.VaultManager;
import app.core.ActionRunner;
import app.core.AppLockManager;
import app.core.AppUtilsKt;
import app.core.AudioFocusListener;
import app.core.ChunkedMediaSource;
import app.core.LayoutChangeListener;
import app.core.PlaybackCheckRunnable;
import app.core.PlaybackCompletionListener;
import app.core.PlayerControlsListener;
import app.core.PlayerErrorListener;
import app.core.PlayerGestureListener;
import app.core.PlayerPreparedListener;
import app.core.PlayerSeekListener;
import app.core.VideoSizeListener;

import app.vault.VaultEntry;
import app.vault.VaultFileReader;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;

@SuppressLint("ClickableViewAccessibility")
public final class PlayerActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    public VaultEntry item;
    public VaultFileReader source;
    public KeyRequest store;
    public MediaPlayer mediaPlayer;
    /**
     * Stays false until preparation finishes; play, pause, updateProgress and savePosition check
     * it before touching the player.
     */
    public boolean prepared;
    public TextureView textureView;
    public View controls;
    public MaterialButton playButton;
    public MaterialButton speedButton;
    public SeekBar seekBar;
    public Surface surface;
    /**
     * While true, updateProgress leaves the seek bar alone, so a thumb the user is dragging is not
     * pulled back to the playing position.
     */
    public boolean seeking;
    /**
     * The video's own pixel size; updateVideoSize does nothing until both values are positive.
     */
    public int videoWidth;
    public int videoHeight;
    public AudioFocusRequest audioFocusRequest;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PlaybackCheckRunnable hideControlsTask = new PlaybackCheckRunnable(this, 1);
    public final ProgressRunnable progressTask = new ProgressRunnable(3, this);
    /**
     * Cycled through by speedIndex, starting at 1×; after 2× the list continues with 0.75×.
     */
    public static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f, 0.75f};
    public int speedIndex;
    public TextView timeNow, timeTotal;
    /**
     * Added to AppLockManager.lockListeners in onCreate and removed in onDestroy, so the shared
     * list does not keep a destroyed activity.
     */
    public final ActionRunner stateListener = new ActionRunner(1, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileId = getIntent().getStringExtra("id");
        VaultEntry file = fileId != null ? VaultManager.getEntry(fileId) : null;
        // With no id, or an id that matches no entry, the activity closes before any view or
        // player exists.
        if (file == null) { finish(); return; }
        item = file;
        store = VaultManager.getVaultInfo(this);
        // Keeps the screen on and hides the system bars; a swipe shows them briefly and they hide
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        setContentView(R.layout.activity_player);
        textureView = findViewById(R.id.surface);
        controls = findViewById(R.id.controls);
        playButton = findViewById(R.id.btn_play);
        seekBar = findViewById(R.id.seek);
        timeNow = findViewById(R.id.time_now);
        timeTotal = findViewById(R.id.time_total);
        speedButton = findViewById(R.id.btn_speed);
        TextView title = findViewById(R.id.player_title);
        title.setText(file.name);
        View topBar = findViewById(R.id.player_top);
        // For an entry whose width is 0, the title bar starts visible and setControlsVisible later
        // shows it opposite to the controls.
        topBar.setVisibility(file.width == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_rew).setOnClickListener(new PlayerControlsListener(this, 0));
        playButton.setOnClickListener(new PlayerControlsListener(this, 1));
        speedButton.setOnClickListener(new PlayerControlsListener(this, 2));
        updateSpeedLabel();
        View root = findViewById(R.id.root);
        ViewCompat.setOnApplyWindowInsetsListener(root, new InsetsListener(4, this));
        root.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
        GestureDetector gestures = new GestureDetector(this,
                new PlayerGestureListener(this, root));
        GestureTouchListener gesture = new GestureTouchListener(2, gestures);
        View stage = findViewById(R.id.stage);
        stage.setOnTouchListener(gesture);
        stage.setContentDescription(getString(R.string.player_content_description));
        stage.setOnClickListener(new PlayerControlsListener(this, 3));
        // The controls share the stage's gesture listener, so gestures still register when they
        // start on the controls.
        controls.setOnTouchListener(gesture);
        seekBar.setOnSeekBarChangeListener(new PlayerSeekListener(this));
        textureView.setSurfaceTextureListener(this);
        AppLockManager.lockListeners.add(stateListener);
        try {
            source = VaultManager.openVaultFile(file);
            MediaPlayer player = mediaPlayer = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            player.setDataSource(new ChunkedMediaSource(source));
            player.setOnPreparedListener(new PlayerPreparedListener(this, file));
            player.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            player.setOnCompletionListener(new PlaybackCompletionListener(this));
            player.setOnErrorListener(new PlayerErrorListener(this));
            // If the texture became available first, its Surface is attached here; otherwise
            // onSurfaceTextureAvailable attaches it later.
            if (surface != null) {
                player.setSurface(surface);
            }
            // Preparation runs asynchronously, and PlayerPreparedListener is called when it
            // completes.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the file or setting up the player shows a toast and
            // finishes, and onDestroy then releases whatever was already created.
            Toast.makeText(this, R.string.player_open_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // A null token removes every pending callback and message, so neither the hide task nor
        // the progress task runs after destruction.
        handler.removeCallbacksAndMessages(null);
        AppLockManager.lockListeners.remove(stateListener);
        if (audioFocusRequest != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(audioFocusRequest);
        }
        try {
            // The player is released before the reader it streams from is closed, and errors in
            // either step are ignored so teardown carries on.
            if (mediaPlayer != null) mediaPlayer.release();
        } catch (Exception ignored) {}
        mediaPlayer = null;
        try {
            if (source != null) source.close();
        } catch (Exception ignored) {}
        source = null;
        if (surface != null) surface.release();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
            pause();
        }
        // Passing null saves the current position, but only if the player is prepared.
        savePosition(null);
        handler.removeCallbacks(progressTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (prepared) {
            // Progress updates, stopped in onPause, restart only once the player is prepared.
            handler.post(progressTask);
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(android.graphics.SurfaceTexture texture, int w, int h) {
        surface = new Surface(texture);
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            player.setSurface(surface);
        }
        if (prepared && player != null) {
            // Seeking to the current position makes the player draw a frame onto the new surface
            // without starting playback.
            player.seekTo(player.getCurrentPosition());
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture t, int w, int h) {}

    @Override
    public final boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture texture) {
        try {
            if (mediaPlayer != null) {
                // Detaching the player first keeps it from rendering into a surface that is about
                // to be released.
                mediaPlayer.setSurface(null);
            }
        } catch (Exception ignored) {}
        if (surface != null) {
            surface.release();
        }
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(android.graphics.SurfaceTexture texture) {}

    public final void play() {
        MediaPlayer player = mediaPlayer;
        // Without a player, or before preparation, play does nothing and the button keeps its
        // icon.
        if (player == null || !prepared) return;
        // The first play builds the focus request and later plays ask with it again, so
        // onDestroy abandons the only one.
        AudioFocusRequest focus = audioFocusRequest != null ? audioFocusRequest : (audioFocusRequest = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(new AudioFocusListener(this)).build());
        getSystemService(AudioManager.class).requestAudioFocus(focus);
        player.start();
        updatePlayButton();
        scheduleHide();
    }

    public final void pause() {
        MediaPlayer player = mediaPlayer;
        // Even when nothing is playing, the button is refreshed and the controls are shown, which
        // restarts the hide countdown.
        if (player != null && prepared && player.isPlaying()) player.pause();
        updatePlayButton();
        setControlsVisible(true);
    }

    public final void updatePlayButton() {
        MediaPlayer player = mediaPlayer;
        boolean playing = player != null && prepared && player.isPlaying();
        playButton.setIconResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        playButton.setContentDescription(getString(playing
                ? R.string.player_pause_content_description
                : R.string.player_play_content_description));
    }

    public final void scheduleHide() {
        // Removing before posting keeps at most one pending hide, so each call restarts the full
        // 3500 ms delay.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3500);
    }

    public final void setControlsVisible(boolean show) {
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
        // The top bar is shown only while the controls are hidden.
        if (item != null && item.width == 0) {
            View top = findViewById(R.id.player_top);
            top.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        // Any pending hide is cancelled; a new one is scheduled only when showing, so hidden
        // controls stay hidden.
        handler.removeCallbacks(hideControlsTask);
        if (show) {
            updateProgress();
            scheduleHide();
        }
    }


    public final void updateProgress() {
        MediaPlayer player = mediaPlayer;
        if (player == null || !prepared || seeking) return;
        int now = player.getCurrentPosition();
        seekBar.setProgress(now);
        timeNow.setText(formatTime(now));
    }

    public final void updateSpeedLabel() {
        float speed = SPEEDS[speedIndex];
        // Whole speeds drop the decimal: 1.0 becomes "1×" and 2.0 becomes "2×", while 1.25 stays
        // "1.25×".
        String text = (speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed)) + "×";
        speedButton.setText(text);
        speedButton.setContentDescription(getString(R.string.player_speed_content_description, text));
    }

    public static String formatTime(long ms) {
        // The milliseconds are converted to fractional seconds, so 90500 ms is passed as 90.5, and
        // an empty result falls back to "00:00".
        String formatted = AppUtilsKt.formatDuration(ms / 1000.0);
        return formatted.isEmpty() ? "00:00" : formatted;
    }

    public final void savePosition(Integer posMs) {
        VaultEntry current = item;
        KeyRequest vault = store;
        if (current == null || vault == null) return;
        MediaPlayer player = mediaPlayer;
        int at;
        // An explicit position takes priority; otherwise the live position is used only when the
        // player is prepared, and with neither nothing is saved.
        if (posMs != null) {
            at = posMs;
        } else if (player != null && prepared) {
            at = player.getCurrentPosition();
        } else {
            return;
        }
        // item is replaced by the updated copy, so later saves and reads start from the latest
        // position.
        item = VaultEntry.copyWith(current, null, null, 0, at, 0, 3583);
        // The write runs on a thread named "vh-position" so that onPause does not block the UI
        // thread.
        new Thread(new BackgroundTask(vault, 5, item), "vh-position").start();
    }

    public final void updateVideoSize() {
        if (videoWidth <= 0 || videoHeight <= 0) return;
        View root = findViewById(R.id.root);
        int viewW = root.getWidth(), viewH = root.getHeight();
        if (viewW == 0 || viewH == 0) return;
        // The smaller ratio fits the whole video inside the root while keeping its aspect; for
        // example, a 1080×1920 root and a 1920×1080 video give scale 0.5625 and a 1080×607 view.
        float scale = Math.min((float) viewW / videoWidth, (float) viewH / videoHeight);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (videoWidth * scale),
                (int) (videoHeight * scale),
                Gravity.CENTER);
        ViewGroup.LayoutParams current = textureView.getLayoutParams();
        // New layout params are set only when the size differs, so an unchanged size requests no
        // extra layout pass.
        if (current.width != lp.width || current.height != lp.height) {
            textureView.setLayoutParams(lp);
        }
    }

    public final int dpToPx(int dp) {
        // Scales by display density and truncates; for example, 16 dp at density 2.75 gives 44 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
