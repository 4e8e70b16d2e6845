/*
 * Runs background playback of one album at a time on two MediaPlayers that take turns: while one
 * plays, the other is loaded with the next track shortly before the end and chained with
 * setNextMediaPlayer, and setCurrentTrack later swaps their roles. Positions are album-wide in the
 * static CurrentAlbum, computed as the summed lengths of earlier counted tracks
 * (currentAlbumPosIndent) plus the player's own position, and CurrentAlbum is saved to shared
 * preferences so a restart can resume. Commands arrive either as start intents carrying a bundle
 * under a CMD_ key or as broadcasts from the notification buttons. State goes out as ACTION_
 * broadcasts built by sendAction, and a one-second timer drives position updates, preloading and
 * notification refreshes. Audio focus changes, phone calls and headset unplugging pause playback,
 * and each player has its own equalizer and bass boost.
 */
package com.homework.mixes;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.homework.musiclib.MusicAlbum;
import com.homework.musiclib.MusicLibrary;
import com.homework.musiclib.MusicMix;
import com.homework.musiclib.MusicTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Both players report to the same onPrepared, onCompletion and onError, which act on the player
 * passed in; the library callbacks are empty.
 */
public class ServicePlayer extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MusicLibrary.MusicLibraryCallbacks {

    /**
     * ACTION_ constants are broadcast by sendAction to report state; each broadcast carries
     * EXTRA_ALBUM_KEY and, when an album is set, EXTRA_ALBUM_POS.
     */
    public static final String ACTION_ALBUM_GET = "com.homework.mixes.action.album.get";
    public static final String ACTION_ALBUM_SET = "com.homework.mixes.action.album.set";
    public static final String ACTION_ALBUM_POSITION = "com.homework.mixes.action.album.position";
    public static final String ACTION_PAUSED = "com.homework.mixes.action.album.paused";
    public static final String ACTION_PLAYED = "com.homework.mixes.action.album.played";
    public static final String ACTION_PAUSE = "com.homework.mixes.action.album.pause";
    public static final String ACTION_PLAY = "com.homework.mixes.action.album.play";
    public static final String ACTION_LOOP = "com.homework.mixes.action.album.loop";
    public static final String ACTION_EQ = "com.homework.mixes.action.album.eq";

    /**
     * CMD_ constants name commands: onStartCommand looks for a bundle extra under one of these
     * names, and CMD_PAUSE, CMD_STEP_BACKWARD and CMD_STEP_FORWARD are also sent as broadcast
     * actions by the notification buttons.
     */
    public static final String CMD_ALBUM_GET = "cmd.track.get";
    public static final String CMD_ALBUM_SET = "cmd.track.set";
    public static final String CMD_ALBUM_DELETE = "cmd.track.delete";
    public static final String CMD_PLAY = "cmd.track.play";
    public static final String CMD_PAUSE = "cmd.track.pause";
    public static final String CMD_LOOP = "cmd.track.loop";
    public static final String CMD_EQ = "cmd.track.eq";
    public static final String CMD_STEP_BACKWARD = "cmd.track.step.backward";
    public static final String CMD_STEP_FORWARD = "cmd.track.step.forward";
    public static final String CMD_TRACK_PREV = "cmd.track.prev";
    public static final String CMD_TRACK_NEXT = "cmd.track.next";

    /**
     * Service-level commands: refresh the lock-screen cover, reapply the excluded-track list, and
     * show or drop the foreground notification.
     */
    public static final String CMD_COVER_UPDATE = "cmd.service.cover.update";
    public static final String CMD_EXCLUDED_UPDATE = "cmd.service.excluded.update";
    public static final String CMD_FOREGROUND_SET = "cmd.service.foreground.set";
    public static final String CMD_FOREGROUND_CLEAR = "cmd.service.foreground.clear";

    /**
     * Extras read from CMD_ bundles or written to ACTION_ broadcasts; EXTRA_ALBUM_EQ means
     * reset-to-default on input and not-normal on output.
     */
    public static final String EXTRA_ALBUM_KEY = "extra.album.key";
    public static final String EXTRA_ALBUM_POS = "extra.album.position";
    public static final String EXTRA_ALBUM_LOOP = "extra.album.loop";
    public static final String EXTRA_ALBUM_EQ = "extra.album.eq.mode";
    public static final String EXTRA_ALBUM_IS_PODCAST = "extra.album.ispodcast";
    public static final String EXTRA_ALBUM_IS_PLAYING = "extra.album.isplaying";
    public static final String EXTRA_TRACK_CURRENT_ERROR = "extra.track.current.error";

    /**
     * Period of timerPosition in milliseconds.
     */
    private static final int PLAYER_TIMER_STEP = 1000;
    /**
     * Seek steps in milliseconds, zero until setRewindSteps picks them for the current album type.
     */
    public static int PLAYER_SEEK_STEP_BACKWARD;
    public static int PLAYER_SEEK_STEP_FORWARD;
    private static int PLAYER_SEEK_STEP_BACKWARD_LONG;
    private static int PLAYER_SEEK_STEP_FORWARD_LONG;
    /**
     * Stepping back within the first 2000 ms of a track moves the album position back instead of
     * seeking inside the track.
     */
    private static final int PLAYER_STEP_BACKWARD_INDENT_MIN = 2000;
    /**
     * Remaining time in ms below which a position tick preloads the next track; at twice the tick
     * period, it spans two ticks.
     */
    private static final int PLAYER_PRELOAD_NEXT_TRACK = 2000;
    private static final int NOTIFICATION_ID = 11400547;

    public static final int EQ_NORMAL = 0;
    public static final int EQ_BASS = 1;
    public static final int EQ_SPEECH = 2;
    /**
     * Preset indexes are looked up by name on eq0 in initMediaPlayers and reused for eq1; -1 means
     * no preset of that name was found, and setEq then skips it.
     */
    private static short EQ_PRESET_NORMAL_INDEX = -1;
    private static short EQ_PRESET_FLAT_INDEX = -1;
    private static final String EQ_PRESET_NORMAL = "Normal";
    private static final String EQ_PRESET_FLAT = "Flat";
    /**
     * Equalizer.getBand takes milliHertz, so these select the bands holding 60 Hz, 1 kHz and 5
     * kHz.
     */
    private static final int EQ_FREQ_BASS_HIGH = 1000000;
    private static final int EQ_FREQ_BASS_LOW = 60000;
    /**
     * Gains are fractions of the equalizer's maximum band level; with a maximum of 1500, the bass
     * fallback sets 750 and 300.
     */
    private static final double EQ_FREQ_BASS_LOW_GAIN_PERCENT = 0.5;
    private static final double EQ_FREQ_BASS_HIGH_GAIN_PERCENT = 0.2;
    private static final int EQ_FREQ_SPEECH_HIGH = 5000000;
    private static final int EQ_FREQ_SPEECH_LOW = EQ_FREQ_BASS_HIGH;
    private static final double EQ_FREQ_SPEECH_HIGH_GAIN_PERCENT = 0.45;
    private static final double EQ_FREQ_SPEECH_LOW_GAIN_PERCENT = 0.25;
    /**
     * Bass boost strengths on BassBoost's 0 to 1000 scale: a mild default and a strong setting for
     * EQ_BASS.
     */
    private static final short BASSBOOST_DEFAULT = 100;
    private static final short BASSBOOST_ENABLE = 700;

    /**
     * currentAlbum is the library object for CurrentAlbum.KeyAlbum; currentTrack is the track set
     * on the current player.
     */
    private MusicAlbum currentAlbum;
    private MusicTrack currentTrack;
    /**
     * Track already loaded on the idle player and chained after the current one; setCurrentTrack
     * adopts it during the hand-off and then clears it.
     */
    private MusicTrack preloadedTrack;
    /**
     * Static, so it stays true for the process; onStartCommand ignores intents until onCreate has
     * finished setup.
     */
    private static Boolean isInit = false;
    private final String TAG = getClass().toString();
    /**
     * The two players take turns; currentPlayerIndex chooses the one getMP returns, and changeMP
     * flips it.
     */
    private MediaPlayer player0, player1;
    /**
     * currentEQIndex chooses which player's effects getBB and getEQ use; setCurrentTrack brings it
     * in line with currentPlayerIndex.
     */
    private byte currentPlayerIndex = 0, currentEQIndex = 0;
    private Timer timer, timerPosition;
    /**
     * Monitor that getMP waits on while loadTrack holds isCurrentMPavailable false.
     */
    private Object syncTokenMP;
    private BassBoost boost0, boost1;
    private Equalizer eq0, eq1;
    private AudioManager am;
    /**
     * isPause gates the position broadcasts and is set by sendAction from ACTION_PLAY and
     * ACTION_PAUSE. isTempPause marks a pause from a call or transient focus loss that a focus
     * gain should resume. isSmoothPlayPauseComplete is false while a fade task runs.
     */
    private boolean isPause = true, isTempPause = false, isSmoothPlayPauseComplete = true;
    private Context context;
    /**
     * Album position where the current track starts, from setCurrentAlbumPosIndent; album position
     * minus this gives the player position.
     */
    private int currentAlbumPosIndent = 0;
    /**
     * True while startForeground is in effect, so ticks and fades refresh the notification only
     * then.
     */
    private boolean isServiceForeground = false;
    private TimerTask taskSendServiceForeground;
    private TimerTask taskSendServiceBackground;
    private ComponentName mMediaButtonReceiverComponent;
    private RemoteControlClientCompat mRemoteControlClientCompat;
    /**
     * isCurrentMPavailable is false during loadTrack and makes getMP block; isCurrentMPready says
     * whether the last load succeeded.
     */
    private boolean isCurrentMPavailable = true;
    private boolean isCurrentMPready = false;

    /**
     * A transient loss pauses and marks the pause temporary, a gain resumes only such a pause, and
     * a permanent loss releases media buttons and focus and then pauses.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (getMP().isPlaying()) {
                    trackPause(true);
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.i(TAG, "AUDIOFOCUS_GAIN, isTempPause = " + isTempPause);
                if (isTempPause) {
                    isTempPause = false;
                    // Player position is the album position minus the track's start; for example,
                    // a track starting at 180000 with LastPosition 200000 resumes 20000 ms in. If
                    // that is at or past the end, trackPlay returns false and the next track is
                    // taken.
                    if (!trackPlay(CurrentAlbum.LastPosition - currentAlbumPosIndent))
                        trackNextOrReplay(false);
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.i(TAG, "AUDIOFOCUS_LOSS");
                // Lock-screen and headset buttons stop reaching the service here;
                // setLockScreenControls with showNext true registers them again when an album or
                // track is set.
                RemoteControlHelper.unregisterRemoteControlClient(am, mRemoteControlClientCompat);
                am.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
                am.abandonAudioFocus(this);
                if (getMP().isPlaying()) {
                    // The no-argument trackPause clears isTempPause, so a later focus gain does
                    // not resume.
                    trackPause();
                }
            }
        }
    };


    /**
     * Receives notification button broadcasts and headset plug events; it is registered in
     * onCreate with intentfilterSystemActions and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiverSystemActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receiverSystemActions, action = " + action);

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Headset plug state 0 means unplugged; the -1 default keeps a missing extra from
                // pausing.
                int state = intent.getIntExtra("state", -1);
                if (state == 0) {
                    if (getMP().isPlaying()) {
                        trackPause();
                    }
                }
            }
            else if (CMD_PAUSE.equals(action)) {
                if (getMP().isPlaying()) {
                    // A press during a fade is ignored, so a second tap cannot start a pause on
                    // top of one in progress.
                    if (isSmoothPlayPauseComplete)
                        trackPause();
                }
                else {
                    // Not playing: resume at the saved position. With replay true,
                    // trackNextOrReplay restarts the album from 0 at its very end even without
                    // looping.
                    if (!trackPlay(CurrentAlbum.LastPosition - currentAlbumPosIndent))
                        trackNextOrReplay(true); // next if available or replay
                }
            }
            else if (CMD_STEP_BACKWARD.equals(action)) {
                trackStepBackward(false);
            }
            else if (CMD_STEP_FORWARD.equals(action)) {
                trackStepForward(false);
            }
        }
    };

    /**
     * Pauses with the temporary flag for a ringing or active call. When the line goes idle after
     * such a pause, it asks for audio focus again; resuming is left to afChangeListener's
     * AUDIOFOCUS_GAIN branch, which clears isTempPause.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.d(TAG, "onCallStateChanged " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (isTempPause)
                        getAudioFocus();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (getMP().isPlaying())
                        trackPause(true);
                    break;
                default: break;
            }
        }
    };

    /**
     * Started, not bound: returns null, so clients reach the service only through start intents
     * and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up both players, their effects, the position timer, phone listening and the broadcast
     * receiver before marking the service ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Music service started onCreate()");
        this.context = getApplicationContext();
        // Registers for library callbacks; onDestroy removes the listener.
        MusicLibrary.getInstance(context).addListener(this);
        player0 = new MediaPlayer();
        player1 = new MediaPlayer();
        syncTokenMP = new Object();
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        timer = new Timer();
        // Needs context and both players set above, since it sets the wake mode and attaches
        // effects to the players' audio sessions.
        initMediaPlayers();

        // Broadcast the playback position every second while playing
        timerPosition = new Timer();
        // This runs on its own Timer, apart from timer. It fires every 1000 ms from the start and
        // broadcasts the position only while playing.
        timerPosition.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!isPause)
                        sendAction(ACTION_ALBUM_POSITION);
                }
                catch (IllegalStateException ex) {
                    // Reset keeps the player's listeners, wake lock and effects.
                    Log.e(TAG, "Reset player in timer task");
                    if (currentPlayerIndex == 0)
                        player0.reset();
                    else
                        player1.reset();
                }
            }
        }, 0, PLAYER_TIMER_STEP);

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Call state changes go to phoneStateListener until onDestroy passes LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        registerReceiver(receiverSystemActions, intentfilterSystemActions());

        isInit = true;
    }

    /**
     * Each start intent carries one command as a bundle extra named by a CMD_ constant; the
     * branches are checked in order and only the first match runs. Every path returns
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        if (!isInit)
            return START_NOT_STICKY;

        // A null intent restores the last saved album and seeks to its saved position without
        // playing; a saved key the library no longer has is cleared.
        if (intent == null) {
            Log.d(TAG, "onStartCommand, Intent = null, load last track");
            CurrentAlbum.loadAlbum(context);
            if (!CurrentAlbum.KeyAlbum.isEmpty()) {
                if (MusicLibrary.getInstance(context).getAlbumByKey(CurrentAlbum.KeyAlbum) != null) {
                    setAlbum(CurrentAlbum.KeyAlbum, true);
                    setCurrentTrack(false);
                }
                else
                    CurrentAlbum.KeyAlbum = "";
            }
        }
        else if (intent.getBundleExtra(CMD_ALBUM_SET) != null) {
            // A non-empty key starts that album from the beginning and plays it; an empty or
            // missing key resets the player, clears the saved album and reports that there is
            // none.
            Log.d(TAG, "onStartCommand - CMD_ALBUM_SET");
            String key = intent.getBundleExtra(CMD_ALBUM_SET).getString(EXTRA_ALBUM_KEY);
            if (key != null && !key.isEmpty()) {
                setAlbum(key, false);
                // Zeroing LastPosition before setCurrentTrack makes it load the album's first
                // track and compute the indent for it.
                CurrentAlbum.LastPosition = 0;
                setCurrentTrack(true);
            }
            else {
                getMP().reset();
                CurrentAlbum.KeyAlbum = "";
                CurrentAlbum.saveAlbum(context);
                sendAction(ACTION_ALBUM_GET);
            }
        }
        else if (intent.getBundleExtra(CMD_ALBUM_GET) != null) {
            // Answers a request for current state: it first loads the saved album if none is in
            // memory, and drops a key the library no longer knows before broadcasting
            // ACTION_ALBUM_GET.
            Log.d(TAG, "onStartCommand - CMD_ALBUM_GET");
            if (CurrentAlbum.KeyAlbum.isEmpty()) {
                Log.d(TAG, "loadAlbum");
                CurrentAlbum.loadAlbum(context);
                if (!CurrentAlbum.KeyAlbum.isEmpty()) {
                    if (MusicLibrary.getInstance(context).getAlbumByKey(CurrentAlbum.KeyAlbum) == null) {
                        CurrentAlbum.KeyAlbum = "";
                        CurrentAlbum.saveAlbum(context);
                        sendAction(ACTION_ALBUM_GET);
                        // Returns early because the ACTION_ALBUM_GET for the missing album has
                        // just been sent.
                        return START_NOT_STICKY;
                    }
                    else {
                        setAlbum(CurrentAlbum.KeyAlbum, true);
                        setCurrentTrack(false);
                    }
                }
            }
            // Checked again for an album already in memory, which may have left the library since
            // it was set.
            if (MusicLibrary.getInstance(context).getAlbumByKey(CurrentAlbum.KeyAlbum) == null) {
                CurrentAlbum.KeyAlbum = "";
                if (getMP().isPlaying())
                    trackPause();
            }
            sendAction(ACTION_ALBUM_GET);
        }

        else if (intent.getBundleExtra(CMD_ALBUM_DELETE) != null) {
            // Deleting the current album pauses and forgets it; the saved key becomes empty, so a
            // restart does not restore it.
            trackPause();
            CurrentAlbum.KeyAlbum = "";
            CurrentAlbum.saveAlbum(context);
        }
        else if (intent.getBundleExtra(CMD_PLAY) != null) {
            // EXTRA_ALBUM_POS is an album-wide position from the client.
            int position = intent.getBundleExtra(CMD_PLAY).getInt(EXTRA_ALBUM_POS);
            MusicTrack track = currentAlbum.getTrackByPosition(position);
            if (track != null) {
                // Same track already loaded and ready: seek within it rather than reload.
                if (track.equals(currentTrack) && isCurrentMPready) {
                    if (!isTrackEnds()) {
                        if (!trackPlay(position - currentAlbumPosIndent))
                            trackNextOrReplay(false);
                    }
                    else {
                        // At the track's end, a request for the album's last position moves on or
                        // replays; any other position seeks back into the track.
                        if (position == CurrentAlbum.Duration - 1)
                            trackNextOrReplay(true);
                        else
                            trackPlay(position - currentAlbumPosIndent);
                    }
                }
                else {
                    // Different track: storing the position first makes setCurrentTrack load the
                    // track that holds it and start playing there.
                    CurrentAlbum.LastPosition = position;
                    setCurrentTrack(true);
                }
            }
        } else if (intent.getBundleExtra(CMD_PAUSE) != null) {
            // Play/pause toggle: after a failed load it retries loading and playing; otherwise it
            // acts as the broadcast handler does.
            if (!isCurrentMPready)
                setCurrentTrack(true); // Try to load track again
            else if (getMP().isPlaying()) {
                if (isSmoothPlayPauseComplete)
                    trackPause();
            }
            else {
                if (!trackPlay(CurrentAlbum.LastPosition - currentAlbumPosIndent))
                    trackNextOrReplay(true); // next if available or replay
            }
        }
        else if (intent.getBundleExtra(CMD_LOOP) != null) {
            // Toggles looping, which trackNextOrReplay and setPreloadTrack read at the last track.
            trackLoop(!CurrentAlbum.isLoop);
        }
        else if (intent.getBundleExtra(CMD_EQ) != null) {
            // The flag selects a reset to the album default (speech for podcasts, normal
            // otherwise); without it, the mode toggles through trackEqSwitcher.
            Boolean resetToDefault = intent.getBundleExtra(CMD_EQ).getBoolean(EXTRA_ALBUM_EQ, false);
            if (resetToDefault) {
                if (currentAlbum != null)
                    CurrentAlbum.EQ = currentAlbum.isPodcast ? EQ_SPEECH : EQ_NORMAL;
                setEq(CurrentAlbum.EQ);
                setRewindSteps();
            }
            else
                trackEqSwitcher();
        }
        else if (intent.getBundleExtra(CMD_STEP_BACKWARD) != null) {
            trackStepBackward(false);
        }
        else if (intent.getBundleExtra(CMD_STEP_FORWARD) != null) {
            trackStepForward(false);
        }
        else if (intent.getBundleExtra(CMD_TRACK_PREV) != null) {
            trackStepBackward(true);
        }
        else if (intent.getBundleExtra(CMD_TRACK_NEXT) != null) {
            trackStepForward(true);
        }
        else if (intent.getBundleExtra(CMD_COVER_UPDATE) != null) {
            // Reloads the cover and metadata on the lock screen.
            setLockScreenControls(true, true);
        }
        else if (intent.getBundleExtra(CMD_EXCLUDED_UPDATE) != null) {
            // Re-reads the excluded tracks and album duration, then reports the new state.
            updateAlbum();
            sendAction(ACTION_ALBUM_GET);
        }
        else if (intent.getBundleExtra(CMD_FOREGROUND_SET) != null) {
            // Only while playing: after a 500 ms delay the service goes foreground with its
            // notification. The task is kept so that CMD_FOREGROUND_CLEAR can cancel it if it has
            // not run yet.
            if (getMP().isPlaying()) {
                taskSendServiceForeground = new TimerTask() {
                    @Override
                    public void run() {
                        setServiceForeground(true);
                    }
                };
                timer.schedule(taskSendServiceForeground, 500);
            }
        }
        else if (intent.getBundleExtra(CMD_FOREGROUND_CLEAR) != null) {
            // Leaving the foreground also cancels a pending delayed switch to foreground.
            if (isServiceForeground)
                setServiceForeground(false);
            if (taskSendServiceForeground != null)
                taskSendServiceForeground.cancel();
        }

        else if (intent.getBundleExtra(Intent.ACTION_HEADSET_PLUG) != null) {
            Log.d(TAG, "ACTION_HEADSET_PLUG");
            // Here the state comes as an int extra on the start intent; the default of 1 means a
            // missing extra does not pause, while 0 pauses.
            int state = intent.getIntExtra("state", 1);
            switch (state) {
                case 0:
                    trackPause();
                    break;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Drops the notification two minutes (120000 ms) after playback stops, unless
     * setServiceForeground cancels the task first.
     */
    private void clearServiceForegroundDelayed() {
        taskSendServiceBackground = new TimerTask() {
            @Override
            public void run() {
                setServiceForeground(false);
            }
        };
        timer.schedule(taskSendServiceBackground, 1000 * 60 * 2);
    }

    /**
     * Returns true when the top running task belongs to another package; a SecurityException from
     * getRunningTasks, or an empty task list, gives false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Cancels any pending delayed drop before showing or removing the notification, and always
     * passes the playing state, so the pause icon is shown.
     */
    private void setServiceForeground(Boolean foreground) {
        if (taskSendServiceBackground != null)
            taskSendServiceBackground.cancel();
        setServiceForegroundExtra(foreground, true);
    }

    /**
     * Builds the player notification from a compact and an expanded RemoteViews layout; isPlaying
     * only chooses between the play and pause icons. It reads the saved album from the library and
     * also currentAlbum, so both must be set before foreground is requested.
     */
    private void setServiceForegroundExtra(Boolean foreground, boolean isPlaying) {
        isServiceForeground = foreground;
        if (foreground) {
            Intent intent = new Intent(this, ActivityMain.class);
            PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);

            MusicAlbum album =
                    MusicLibrary.getInstance(context).getAlbumByKey(CurrentAlbum.KeyAlbum);
            String artist;
            // Albums with no album artist fall back to the current track's artist; mixes show the
            // album title, and other albums show the track title.
            if (album.getData().Artist.isEmpty())
                artist = album.getTrackByPosition(CurrentAlbum.LastPosition).getArtist();
            else
                artist = album.getData().Artist;

            String title;
            if (album.getClass() == MusicMix.class)
                title = album.getTitle();
            else
                title = album.getTrackByPosition(CurrentAlbum.LastPosition).getTitle();

            RemoteViews notifPlayer =
                    new RemoteViews(getPackageName(), R.layout.notification_player);
            RemoteViews notifPlayerBig =
                    new RemoteViews(getPackageName(), R.layout.notification_player_big);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContent(notifPlayer)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendIntent)
                    .setSmallIcon(R.drawable.ic_notification_wave);

            notifPlayer.setTextViewText(R.id.textNotifTitle, title);
            notifPlayer.setTextViewText(R.id.textNotifArtist, artist);
            notifPlayerBig.setTextViewText(R.id.textNotifTitle, title);
            notifPlayerBig.setTextViewText(R.id.textNotifArtist, artist);
            notifPlayer.setViewVisibility(R.id.textNotifArtist, artist.isEmpty() ? View.GONE : View.VISIBLE);
            notifPlayerBig.setViewVisibility(R.id.textNotifArtist, artist.isEmpty() ? View.GONE : View.VISIBLE);
            notifPlayerBig.setOnClickPendingIntent(R.id.layoutNotifPlayerPanel, null);

            // The buttons broadcast the same CMD_ actions that receiverSystemActions listens for,
            // so presses reach the service without a start intent. All three use request code 0,
            // and their different actions keep the PendingIntents apart.
            Intent playIntent = new Intent(CMD_PAUSE);
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(this, 0, playIntent, 0);
            notifPlayer.setOnClickPendingIntent(R.id.btnNotifPlayPause, pendingPlayIntent);
            notifPlayerBig.setOnClickPendingIntent(R.id.btnNotifPlayPause, pendingPlayIntent);

            Intent backIntent = new Intent(CMD_STEP_BACKWARD);
            PendingIntent pendingBackIntent = PendingIntent.getBroadcast(this, 0, backIntent, 0);
            notifPlayerBig.setOnClickPendingIntent(R.id.btnNotifRewindBack, pendingBackIntent);

            Intent fwdIntent = new Intent(CMD_STEP_FORWARD);
            PendingIntent pendingFwdIntent = PendingIntent.getBroadcast(this, 0, fwdIntent, 0);
            notifPlayerBig.setOnClickPendingIntent(R.id.btnNotifRewindFwd, pendingFwdIntent);

            // Progress is the album position against the album length, with the maximum at
            // Duration - 1 so the final position fills the bar.
            notifPlayer.setProgressBar(R.id.progressTrack,
                    currentAlbum.getDuration() - 1, CurrentAlbum.LastPosition, false);
            notifPlayerBig.setProgressBar(R.id.progressTrack,
                    currentAlbum.getDuration() - 1, CurrentAlbum.LastPosition, false);
            notifPlayer.setImageViewResource(R.id.btnNotifPlayPause,
                    isPlaying ? R.drawable.ic_action_pause_mini :
                            R.drawable.ic_action_play_mini);
            notifPlayerBig.setImageViewResource(R.id.btnNotifPlayPause,
                    isPlaying ? R.drawable.ic_action_pause_mini :
                            R.drawable.ic_action_play_mini);
            // Forward is hidden only at the last position of the album's last track, where a step
            // has nowhere to go.
            notifPlayerBig.setViewVisibility(R.id.btnNotifRewindFwd,
                    (currentAlbum.getTrackByPosition(CurrentAlbum.LastPosition).
                            isEqual(currentAlbum.getTrackByIndex(
                                    currentAlbum.getLastTrackIndex())) &&
                            CurrentAlbum.LastPosition == currentAlbum.getDuration() - 1) ? View.GONE :
                            View.VISIBLE);

            // From API level 23 the builder attaches the expanded layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder.setCustomBigContentView(notifPlayerBig);
            Notification notification = builder.build();
            // Older releases get the expanded layout by setting the public field directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                notification.bigContentView = notifPlayerBig;
            // Uses a fixed notification id, so repeated calls replace the same notification;
            // stopForeground(true) also removes it.
            startForeground(NOTIFICATION_ID, notification);
        }
        else {
            stopForeground(true);
        }
    }

    /**
     * Asks for long-term music focus through afChangeListener and returns true only when it is
     * granted immediately; trackPlay refuses to start otherwise.
     */
    private Boolean getAudioFocus() {
        Log.i(TAG, "getAudioFocus");

        int result =
                am.requestAudioFocus(
                        afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * With showNext true, registers the media button receiver and a new remote control client,
     * offering previous, play/pause and next. With false, it marks the existing client paused and
     * drops next. Metadata is then pushed when the saved album is in the library.
     */
    private void setLockScreenControls(boolean showNext, boolean updateCover) {
        Log.d(TAG, "setLockScreenControls");
        int flags;
        if (showNext) {
            mMediaButtonReceiverComponent = new ComponentName(this,
                    RemoteControlReceiver.class);
            am.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(
                    getBaseContext(),
                    0,
                    mediaButtonIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            ));

            RemoteControlHelper.registerRemoteControlClient(am, mRemoteControlClientCompat);
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE;
            flags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
        }
        else {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE;
        }
        mRemoteControlClientCompat.setTransportControlFlags(flags);

        MusicAlbum album = MusicLibrary.getInstance(context).getAlbumByKey(CurrentAlbum.KeyAlbum);
        if (album != null) {
            String albumKey = album.getData().Key;
            if (updateCover) {
                Log.d(TAG, "setLockScreenControls updateCover");
                // Favourite and other-tracks albums draw tracks from many albums, so the cover
                // comes from the current track; other albums use the album cover from the memory
                // cache and load it on a miss.
                if (albumKey.equals(MusicLibrary.ALBUM_FAV_TRACKS_KEY) ||
                        albumKey.equals(MusicLibrary.ALBUM_OTHER_TRACKS_KEY))
                    albumCover = MusicLibrary.getInstance(context).getCover(album.getTrackByPosition(CurrentAlbum.LastPosition));
                else {
                    albumCover = MusicLibrary.getInstance(context).getBitmapFromMemCache(album.getData().Key);
                    if (albumCover == null) {
                        Log.d(TAG, "Try to load cover");
                        albumCover = MusicLibrary.getInstance(context).getCover(album);
                    }
                }
            }

            String artist;
            if (album.getData().Artist.isEmpty())
                artist = album.getTrackByPosition(CurrentAlbum.LastPosition).getArtist();
            else
                artist = album.getData().Artist;

            // With updateCover false, the last albumCover is sent again with the new metadata.
            mRemoteControlClientCompat.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                            album.getTrackByPosition(CurrentAlbum.LastPosition).getTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_DATE, album.getData().Year)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumCover)
                    .apply();
        }
    }

    /**
     * Last cover sent to the lock screen, kept for calls that do not reload it.
     */
    private Bitmap albumCover;

    /**
     * Gives both players the same stream, listeners and partial wake lock, and attaches a
     * BassBoost and an Equalizer to each player's audio session so that effects follow whichever
     * player is current.
     */
    private void initMediaPlayers() {
        player0.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player0.setOnPreparedListener(this);
        player0.setOnCompletionListener(this);
        player0.setOnErrorListener(this);
        player0.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

        player1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player1.setOnPreparedListener(this);
        player1.setOnCompletionListener(this);
        player1.setOnErrorListener(this);
        player1.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

        // Bass boost is optional: a failure leaves the field null, and setEq checks for that; the
        // equalizers are created without such a guard.
        try {
            boost0 = new BassBoost(0, player0.getAudioSessionId()); // priority, audio session id
            Log.d(TAG, "boost0, enabled = " + boost0.setEnabled(true));
        } catch (Exception ex) {
            boost0 = null;
        }
        try {
            boost1 = new BassBoost(0, player1.getAudioSessionId());
            Log.d(TAG, "boost1, enabled = " + boost1.setEnabled(true));
        } catch (Exception ex) {
            boost1 = null;
        }

        eq0 = new Equalizer(0, player0.getAudioSessionId()); // priority, audio session id
        Log.d(TAG, "equalizer0, enabled = " + eq0.setEnabled(true));
        eq1 = new Equalizer(0, player1.getAudioSessionId());
        Log.d(TAG, "equalizer1, enabled = " + eq1.setEnabled(true));

        for (short i = 0; i < eq0.getNumberOfPresets(); i++) {
            if (eq0.getPresetName(i).equalsIgnoreCase(EQ_PRESET_NORMAL))
                EQ_PRESET_NORMAL_INDEX = i;
            else if (eq0.getPresetName(i).equalsIgnoreCase(EQ_PRESET_FLAT))
                EQ_PRESET_FLAT_INDEX = i;
        }
    }

    /**
     * Makes the album with this key current. isRestoreLastAlbum is true when restoring saved
     * state; the saved EQ is then kept, and nothing is broadcast or saved.
     */
    private void setAlbum(String key, boolean isRestoreLastAlbum) {
        Log.d(TAG, "setAlbum, Key = " + key);
        MusicAlbum album = MusicLibrary.getInstance(context).getAlbumByKey(key);
        // Keys are compared without regard to case. Only a new album, a restore, or a first album
        // for this service replaces currentAlbum; a new album resets the EQ to the album default,
        // a restore or the same album keeps the saved EQ.
        boolean isNew = !CurrentAlbum.KeyAlbum.equalsIgnoreCase(key);
        if (album == null) {
            CurrentAlbum.KeyAlbum = "";
            return;
        }
        if (isNew || isRestoreLastAlbum || currentAlbum == null) {
            CurrentAlbum.KeyAlbum = key;
            currentAlbum = album;
            setLockScreenControls(true, true);
            if (isNew && !isRestoreLastAlbum)
                CurrentAlbum.EQ = currentAlbum.isPodcast ? EQ_SPEECH : EQ_NORMAL;
            setEq(CurrentAlbum.EQ);
        }
        // Runs on every call, so setting the same album again refreshes exclusions, duration and
        // seek steps.
        updateAlbum();
        setRewindSteps();
        if (!isRestoreLastAlbum) {
            sendAction(ACTION_ALBUM_SET);
            CurrentAlbum.saveAlbum(context);
        }
    }

    /**
     * Loads the excluded-track keys into the album, except for the favourites album, then stores
     * the album's duration as reported after that. currentAlbum must already be set.
     */
    private void updateAlbum() {
        Log.d(TAG, "updateExcluded");
        // The indent is computed first, from CurrentAlbum.LastPosition.
        setCurrentAlbumPosIndent();
        if (!CurrentAlbum.KeyAlbum.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY))
            currentAlbum.setExcludedTracks(MusicLibrary.getInstance(context).getPrefsTracksExcluded().getAllKeys());
        CurrentAlbum.Duration = currentAlbum.getDuration();
    }

    /**
     * Sums the durations of the tracks before the one at LastPosition, matched by key without
     * case, counting excluded tracks only in the favourites album. For example, tracks of 180000,
     * 60000 (excluded) and 240000 ms with the third one current give 180000.
     */
    private void setCurrentAlbumPosIndent() {
        boolean isfavalbum = CurrentAlbum.KeyAlbum.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY);
        MusicTrack track = currentAlbum.getTrackByPosition(CurrentAlbum.LastPosition);
        currentAlbumPosIndent = 0;
        for (MusicTrack mt : currentAlbum.getAllTracks()) {
            if (mt.getData().Key.equalsIgnoreCase(track.getData().Key))
                break;
            if (!MusicLibrary.getInstance(context).getPrefsTracksExcluded().hasTrackStored(mt) ||
                    isfavalbum) {
                currentAlbumPosIndent += mt.getData().Duration;
            }
        }
    }

    /**
     * Flips which player is current; setCurrentTrack unchains and resets the old one first.
     */
    private void changeMP() {
        currentPlayerIndex = currentPlayerIndex == 0 ? (byte)1 : (byte)0;
    }

    /**
     * Blocks while a load is in progress until loadTrack's notifyAll, then returns the current
     * player; the index is read after the lock is released.
     */
    private MediaPlayer getMP() {
        synchronized(syncTokenMP) {
            while (!isCurrentMPavailable) {
                try {
                    syncTokenMP.wait(); // thread is blocked until another notifies
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return currentPlayerIndex == 0 ? player0 : player1;
    }

    /**
     * True when the player sits on its last millisecond, where onCompletion parks it; an exception
     * from a player in a bad state also counts as complete.
     */
    private boolean isCurrentTrackComplete() {
        boolean complete = false;
        try {
            complete = getMP().getCurrentPosition() == getMP().getDuration() - 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            complete = true;
        }
        return complete;
    }

    private BassBoost getBB() {
        return currentEQIndex == 0 ? boost0 : boost1;
    }

    private Equalizer getEQ() {
        return currentEQIndex == 0 ? eq0 : eq1;
    }

    /**
     * Loads a track file into the given player synchronously with prepare, so onPrepared has
     * nothing to do. The file is passed by descriptor and its stream is closed after preparing,
     * and a missing file goes down the same failure path through FileNotFoundException.
     */
    private synchronized boolean loadTrack(MusicTrack track, MediaPlayer player) {
        Log.d(TAG, "loadTrack");
        // From here until the finally block, getMP callers on other threads wait.
        isCurrentMPavailable = false;
        FileInputStream inputStream = null;
        try {
            File f = new File(track.getData().Path);
            if (f.exists())
                inputStream = new FileInputStream(f);
            else
                throw new FileNotFoundException();

            // reset returns the player to idle, which setDataSource requires, whether or not it
            // held a track.
            player.reset();
            player.setDataSource(inputStream.getFD());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            // isCurrentMPready records only whether the last load succeeded (a preload keeps the
            // current player's). trackPlay, sendAction and onCompletion all check it before using
            // the player.
            isCurrentMPready = true;
        }
        catch (Exception ex) {
            // The finally block still runs after this return and repeats the release and notify.
            Log.e(TAG, "Can't load track!");
            isCurrentMPready = false;
            player.reset();
            isCurrentMPavailable = true;
            synchronized (syncTokenMP) {
                syncTokenMP.notifyAll();
            }
            return false;
        }
        finally {
            Log.d(TAG, "loadTrack end");
            isCurrentMPavailable = true;
            synchronized (syncTokenMP) {
                syncTokenMP.notifyAll();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Picks the track after the current one, wrapping to the first when looping at the last track,
     * and skips excluded tracks; it runs from a position broadcast near the end of the track.
     */
    private void setPreloadTrack() {
        Log.d(TAG, "setPreloadTrack");
        Boolean isLastTrack = currentAlbum.getTrackByPosition(CurrentAlbum.LastPosition).
                isEqual(currentAlbum.getTrackByIndex(currentAlbum.getLastTrackIndex()));
        MusicTrack track =
                (isLastTrack && CurrentAlbum.isLoop) ? currentAlbum.getTrackByIndex(0) :
                        currentAlbum.getTrackByIndex(currentAlbum.getTrackIndex(currentTrack) + 1);

        // Skip excluded tracks here
        while (currentAlbum.isTrackExcluded(track)) {
            track = currentAlbum.getTrackByIndex(currentAlbum.getTrackIndex(track) + 1);
        }
        // No further track: nothing is chained, and the end is handled by onCompletion.
        if (track == null)
            return;

        // The idle player, opposite to currentPlayerIndex.
        MediaPlayer nextPlayer = currentPlayerIndex == 0 ? player1 : player0;
        boolean loaded = true;
        // A failed load is retried once on the same player. If the retry also fails, no next
        // player is chained. Either way the current player stays as ready as it was.
        boolean isReady = isCurrentMPready;
        if (!loadTrack(track, nextPlayer))
            loaded = loadTrack(track, nextPlayer);
        isCurrentMPready = isReady;
        if (loaded) {
            try {
                // Chaining makes the platform start nextPlayer as soon as the current one
                // completes; preloadedTrack tells setCurrentTrack to adopt it.
                getMP().setNextMediaPlayer(nextPlayer);
                preloadedTrack = track;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Brings the player in line with CurrentAlbum.LastPosition. It either adopts the preloaded
     * player after a hand-off or loads the track holding LastPosition on the current player, then
     * plays, seeks paused or reports an error; play chooses between starting and seeking paused.
     */
    private void setCurrentTrack(Boolean play) {
        Log.d(TAG, "setCurrentTrack, play=" + play);
        if (currentAlbum == null)
            return;

        MusicTrack track;
        boolean isLoadNeeded = false;

        // Hand-off case: the old player has finished and the chained one is already playing, so
        // the old one is unchained and reset and the index flips without any load.
        if (preloadedTrack != null && isCurrentTrackComplete()) {
            track = preloadedTrack;
            getMP().setNextMediaPlayer(null);
            getMP().reset();
            changeMP();
            Log.d(TAG, "Set another MP, currentPlayerIndex = " + currentPlayerIndex);
        } else {
            // isPause true stops the position ticks until playback restarts.
            isLoadNeeded = true;
            isPause = true;
            track = currentAlbum.getTrackByPosition(CurrentAlbum.LastPosition);
            Log.d(TAG, "The same MP, currentPlayerIndex = " + currentPlayerIndex);
        }

        // Skip excluded tracks here
        while (currentAlbum.isTrackExcluded(track)) {
            Log.d(TAG, "track excluded, get next track");
            track = currentAlbum.getTrackByIndex(currentAlbum.getTrackIndex(track) + 1);
            // LastPosition follows each skipped track, so it ends up pointing into the track
            // finally chosen.
            CurrentAlbum.LastPosition = currentAlbum.getPositionOfTrack(track);
        }
        // Reached when the album runs out past the excluded tracks.
        if (track == null) {
            preloadedTrack = null;
            return;
        }

        setCurrentAlbumPosIndent();
        // Loads only when the track changed or the player is not ready; a hand-off just records
        // currentTrack here.
        if (!track.isEqual(currentTrack) || !isCurrentMPready) {
            Log.d(TAG, "Set new track");
            currentTrack = track;
            // Retries once on failure; the second result shows in isCurrentMPready.
            if (isLoadNeeded && !loadTrack(currentTrack, getMP())) {
                loadTrack(currentTrack, getMP());
            }
            // Mixes and the favourite and other-tracks albums have a cover per track, so the cover
            // is reloaded; other albums keep theirs.
            if (!CurrentAlbum.KeyAlbum.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY) &&
                    !CurrentAlbum.KeyAlbum.equalsIgnoreCase(MusicLibrary.ALBUM_OTHER_TRACKS_KEY) &&
                    !(currentAlbum.getClass() == MusicMix.class))
                setLockScreenControls(true, false); // Do not reload cover if fav
            else
                setLockScreenControls(true, true);
        }
        // Load failed: listeners get a stopped state, ACTION_ALBUM_GET carries
        // EXTRA_TRACK_CURRENT_ERROR, and a toast is shown.
        if (!isCurrentMPready) {
            CurrentAlbum.isPlaying = false;
            sendAction(ACTION_PAUSE);
            sendAction(ACTION_PAUSED);
            sendAction(ACTION_ALBUM_GET);
            Toast.makeText(context, getResources().
                    getString(R.string.player_track_error), Toast.LENGTH_LONG).show();
        }
        else if (getMP().isPlaying()) {
            // After a hand-off the effects follow the player that now plays, as below.
            currentEQIndex = currentPlayerIndex;
            setEq(CurrentAlbum.EQ);
            sendAction(ACTION_PLAY);
        }
        else {
            // Effects switch to the current player before it starts, so the EQ applies from the
            // first sound.
            currentEQIndex = currentPlayerIndex;
            setEq(CurrentAlbum.EQ);
            if (play)
                trackPlay(CurrentAlbum.LastPosition - currentAlbumPosIndent);
            else {
                getMP().seekTo(CurrentAlbum.LastPosition - currentAlbumPosIndent);
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
        // Cleared on every path that reaches here, so a later tick can preload afresh.
        preloadedTrack = null;
    }

    /**
     * Takes a position within the current track. It returns true when it played or sought, and
     * also when no track is ready, so callers do nothing more; it returns false when the position
     * is at or past the end or focus is refused, and callers then move on. For example, on a
     * 240000 ms track, 250000 pauses, parks the player at 239999 and returns false.
     */
    private Boolean trackPlay(int trackPosition) {
        Log.d(TAG, "trackPlay, pos = " + trackPosition);
        if (!isCurrentMPready)
            return true;

        if (trackPosition >= getMP().getDuration() - 1) {
            if (getMP().isPlaying())
                getMP().pause(); // otherwise it will play
            // Records the album position of the track's end so that trackNextOrReplay recognizes
            // it.
            CurrentAlbum.LastPosition = currentAlbumPosIndent + getMP().getDuration() - 1;
            getMP().seekTo(getMP().getDuration() - 1);
            return false;
        }

        if (!getMP().isPlaying()) {
            if (!getAudioFocus())
                return false;
            if (trackPosition == getMP().getDuration() - 1) {
                Log.d(TAG, "trackPlay, track ends, go to start");
                return false; // track ends
            }
            getMP().seekTo(trackPosition);
            // Seeks first, then fades in, so playback starts at the requested spot.
            new SmoothPlayTask().execute();
            CurrentAlbum.isPlaying = true;
            if (mRemoteControlClientCompat != null)
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            sendAction(ACTION_PLAY);
        }
        else {
            getMP().seekTo(trackPosition);
            // While playing, only a seek to the very start is announced as a play; other seeks
            // show up on the next position tick.
            if (trackPosition == 0)
                sendAction(ACTION_PLAY);
        }
        return true;
    }

    /**
     * Same test as isCurrentTrackComplete, but without catching player exceptions.
     */
    private boolean isTrackEnds() {
        return getMP().getCurrentPosition() == getMP().getDuration() - 1;
    }

    /**
     * Called when a track ends or a step runs past it. At the album's last position it stops
     * unless looping or replay is set, in which case it restarts from 0. Anywhere else it adds one
     * to LastPosition, which at a track's last position (start plus duration minus 1) gives the
     * next track's start.
     */
    private void trackNextOrReplay(Boolean replay) {
        Log.d(TAG, "trackNextOrReplay, replay = " + replay);
        Boolean isLastTrack = currentAlbum.getTrackByPosition(CurrentAlbum.LastPosition).
                isEqual(currentAlbum.getTrackByIndex(currentAlbum.getLastTrackIndex()));

        if (isLastTrack && CurrentAlbum.LastPosition == currentAlbum.getDuration() - 1) {
            if (!CurrentAlbum.isLoop && !replay) {
                if (getMP().isPlaying())
                    trackPause();
                else {
                    // The player has already stopped, so there is no fade: the stopped state is
                    // saved and broadcast directly, and the notification switches to the play
                    // icon.
                    CurrentAlbum.isPlaying = false;
                    CurrentAlbum.LastPosition = currentAlbumPosIndent + getMP().getCurrentPosition();
                    CurrentAlbum.saveAlbum(context);
                    sendAction(ACTION_PAUSE);
                    sendAction(ACTION_ALBUM_POSITION);
                    if (isServiceForeground) {
                        setServiceForegroundExtra(true, false);
                        clearServiceForegroundDelayed();
                    }
                }
                // The lock screen shows paused, without a next button.
                setLockScreenControls(false, false);
                return;
            }
            CurrentAlbum.LastPosition = 0;
            setCurrentTrack(true);
        }
        else {
            CurrentAlbum.LastPosition = CurrentAlbum.LastPosition + 1;
            setCurrentTrack(true);
        }
    }

    private void trackPause() {
        trackPause(false);
    }

    /**
     * Starts a fade-out when playing and broadcasts the pause at once; sendAction sets isPause,
     * which SmoothPauseTask checks before it actually pauses the player. isTempReason is kept so a
     * focus gain can resume.
     */
    private void trackPause(Boolean isTempReason) {
        Log.d(TAG, "trackPause");
        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        if (getMP().isPlaying())
            new SmoothPauseTask().execute();
        isTempPause = isTempReason;
        sendAction(ACTION_PAUSE);
    }

    /**
     * Seeks forward by the short step, or by the long step for nextTrack. If trackPlay reports the
     * end, the next track is taken after the position broadcast, via a Handler delay of 50 ms for
     * nextTrack and 250 ms otherwise. Non-mix albums use a long step of 9000000 ms, which reaches
     * the end of any shorter track.
     */
    private void trackStepForward(boolean nextTrack) {
        Log.d(TAG, "trackStepForward");
        // No ready track: try loading and playing the one at LastPosition instead.
        if (!isCurrentMPready) {
            setCurrentTrack(true);
            return;
        }

        int position = nextTrack ?
                getMP().getCurrentPosition() + PLAYER_SEEK_STEP_FORWARD_LONG :
                getMP().getCurrentPosition() + PLAYER_SEEK_STEP_FORWARD;
        boolean play = trackPlay(position);

        sendAction(ACTION_ALBUM_POSITION);
        if (!play) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackNextOrReplay(false);
                }
            }, nextTrack ? 50 : 250);
        }
    }

    /**
     * Near the start of a track, or with no ready track, it steps the album position back by the
     * short step and reloads, landing in the previous track. For example, 1000 ms into a track
     * starting at 180000, a 30000 step gives 151000. Otherwise it seeks back within the track, by
     * the long step when start is true, clamped at 0.
     */
    private void trackStepBackward(boolean start) {
        Log.d(TAG, "trackStepBackward");
        if (!isCurrentMPready ||
                getMP().getCurrentPosition() <= PLAYER_STEP_BACKWARD_INDENT_MIN) {
            CurrentAlbum.LastPosition -= PLAYER_SEEK_STEP_BACKWARD;
            if (CurrentAlbum.LastPosition < 0)
                CurrentAlbum.LastPosition = 0;
            setCurrentTrack(true);
            return;
        }

        int position = start ?
                getMP().getCurrentPosition() - PLAYER_SEEK_STEP_BACKWARD_LONG :
                getMP().getCurrentPosition() - PLAYER_SEEK_STEP_BACKWARD;
        trackPlay(position < 0 ? 0 : position);
        sendAction(ACTION_ALBUM_POSITION);
    }

    private void trackLoop(Boolean loop) {
        Log.d(TAG, "trackLoop");
        CurrentAlbum.isLoop = loop;
        sendAction(ACTION_LOOP);
    }

    /**
     * Toggles between normal and the album's alternative mode, speech for podcasts and bass
     * otherwise; any mode other than normal goes back to normal.
     */
    private void trackEqSwitcher() {
        if (currentAlbum.isPodcast) {
            setEq(CurrentAlbum.EQ == EQ_NORMAL ? EQ_SPEECH : EQ_NORMAL);
        }
        else {
            setEq(CurrentAlbum.EQ == EQ_NORMAL ? EQ_BASS : EQ_NORMAL);
        }
        sendAction(ACTION_EQ);
    }

    /**
     * Saves the mode and applies it to the current player's effects; each case catches effect
     * errors and logs them instead of throwing.
     */
    private void setEq(int mode) {
        Log.d(TAG, "setEq, mode = " + mode);
        CurrentAlbum.EQ = mode;
        CurrentAlbum.saveAlbum(context);
        switch (mode) {
            case EQ_NORMAL:
                try {
                    Log.d(TAG, "EQ normal");
                    // Normal: default bass boost and the Normal preset.
                    if (getBB() != null && getBB().getStrengthSupported())
                        getBB().setStrength(BASSBOOST_DEFAULT);
                    else
                        Log.e(TAG, "can't set bass");
                    if (EQ_PRESET_NORMAL_INDEX>= 0)
                        getEQ().usePreset(EQ_PRESET_NORMAL_INDEX);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case EQ_BASS:
                try {
                    Log.d(TAG, "EQ bass");
                    // Bass: Normal preset plus strong bass boost. Without strength support, it
                    // raises the 60 Hz band to half and the 1 kHz band to a fifth of the maximum
                    // level.
                    if (EQ_PRESET_NORMAL_INDEX >= 0)
                        getEQ().usePreset(EQ_PRESET_NORMAL_INDEX);
                    if (getBB() != null && getBB().getStrengthSupported())
                        getBB().setStrength(BASSBOOST_ENABLE);
                    else {
                        Log.e(TAG, "can't set bass");
                        short low = getEQ().getBand(EQ_FREQ_BASS_LOW);
                        short high = getEQ().getBand(EQ_FREQ_BASS_HIGH);
                        short levelMax = getEQ().getBandLevelRange()[1];
                        getEQ().setBandLevel(low, (short) (levelMax * EQ_FREQ_BASS_LOW_GAIN_PERCENT));
                        getEQ().setBandLevel(high, (short) (levelMax * EQ_FREQ_BASS_HIGH_GAIN_PERCENT));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case EQ_SPEECH:
                try {
                    Log.d(TAG, "EQ speech");
                    // Speech: Flat preset and default boost, then the 1 kHz band at a quarter and
                    // the 5 kHz band at 45 percent of the maximum.
                    if (EQ_PRESET_FLAT_INDEX >= 0)
                        getEQ().usePreset(EQ_PRESET_FLAT_INDEX);
                    if (getBB() != null && getBB().getStrengthSupported())
                        getBB().setStrength(BASSBOOST_DEFAULT);
                    short low = getEQ().getBand(EQ_FREQ_SPEECH_LOW);
                    short high = getEQ().getBand(EQ_FREQ_SPEECH_HIGH);
                    short levelMax = getEQ().getBandLevelRange()[1];
                    getEQ().setBandLevel(low, (short) (levelMax * EQ_FREQ_SPEECH_LOW_GAIN_PERCENT));
                    getEQ().setBandLevel(high, (short) (levelMax * EQ_FREQ_SPEECH_HIGH_GAIN_PERCENT));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Chooses seek steps in ms by album type: mixes use 90000 forward and 45000 back, with long
     * steps of 240000 and 120000. Other albums use 60000 and 30000, with long steps of 9000000,
     * and podcasts then override the short steps to 30000 and 15000.
     */
    private void setRewindSteps() {
        if (currentAlbum.getClass() == MusicMix.class) {
            PLAYER_SEEK_STEP_FORWARD = 90000;
            PLAYER_SEEK_STEP_BACKWARD = 45000;
            PLAYER_SEEK_STEP_FORWARD_LONG = 240000;
            PLAYER_SEEK_STEP_BACKWARD_LONG = 120000;
        }
        else {
            PLAYER_SEEK_STEP_FORWARD = 60000;
            PLAYER_SEEK_STEP_BACKWARD = 30000;
            PLAYER_SEEK_STEP_FORWARD_LONG = 9000000;
            PLAYER_SEEK_STEP_BACKWARD_LONG = 9000000;
        }
        if (currentAlbum.isPodcast) {
            PLAYER_SEEK_STEP_FORWARD = 30000;
            PLAYER_SEEK_STEP_BACKWARD = 15000;
        }
    }

    /**
     * loadTrack prepares synchronously, so there is nothing to start here.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    /**
     * Skips a player whose session id is 0, the case with no album, a one-ms duration, or a failed
     * load. Otherwise it parks the player on its last millisecond so that isCurrentTrackComplete
     * sees the end, records the album position there and moves on; with a chained player, this
     * leads setCurrentTrack into the hand-off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp.getAudioSessionId() == 0 || CurrentAlbum.KeyAlbum.isEmpty() ||
                mp.getDuration() == 1 || !isCurrentMPready)
            return;

        Log.d(TAG, "onCompletion, track duration=" + mp.getDuration() + ", curpos=" +
                currentAlbumPosIndent + mp.getCurrentPosition());

        mp.seekTo(mp.getDuration() - 1);
        CurrentAlbum.LastPosition = currentAlbumPosIndent + mp.getCurrentPosition();
        trackNextOrReplay(false);
    }

    /**
     * Saves the album position and resets the player. Returning false makes MediaPlayer call
     * onCompletion next, whose checks then decide whether to move on.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MP onError: what = " + what + ", extra = " + extra);
        CurrentAlbum.LastPosition = currentAlbumPosIndent + mp.getCurrentPosition();
        mp.reset();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Nothing calls back into a destroyed service: its timers, listeners, focus and media
        // buttons go first.
        timer.cancel();
        timerPosition.cancel();
        MusicLibrary.getInstance(context).removeListener(this);
        ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        am.abandonAudioFocus(afChangeListener);
        if (mRemoteControlClientCompat != null) {
            RemoteControlHelper.unregisterRemoteControlClient(am, mRemoteControlClientCompat);
            am.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        }
        if (boost0 != null)
            boost0.release();
        if (boost1 != null)
            boost1.release();
        if (eq0 != null)
            eq0.release();
        if (eq1 != null)
            eq1.release();
        player0.release();
        player1.release();

        // Final save of the album key, position and EQ.
        CurrentAlbum.saveAlbum(context);
        unregisterReceiver(receiverSystemActions);
        Log.d(TAG, "Service destroyed");
    }

    /**
     * Saves the album key, position and EQ when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "Service low memory");
        CurrentAlbum.saveAlbum(context);
    }

    /**
     * Broadcasts an ACTION_ with the album key. With an album set, it first recomputes
     * LastPosition from the player and clamps it, replacing any value a caller stored just before;
     * for example, Duration 420000, indent 180000 and the player at 240000 give 420000, clamped to
     * 419999. It also updates isPause and isSmoothPlayPauseComplete and adds per-action extras.
     */
    private void sendAction(String action) {
        Log.d(TAG, "sendAction " + action);
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ALBUM_KEY, CurrentAlbum.KeyAlbum);
        if (!CurrentAlbum.KeyAlbum.isEmpty()) {
            CurrentAlbum.LastPosition = isCurrentMPready ?
                    currentAlbumPosIndent + getMP().getCurrentPosition() : currentAlbumPosIndent;
            if (CurrentAlbum.LastPosition >= CurrentAlbum.Duration)
                CurrentAlbum.LastPosition = CurrentAlbum.Duration - 1;

            intent.putExtra(EXTRA_ALBUM_POS, CurrentAlbum.LastPosition);

            if (action.equals(ACTION_PLAY))
                isPause = false;
            else if (action.equals(ACTION_PLAYED))
                isSmoothPlayPauseComplete = true;
            else if (action.equals(ACTION_PAUSE))
                isPause = true;
            else if (action.equals(ACTION_PAUSED))
                isSmoothPlayPauseComplete = true;
            else if (action.equals(ACTION_ALBUM_POSITION)) {
                // try to preload next track
                if (isCurrentMPready) {
                    // For example, a 240000 ms track at 238500 leaves 1500 ms, below the 2000
                    // threshold, so the next track is preloaded once.
                    int gap = getMP().getDuration() - getMP().getCurrentPosition();
                    if (gap > 0 && gap < PLAYER_PRELOAD_NEXT_TRACK && preloadedTrack == null)
                        setPreloadTrack();
                }

                // Each tick refreshes the notification's progress while the service is in the
                // foreground.
                if (isServiceForeground)
                    setServiceForeground(true);
            }
            else if (action.equals(ACTION_ALBUM_GET)) {
                intent.putExtra(EXTRA_ALBUM_LOOP, CurrentAlbum.isLoop);
                intent.putExtra(EXTRA_ALBUM_IS_PLAYING,
                        isCurrentMPready ? getMP().isPlaying() : false);
                intent.putExtra(EXTRA_ALBUM_EQ, CurrentAlbum.EQ != EQ_NORMAL);
                intent.putExtra(EXTRA_TRACK_CURRENT_ERROR, !isCurrentMPready);

                if (!CurrentAlbum.KeyAlbum.isEmpty())
                    intent.putExtra(EXTRA_ALBUM_IS_PODCAST, currentAlbum.isPodcast);
            }
            else if (action.equals(ACTION_LOOP))
                intent.putExtra(EXTRA_ALBUM_LOOP, CurrentAlbum.isLoop);
            else if (action.equals(ACTION_EQ))
                intent.putExtra(EXTRA_ALBUM_EQ, CurrentAlbum.EQ != EQ_NORMAL);

            sendBroadcast(intent);
        }
        else
            sendBroadcast(intent);
    }

    /**
     * Actions for receiverSystemActions: headset plug and the three notification button commands.
     */
    private static IntentFilter intentfilterSystemActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(CMD_STEP_BACKWARD);
        intentFilter.addAction(CMD_STEP_FORWARD);
        intentFilter.addAction(CMD_PAUSE);
        return intentFilter;
    }

    /**
     * Library callbacks required by the interface; the service does nothing on them.
     */
    @Override
    public void onUpdate(boolean updated) {
    }

    @Override
    public void onPermissionRequestReadExtStorage() {

    }

    /**
     * Playback state kept as package-visible statics that outlive service instances within the
     * process. saveAlbum and loadAlbum persist the key, position and EQ, while isPlaying, isLoop
     * and Duration are not saved.
     */
    public static class CurrentAlbum {
        private final static String PLAYER_PREFS_TRACK_LAST_POSITION = "prefs.track.last.pos";
        private final static String PLAYER_PREFS_ALBUM_LAST_KEY = "prefs.album.last.key";
        private final static String PLAYER_PREFS_ALBUM_EQ = "prefs.album.eq";
        static String KeyAlbum = "";
        static int LastPosition = 0, Duration = 0, EQ = EQ_NORMAL;
        static Boolean isPlaying = false, isLoop = false;

        static void saveAlbum(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PLAYER_PREFS_ALBUM_LAST_KEY, KeyAlbum);
            editor.putInt(PLAYER_PREFS_TRACK_LAST_POSITION, LastPosition);
            editor.putInt(PLAYER_PREFS_ALBUM_EQ, EQ);
            // commit writes synchronously, so the state is on disk when saveAlbum returns, at the
            // cost of blocking the caller.
            editor.commit();
            Log.d(CurrentAlbum.class.getSimpleName(), "Current track prefs saved, pos = " + LastPosition);
        }

        static void loadAlbum(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With nothing saved, the defaults give no album, position 0 and normal EQ.
            KeyAlbum = preferences.getString(PLAYER_PREFS_ALBUM_LAST_KEY, "");
            LastPosition = preferences.getInt(PLAYER_PREFS_TRACK_LAST_POSITION, 0);
            EQ = preferences.getInt(PLAYER_PREFS_ALBUM_EQ, EQ_NORMAL);
            Log.d(CurrentAlbum.class.getSimpleName(), "Current track prefs loaded,  pos = " + LastPosition);
        }
    }

    /**
     * Fades the volume down from 1.0 in 0.1 steps every 15 ms, about 150 ms in all, on a
     * background thread, then pauses on the main thread. The volume is left low, and
     * SmoothPlayTask sets it to 0 before each start.
     */
    private class SmoothPauseTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            isSmoothPlayPauseComplete = false;
            if (isServiceForeground) {
                setServiceForegroundExtra(true, false);
                clearServiceForegroundDelayed();
            }
            float curvol = 1.0f, delta = 0.10f, volume = 0.0f;
            while (curvol > volume) {
                curvol -= delta;
                getMP().setVolume(curvol, curvol);
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // A play that came during the fade-out has cleared isPause, and it keeps playing.
            if (isPause && getMP().isPlaying())
                getMP().pause();
            sendAction(ACTION_PAUSED);
            // Still counts as playing if a play request arrived during the fade.
            CurrentAlbum.isPlaying = getMP().isPlaying() || !isPause;
            CurrentAlbum.LastPosition = currentAlbumPosIndent + getMP().getCurrentPosition();
            CurrentAlbum.saveAlbum(context);
        }
    }

    /**
     * Starts the player at zero volume and raises it in 0.1 steps every 15 ms, then broadcasts
     * ACTION_PLAYED on the main thread, which marks the fade complete.
     */
    private class SmoothPlayTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            isSmoothPlayPauseComplete = false;
            // Refreshes the notification with the pause icon as playback starts.
            if (isServiceForeground)
                setServiceForeground(true);

            float curvol = 0.0f, delta = 0.10f, volume = 1.0f;
            getMP().setVolume(curvol, curvol);
            getMP().start();
            while (curvol < volume) {
                curvol += delta;
                getMP().setVolume(curvol, curvol);
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            sendAction(ACTION_PLAYED);
        }
    }
}
