/*
 * Hosts a two-page pager (playlist and player) under an action bar where a volume bar, the mixes
 * button and the album info take turns in the same space. Volume keys, drags on either seek bar,
 * library readiness and arrival on the player page all go through setVolumeBar, which shows the
 * bar and schedules a timer task that hides it on the UI thread and restores the control that fits
 * the current page. Fragment callbacks (player enabled, album set, guide shown) decide whether
 * swiping between pages is allowed and whether the player button is visible. Library callbacks are
 * registered in onStart and removed in onStop, and the timer is cancelled in onDestroy.
 */
package com.homework.mixes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.homework.musiclib.MusicAlbum;
import com.homework.musiclib.MusicLibrary;
import com.homework.musiclib.MusicTrack;
import com.homework.widgets.ViewPagerExtended;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMain extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCompat.OnRequestPermissionsResultCallback, FragmentPlaylist.FragmentPlaylistCallbacks, FragmentPlayer.FragmentPlayerCallbacks, MusicLibrary.MusicLibraryCallbacks {

	private final String TAG = this.getClass().toString();
	/**
	 * Request code sent by onPermissionRequestReadExtStorage and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_READ_EXT_STORAGE = 232;

	private AudioManager am;
	private Context context;

	private RelativeLayout layoutActionBar;
	private LinearLayout layoutAlbumInfo;
	private TextView textArtist;
	private TextView textAlbum;
	private SeekBar seekVolume;
	private SeekBar seekVolumeDefault;
	private ImageView imageVolumeMute;
	private ImageButton btnPlayer;
	private Button btnMixes;
	private ViewPagerExtended pagerMain;
	private AdapterPagerMain adapterPager;

	/**
	 * One timer thread runs every volume-bar hide task; it is created only for the root-task
	 * instance, which is why onDestroy checks it for null.
	 */
	private Timer timer;
	/**
	 * The single pending hide task; setVolumeBar and onStartTrackingTouch cancel it so only the
	 * latest schedule can hide the bar.
	 */
	private TimerTask taskVolumeHide;

	/**
	 * Index of the selected pager page, set in onPageSelected; the hide task reads it when it
	 * fires to choose which control comes back.
	 */
	private int page = 0;
	/**
	 * Becomes true on the first not-ready to ready report in onUpdate, and is refreshed from the
	 * library in onStart.
	 */
	private boolean isMusicLibReady = false;
	/**
	 * True from setVolumeBarProgress until the hide task runs; while true, page changes and
	 * metadata updates keep the mixes button and album info hidden.
	 */
	private boolean isVolumeBarShown = false;
	/**
	 * Last value given to onPlayerEnabled; it governs paging, showPlayer and where the back key
	 * leads from the playlist.
	 */
	private boolean isPlayerEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		context = getApplicationContext();

		getWindow().setBackgroundDrawable(null);

		// A second copy launched on top of an existing task finishes at once and sets up no views,
		// timer or audio manager.
		if (!isTaskRoot()) {
			Log.w(TAG, "Not root task. Instance of main activity closed.");
			finish();
		} else {
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			timer = new Timer();

			setContentView(R.layout.activity_main);

			pagerMain = findViewById(R.id.pagerMain);
			adapterPager = new AdapterPagerMain(getSupportFragmentManager());
			pagerMain.setAdapter(adapterPager);
			pagerMain.addOnPageChangeListener(this);
			pagerMain.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
			pagerMain.setPageTransformer(true, new DepthPageTransformer());

			// set the custom duration in viewpager
			try {
				// Swaps the pager's private mScroller field by reflection for a
				// FixedSpeedScroller, so animated page changes use that scroller's fixed duration;
				// if the field cannot be found or set, the pager keeps its own scroller.
				Interpolator sInterpolator = new DecelerateInterpolator();
				Field mScroller;
				mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				FixedSpeedScroller scroller = new FixedSpeedScroller(pagerMain.getContext(), sInterpolator);
				mScroller.set(pagerMain, scroller);
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}

			btnMixes = findViewById(R.id.btnActionBarMixes);
			btnMixes.setOnClickListener(this);

			btnPlayer = findViewById(R.id.btnPlaylistPlayer);
			btnPlayer.setOnClickListener(this);

			seekVolume = findViewById(R.id.seekActionBarVolume);
			seekVolume.setOnSeekBarChangeListener(this);
			// Both bars use the music stream's maximum, so each progress step is one stream volume
			// step.
			seekVolume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

			// A second bar kept in step with seekVolume; setVolumeBarProgress shows it instead
			// when the styled drawable cannot be loaded.
			seekVolumeDefault = findViewById(R.id.seekActionBarVolumeDefault);
			seekVolumeDefault.setOnSeekBarChangeListener(this);
			seekVolumeDefault.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

			imageVolumeMute = findViewById(R.id.imageVolumeMute);

			layoutActionBar = findViewById(R.id.layoutActionBar);
			layoutActionBar.setOnClickListener(this);

			layoutAlbumInfo = findViewById(R.id.layoutActionBarAlbumInfo);
			textArtist = findViewById(R.id.textActionBarArtist);
			textAlbum = findViewById(R.id.textActionBarAlbum);
			layoutAlbumInfo.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					String title;
					String artist;
					String hashTag;
					// Builds a share line from the track at the player's last position in the
					// current album, read from ServicePlayer's static state, and copies it to the
					// clipboard.
					MusicAlbum ma = MusicLibrary.getInstance(context).getAlbumByKey(ServicePlayer.CurrentAlbum.KeyAlbum);
					MusicTrack track = ma.getTrackByPosition(ServicePlayer.CurrentAlbum.LastPosition);
					artist = track.getArtist();
					title = track.getTitle();
					hashTag = getResources().getString(R.string.app_hashtag);

					String str2Clipboard;
					// An empty artist selects the format without an artist slot, so the text has
					// no blank artist part.
					if (artist.isEmpty())
						str2Clipboard = String.format(getResources().getString(R.string.player_listen_now_no_artist), title, hashTag);
					else
						str2Clipboard = String.format(getResources().getString(R.string.player_listen_now), title, artist, hashTag);

					// Each newline, tab or carriage return left by the formatted resource strings
					// becomes a space, giving one-line clipboard text.
					str2Clipboard = str2Clipboard.replaceAll("\n|\t|\r", " ");

					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name), str2Clipboard);
					clipboard.setPrimaryClip(clip);

					Toast toast = Toast.makeText(context, getResources().getString(R.string.player_title_copied_to_clipboard), Toast.LENGTH_SHORT);
					// Keeps the toast's gravity and horizontal offset but raises it by 110 dp
					// converted to pixels for this screen.
					toast.setGravity(toast.getGravity(), toast.getXOffset(), AppCore.convertDpToPixel(110, context));
					toast.show();

					// Returns false, so the long click is reported as not consumed.
					return false;
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// Music Library
		MusicLibrary.getInstance(context).addListener(this);

		// Play Services availability is recorded in AppCore's static flag on every start.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			AppCore.isGooglePlayServicesAvailable = true;
		} else {
			AppCore.isGooglePlayServicesAvailable = false;
		}

		isMusicLibReady = MusicLibrary.getInstance(context).isLibraryReady();

		// With the library ready and nothing playing, the volume bar is shown for the long delay
		// each time the activity starts.
		if (!ServicePlayer.CurrentAlbum.isPlaying && isMusicLibReady) {
			setVolumeBar(am.getStreamVolume(AudioManager.STREAM_MUSIC), AppCore.BAR_VOLUME_HIDE_DELAY_LONG);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		AppCore.sendAnalyticsHit(context, this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Removing the listener added in onStart means library callbacks arrive only while the
		// activity is started.
		MusicLibrary.getInstance(context).removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;

		// Volume keys change the music stream by one step without the system sound or vibration,
		// then show this activity's own bar with the new level; returning true stops the default
		// handling. Other keys go to the superclass.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			setVolumeBar(am.getStreamVolume(AudioManager.STREAM_MUSIC));
			isHandled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			setVolumeBar(am.getStreamVolume(AudioManager.STREAM_MUSIC));
			isHandled = true;
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}

	@Override
	public void onBackPressed() {
		// Back moves from the player page to the playlist; on the playlist page it first restores
		// a hidden playlist view, then goes to the player if enabled, and otherwise opens the home
		// screen rather than finishing this activity.
		if (page == AdapterPagerMain.PAGE_PLAYER) {
			pagerMain.setCurrentItem(AdapterPagerMain.PAGE_PLAYLIST, true);
		} else {
			// The pager adapter files each fragment under the tag rebuilt by getFragmentTag, so
			// this finds the live playlist fragment, or null before the pager has created it.
			String tag = adapterPager.getFragmentTag(R.id.pagerMain, AdapterPagerMain.PAGE_PLAYLIST);
			FragmentPlaylist fp = (FragmentPlaylist) getSupportFragmentManager().findFragmentByTag(tag);
			if (fp != null && !fp.isPlaylistShown()) {
				fp.showPlaylist(false);
			} else {
				if (isPlayerEnabled) {
					pagerMain.setCurrentItem(AdapterPagerMain.PAGE_PLAYER, true);
				} else {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Only user drags set the stream volume. A drag to 0 sets the volume but skips
			// setVolumeBarProgress, so the mute icon and bars for 0 are drawn when
			// onStopTrackingTouch calls setVolumeBar.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			if (progress > 0)
				setVolumeBarProgress(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Holds the bar open while the finger is on it; onStopTrackingTouch schedules a fresh
		// hide.
		if (taskVolumeHide != null)
			taskVolumeHide.cancel();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		setVolumeBar(seekBar.getProgress());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_READ_EXT_STORAGE: {
			// On a grant, stores the current MediaStore audio size under the playlist's preference
			// key and rebuilds the library; a denial or an empty result array (cancelled request)
			// does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "PERMISSION_GRANTED: PERMISSIONS_REQUEST_READ_EXT_STORAGE");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(FragmentPlaylist.PLAYLIST_PREFS_MEDIASTORE_AUDIO_SIZE, MusicLibrary.getMediaStoreAudioSize());
				editor.commit();
				MusicLibrary.getInstance(context).rebuildLibrary();
			}
			return;
		}
		}
	}

	/**
	 * Updates both bars and the mute icon, then picks the bar style by level. With a max of 15:
	 * progress 15 gives the critical style; progress 12 gives 12*100/15 = 80 percent, which takes
	 * the warning style if it reaches AppCore.BAR_VOLUME_WARNING_THRESHOLD; integer division
	 * rounds down, so 7 gives 46.
	 */
	private void setVolumeBarProgress(int progress) {
		isVolumeBarShown = true;

		seekVolume.setProgress(progress);
		seekVolumeDefault.setProgress(progress);
		if (progress == 0)
			imageVolumeMute.setVisibility(View.VISIBLE);
		else
			imageVolumeMute.setVisibility(View.GONE);

		// The finally block shows the styled bar (hidden at progress 0) and applies the drawable
		// only when one was loaded; if loading throws, the plain default bar is shown instead, and
		// a null drawable leaves visibility unchanged.
		Drawable drw = null;
		try {
			if (progress == seekVolume.getMax())
				drw = AppCore.getDrawable(this, R.drawable.seekbar_volume_progress_critical);
			else if (progress * 100 / seekVolume.getMax() >= AppCore.BAR_VOLUME_WARNING_THRESHOLD)
				drw = AppCore.getDrawable(this, R.drawable.seekbar_volume_progress_warning);
			else
				drw = AppCore.getDrawable(this, R.drawable.seekbar_volume_progress_normal);

			if (drw == null)
				return;
		} catch (Exception e) {
			Log.e(TAG, "Can't get drawable! Error: " + e.getMessage());
			seekVolumeDefault.setVisibility(progress != 0 ? View.VISIBLE : View.GONE);
			return;
		} finally {
			if (drw != null) {
				seekVolume.setVisibility(progress != 0 ? View.VISIBLE : View.GONE);
				seekVolume.setProgressDrawable(drw);
			}
		}
	}

	/**
	 * Uses the standard hide delay from AppCore.
	 */
	private void setVolumeBar(int progress) {
		setVolumeBar(progress, AppCore.BAR_VOLUME_HIDE_DELAY);
	}

	/**
	 * Hides the mixes button and album info so the bar can take their place, updates it, then
	 * replaces any pending hide task with one that fires after delay milliseconds.
	 */
	private void setVolumeBar(int progress, long delay) {
		btnMixes.setVisibility(View.GONE);
		layoutAlbumInfo.setVisibility(View.GONE);

		setVolumeBarProgress(progress);

		// visibility of volume bar should be cancelled
		if (taskVolumeHide != null)
			taskVolumeHide.cancel();

		// A TimerTask can be scheduled only once, so each call builds a new one; it runs on the
		// timer's thread, so the view changes are posted to the UI thread.
		taskVolumeHide = new TimerTask() {

			@Override
			public void run() {
				ActivityMain.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						isVolumeBarShown = false;
						seekVolume.setVisibility(View.GONE);
						seekVolumeDefault.setVisibility(View.GONE);
						imageVolumeMute.setVisibility(View.GONE);
						
						// Restores only the control for the page current when the task fires:
						// mixes on the playlist page, album info on the player page.
						if (page == AdapterPagerMain.PAGE_PLAYLIST)
							btnMixes.setVisibility(View.VISIBLE);

						if (page == AdapterPagerMain.PAGE_PLAYER)
							layoutAlbumInfo.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		timer.schedule(taskVolumeHide, delay);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		Log.d(TAG, "onPageSelected");
		// The parameter shadows the field, so this. is needed to store the selected page.
		this.page = page;
		
		if (!isVolumeBarShown)
			btnMixes.setVisibility(page == AdapterPagerMain.PAGE_PLAYLIST ? View.VISIBLE : View.GONE);

		// On any page change, refreshes the album info from the current album when an album key is
		// set.
		if (!ServicePlayer.CurrentAlbum.KeyAlbum.isEmpty()) {
			MusicAlbum ma = MusicLibrary.getInstance(context).getAlbumByKey(ServicePlayer.CurrentAlbum.KeyAlbum);
			String artist = ma.getTrackByPosition(ServicePlayer.CurrentAlbum.LastPosition).getArtist();
			setMeta(artist, ma.getTitle());
		} else {
			Log.d(TAG, "KeyAlbum is Empty");
		}
		if (!isVolumeBarShown)
			layoutAlbumInfo.setVisibility(page == AdapterPagerMain.PAGE_PLAYER ? View.VISIBLE : View.GONE);

		// Player button
		if (page == AdapterPagerMain.PAGE_PLAYLIST) {
			// On the playlist page the player button appears only when an album key is set, and a
			// hidden playlist view is shown again.
			btnPlayer.setVisibility(ServicePlayer.CurrentAlbum.KeyAlbum.isEmpty() ? View.GONE : View.VISIBLE);
			String tag = adapterPager.getFragmentTag(R.id.pagerMain, AdapterPagerMain.PAGE_PLAYLIST);
			FragmentPlaylist fp = (FragmentPlaylist) getSupportFragmentManager().findFragmentByTag(tag);
			if (fp != null && !fp.isPlaylistShown()) {
				fp.showPlaylist(true);
			}
		}

		// Volume bar
		if (page == AdapterPagerMain.PAGE_PLAYER) {
			btnPlayer.setVisibility(View.GONE);
			// Arriving on the player page while nothing plays and the library is ready shows the
			// volume bar for the long delay, unless it is already up.
			if (!ServicePlayer.CurrentAlbum.isPlaying && isMusicLibReady && !isVolumeBarShown)
				setVolumeBar(am.getStreamVolume(AudioManager.STREAM_MUSIC), AppCore.BAR_VOLUME_HIDE_DELAY_LONG);

			// Drag player
			String tag = adapterPager.getFragmentTag(R.id.pagerMain, AdapterPagerMain.PAGE_PLAYER);
			FragmentPlayer fp = (FragmentPlayer) getSupportFragmentManager().findFragmentByTag(tag);
			if (fp != null) {
				// Calls stickToTopAnimation on the player fragment's drag player when both the
				// fragment and the drag player exist.
				FragmentPlayer.DragPlayerClass dp = fp.getDragPlayer();
				if (dp != null) {
					dp.stickToTopAnimation();
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPlaylistPlayer: {
			showPlayer();
			break;
		}
		case R.id.btnActionBarMixes: {
			String tag = adapterPager.getFragmentTag(R.id.pagerMain, AdapterPagerMain.PAGE_PLAYLIST);
			FragmentPlaylist fp = (FragmentPlaylist) getSupportFragmentManager().findFragmentByTag(tag);
			if (fp != null) {
				fp.showProps();
			}

			break;
		}
		}
	}

	@Override
	public void onAlbumSet() {
		showPlayer();
	}

	@Override
	public void onPlayerEnabled(boolean enabled) {
		Log.d(TAG, "onPlayerEnabled");

		// If the player is disabled while its page is shown, jumps back to the playlist without
		// animation before paging is turned off.
		if (!enabled && page == AdapterPagerMain.PAGE_PLAYER) {
			pagerMain.setCurrentItem(AdapterPagerMain.PAGE_PLAYLIST, false);
		}

		isPlayerEnabled = enabled;

		pagerMain.setPagingEnabled(enabled);

		if (page == AdapterPagerMain.PAGE_PLAYLIST) {
			btnPlayer.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onGuideShown(boolean isShown) {
		Log.d(TAG, "onGuideShown " + isShown);
		// Paging stays off while the guide is shown and otherwise follows isPlayerEnabled.
		pagerMain.setPagingEnabled(isPlayerEnabled && !isShown);
	}

	private void showPlayer() {
		// Re-applies the paging flag before moving to the player page with animation.
		pagerMain.setPagingEnabled(isPlayerEnabled);
		pagerMain.setCurrentItem(AdapterPagerMain.PAGE_PLAYER, true);
	}

	private void setMeta(String artist, String album) {
		// An empty album title keeps the earlier title; an empty artist hides the artist line.
		if (!album.isEmpty())
			textAlbum.setText(album);
		textArtist.setText(artist);
		textArtist.setVisibility(artist.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onMetaData(String artist, String album) {
		setMeta(artist, album);
		// Album info appears only on the player page and not while the volume bar fills the action
		// bar.
		if (page == AdapterPagerMain.PAGE_PLAYER && !isVolumeBarShown)
			layoutAlbumInfo.setVisibility(View.VISIBLE);
	}

	@Override
	public void onUpdate(boolean isReady) {
		Log.d(TAG, "onUpdate");
		// Only the first not-ready to ready report shows the volume bar; later ready reports are
		// ignored, and a not-ready report never clears the flag.
		if (!isMusicLibReady && isReady) {
			setVolumeBar(am.getStreamVolume(AudioManager.STREAM_MUSIC), AppCore.BAR_VOLUME_HIDE_DELAY_LONG);
			isMusicLibReady = isReady;
		}

	}

	/**
	 * Keeps a page in the [-1, 0] range in place and slides a page in (0, 1] right at half the
	 * swipe rate; pages further than one page away get alpha 0. A page exactly one page to the
	 * right is hidden and kept in viewPlayer, and is made visible again the next time any page is
	 * in the [-1, 0] range.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		private View viewPlayer;

		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
									// This page is way off-screen to the left.
				view.setAlpha(0);
			} else if (position <= 0) { // [-1,0] Use the default slide
										// transition when moving to the left
										// page
				if (viewPlayer != null) {
					if (viewPlayer.getVisibility() == View.GONE)
						viewPlayer.setVisibility(View.VISIBLE);
				}
				view.setTranslationX(0);
				// This page is moving out to the right
			} else if (position <= 1) { // (0,1]
				// Example: width 1080 at position 0.5 gives translationX -270, so the page moves
				// half as far as the swipe.
				view.setTranslationX(-pageWidth * position / 2);
				if (position == 1) {
					viewPlayer = view;
					view.setVisibility(View.GONE);
				}
				// This page is way off-screen to the right.
			} else { // (1,+Infinity]
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Both startScroll overloads discard any requested duration and animate for mDuration (250
	 * ms); onCreate installs it into the pager by reflection.
	 */
	public class FixedSpeedScroller extends Scroller {

		private int mDuration = 250;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
			super(context, interpolator, flywheel);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}

	/**
	 * Asks for READ_EXTERNAL_STORAGE; the answer arrives in onRequestPermissionsResult under
	 * PERMISSIONS_REQUEST_READ_EXT_STORAGE.
	 */
	@Override
	public void onPermissionRequestReadExtStorage() {
		Log.d(TAG, "onPermissionRequestReadExtStorage");
		ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSIONS_REQUEST_READ_EXT_STORAGE);
	}
}
