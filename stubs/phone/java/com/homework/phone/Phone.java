/*
 * Stand-in for the phone's own part under Robolectric: its media store (MediaStoreProvider over a
 * music folder), the media data its MediaPlayer reads from the files the app opens, its storage
 * figures for the music folder's disk, and the system's delivery of the intents the app passes to
 * startService to one ServicePlayer, the end of the app's process, the lock screen's media
 * controls, and the sound effects on the playing player.
 */
package com.homework.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.homework.mixes.ActivityMain;
import com.homework.mixes.RemoteControlClientCompat;
import com.homework.mixes.RemoteControlReceiver;
import com.homework.mixes.ServicePlayer;
import com.homework.musiclib.MusicLibrary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

	private static final Set<String> openedPaths = ConcurrentHashMap.newKeySet();
	private static ServiceController<ServicePlayer> service;
	private static int startId = 0;
	private static ActivityController<ActivityMain> controller;
	private static Activity screen;
	private static Bitmap frame;

	/** Puts the music folder on the phone: media store, media data and storage figures. */
	public static void install(File musicFolder) {
		service = null;
		startId = 0;
		MediaStoreProvider.folder = musicFolder;
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

		DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			for (String path : openedPaths)
				if (ds.equals(DataSource.toDataSource(path))) return new ShadowMediaPlayer.MediaInfo(durationOf(new File(path)), 0);
			return null;
		});

		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);

		long block = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (musicFolder.getTotalSpace() / block),
				(int) (musicFolder.getFreeSpace() / block), (int) (musicFolder.getUsableSpace() / block));
	}

	/** The launcher starts the app's main activity. */
	public static ActivityController<ActivityMain> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMain.class);
		controller = Robolectric.buildActivity(ActivityMain.class, launcher).setup();
		screen = controller.get();
		return controller;
	}

	/** The user taps Allow on the permission prompt the activity shows, if it shows one. */
	public static boolean allow(ActivityMain activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) return false;
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		return true;
	}

	/** Lets the phone run for the given seconds: background work, the service and the main looper. */
	public static void idle(double seconds) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			deliver(app);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			draw();
		}
		deliver(app);
	}

	/** The display draws a frame of the app's window, which runs its scrolls and animations. */
	private static void draw() {
		View root = screen == null ? null : screen.getWindow().getDecorView();
		if (root == null || root.getWidth() == 0) return;
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
	}

	/** Hands every intent the app passed to startService, in order, to the one ServicePlayer. */
	public static ServicePlayer deliver(Application app) {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(ServicePlayer.class).create();
			service.withIntent(intent).startCommand(0, ++startId);
			ShadowLooper.idleMainLooper();
		}
		return service == null ? null : service.get();
	}

	/** The service's notification as it shows, or null when none shows. */
	public static View notification(Application app) {
		ServicePlayer player = deliver(app);
		Notification n = player == null ? null : shadowOf(player).getLastForegroundNotification();
		if (n == null || shadowOf(player).getNotificationShouldRemoved() || !shadowOf(player).isLastForegroundNotificationAttached()) return null;
		return (n.bigContentView != null ? n.bigContentView : n.contentView).apply(app, new FrameLayout(app));
	}

	/** The user's finger taps the middle of the view on the screen. */
	public static void tap(View view) throws InterruptedException {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(0.1);
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(0.1);
	}

	/** The user drags the seek bar's thumb to the given progress and lets go. */
	public static void drag(SeekBar bar, int progress) throws InterruptedException {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onProgressChanged(bar, progress, true);
		listener.onStopTrackingTouch(bar);
		idle(0.5);
	}

	/** A quick finger move of dy pixels over the view (down is positive). */
	public static void swipe(View view, int dy) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 10, 400 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 10, 400 + dy, 0));
		idle(1);
	}

	/**
	 * The user presses a key: volume keys go to the app on the screen, media keys to the media
	 * button receiver; presses above 1 come at once, as a double or triple press.
	 */
	public static void key(int code, int presses) throws InterruptedException {
		if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else {
			long now = SystemClock.uptimeMillis();
			KeyEvent[] events = presses > 1 ? new KeyEvent[] {new KeyEvent(now, now, KeyEvent.ACTION_MULTIPLE, code, presses)}
					: new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code)};
			for (KeyEvent event : events)
				new RemoteControlReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
		}
		idle(0.5);
	}

	/** The user picks the item of the menu on the screen whose title holds the given words. */
	public static void menu(String title) throws InterruptedException {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (((MenuItem) list.getItemAtPosition(i)).getTitle().toString().contains(title)) {
				list.performItemClick(list, i, 0);
				idle(0.5);
				return;
			}
		throw new IllegalStateException("No such menu item: " + title);
	}

	/** The phone ends the app's service: its timer stops with it, and intents not yet delivered go. */
	public static void kill() throws Exception {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
		if (service == null) return;
		service.destroy();
		service = null;
	}

	/**
	 * The phone ends the app's process: the screen and the service go, and the process's static
	 * state starts over. The saved preferences, the music folder and the granted permission stay.
	 */
	public static void endProcess() throws Exception {
		if (controller != null) controller.close();
		controller = null;
		screen = null;
		kill();
		Class<?> album = ServicePlayer.CurrentAlbum.class;
		Object[][] fresh = {{MusicLibrary.class, "instance", null}, {MusicLibrary.class, "context", null}, {ServicePlayer.class, "isInit", false},
				{album, "KeyAlbum", ""}, {album, "LastPosition", 0}, {album, "Duration", 0}, {album, "EQ", 0}, {album, "isPlaying", false}, {album, "isLoop", false}};
		for (Object[] field : fresh) set((Class<?>) field[0], null, (String) field[1], field[2]);
		((List<?>) get(MusicLibrary.class, null, "regexTypoFilters")).clear();
	}

	/**
	 * The lock screen's media controls as the phone shows them from the app's RemoteControlClient:
	 * playback state, title, artist, album and whether there is artwork; null when none is registered.
	 */
	public static String lockScreen() throws Exception {
		RemoteControlClientCompat compat = service == null ? null : (RemoteControlClientCompat) get(ServicePlayer.class, service.get(), "mRemoteControlClientCompat");
		RemoteControlClient client = compat == null ? null : compat.getActualRemoteControlClient();
		if (client == null || client.getMediaSession() == null) return null;
		int state = (int) get(RemoteControlClient.class, client, "mPlaybackState");
		Bundle data = (Bundle) get(RemoteControlClient.class, client, "mMetadata");
		return (state == RemoteControlClient.PLAYSTATE_PLAYING ? "playing" : state == RemoteControlClient.PLAYSTATE_PAUSED ? "paused" : "stopped")
				+ " | title: " + data.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE), "-")
				+ " | artist: " + data.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST), "-")
				+ " | album: " + data.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ALBUM), "-")
				+ " | artwork: " + (get(RemoteControlClient.class, client, "mOriginalArtwork") != null ? "yes" : "no");
	}

	/**
	 * The sound effects on the session of the service's current player, the one heard: each
	 * equalizer band's level (at its centre frequency, in millibels) and the bass boost's strength;
	 * null without a service.
	 */
	public static String effects() throws Exception {
		if (service == null) return null;
		int heard = (byte) get(ServicePlayer.class, service.get(), "currentPlayerIndex");
		Equalizer eq = (Equalizer) get(ServicePlayer.class, service.get(), "eq" + heard);
		BassBoost bb = (BassBoost) get(ServicePlayer.class, service.get(), "boost" + heard);
		StringBuilder line = new StringBuilder("equalizer");
		for (short band = 0; band < eq.getNumberOfBands(); band++)
			line.append(band == 0 ? " " : ", ").append(eq.getCenterFreq(band) / 1000).append(" Hz ").append(eq.getBandLevel(band));
		return line.append(" mB; bass boost ").append(bb == null ? "none" : String.valueOf(bb.getRoundedStrength())).toString();
	}

	/** The media's duration in milliseconds, read from the file's own header. */
	public static int durationOf(File file) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
			return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String pathOf(FileDescriptor fd) {
		try {
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
			openedPaths.add(path);
			return path;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
