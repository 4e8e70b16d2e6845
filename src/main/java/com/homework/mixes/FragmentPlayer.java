/*
 * Shows and drives the player screen for the album that ServicePlayer holds. Each user action goes
 * to the service as a started-service Intent whose extra, keyed by the command name, carries a
 * Bundle, and the service's broadcasts come back through receiverPlayerService to refresh the seek
 * bar, buttons, texts and track list. The receiver, lifecycle callbacks and listeners share
 * albumKey, albumPosition and currentAlbum, which init() and update() reload from the static
 * ServicePlayer.CurrentAlbum; init() must run first because it builds the list adapter that later
 * steps use. The receiver lives from onStart to onStop, and onPause asks the service for
 * foreground mode while onStart clears it. The inner DragPlayerClass moves the player layout by
 * its top margin between a full view and a mini bar over the track list, fading the two between
 * them.
 */
package com.homework.mixes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.homework.musiclib.MusicAlbum;
import com.homework.musiclib.MusicLibrary;
import com.homework.musiclib.MusicMix;
import com.homework.musiclib.MusicTrack;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the seek bar, click, long-click, list item and library listener, so each
 * handler below switches on the view id to tell its sources apart.
 */
public class FragmentPlayer extends Fragment implements SeekBar.OnSeekBarChangeListener,
                                                        View.OnClickListener,
                                                        AdapterView.OnItemClickListener,
                                                        MusicLibrary.MusicLibraryCallbacks,
                                                        View.OnLongClickListener {

	/**
	 * Class.toString gives the text "class " followed by the full class name, which serves as the
	 * log tag.
	 */
	private final String TAG = getClass().toString();
	/**
	 * Application context taken in onCreate; it is used for the library singleton, inflaters,
	 * intents and drawables, so it does not depend on the activity staying alive.
	 */
	private Context context;

	private RelativeLayout layoutPlayer;
	private LinearLayout layoutPlayerBase;
	private LinearLayout layoutPlayerOriginal;
	private LinearLayout layoutPlayerOriginalTouch;
	private RelativeLayout layoutPlayerMini;

	private TextView trackTitle;
	private TextView trackNumber;
	private TextView appProducer;
	private TextView trackPosFromStart;
	private TextView trackPosFromEnd;
	private ImageButton btnPlayerPlay;
	private ImageButton btnPlayerMiniPlay;
	private ImageButton btnPlayerStepBackward;
	private ImageButton btnPlayerStepForward;
	private ImageButton btnPlayerMiniStepBackward;
	private ImageButton btnPlayerMiniStepForward;
	private ImageButton btnPlayerLoop;
	private ImageButton btnPlayerRewind;
	private ImageButton btnPlayerEQ;
	private ImageView imgShowTracks;
	private ListView listTracks;
	private SeekBar seekTrack;

	/**
	 * True while the user drags the seek bar, so position broadcasts do not move the thumb out
	 * from under the finger.
	 */
	private boolean isTracking = false;
	/**
	 * Chooses the speech or bass EQ drawables; setTrackEq reads it, so it must be set before
	 * setTrackEq runs.
	 */
	private boolean isPodcast = false;
	private boolean isLoop = false;
	private boolean isEQ = false;

	/**
	 * Set by init() only when an album was found; the receiver initialises lazily while it is
	 * false.
	 */
	boolean isInit = false;
	String albumKey = "";
	/**
	 * Offset in the whole album, used as seek bar progress and shown as milliseconds by
	 * setTrackTime; getTrackByPosition maps it to a track.
	 */
	int albumPosition = 0;
	MusicAlbum currentAlbum;
	/**
	 * Null until the first global layout pass creates it, because its constructor needs measured
	 * heights.
	 */
	DragPlayerClass dragPlayer;
	/**
	 * Top margin of the player as inflated, which is the fully open position of the drag.
	 */
	int minMarginTop;
	int heightPlayerMini;
	ViewTreeObserver observer;
	TimerTask taskVolumeHide;
	Timer timer;
	/**
	 * 20 dp converted to pixels; smaller finger travel counts as a tap rather than a swipe.
	 */
	int minSwipeDistance;
	/**
	 * True while the player is collapsed to the mini bar; DragPlayerClass sets it through
	 * setPlayerMode.
	 */
	boolean isPlayerMiniActive = false;
	private AdapterTracklist adapterTracklist;
	/**
	 * Gate for the play buttons: cleared when a pause command is sent and set again only by the
	 * ACTION_PLAYED or ACTION_PAUSED broadcast, so taps in between send nothing.
	 */
	boolean isSmoothPlayPauseComplete = true;
	/**
	 * Last error state passed to setTrackPlaying; it lets the play button background change only
	 * when the state flips.
	 */
	boolean isCurrentTrackError = false;
	
	AudioManager am;

	//La actividad padre ha de implementar estos metodos; si no, onAttach lo registra como error
	FragmentPlayerCallbacks fragmentPlayerCallbacks;
	/**
	 * The host activity receives the artist and album title whenever setTrackMeta shows a track.
	 */
	public interface FragmentPlayerCallbacks {
		public void onMetaData(String artist, String album);
	}

	/**
	 * Single entry point for every action listed in intentfilterPlayerService.
	 */
	private final BroadcastReceiver receiverPlayerService = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// albumKey is overwritten by every broadcast before the action is looked at, so it
			// follows the service even for position ticks.
			albumKey = intent.getStringExtra(ServicePlayer.EXTRA_ALBUM_KEY);

			// A missing or empty key means the service has no album; backToPlaylist then either
			// releases the album or switches the pager.
			if (albumKey == null || albumKey.isEmpty()) {
				Log.e(TAG, "albumKey is empty");
				backToPlaylist();
				return;
			}
									
			// A new album was set: rebuild the list, then refresh texts and controls from the
			// service's static state.
			if (ServicePlayer.ACTION_ALBUM_SET.equals(action)) {
				init();
				update();			
			} 
			
			// The first broadcast after creation initialises lazily. Nothing more is handled while
			// no album is found, or while its last favorite has left and the service still has it set.
			if (!isInit) init();
			// Every branch below indexes into the album's tracks, so an empty album stops here.
			if (currentAlbum == null || currentAlbum.getTracksCount() == 0) return;

			MusicAlbum album = currentAlbum;
			// Falls back to offset 0 when the broadcast carries no position.
			albumPosition = intent.getIntExtra(ServicePlayer.EXTRA_ALBUM_POS, 0);
			if (album == null) {
				Log.e(TAG, "Current album is null");
				backToPlaylist();
				return;
			}

			// currNumber is the index of the playing track within the album and feeds the track
			// number text.
			int currNumber = album.getTrackIndex(album.getTrackByPosition(albumPosition));
			int count = album.getTracksCount();
						
			if (ServicePlayer.ACTION_ALBUM_GET.equals(action)) {
				int duration = album.getDuration();
				// Progress runs from 0 to duration - 1; an album of 600000 gives a maximum of
				// 599999.
				seekTrack.setMax(duration - 1);

				boolean loop = intent.getBooleanExtra(ServicePlayer.EXTRA_ALBUM_LOOP, false);
				setTrackLooping(loop);

				boolean podcast = intent.getBooleanExtra(ServicePlayer.EXTRA_ALBUM_IS_PODCAST, false);
				// The EQ type is set before the EQ state because setTrackEq picks its drawable
				// from isPodcast.
				setTrackEqType(podcast);

				boolean eq = intent.getBooleanExtra(ServicePlayer.EXTRA_ALBUM_EQ, false);
				setTrackEq(eq);

				setTrackPosition(albumPosition);
				setTrackMeta(album.getTrackByPosition(albumPosition).getTitle(),
						album.getTrackByPosition(albumPosition).getArtist(),
						currNumber, count);

				boolean isError = intent.getBooleanExtra(ServicePlayer.EXTRA_TRACK_CURRENT_ERROR, false);
				boolean isPlaying = intent.getBooleanExtra(ServicePlayer.EXTRA_ALBUM_IS_PLAYING, false);
				setTrackPlaying(isPlaying, isError);
				// Passes false for scrolling, so a state reply marks the current row without
				// jumping the list.
				setTrackCurrentInList(album, albumPosition, false, isError);

			} else if (ServicePlayer.ACTION_PLAY.equals(action)) {
				setTrackMeta(album.getTrackByPosition(albumPosition).getTitle(),
						album.getTrackByPosition(albumPosition).getArtist(),
						currNumber, count);

				// A track starting scrolls the list to it, unlike the state reply above.
				setTrackCurrentInList(album, albumPosition, true, false);

				setTrackPosition(albumPosition);
				setTrackPlaying(true, false);
				
			} else if (ServicePlayer.ACTION_PLAYED.equals(action)) {
				isSmoothPlayPauseComplete = true;
				
			} else if (ServicePlayer.ACTION_PAUSE.equals(action)) {
				// A pause keeps whatever error state the button already shows.
				setTrackPlaying(false, isCurrentTrackError);
							
			} else if (ServicePlayer.ACTION_PAUSED.equals(action)) {
				isSmoothPlayPauseComplete = true;
				
			} else if (ServicePlayer.ACTION_ALBUM_POSITION.equals(action)) {
				// Position ticks move the in-track offset in the adapter and the remaining time
				// and progress bar of the visible row.
				adapterTracklist.setTrackCurrentPos(album.getTrackPosIndent(albumPosition));
				setTrackPosRemaining(album, albumPosition);

				// The thumb follows playback only when the user is not dragging it.
				if (!isTracking) setTrackPosition(albumPosition);

			} else if (ServicePlayer.ACTION_LOOP.equals(action)) {
				Boolean loop = intent.getBooleanExtra(ServicePlayer.EXTRA_ALBUM_LOOP, false);
				setTrackLooping(loop);

			} else if (ServicePlayer.ACTION_EQ.equals(action)) {
				Boolean eq = intent.getBooleanExtra(ServicePlayer.EXTRA_ALBUM_EQ, false);
				setTrackEq(eq);
			}
		}
	};

	/**
	 * If the activity does not implement FragmentPlayerCallbacks the cast failure is only logged
	 * and the field stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentPlayerCallbacks = (FragmentPlayerCallbacks) activity;
        } catch (ClassCastException e) {
        	Log.e(TAG, "Activity must implement FragmentPlayerCallbacks");
        }
	}

	/**
	 * Listening to the library from creation to onDestroy lets onUpdate call resume once the
	 * library is ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		context = getActivity().getApplicationContext();
		MusicLibrary.getInstance(context).addListener(this);
	}

	/**
	 * Builds the views and wires listeners; the drag handler is deferred until the first layout
	 * pass because it needs sizes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_player, container, false);

		//ListView
		listTracks = rootView.findViewById(R.id.listPlayerTracks);

		// Creamos en listTracks un Header y un Footer.
		LayoutInflater inflaterList = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewHeader = inflaterList.inflate(R.layout.player_tracklist_header, listTracks, false);

		inflaterList = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewFooter = inflaterList.inflate(R.layout.player_tracklist_footer, listTracks, false);

		// Header and footer are added as non-selectable rows; the header shifts every adapter
		// index by one, which is why list positions are reduced by 1 in the menu and click
		// handlers.
		listTracks.addHeaderView(viewHeader, null, false);
		listTracks.addFooterView(viewFooter, null, false);

		// Long-pressing a track row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(listTracks);

		//PlayerNormal Layout
		layoutPlayerBase = rootView.findViewById(R.id.layoutPlayerBase);
		layoutPlayer = rootView.findViewById(R.id.layoutPlayer);
		layoutPlayerOriginal = rootView.findViewById(R.id.layoutPlayerOriginal);
		layoutPlayerOriginalTouch = rootView.findViewById(R.id.layoutPlayerOriginalTouch);
		layoutPlayerMini = rootView.findViewById(R.id.layoutPlayerMini);

		FrameLayout.LayoutParams paramsPlayer = (FrameLayout.LayoutParams) layoutPlayer.getLayoutParams();
		minMarginTop = paramsPlayer.topMargin; //Definimos minimo del marginTop igual a actual.

		RelativeLayout.LayoutParams paramsPlayerMini = (RelativeLayout.LayoutParams) layoutPlayerMini.getLayoutParams();
		// Height of the mini bar from its layout params, used for the collapsed margin and the
		// fade midpoint.
		heightPlayerMini = paramsPlayerMini.height;

		minSwipeDistance = AppCore.convertDpToPixel(20, context);

		seekTrack = rootView.findViewById(R.id.seekTrack);
		seekTrack.setOnSeekBarChangeListener(this);

		appProducer = rootView.findViewById(R.id.textPlayerAppProducer);
		appProducer.setOnClickListener(this);
		// Long-pressing the producer text opens an external page with an ACTION_VIEW intent and
		// reports an analytics action.
		appProducer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000&referrer=utm_source%3Dappmixes")));
				AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_PLAYER, "Open Developer page");
				return false;
			}
		});

		trackTitle = rootView.findViewById(R.id.textTrackTitle);
		trackNumber = rootView.findViewById(R.id.textTrackNumber);
		trackPosFromStart = rootView.findViewById(R.id.textTrackPosFromStart);
		trackPosFromEnd = rootView.findViewById(R.id.textTrackPosFromEnd);

		btnPlayerPlay = rootView.findViewById(R.id.btnPlayerPlay);
		btnPlayerPlay.setOnClickListener(this);

		btnPlayerStepBackward = rootView.findViewById(R.id.btnPlayerStepBackward);
		btnPlayerStepBackward.setOnClickListener(this);
		btnPlayerStepBackward.setOnLongClickListener(this);

		btnPlayerStepForward = rootView.findViewById(R.id.btnPlayerStepForward);
		btnPlayerStepForward.setOnClickListener(this);
		btnPlayerStepForward.setOnLongClickListener(this);

		//PlayerMini Layout
		btnPlayerMiniPlay = rootView.findViewById(R.id.btnPlayerMiniPlay);
		btnPlayerMiniPlay.setOnClickListener(this);

		btnPlayerMiniStepBackward = rootView.findViewById(R.id.btnPlayerMiniStepBackward);
		btnPlayerMiniStepBackward.setOnClickListener(this);
		btnPlayerMiniStepBackward.setOnLongClickListener(this);

		btnPlayerMiniStepForward = rootView.findViewById(R.id.btnPlayerMiniStepForward);
		btnPlayerMiniStepForward.setOnClickListener(this);
		btnPlayerMiniStepForward.setOnLongClickListener(this);

		//Buttons
		btnPlayerRewind = rootView.findViewById(R.id.btnTrackRewind);
		btnPlayerRewind.setOnClickListener(this);

		btnPlayerLoop = rootView.findViewById(R.id.btnTrackLoop);
		btnPlayerLoop.setOnClickListener(this);

		btnPlayerEQ  = rootView.findViewById(R.id.btnTrackEQ);
		btnPlayerEQ.setOnClickListener(this);

		imgShowTracks  = rootView.findViewById(R.id.imgPlayerShowTracks);
		imgShowTracks.setOnClickListener(this);

		//Once the layout is measured, create the drag handler (DragPlayerClass)
		observer = layoutPlayer.getViewTreeObserver();
		// Runs once after layoutPlayer is measured and then removes itself, so a single
		// DragPlayerClass is built with real heights.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Log.d(TAG, "layoutPlayer OnGlobalLayoutListener");
				if(dragPlayer == null) {
					dragPlayer = new DragPlayerClass();
					// setTrackType attaches dragPlayer as the touch listener; if init ran before
					// layout it attached null, so it is called again now that the handler exists.
					if (currentAlbum != null) setTrackType();
				}

				Log.d(TAG, "Close abserver listener");
				layoutPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Receiver registration matches the unregistration in onStop.
		getActivity().registerReceiver(receiverPlayerService, intentfilterPlayerService());

		//Cancelar el modo servicio en foreground si lo hubiera
		Bundle bundle = new Bundle();
		// Coming to the foreground cancels the service's foreground mode that onPause requested.
		sendCommandToService(ServicePlayer.CMD_FOREGROUND_CLEAR, bundle);	
	
		// Until the library is ready the player base stays hidden; onUpdate resumes and shows it
		// later.
		if (MusicLibrary.getInstance(context).isLibraryReady()) {
			resume();
		} else {
			layoutPlayerBase.setVisibility(View.GONE);
		}

		// isPlayerMiniActive only becomes true through dragPlayer's animations, so dragPlayer
		// exists here. The full player comes back after 350 ms.
		if (isPlayerMiniActive) dragPlayer.stickToTopAnimation(350);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume, albumKey = " + albumKey);
	}

	/**
	 * Leaving the screen asks the service for foreground mode so playback can continue in the
	 * background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		Bundle bundle = new Bundle();
		sendCommandToService(ServicePlayer.CMD_FOREGROUND_SET, bundle);
	}

	/**
	 * Unregistration failures are printed and ignored.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		try {
			getActivity().unregisterReceiver(receiverPlayerService);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the library listening started in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		MusicLibrary.getInstance(context).removeListener(this);
	}

	/**
	 * Builds the track menu with favorite, exclude and restore items for the long-pressed row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		getActivity().getMenuInflater().inflate(R.menu.track, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int pos = info.position - 1; //CUIDADO! por culpa de la vista que añadimos encima de la lista
		MusicTrack track = adapterTracklist.getItem(pos);

		// The favorite item's check state reflects storage, and onContextItemSelected reads it
		// back to decide between saving and removing.
		boolean fav = MusicLibrary.getInstance(context).getPrefsTracksFavorites().hasTrackStored(track);
		menu.findItem(R.id.itemTrackFav).setChecked(fav);

		boolean currentTrack = adapterTracklist.getItem(pos).equals(adapterTracklist.getTrackCurrent());
		boolean favAlbum = albumKey.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY);
		boolean exc = MusicLibrary.getInstance(context).getPrefsTracksExcluded().hasTrackStored(track);

		// Remove and Add are hidden for the current track and inside the favorites album;
		// otherwise exactly one shows: Remove for a track not excluded, Add for an excluded one.
		menu.findItem(R.id.itemTrackRemove).setVisible(!(currentTrack || favAlbum) ? !exc : false);
		menu.findItem(R.id.itemTrackAdd).setVisible(!(currentTrack || favAlbum) ? exc : false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections are offered to each fragment in turn; returning false when this
		// one is not visible lets another fragment handle the item.
		if (!this.getUserVisibleHint()) return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int pos = info.position - 1; //CUIDADO! por culpa de la vista que añadimos encima de la lista
		MusicTrack track = adapterTracklist.getItem(pos);

		boolean handled = true;
		boolean isCurrent = track.equals(adapterTracklist.getTrackCurrent());

		switch (item.getItemId()) {
		case R.id.itemTrackFav: //Marca como favorita o la quita de la playlist cuando es la del album de favoritas.
			// An unchecked item means the track is not a favorite yet, so it is saved; a checked
			// one is removed.
			if (!item.isChecked()) {
				MusicLibrary.getInstance(context).getPrefsTracksFavorites().saveTrackFav(track);
			} else {
				MusicLibrary.getInstance(context).getPrefsTracksFavorites().removeTrack(track);

				if (albumKey.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY)) { // Caso especial, si estamos viendo la lista de favoritas.
					// Removing the playing track from the favorites album pauses it first.
					if (isCurrent && ServicePlayer.CurrentAlbum.isPlaying) {
						Bundle bundle = new Bundle();
						sendCommandToService(ServicePlayer.CMD_PAUSE, bundle);
					}

					// In the favorites album an unfavorited track also leaves the on-screen list.
					adapterTracklist.remove(adapterTracklist.getItem(pos));

					// An emptied favorites list makes the library rebuild favorites and the screen
					// go back to the playlist.
					if(adapterTracklist.getCount() == 0) {
						MusicLibrary.getInstance(context).setFavorites();
						backToPlaylist(); //Si se queda en la lista vacio, volvemos.
					} else {
						adapterTracklist.notifyDataSetChanged();

						Bundle bundle = new Bundle();
						sendCommandToService(ServicePlayer.CMD_EXCLUDED_UPDATE, bundle);

						if (isCurrent) {
							// next track, or the first one if the removed track was the last
							int next = (pos != adapterTracklist.getCount()) ? pos : 0;
							// Plays the row that took the removed track's place: with three rows
							// and the last (pos 2) removed, the count becomes 2, pos equals it, so
							// playback wraps to row 0.
							int albumPos = currentAlbum.getPositionOfTrack(adapterTracklist.getItem(next));
							bundle = new Bundle();
							bundle.putInt(ServicePlayer.EXTRA_ALBUM_POS, albumPos);
							sendCommandToService(ServicePlayer.CMD_PLAY, bundle);
						}
					}
				}
			}

			break;

		case R.id.itemTrackRemove: //Excluye una cancion
			// Excluding a track redraws the list and tells the service to reload its exclusions.
			MusicLibrary.getInstance(context).getPrefsTracksExcluded().saveTrackExcluded(track);
			adapterTracklist.notifyDataSetChanged();

			Bundle bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_EXCLUDED_UPDATE, bundle);
			break;

		case R.id.itemTrackAdd: //Recupera una cancion
			// Restoring a track undoes the exclusion and tells the service the same way.
			MusicLibrary.getInstance(context).getPrefsTracksExcluded().removeTrack(track);
			adapterTracklist.notifyDataSetChanged();

			bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_EXCLUDED_UPDATE, bundle);
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Reloads key, album and position from the service's static state; with an empty key or
	 * unknown album it goes back to the playlist, otherwise it sets the view mode, builds a new
	 * adapter and marks and scrolls to the current track, in that order since the last step needs
	 * the adapter.
	 */
	private void init () {
		Log.d(TAG, "init");

		albumKey = ServicePlayer.CurrentAlbum.KeyAlbum;
		currentAlbum = MusicLibrary.getInstance(context).getAlbumByKey (albumKey);
		albumPosition = ServicePlayer.CurrentAlbum.LastPosition;

		if (albumKey.isEmpty() || currentAlbum == null) {
			backToPlaylist();
		} else {
			setTrackType();
			setTracklist();
			setTrackCurrentInList(currentAlbum, albumPosition, true, false);
		}

		// isInit follows whether an album was found, so a failed init is retried on the next
		// broadcast.
		isInit = currentAlbum != null;
	}

	/**
	 * Refreshes texts, play state, EQ and seek range from ServicePlayer.CurrentAlbum without
	 * reloading currentAlbum, so it relies on an earlier init().
	 */
	private void update () {
		Log.d(TAG, "update");

		albumKey = ServicePlayer.CurrentAlbum.KeyAlbum;
		albumPosition = ServicePlayer.CurrentAlbum.LastPosition;

		if (currentAlbum != null) {
			String title = currentAlbum.getTrackByPosition(albumPosition).getTitle();
			setTrackMeta(title, currentAlbum.getTrackByPosition(ServicePlayer.CurrentAlbum.LastPosition).getArtist(), currentAlbum.getTrackIndex(currentAlbum.getTrackByPosition(albumPosition)), currentAlbum.getTracksCount());

			setTrackPlaying(ServicePlayer.CurrentAlbum.isPlaying, isCurrentTrackError);
			setTrackEqType(currentAlbum.isPodcast);
			setTrackEq(ServicePlayer.CurrentAlbum.EQ != ServicePlayer.EQ_NORMAL);

			// The seek range comes from the service's album duration, giving progress 0 to
			// Duration - 1 as in the receiver.
			seekTrack.setMax(ServicePlayer.CurrentAlbum.Duration - 1);
			setTrackPosition(albumPosition);
		}
	}

	/**
	 * A different key (compared ignoring case) rebuilds through init(); the same key asks the
	 * service for its state, whose ACTION_ALBUM_GET reply arrives later. update() runs at once
	 * either way with the static state.
	 */
	private void resume() {
		Log.d(TAG, "resume");

		//Si cambió el album se reinicia; si no, se pide el estado al servicio.
		if (!albumKey.equalsIgnoreCase(ServicePlayer.CurrentAlbum.KeyAlbum)) {
			init();
		} else {
			Bundle bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_ALBUM_GET, bundle);		
		}
		
		update();			
	}

	/**
	 * With an album still set in the service, the service lets it go first: its empty album.get
	 * reply disables the player, which brings the playlist back.
	 */
	private void backToPlaylist() {
		// Does nothing once the fragment is detached, since both branches need the activity.
		if (getActivity() == null)
			return;
		if (!ServicePlayer.CurrentAlbum.KeyAlbum.isEmpty())
			sendCommandToService(ServicePlayer.CMD_ALBUM_SET, new Bundle());
		else
			((ViewPager) getActivity().findViewById(R.id.pagerMain)).setCurrentItem(AdapterPagerMain.PAGE_PLAYLIST, true);
	}

	/**
	 * The command name is the extra key and the Bundle its value; getActivity() is used, so this
	 * only works while attached.
	 */
	private void sendCommandToService(String command, Bundle bundle) {
		Intent intent = new Intent(context, ServicePlayer.class);
		intent.putExtra(command, bundle);
		getActivity().startService(intent);
	}

	/**
	 * The nine actions here are exactly those onReceive compares against.
	 */
	private static IntentFilter intentfilterPlayerService() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ServicePlayer.ACTION_ALBUM_SET);
		intentFilter.addAction(ServicePlayer.ACTION_ALBUM_GET);
		intentFilter.addAction(ServicePlayer.ACTION_PLAY);
		intentFilter.addAction(ServicePlayer.ACTION_PLAYED);
		intentFilter.addAction(ServicePlayer.ACTION_PAUSE);
		intentFilter.addAction(ServicePlayer.ACTION_PAUSED);
		intentFilter.addAction(ServicePlayer.ACTION_ALBUM_POSITION);
		intentFilter.addAction(ServicePlayer.ACTION_LOOP);
		intentFilter.addAction(ServicePlayer.ACTION_EQ);

		return intentFilter;
	}

	/**
	 * Marks the track at an album offset as current in the adapter, with its in-track offset and
	 * error flag, then optionally scrolls to its index: smoothly when the mini bar is showing the
	 * list, by a direct jump otherwise.
	 */
	private void setTrackCurrentInList(MusicAlbum album, int position, boolean scrollToTrack, boolean isError) {
		adapterTracklist.setTrackCurrentPos(album.getTrackPosIndent(position));
		adapterTracklist.setTrackCurrent(album.getTrackByPosition(position), isError);
		adapterTracklist.notifyDataSetChanged();
		if (scrollToTrack) {
			if (isPlayerMiniActive) {
				//Smooth scroll only if PlayerMini is active
				listTracks.smoothScrollToPosition(album.getTrackIndex(album.getTrackByPosition(position)));
			} else {
				listTracks.setSelection(album.getTrackIndex(album.getTrackByPosition(position)));				
			}
		}
	}

	/**
	 * Moves the thumb and enables the forward buttons only below the maximum: with max 599999,
	 * position 599999 disables both and dims them to 0.25 alpha; they are touched only when the
	 * state changes.
	 */
	private void setTrackPosition (int position) {
		seekTrack.setProgress(position);

		Boolean btnFwd = position < seekTrack.getMax();
		if (btnPlayerStepForward.isEnabled() != btnFwd) {
			btnPlayerStepForward.setEnabled(btnFwd);
			btnPlayerStepForward.setAlpha(btnFwd ? 1f : 0.25f);
		
			btnPlayerMiniStepForward.setEnabled(btnFwd);
			btnPlayerMiniStepForward.setAlpha(btnFwd ? 1f : 0.25f);
		}
	}

	/**
	 * Formats elapsed and remaining time as minutes and zero-padded seconds: position 125000 with
	 * duration 599999 shows "2:05" and, from 474999 remaining, "-7:54".
	 */
	private void setTrackTime(int position, int duration) {
		long time = TimeUnit.MILLISECONDS.toSeconds(position)-
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position));
		trackPosFromStart.setText(String.format("%d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(position), 
				time
				));

		position = duration - position;
		time = TimeUnit.MILLISECONDS.toSeconds(position)-
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position));
		trackPosFromEnd.setText(String.format("-%d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(position), 
				time));
	}

	/**
	 * Keeps isLoop in step with the checked or unchecked background so the loop button can flip
	 * it.
	 */
	private void setTrackLooping(Boolean loop) {
		isLoop = loop;
		if (loop) {
			btnPlayerLoop.setBackgroundResource(R.drawable.btn_small_checked);
		} else {
			btnPlayerLoop.setBackgroundResource(R.drawable.btn_small_unchecked);
		}
	}

	/**
	 * Out-of-memory while loading the icon is printed and the old icon stays.
	 */
	private void setTrackEqType(Boolean isPodcast) {
		this.isPodcast = isPodcast;
		try {
			btnPlayerEQ.setImageResource(isPodcast ? R.drawable.ic_eq_speech : R.drawable.ic_eq_bass);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * The checked background depends on isPodcast, so the EQ type must be set first.
	 */
	private void setTrackEq(Boolean switched) {
		isEQ = switched;
		if (switched) {
			btnPlayerEQ.setBackgroundResource(isPodcast ? R.drawable.btn_eq_selector_checked_speech : R.drawable.btn_eq_selector_checked_bass);
		} else {
			btnPlayerEQ.setBackgroundResource(R.drawable.btn_eq_selector_normal);
		}
	}

	/**
	 * The background swaps only when the error flag changes; the icons on both play buttons always
	 * follow play, showing pause while playing.
	 */
	private void setTrackPlaying(boolean play, boolean isError) {
		if (isCurrentTrackError != isError) {
			try {
				isCurrentTrackError = isError;
				btnPlayerPlay.setBackground(isError ? AppCore.getDrawable(context, R.drawable.btn_play_selector_error) : AppCore.getDrawable(context, R.drawable.btn_play_selector));			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			btnPlayerPlay.setImageResource(play ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
			btnPlayerMiniPlay.setImageResource(play ? R.drawable.ic_action_pause_mini : R.drawable.ic_action_play_mini);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the title and a track number that skips excluded tracks, and sends artist and album
	 * title to the activity.
	 */
	private void setTrackMeta(String title, String artist, int index, int count) {
		// An empty artist falls back to the artist of the track at albumPosition.
		if (artist.isEmpty()) artist = currentAlbum.getTrackByPosition(albumPosition).getArtist();

		trackTitle.setText(title);

		//Mandamos a la actividad el album y artista de la canción.
		fragmentPlayerCallbacks.onMetaData(artist, currentAlbum.getTitle()); 

		// Counts the non-excluded tracks before the one at index, then adds one: for A, B
		// excluded, C, asking for C counts only A and shows number 2.
		int number = 0;
		for (MusicTrack track : currentAlbum.getAllTracks()) {
			if (track.equals(currentAlbum.getTrackByIndex(index))) {
				break;
			} else {
				number = (currentAlbum.isTrackExcluded(track)) ? number : ++number;
			}
		}

		trackNumber.setText(String.format(getResources().getString(R.string.player_song_number), ++number, count));
	}

	/**
	 * getClass is compared exactly, so only MusicMix itself hides the number, title and arrow and
	 * drops the drag listeners; every other album type shows them and uses dragPlayer, which is
	 * null before the first layout.
	 */
	private void setTrackType() {
		if (currentAlbum.getClass() == MusicMix.class) {
			trackNumber.setVisibility(View.GONE);
			trackTitle.setVisibility(View.GONE);
			imgShowTracks.setVisibility(View.GONE);
			layoutPlayerOriginalTouch.setOnTouchListener(null);
			layoutPlayerMini.setOnTouchListener(null);
			imgShowTracks.setOnTouchListener(null);
		} else {
			trackNumber.setVisibility(View.VISIBLE);
			trackTitle.setVisibility(View.VISIBLE);
			imgShowTracks.setVisibility(View.VISIBLE);
			layoutPlayerOriginalTouch.setOnTouchListener(dragPlayer);
			layoutPlayerMini.setOnTouchListener(dragPlayer);
			imgShowTracks.setOnTouchListener(dragPlayer);
		}
	}

	/**
	 * Updates only the row of the playing track if it is on screen; rows off screen get their
	 * values when the adapter draws them.
	 */
	@SuppressLint("DefaultLocale")
	private void setTrackPosRemaining (MusicAlbum album, int pos) {
		//Search for miniature element inside current visible elements
		MusicTrack track = album.getTrackByPosition(pos);
		View view;
		TextView time;
		int firstVisibleItem = listTracks.getFirstVisiblePosition();
		int lastVisibleItem = listTracks.getLastVisiblePosition();
		// Visible positions include the header, so the child index is the list position minus the
		// first visible one, and tracks are matched by reference.
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			if ( track == listTracks.getItemAtPosition(i) ) {
				view = listTracks.getChildAt(i - firstVisibleItem);

				// Remaining time in the track is its duration minus the offset inside it: 200000
				// minus 50000 leaves 150000, shown as "-2:30".
				long value = track.getData().Duration - album.getTrackPosIndent(pos);
				long seconds = TimeUnit.MILLISECONDS.toSeconds(value) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(value));

				ProgressBar progressBar = view.findViewById(R.id.progressTrack);
				// The row may lack a progress bar, so it is set only when present.
				if (progressBar != null) {
					progressBar.setMax(track.getData().Duration - 1);
					progressBar.setProgress(album.getTrackPosIndent(pos));
				}
				time = view.findViewById(R.id.textTracklistItemDuration);
				time.setText("-" + String.format("%d:%02d", 
						TimeUnit.MILLISECONDS.toMinutes(value), 
						seconds));

				break;
			}
		}
	}

	/**
	 * Called at the end of each drag animation; update() then refreshes the controls for the new
	 * mode.
	 */
	private void setPlayerMode(Boolean big) {
		isPlayerMiniActive = !big;
		update();
	}

	/**
	 * A new adapter replaces the old one on each init, flagged when the album is the favorites
	 * album.
	 */
	private void setTracklist() {
		adapterTracklist = new AdapterTracklist(context, R.layout.playlist_item_empty, currentAlbum.getAllTracks());
		adapterTracklist.setFavAlbum(albumKey.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY));
		listTracks.setAdapter(adapterTracklist);
		listTracks.setOnItemClickListener(this);
	}

	/**
	 * Fires for both user drags and programmatic setProgress, so the time labels follow playback
	 * too; the maximum, duration - 1, serves as the duration.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.seekTrack:
			setTrackTime(progress, seekBar.getMax());
			break;
		}
	}

	/**
	 * Marks the drag so position broadcasts leave the thumb alone.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekTrack:
			isTracking = true;
			break;
		}
	}

	/**
	 * Releasing the thumb seeks by sending CMD_PLAY with the chosen offset, then hands the thumb
	 * back to position broadcasts.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekTrack:
			Bundle bundle = new Bundle();
			bundle.putInt(ServicePlayer.EXTRA_ALBUM_POS, seekBar.getProgress());
			sendCommandToService(ServicePlayer.CMD_PLAY, bundle);		

			isTracking = false;
			break;
		}
	}

	/**
	 * Short presses: play buttons send CMD_PAUSE behind the gate, rewind sends CMD_PLAY with no
	 * position, loop and EQ flip their buttons at once and then send their command, and the step
	 * buttons send step commands.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPlayerPlay:
		case R.id.btnPlayerMiniPlay:
			if (isSmoothPlayPauseComplete) {
				isSmoothPlayPauseComplete = false;

				Bundle bundle = new Bundle();
				sendCommandToService(ServicePlayer.CMD_PAUSE, bundle);		
			}
			break;

		case R.id.btnTrackRewind:
			Bundle bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_PLAY, bundle);		
			break;

		case R.id.btnTrackLoop:
			// The button flips before the service answers; the later ACTION_LOOP broadcast sets it
			// to the service's value.
			setTrackLooping(!isLoop);

			bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_LOOP, bundle);		
			break;

		case R.id.btnTrackEQ:
			setTrackEq(!isEQ);

			bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_EQ, bundle);		
			break;

		case R.id.btnPlayerStepForward:
		case R.id.btnPlayerMiniStepForward:
			bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_STEP_FORWARD, bundle);
			break;

		case R.id.btnPlayerStepBackward:
		case R.id.btnPlayerMiniStepBackward:
			bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_STEP_BACKWARD, bundle);		
			break;

		case R.id.imgPlayerShowTracks:
			// The arrow collapses the player to the mini bar and reveals the track list.
			dragPlayer.stickToBottomAnimation();
			break;

		}
	}

	/**
	 * Long presses on the step buttons skip whole tracks instead of stepping; returning true
	 * consumes the press so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean handled = true;
		switch (v.getId()) {			
		case R.id.btnPlayerStepForward:
		case R.id.btnPlayerMiniStepForward:
			Bundle bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_TRACK_NEXT, bundle);
			break;
			
		case R.id.btnPlayerStepBackward:
		case R.id.btnPlayerMiniStepBackward:
			bundle = new Bundle();
			sendCommandToService(ServicePlayer.CMD_TRACK_PREV, bundle);
			break;
					
		default:
			handled = false;
			break;
			
		}
		
		return handled;
	}

	/**
	 * Drags layoutPlayer by its top margin between minMarginTop (open) and marginTopMax
	 * (collapsed). With a player 1000 high, a mini bar 120, minMarginTop 0 and a parent 1200 high,
	 * edge is 440 and marginTopMax 1080.
	 */
	class DragPlayerClass implements View.OnTouchListener {
		/**
		 * A gesture shorter than 300 ms and longer than minSwipeDistance counts as a swipe.
		 */
		private static final long timeSwipeMax = 300;
		private long downTime;
		private Boolean showTracks = false;
		/**
		 * True while an animation runs; onTouch ignores touches then.
		 */
		private Boolean isBusy = false;
		private int downY=0, upY=0;
		private int marginTopDefault = 0;
		private int marginBottomDefault = 0;
		private int marginTopMax = 0;
		private int edge = 0;

		/**
		 * Needs measured sizes, which is why the fragment builds it in the layout listener.
		 */
		private DragPlayerClass() {
			marginTopMax = ((FrameLayout) layoutPlayer.getParent()).getHeight() - heightPlayerMini;
			edge = (layoutPlayer.getHeight() - heightPlayerMini) / 2 + minMarginTop;

			//Fixed the margins
			FrameLayout.LayoutParams params;
			params = (FrameLayout.LayoutParams) layoutPlayer.getLayoutParams();
			marginTopDefault = params.topMargin;
			marginBottomDefault = params.bottomMargin;
		}

		public void stickToTopAnimation() {
			stickToTopAnimation(0);
		}

		//Animacion para matener el player abierto.
		public void stickToTopAnimation(int delay) {
			Log.d(TAG, "stickToTopAnimation");

			//Calculate animation duration according measures to complete
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutPlayer.getLayoutParams();
			// A fully collapsed player animates for 320 ms, a partly dragged one for 220 ms.
			long duration = params.topMargin >= marginTopMax ? 320 : 220;

			//Middle animation for altha and size (mini-> original)
			AlphaAnimation alphaMini = new AlphaAnimation(layoutPlayerMini.getVisibility() == View.VISIBLE ? layoutPlayerMini.getAlpha() : 0, 0);
			// The ratio is integer division: 0 above edge, so the fade takes duration / 2; at 1080
			// with edge 440 it is 2, giving |1 - 2| times 160 = 160 ms.
			alphaMini.setDuration(Math.abs(1 - ((params.topMargin - minMarginTop) / (edge - minMarginTop))) * (duration / 2));
			alphaMini.setFillAfter(true);

			//Middle animation for altha and size (original -> mini)
			AlphaAnimation alphaOriginal = new AlphaAnimation(layoutPlayerOriginal.getVisibility() == View.VISIBLE ? layoutPlayerOriginal.getAlpha() : 0, 1);
			int pos = (params.topMargin - minMarginTop) / (edge - minMarginTop);
			if (pos < 1) alphaMini.setStartOffset(alphaMini.getDuration());
			alphaOriginal.setDuration(duration / 2);
			alphaOriginal.setFillAfter(true);

			//Animacion principal
			TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, //FromXType, FromXValue
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, //ToXType, ToXValue
					TranslateAnimation.ABSOLUTE, 0.0f,
					TranslateAnimation.ABSOLUTE, -(params.topMargin - minMarginTop));
			
			// The translation ends at the open position; the end listener then sets the margins so
			// the layout matches what was drawn.
			anim.setFillEnabled(true);
			anim.setDuration(duration);
			anim.setInterpolator(new DecelerateInterpolator());

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isBusy = true;
					layoutPlayerOriginal.setVisibility(View.VISIBLE);
					layoutPlayerOriginal.setAlpha(1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {	
				}

				@Override
				public void onAnimationEnd(Animation animation) {	
					// At the end the list and mini bar hide, the margins reset to the open
					// position, and setPlayerMode(true) refreshes the controls.
					listTracks.setVisibility(View.GONE);
					layoutPlayerMini.setVisibility(View.GONE);
					layoutPlayerOriginal.setAlpha(1);
					layoutPlayerMini.clearAnimation();
					layoutPlayerOriginal.clearAnimation();

					//Fixed the margins
					params.topMargin = minMarginTop;
					params.bottomMargin = 0;
					layoutPlayer.setLayoutParams(params);

					setPlayerMode(true);
					isBusy = false;
				}
			});

			// The same delay is applied to the translation and both fades so they start together;
			// onStart passes 350.
			anim.setStartOffset(delay);
			alphaOriginal.setStartOffset(delay);
			alphaMini.setStartOffset(delay);
			layoutPlayer.startAnimation(anim);
			layoutPlayerOriginal.startAnimation(alphaOriginal);
			layoutPlayerMini.startAnimation(alphaMini);
		}

		public void stickToBottomAnimation() {
			stickToBottomAnimation(0);
		}

		//Animacion para mantener el player cerrado.
		public void stickToBottomAnimation(int delay) {
			Log.d(TAG, "stickToBottomAnimation");

			//Calculate animation duration according measures to complete
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutPlayer.getLayoutParams();
			// A fully open player collapses over 380 ms, a partly dragged one over 220 ms.
			long duration = params.topMargin <= minMarginTop ? 380 : 220;

			//Middle animation for altha and size (original -> mini)
			AlphaAnimation alphaOriginal = new AlphaAnimation(layoutPlayerOriginal.getVisibility() == View.VISIBLE ? layoutPlayerOriginal.getAlpha() : 0, 0);
			// Integer division again: at topMargin 0 the ratio is 0 and the full player fades over
			// 190 ms.
			long durationOriginal = (duration / 2) * Math.abs(1 - ((params.topMargin - minMarginTop) / (edge - minMarginTop)));
			if (durationOriginal < 0) return;
			
			alphaOriginal.setDuration(durationOriginal);
			alphaOriginal.setFillAfter(true);

			//Middle animation for altha and size (mini -> original)
			AlphaAnimation alphaMini = new AlphaAnimation(layoutPlayerMini.getVisibility() == View.VISIBLE ? layoutPlayerMini.getAlpha() : 0, 1);
			int pos = (params.topMargin - edge) / (edge - minMarginTop);
			if (pos < 0) alphaMini.setStartOffset(alphaOriginal.getDuration());
			alphaMini.setDuration(duration / 2);
			alphaMini.setFillAfter(true);

			//Animacion principal
			TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, //FromXType, FromXValue
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, //ToXType, ToXValue
					TranslateAnimation.ABSOLUTE, 0.0f,
					TranslateAnimation.ABSOLUTE, marginTopMax - params.topMargin);

			// The translation runs inside an AnimationSet that does not share its interpolator,
			// and the listener sits on the set.
			AnimationSet animSet = new AnimationSet(false);
			animSet.addAnimation(anim);
			anim.setDuration(duration);
			anim.setFillEnabled(true);
			anim.setInterpolator(new DecelerateInterpolator());

			animSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isBusy = true;
					listTracks.setVisibility(View.VISIBLE);
					layoutPlayerMini.setVisibility(View.VISIBLE);
					layoutPlayerMini.setAlpha(1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {					
				}

				@Override
				public void onAnimationEnd(Animation animation) {																
					layoutPlayerOriginal.setVisibility(View.GONE);
					layoutPlayerMini.setAlpha(1);
					layoutPlayerMini.clearAnimation();
					layoutPlayerOriginal.clearAnimation();

					//Fixed the margins
					params.topMargin = marginTopMax;
					// A bottom margin of minus the player height plus the mini height keeps the
					// layout's full size while pushed down: 1000 and 120 give -880.
					params.bottomMargin = -layoutPlayer.getHeight() + heightPlayerMini;
					layoutPlayer.setLayoutParams(params);

					setPlayerMode(false);
					isBusy = false;
				}
			});

			animSet.setStartOffset(delay);
			alphaOriginal.setStartOffset(delay);
			alphaMini.setStartOffset(delay);
			layoutPlayer.startAnimation(animSet);
			layoutPlayerOriginal.startAnimation(alphaOriginal);
			layoutPlayerMini.startAnimation(alphaMini);
		}

		/**
		 * Mini bar opacity grows from 0 at edge as the player moves down: with edge 440 and
		 * minMarginTop 0, a margin of 660 gives 0.5; above edge the bar is hidden.
		 */
		private void setPlayerMiniAlpha(FrameLayout.LayoutParams paramsPlayer) {
			float alpha=(float) (paramsPlayer.topMargin - edge) / (float) (edge - minMarginTop);
			if (alpha >= 0) {
				layoutPlayerMini.setAlpha(alpha);
				if (layoutPlayerMini.getVisibility() != View.VISIBLE) layoutPlayerMini.setVisibility(View.VISIBLE);
			} else {	
				if (layoutPlayerMini.getVisibility() != View.GONE) layoutPlayerMini.setVisibility(View.GONE);
			}
		}

		/**
		 * Full player opacity falls from 1 at minMarginTop to 0 at edge: a margin of 220 gives
		 * 0.5; beyond edge it is hidden, so the two views cross-fade around edge.
		 */
		private void setPlayerOriginalAlpha(FrameLayout.LayoutParams paramsPlayer) {
			float iAlpha=(float) (paramsPlayer.topMargin - minMarginTop) / (float) (edge - minMarginTop);
			if (iAlpha >= 0 && iAlpha <= 1) {
				layoutPlayerOriginal.setAlpha(1 - iAlpha);
				if (layoutPlayerOriginal.getVisibility() != View.VISIBLE) layoutPlayerOriginal.setVisibility(View.VISIBLE);
			} else {
				if (layoutPlayerOriginal.getVisibility() != View.GONE) layoutPlayerOriginal.setVisibility(View.GONE);
			}
		}

		/**
		 * Consumes drags only on the full player's touch area, the mini bar and the arrow; a
		 * finger that moves far and fast swipes, a short travel clicks, and anything else snaps to
		 * the nearer end.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Touches during an animation are ignored and left to other handlers.
			if (isBusy) return false;

			//Get if drag is begin per arrow button
			showTracks = v.getId() == R.id.imgPlayerShowTracks;

			if (!(
					v.getId() == R.id.layoutPlayerOriginalTouch || 
					v.getId() == R.id.layoutPlayerMini ||
					showTracks
					)) return false;

			View view = layoutPlayer;
			//Setup all atributes of layoutPlayer
			FrameLayout.LayoutParams paramsPlayer = (FrameLayout.LayoutParams) view.getLayoutParams();
			// Edge and maximum are recomputed on every event in case the layout size changed.
			edge = (view.getHeight() - heightPlayerMini) / 2 + minMarginTop;
			marginTopMax = ((FrameLayout) view.getParent()).getHeight() - heightPlayerMini;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {				
			// Records the start time, raw Y and both margins; moves and swipes are measured from
			// these.
			case MotionEvent.ACTION_DOWN: //0
				//Get time in milisecons for identify "swipe" actions
				downTime = event.getEventTime();

				/* Get Start position of movement */
				downY = (int)event.getRawY();

				//Fixed the margins
				marginTopDefault = paramsPlayer.topMargin;
				marginBottomDefault = paramsPlayer.bottomMargin;

				break;

			case MotionEvent.ACTION_UP: //1
				upY = (int)event.getRawY();
				// deltaY is positive when the finger moved up.
				int deltaY =  downY - upY;

				//For avoid that a drag its detected as click
				if (Math.abs(deltaY) > minSwipeDistance) {					
					// A quick swipe down (deltaY below 0) collapses, a quick swipe up opens; a
					// slow drag falls through to the snap below.
					if (event.getEventTime() - downTime < timeSwipeMax) {
						if (deltaY < 0) stickToBottomAnimation();
						if (deltaY > 0) stickToTopAnimation();
						break;
					}
				} else {
					//Simulate the click in case of imgButton
					if (showTracks) {
						// A tap on the arrow goes through performClick to onClick, which collapses
						// the player.
						imgShowTracks.performClick();
						break;
					}
					
					//Simula el click sobre el layoutPlayer
					view.performClick();
				}

				// Snaps to the nearer end: with edge 440, a margin of 300 opens and one of 600
				// collapses; a player already at an end is left alone.
				if (paramsPlayer.topMargin < edge) {
					if (paramsPlayer.topMargin > minMarginTop) stickToTopAnimation();
				} else {
					if (paramsPlayer.topMargin < marginTopMax) stickToBottomAnimation();
				}
				break;

			case MotionEvent.ACTION_MOVE: //2
				// The list is shown as soon as dragging starts, so it is visible behind the moving
				// player.
				listTracks.setVisibility(View.VISIBLE);
				// The margin follows the finger: starting at 0 and moving down 200 px gives 200;
				// values outside minMarginTop up to below marginTopMax are ignored.
				int topMargin = (int)event.getRawY() - downY + marginTopDefault;
				
				//Ojo a los limites!
				if (topMargin >= minMarginTop && topMargin < marginTopMax) {
					paramsPlayer.topMargin = topMargin;
					// The bottom margin shrinks by as much as the top grows, so the player keeps
					// its height while it slides.
					paramsPlayer.bottomMargin = -(topMargin - marginTopDefault) + (marginBottomDefault);
					view.setLayoutParams(paramsPlayer);

					//Efecto FadeIn-FadeOut para Mini|playerOriginal
					setPlayerMiniAlpha(paramsPlayer);
					setPlayerOriginalAlpha(paramsPlayer);
				}
				break;
				
			default:
				break;
			}

			// Every event from the three views is consumed, including ones that change nothing.
			return true;
		}
	}

	/**
	 * Null until the first layout pass of the player.
	 */
	public DragPlayerClass getDragPlayer() {
		return dragPlayer;
	}

	// Reproduce la pista pulsada, o abre su menu si esta excluida
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// List positions count the header row, so the adapter index is one less.
		pos = pos - 1; //En este caso existe el PlayList Header
		
		boolean excluded = MusicLibrary.getInstance(context).getPrefsTracksExcluded().hasTrackStored(adapterTracklist.getItem(pos));
		boolean isfavalbum = albumKey.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY);

		// An excluded track outside the favorites album opens its context menu, where Add can
		// restore it, instead of playing.
		if (excluded && !isfavalbum) {
			getActivity().openContextMenu(view);

		} else {
			// The tapped track is turned into an album offset and played from there.
			int albumPos = currentAlbum.getPositionOfTrack(adapterTracklist.getItem(pos));

			Bundle bundle = new Bundle();
			bundle.putInt(ServicePlayer.EXTRA_ALBUM_POS, albumPos);
			sendCommandToService(ServicePlayer.CMD_PLAY, bundle);		
		}
	}

	/**
	 * The player needs no action when the library asks for storage permission.
	 */
	@Override
	public void onPermissionRequestReadExtStorage() {
	}

	/**
	 * The library finished updating: the player resumes from the service state, then the base
	 * layout fades in and becomes visible.
	 */
	@Override
	public void onUpdate(boolean updated) {
		resume();

		//Show layout base if it was hidden
		Animation showAnimation = AnimationUtils.loadAnimation(context, R.anim.show_at_start);
		layoutPlayerBase.startAnimation(showAnimation);
		layoutPlayerBase.setVisibility(View.VISIBLE);
	}
	
}
