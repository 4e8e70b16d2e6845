/*
 * Builds and holds the app's in-memory audio library from the Android MediaStore. Files longer
 * than fifteen minutes become single-track mixes, shorter ones are grouped into albums, and lone
 * or artistless tracks go into one catch-all album. A singleton made by getInstance runs the scan
 * in an AsyncTask, where setLibrary runs a fixed sequence of steps and listeners then get onUpdate
 * on the main thread. Per-album and per-track user choices live in MapPrefs subclasses that share
 * one preferences file and are keyed by album or track key. Covers come from embedded pictures or
 * image paths and are held in a size-bounded LruCache.
 */
package com.homework.musiclib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.homework.mixes.AppCore;
import com.homework.mixes.Mixes;
import com.homework.mixes.R;
import com.homework.utils.MapPrefs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.PatternSyntaxException;

@SuppressLint("ApplySharedPref") public class MusicLibrary {

	// Playlists keys
	public final static String ALBUM_OTHER_TRACKS_KEY = "hfjodfyene73nd7639cgwocng";
	/**
	 * Key of the synthetic favorites album; clearPrefs adds it to the kept keys, so its pin, color
	 * and cover entries survive pruning even when the album is absent.
	 */
	public final static String ALBUM_FAV_TRACKS_KEY = "fjoeuv1masiotruenvjds3483d";
	/**
	 * Both titles are loaded from resources in the constructor, so they are set only once the
	 * singleton exists.
	 */
	private static String ALBUM_FAV_TRACKS_TITLE;
	private static String ALBUM_OTHER_TRACKS_TITLE;
	// Preferences keys
	public static final String PREFS_NAME = "MIXES_ALBUMS_STORED_PREFS";
	/**
	 * Map names under the single PREFS_NAME file; each prefs class below passes one of these to
	 * MapPrefs so their entries stay separate.
	 */
	public static final String BGCOLOR = "BgColorDataMap";
	public static final String PODCASTS = "PodDataMap";
	public static final String COVERS = "CovDataMap";
	public static final String PINNED = "FavDataMap";
	public static final String TRACKS_FAVORITES = "TracksFavDataMap";
	public static final String TRACKS_EXCLUDED = "TracksExcDataMap";
	// Preferences objects
	private AlbumsColorsPrefs albumsColorsPrefs;
	private AlbumsSpeechPrefs albumsSpeechPrefs;
	private AlbumsPinnedPrefs albumsPinnedPrefs;
	private AlbumsCoversPrefs albumsCoversPrefs;
	/**
	 * Replaced by the background rebuild and read by setFavorites and callers on other threads,
	 * hence volatile.
	 */
	private volatile TracksFavoritesPrefs tracksFavoritesPrefs;
	private TracksExcludedPrefs tracksExcludedPrefs;
	// Other
	private static Context context;
	private static MusicLibrary instance = null;
	private final String TAG = this.getClass().toString();
	private List<Integer> listBgColors = new ArrayList<>();
	/**
	 * Static and filled by setTypoFilters from the constructor; because the instance is created
	 * only once, the rules are added once.
	 */
	private static ArrayList<RegexFilter> regexTypoFilters = new ArrayList<>();
	RebuildLibraryTask taskRebuildLib;
	/**
	 * False from the start of a rebuild until onPostExecute or the no-permission runnable sets it,
	 * so callers can tell a list still being filled.
	 */
	boolean isLibReady = false;
	/**
	 * Written by the background task and read from the UI; the copy-on-write list lets readers
	 * iterate a stable snapshot while the scan adds or removes albums.
	 */
	protected volatile List<MusicAlbum> listAlbums = new CopyOnWriteArrayList<>();
	/**
	 * Plain list; the only calls shown to listeners run on the main thread, from onPostExecute or
	 * a Handler runnable.
	 */
	private List<MusicLibraryCallbacks> listeners = new ArrayList<>();
	private LruCache<String, Bitmap> memoryCache;

	/**
	 * onPermissionRequestReadExtStorage fires when a rebuild is skipped for lack of read
	 * permission; onUpdate carries the task result, false when nothing could be loaded.
	 */
	public interface MusicLibraryCallbacks {
		void onPermissionRequestReadExtStorage();
		void onUpdate(boolean isRebuilded);
	}

	/**
	 * Must run after getInstance has stored context, since the titles, colors and the first
	 * rebuild all read it.
	 */
	private MusicLibrary() {
		ALBUM_OTHER_TRACKS_TITLE = context.getResources().getString(R.string.playlist_album_other_tracks_title);
		ALBUM_FAV_TRACKS_TITLE = context.getResources().getString(R.string.playlist_album_fav_tracks_title);

		// Cache budget is one eighth of the heap in kilobytes, matching sizeOf, which also reports
		// kilobytes; a 256 MB heap gives 262144 KB and a 32768 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		Log.d(TAG, "cacheSize = " + cacheSize);

		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};

		setBgColors();
		setTypoFilters();
		rebuildLibrary();
	}

	/**
	 * Synchronized so two threads can't both see a null instance and build two libraries; the
	 * stored context is refreshed even when an instance already exists.
	 */
	public synchronized static MusicLibrary getInstance(Context value) {
		context = value;
		if (instance == null) instance = new MusicLibrary();
		return instance;
	}

	public void addListener(MusicLibraryCallbacks listener) {
		listeners.add(listener);
	}

	public void removeListener(MusicLibraryCallbacks listener) {
		listeners.remove(listener);
	}

	/**
	 * Creates any missing prefs objects, then rebuilds the album list and returns true only if
	 * neither scan hit a per-row exception.
	 */
	private boolean setLibrary() throws Exception {
		if (albumsPinnedPrefs == null) {
			albumsPinnedPrefs = new AlbumsPinnedPrefs();
		}
		if (albumsSpeechPrefs == null) {
			albumsSpeechPrefs = new AlbumsSpeechPrefs();
		}
		if (albumsCoversPrefs == null) {
			albumsCoversPrefs = new AlbumsCoversPrefs();
		}
		if (albumsColorsPrefs == null) {
			albumsColorsPrefs = new AlbumsColorsPrefs();
		}
		if (tracksFavoritesPrefs == null) {
			tracksFavoritesPrefs = new TracksFavoritesPrefs();
		}
		if (tracksExcludedPrefs == null) {
			tracksExcludedPrefs = new TracksExcludedPrefs();
		}
		// Order matters. Each build starts from an empty list. Mixes are listed before albums so
		// the uniqueness check in getAlbums sees them, and favorites are gathered from both.
		// Pruning runs only after both scans, so keys of albums present now are kept. Types are
		// set last, over the full list.
		listAlbums.clear();
		boolean mixes = getMixes();
		boolean albums = getAlbums();
		setFavorites();
		clearPrefs();
		setAlbumsTypes();
		sendStats();

		return mixes && albums;
	}

	/**
	 * Collects the key of every album and track now in the list and drops stored entries for
	 * anything else; favorite-track prefs are not pruned here.
	 */
	private void clearPrefs() {
		List<String> listKeysAlbums = new ArrayList<>();
		List<String> listKeysTracks = new ArrayList<>();
		for (MusicAlbum a : listAlbums) {
			listKeysAlbums.add(a.getData().Key);
			for (MusicTrack t : a.getAllTracks()) {
				listKeysTracks.add(t.getData().Key);
			}
		}
		listKeysAlbums.add(ALBUM_FAV_TRACKS_KEY);
		albumsPinnedPrefs.clearMap(listKeysAlbums);
		albumsSpeechPrefs.clearMap(listKeysAlbums);
		albumsCoversPrefs.clearMap(listKeysAlbums);
		albumsColorsPrefs.clearMap(listKeysAlbums);
		tracksExcludedPrefs.clearMap(listKeysTracks);
	}

	public void setAlbumCoverCustom(MusicAlbum album, String coverPath) {
		albumsCoversPrefs.saveCover(album, coverPath);
	}

	public void clearAlbumCoverCustom(MusicAlbum album) {
		if (albumsCoversPrefs.hasCoverStored(album)) {
			albumsCoversPrefs.removeCover(album);
			removeBitmapFromMemCache(album.getData().Key);
		}
	}

	/**
	 * Opens the file by descriptor, asks MediaMetadataRetriever for the embedded picture and
	 * decodes it; returns null when there is none, when decoding runs out of memory or on any
	 * other failure.
	 */
	public Bitmap getCover(MusicTrack track) {
		final String path = track.getData().Path;

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		byte rawArt[];
		BitmapFactory.Options options = new BitmapFactory.Options();
		FileInputStream input = null;

		try {
			input = new FileInputStream(new File(path));
			mmr.setDataSource(input.getFD());
			rawArt = mmr.getEmbeddedPicture();
			if (null != rawArt) bitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError while get track cover, Path = " + path);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The retriever and stream are released in finally so a failed read doesn't leak the
			// native retriever or the file handle.
			try {
				mmr.release();
			} catch (IOException e) {
				// do nothing
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}

		return bitmap;
	}

	/**
	 * Original covers come from the first track's embedded picture for a mix or from the
	 * MediaStore art path for an album, scaled to the screen width; otherwise the user's stored
	 * cover path is loaded.
	 */
	public Bitmap getCover(MusicAlbum album) {
		Bitmap bitmap = null;

		try {
			if (album.isCoverOriginal) {
				if (album.getClass() == MusicMix.class) {
					bitmap = getCover(album.getTrackByIndex(0));
				} else {
					int reqWidth = AppCore.getScreenSize(context).x;
					String path = album.getData().Art;
					if (path != null && !path.isEmpty()) {
						bitmap = AppCore.loadBitmapSafety(path, reqWidth);
					}
				}
			} else {
				int reqWidth = AppCore.getScreenSize(context).x;
                String path = albumsCoversPrefs.getCoverPath(album);
				if (path != null) {
					bitmap = AppCore.loadBitmapSafety(path, reqWidth);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Keeps the first bitmap stored for a key, so a changed cover shows only after
	 * removeBitmapFromMemCache clears the old one, as clearAlbumCoverCustom does.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			memoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	private void removeBitmapFromMemCache(String key) {
		memoryCache.remove(key);
	}

	/**
	 * Skips the favorites album because its tracks are the same objects held by other albums and
	 * would be counted twice.
	 */
	public long getLibrarySize() {
		long size = 0;
		for (MusicAlbum a : listAlbums) {
			if (!a.getData().Key.equalsIgnoreCase(ALBUM_FAV_TRACKS_KEY)) {
				size += a.getSize();
			}
		}
		return size;
	}

	public int getLibraryTracksCount() {
		int count = 0;
		for (MusicAlbum a : listAlbums) {
			if (!a.getData().Key.equalsIgnoreCase(ALBUM_FAV_TRACKS_KEY)) {
				count += a.getTracksCount();
			}
		}
		return count;
	}

	/**
	 * Sums the SIZE column over every external audio row, not only files in the library; returns 0
	 * without read permission or when the query gives no cursor.
	 */
	public static long getMediaStoreAudioSize() {
		long size = 0;
		if (Mixes.isPermissionGrantedReadExtStorage()) {
			ContentResolver contentResolver = context.getContentResolver();
			String[] columns = new String[] {MediaStore.Audio.AudioColumns.SIZE};
			Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					size += cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
				}
				cursor.close();
			}
		}
		return size;
	}

	/**
	 * Returns null for an index out of range instead of throwing.
	 */
	public MusicAlbum getAlbum(int index) {
		MusicAlbum album = null;
		try {
			album = listAlbums.get(index);
		} catch (IndexOutOfBoundsException e) {
			// do nothing
		} catch (Exception e) {
			// do nothing
		}
		return album;
	}

	public MusicAlbum getAlbumByKey(String key) {
		for (MusicAlbum album : listAlbums) {
			if (album.getData().Key.equalsIgnoreCase(key)) return album;
		}
		return null;
	}

	/**
	 * Finds the first album whose key matches ignoring case, then returns its position through
	 * indexOf, or -1.
	 */
	public int getAlbumIndexByKey(String key) {
		for (MusicAlbum album : listAlbums) {
			if (album.getData().Key.equalsIgnoreCase(key)) {
				return listAlbums.indexOf(album);
			}
		}
		return -1;
	}

	public int getAlbumsCount() {
		return listAlbums.size();
	}

	public AlbumsPinnedPrefs getPrefsAlbumPinned() {
		return albumsPinnedPrefs;
	}

	public AlbumsSpeechPrefs getPrefsAlbumsSpeech() {
		return albumsSpeechPrefs;
	}

	public AlbumsCoversPrefs getPrefsAlbumsCovers() {
		return albumsCoversPrefs;
	}

	public AlbumsColorsPrefs getPrefsAlbumsColors() {
		return albumsColorsPrefs;
	}

	public TracksFavoritesPrefs getPrefsTracksFavorites() {
		return tracksFavoritesPrefs;
	}

	public TracksExcludedPrefs getPrefsTracksExcluded() {
		return tracksExcludedPrefs;
	}

	// For updating album list
	public void rebuildLibrary() {
		// Without permission, listeners get onUpdate(false) and then the permission request 500 ms
		// later through a Handler bound to the calling thread's Looper. With permission, a new
		// task starts unless one is running.
		Log.d(TAG, "rebuildLibrary");

		if (!Mixes.isPermissionGrantedReadExtStorage()) {
			Log.w(TAG, "Need permission");
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override public void run() {
					isLibReady = true;
					updateListeners(false);
					for (MusicLibraryCallbacks listener : listeners) {
						listener.onPermissionRequestReadExtStorage();
					}
				}
			};
			handler.postDelayed(runnable, 500);
		} else {
			try {
				// A rebuild asked for while one runs is dropped, not queued.
				if (taskRebuildLib != null && taskRebuildLib.getStatus() == AsyncTask.Status.RUNNING) {
					Log.d(TAG, "rebuildLibrary - task already run");
				} else {
					isLibReady = false;
					taskRebuildLib = new RebuildLibraryTask();
					taskRebuildLib.execute();
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "rebuildLibrary, error = " + e.getMessage());
			}
		}
	}

	private void updateListeners(boolean updated) {
		Log.d(TAG, "updateListeners");
		for (MusicLibraryCallbacks listener : listeners) {
			listener.onUpdate(updated);
		}
	}

	public boolean isLibraryReady() {
		return isLibReady;
	}

	/**
	 * Returns false only when the build failed and left no albums at all. A partial build is kept,
	 * minus an empty catch-all album that an exception could leave behind.
	 */
	private class RebuildLibraryTask extends AsyncTask<Void, Void, Boolean> {
		@Override protected Boolean doInBackground(Void... params) {
			try {
				if (!setLibrary()) throw new Exception();
			} catch (Exception e) {
				if (getAlbumsCount() == 0) return false;
				else {
					MusicAlbum albumOther = getAlbumByKey(ALBUM_OTHER_TRACKS_KEY);
					if (albumOther != null && albumOther.getAllTracks().isEmpty()) listAlbums.remove(albumOther);
				}
			}
			return true;
		}

		@Override protected void onPostExecute(Boolean result) {
			isLibReady = true;
			updateListeners(result);
		}
	}

	/**
	 * Counts mixes against every other album class. The catch-all album is taken off the album
	 * count, and each count is reported in a bucket: none, up to 10, up to 20 or more than 20. For
	 * example, 12 albums including the catch-all report 11, the up-to-20 bucket.
	 */
	private void sendStats() {
		if (AppCore.isGooglePlayServicesAvailable()) {
			int countMixes = 0;
			int countAlbums = 0;
			for (MusicAlbum ma : listAlbums) {
				if (ma.getClass() == MusicMix.class) countMixes++;
				else countAlbums++;
			}
			if (countMixes == 0 && countAlbums == 0) {
				AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_MUSIC_NO);
			} else {
				if (getAlbumByKey(ALBUM_OTHER_TRACKS_KEY) != null) countAlbums--;
				if (countMixes == 0) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_MIXES_NO);
				} else if (countMixes <= 10) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_MIXES_UPTO10);
				} else if (countMixes <= 20) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_MIXES_UPTO20);
				} else if (countMixes > 20) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_MIXES_MORE20);
				}
				if (countAlbums == 0) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_ALBUMS_NO);
				} else if (countAlbums <= 10) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_ALBUMS_UPTO10);
				} else if (countAlbums <= 20) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_ALBUMS_UPTO20);
				} else if (countAlbums > 20) {
					AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_MEDIALIB, AppCore.ACTION_MUSICLIB_ALBUMS_MORE20);
				}
			}
		}
	}

	/**
	 * Works on a copy of the list, marks each album's isPinned from the stored pins and moves
	 * pinned albums to the front. Collections.sort is stable, so unpinned albums keep their scan
	 * order.
	 */
	public List<MusicAlbum> getAlbumsSortedPinned() {
		Log.d(TAG, "getAlbumsSortedPinned");
		ArrayList<MusicAlbum> listAlbumsSorted = new ArrayList<>(listAlbums);
		if (albumsPinnedPrefs != null) {
			LinkedHashMap<String, Object> pinnedData = albumsPinnedPrefs.getAllPinned();
			if (pinnedData == null) return listAlbumsSorted;
			if (getAlbumsCount() == 0) return listAlbumsSorted;
			for (MusicAlbum album : listAlbumsSorted) {
				album.isPinned = pinnedData.containsKey(album.getData().Key);
			}
			Collections.sort(listAlbumsSorted, new PinnedComparator());
			// With several pins, the pinned front block is replaced by albums looked up in the
			// map's key order, each inserted at index 0. Keys A, B, C stored in that order come
			// out as C, B, A.
			if (pinnedData.size() > 1) {
				listAlbumsSorted.subList(0, pinnedData.size()).clear();
				for (String key : pinnedData.keySet()) {
					listAlbumsSorted.add(0, getAlbumByKey(key));
				}
			}
		}
		return listAlbumsSorted;
	}

	private class PinnedComparator implements Comparator<MusicAlbum> {
		@Override public int compare(final MusicAlbum a1, final MusicAlbum a2) {
			return a2.isPinned.compareTo(a1.isPinned);
		}
	}

	/**
	 * Inserted at index 0 so favorites lead the unsorted list; the key is set right after
	 * insertion.
	 */
	private MusicAlbum createFavorites() {
		Log.d(TAG, "createFavorites");
		MusicAlbum favs = new MusicAlbum();
		listAlbums.add(0, favs);
		favs.getData().Key = ALBUM_FAV_TRACKS_KEY;
		favs.getData().Title = ALBUM_FAV_TRACKS_TITLE;
		return favs;
	}

	/**
	 * Rebuilds the favorites album from the stored track keys, creating it when favorites exist
	 * and removing it with its pin when none do. Returns true only when the album was added or
	 * removed.
	 */
	public boolean setFavorites() {
		Log.d(TAG, "setFavorites");
		boolean update = false;
		if (tracksFavoritesPrefs != null && listAlbums != null) {
			MusicAlbum favs = null;
			MusicTrack mt;
			for (MusicAlbum ma : listAlbums) {
				if (ma.getData().Key.equalsIgnoreCase(ALBUM_FAV_TRACKS_KEY)) {
					favs = ma;
				}
			}
			if (tracksFavoritesPrefs.getCount() > 0) {
				if (favs == null) {
					favs = createFavorites();
					update = true;
				}
				// Cleared before refilling, so a repeat call doesn't duplicate tracks. A key that
				// matches a track in two albums adds both tracks.
				favs.Clear();
				for (String key : tracksFavoritesPrefs.getAllKeys()) {
					for (MusicAlbum ma : listAlbums) {
						if (!ma.getData().Key.equalsIgnoreCase(ALBUM_FAV_TRACKS_KEY)) {
							mt = ma.getTrackByKey(key);
							if (mt != null) {
								favs.getAllTracks().add(mt);
							}
						}
					}
				}
			} else {
				Log.d(TAG, "setFavorites - Delete fav album");
				if (favs != null) {
					listAlbums.remove(favs);
					albumsPinnedPrefs.removePinned(favs);
					update = true;
				}
			}
		}
		return update;
	}

	/**
	 * Each audio row longer than 900000 ms (15 minutes) becomes its own one-track MusicMix, newest
	 * first, keyed by the track's title key with line breaks removed. A 20-minute file of 1200000
	 * ms lands here and never in an album, because getAlbums uses the complementary <=900000
	 * filter.
	 */
	private boolean getMixes() {
		Log.d(TAG, "getMixes");
		boolean allClear = true;
		ContentResolver contentResolver = context.getContentResolver();
		String[] columns = new String[] {
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED
		};
		String selection = MediaStore.Audio.Media.DURATION + ">900000";
		Cursor cursor = contentResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				columns,
				selection,
				null,
				MediaStore.Audio.Media.DATE_ADDED + " DESC"
		);

		while (cursor.moveToNext()) {
			try {
				MusicAlbum album = new MusicMix();
				List<MusicTrack> listTracks = album.getAllTracks();
				listTracks.add(new MusicTrack());
				MusicTrack track = listTracks.get(listTracks.size() - 1);
				MusicTrack.MusicTrackData trackData = track.getData();
				trackData.Key = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE_KEY));
				trackData.Path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
				trackData.Title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				trackData.Album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				trackData.Artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				trackData.Year = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
				trackData.Duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
				trackData.Size = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
				album.getData().Key = trackData.Key.replaceAll("\n|\r", "");
				album.getData().Artist = track.getArtist();
				album.getData().Title = track.getTitle();
				album.getData().Year = trackData.Year;
				// Reading the embedded picture here decides between a real cover and a stored
				// random background color; an existing color is kept so an album's color stays the
				// same across rebuilds.
				album.isCoverOriginal = hasTrackCover(trackData.Path);

				if (!album.isCoverOriginal) {
					if (!albumsColorsPrefs.isStored(album)) albumsColorsPrefs.setAlbumColor(album);
				}

				listAlbums.add(album);
			} catch (Exception e) {
				allClear = false;
			}
		}

		cursor.close();

		return allClear;
	}

	/**
	 * Walks MediaStore albums in key order and, for each one, queries its tracks of 15 minutes or
	 * less, sorted by track number. Albums with more than one track and a known artist become
	 * their own entry; the rest pour into the catch-all album.
	 */
	private boolean getAlbums() throws Exception {
		Log.d(TAG, "getAlbums");

		boolean allClear = true;
		MusicAlbum album;
		// The "other" album is appended before any regular album is scanned and is added only
		// once. The key check before listAlbums.add below keeps it from being added again, and it
		// is removed at the end if it collected no tracks.
		listAlbums.add(new MusicAlbum());
		MusicAlbum albumOther = listAlbums.get(listAlbums.size() - 1);
		albumOther.getData().Key = ALBUM_OTHER_TRACKS_KEY;
		albumOther.getData().Title = ALBUM_OTHER_TRACKS_TITLE;
		ContentResolver contentResolver = context.getContentResolver();
		String[] columnsAlbums = new String[] {
				MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ALBUM_KEY,
				MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
				MediaStore.Audio.Albums.LAST_YEAR
		};
		Cursor cursorAlbums = contentResolver.query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				columnsAlbums,
				null,
				null,
				MediaStore.Audio.Albums.ALBUM_KEY
		);

		while (cursorAlbums.moveToNext()) {
			try {
				// Get data
				album = null;
				String AlbumId = cursorAlbums.getString(cursorAlbums.getColumnIndex(MediaStore.Audio.Albums._ID));
				String AlbumArtist = cursorAlbums.getString(cursorAlbums.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
				String AlbumTitle = cursorAlbums.getString(cursorAlbums.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
				String AlbumKey = cursorAlbums.getString(cursorAlbums.getColumnIndex(
						MediaStore.Audio.Albums.ALBUM_KEY)).replaceAll("\n|\r", "");
				String AlbumArt = cursorAlbums.getString(cursorAlbums.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
				String AlbumYear = cursorAlbums.getString(cursorAlbums.getColumnIndex(MediaStore.Audio.Albums.LAST_YEAR));

				// Check for album unique
				boolean next = false;
				// An album is skipped when any entry already listed, mixes included, has the same
				// title and artist ignoring case. A null title or artist throws here and is caught
				// below.
				for (MusicAlbum al : listAlbums) {
					if (AlbumTitle.equalsIgnoreCase(al.getData().Title) && AlbumArtist.equalsIgnoreCase(al.getData().Artist)) {
						next = true;
						break;
					}
				}
				if (next) continue;

				// Albums has tracks
				String[] columnsSongs = new String[] {
						MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.YEAR,
						MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED,
						MediaStore.Audio.Media.TRACK
				};
				// Tracks are matched by album title alone, so two albums sharing a title but not
				// an artist each query the same rows.
				String selection = MediaStore.Audio.Media.ALBUM + "=? AND " + MediaStore.Audio.Media.DURATION + "<=900000";
				String[] selectionArgs = new String[] {
						AlbumTitle
				};
				String sortOrder = MediaStore.Audio.Media.TRACK;

				Cursor cursorSongs = contentResolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						columnsSongs,
						selection,
						selectionArgs,
						sortOrder
				);

				if (cursorSongs.getCount() > 0) {
					// Is default album
					if (cursorSongs.getCount() > 1 && !AlbumArtist.equalsIgnoreCase(MusicTrack.NO_ARTIST)) {
						// More than one tracks
						album = new MusicAlbum();
						album.getData().Id = AlbumId;
						album.getData().Key = AlbumKey;
						album.getData().Artist = AlbumArtist;
						album.getData().Title = AlbumTitle;
						album.getData().Year = AlbumYear;

						if (AlbumArt != null) {
							album.getData().Art = AlbumArt; // Has album art
							album.isCoverOriginal = true;
						} else {
							if (!albumsColorsPrefs.isStored(album)) {
								albumsColorsPrefs.setAlbumColor(album); // Has no album art
							}
						}
					} else {
						//  Album other
						album = albumOther;
						if (!albumsColorsPrefs.isStored(album)) albumsColorsPrefs.setAlbumColor(album);
					}
					while (cursorSongs.moveToNext()) {
						try {
							String trackTitle = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.TITLE));
							// Within one album a second track with the same title is dropped, so
							// duplicates from several folders appear once.
							if (album.getTrackByTitle(trackTitle) == null) {
								MusicTrack track = new MusicTrack();
								MusicTrack.MusicTrackData trackData = track.getData();
								trackData.Key = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.TITLE_KEY));
								trackData.Path = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.DATA));
								trackData.Title = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.TITLE));
								trackData.Album = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.ALBUM));
								trackData.Artist = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.ARTIST));
								trackData.Year = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.YEAR));
								trackData.Track = cursorSongs.getString(cursorSongs.getColumnIndex(MediaStore.Audio.Media.TRACK));
								trackData.Duration = cursorSongs.getInt(cursorSongs.getColumnIndex(MediaStore.Audio.Media.DURATION));
								trackData.Size = cursorSongs.getInt(cursorSongs.getColumnIndex(MediaStore.Audio.Media.SIZE));
								album.getAllTracks().add(track);
							}
						} catch (Exception e) {
							allClear = false;
						}
					}
				}
				cursorSongs.close();

				// The catch-all album is already in the list and gains tracks in place; only new
				// regular albums with at least one track are appended.
				if (album != null && !album.getAllTracks().isEmpty()) {
					if (!ALBUM_OTHER_TRACKS_KEY.equalsIgnoreCase(album.getData().Key)) {
						listAlbums.add(album);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				allClear = false;
			}
		}
		cursorAlbums.close();

		if (albumOther.getAllTracks().isEmpty()) {
			listAlbums.remove(albumOther);
		}

		return allClear;
	}

	/**
	 * The first byte picks the encoding by index, and a value above 3 throws. Units of one byte,
	 * or two for UTF-16, are read until an all-zero unit, which is kept in the output.
	 */
	public String parseID3String(DataInputStream in) throws IOException {
		String[] encodings = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
		String encoding = encodings[in.read()];

		byte[] buf = ((encoding.startsWith("UTF-16")) ? new byte[2] : new byte[1]).clone();
		byte[] end = buf.clone();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		do {
			in.readFully(buf);
			buffer.write(buf);
		} while (!Arrays.equals(end, buf));

		return new String(buffer.toByteArray(), encoding);
	}

	/**
	 * Same retrieval as getCover(MusicTrack) but only checks whether a picture exists, without
	 * decoding it; any failure yields false.
	 */
	private boolean hasTrackCover(String path) {

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		byte rawArt[];
		FileInputStream input = null;
		boolean found = false;


		try {
			input = new FileInputStream(new File(path));
			mmr.setDataSource(input.getFD());
			rawArt = mmr.getEmbeddedPicture();
			if (null != rawArt) found = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
				// do nothing
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}

		return found;
	}

	/**
	 * Loads an album cover off the main thread, caches it under the album key and shows it with a
	 * fade-in animation. A null result still clears the ImageView and plays the animation.
	 */
	public class AlbumCoverTask extends AsyncTask< MusicAlbum, Void, Bitmap> {

		private ImageView image;

		public AlbumCoverTask(ImageView iv) {
			image = iv;
		}

		@Override protected Bitmap doInBackground(MusicAlbum... params) {
			MusicAlbum album = params[0];
			Bitmap bitmap = null;

			// Checks for cancellation only once, before the load; a task cancelled during the load
			// still caches its bitmap.
			if (!isCancelled()) {
				bitmap = getCover(album);

				if (bitmap != null) {
					addBitmapToMemoryCache(album.getData().Key, bitmap);
				}
			}

			return bitmap;
		}

		@Override protected void onPostExecute(Bitmap result) {
			if (image != null) {
				image.setImageBitmap(result);
				Animation show = AnimationUtils.loadAnimation(context, R.anim.show_album_cover);
				image.startAnimation(show);
			}
		}
	}

	/**
	 * Removes every occurrence of the artist from the title without trimming, unless that leaves
	 * only whitespace. Title "Artist - Song" with artist "Artist" gives " - Song", while a title
	 * equal to the artist is returned unchanged.
	 */
	public static String removeArtistFromTitle(String title, String artist) {
		String t = title.replace(artist, "").trim();
		return (!t.isEmpty()) ? title.replace(artist, "") : title;
	}

	/**
	 * Applies each typography rule in list order to the running result. An invalid pattern makes
	 * the whole result an empty string, not a partly changed one.
	 */
	public static String getTypoString(String item) {
		try {
			for (RegexFilter regexFilter : regexTypoFilters) {
				item = item.replaceAll(regexFilter.Regex, regexFilter.Replace);
			}
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			item = "";
		}
		return item;
	}

	/**
	 * Palette of eight colors that getRandomColor shuffles to pick album background colors.
	 */
	private void setBgColors() {
		listBgColors.add(context.getResources().getColor(R.color.MaterialPinkDark));
		listBgColors.add(context.getResources().getColor(R.color.MaterialBlue));
		listBgColors.add(context.getResources().getColor(R.color.MaterialCyanDark));
		listBgColors.add(context.getResources().getColor(R.color.MaterialTeal));
		listBgColors.add(context.getResources().getColor(R.color.Goldenrod));
		listBgColors.add(context.getResources().getColor(R.color.MaterialBrown));
		listBgColors.add(context.getResources().getColor(R.color.MaterialGreyDark));
		listBgColors.add(context.getResources().getColor(R.color.MaterialGreyBlue));
	}

	/**
	 * Order matters: the digit rule runs before the underscore rule, so "1_2" becomes "1.2" while
	 * "a_b" becomes "a b". Later rules turn straight quotes into curly ones and bind words of up
	 * to three characters to the next word with a no-break space.
	 */
	private void setTypoFilters() {
		regexTypoFilters.add(new RegexFilter("[\\:;%$]",                     "")         );
		regexTypoFilters.add(new RegexFilter("([\\s\\W])-\\s",               "$1 ")      );
		regexTypoFilters.add(new RegexFilter("\n|\t|\r",                     " ")        );
		regexTypoFilters.add(new RegexFilter("(\\d)_+(\\d)",                 "$1.$2")    );
		regexTypoFilters.add(new RegexFilter("_+",                           " ")        );
		regexTypoFilters.add(new RegexFilter(" +",                           " ")        );
		regexTypoFilters.add(new RegexFilter("\\s(\"|\"|&quot;)",            " \u201C")  );
		regexTypoFilters.add(new RegexFilter("(\"|\"|&quot;)\\s+",           "\u201D ")  );
		regexTypoFilters.add(new RegexFilter("(\"|\"|&quot;)(\\w)",          "\u201C$2") );
		regexTypoFilters.add(new RegexFilter("(\\S)(\"|\"|&quot;)",          "$1\u201D") );
		regexTypoFilters.add(new RegexFilter("(\"|\"|&quot;)(\\W)",          "\u201D$2") );
		regexTypoFilters.add(new RegexFilter("\\s(\\w|\\w\\w|\\w\\w\\w)\\s", " $1\u00A0") );
		regexTypoFilters.add(new RegexFilter("\\s(\\d|\\d\\d|\\d\\d\\d)\\s", "\u00A0$1 ") );
		regexTypoFilters.add(new RegexFilter("([\\s\\W])([\\[\\(])",         "\n$2")     );
		regexTypoFilters.add(new RegexFilter("(^[\\[\\(])(.*?)([\\]\\)]$)",  "$2")       );
	}

	private class RegexFilter {

		String Regex;
		String Replace;

		RegexFilter(String regex, String replace) {
			Regex = regex;
			Replace = replace;
		}
	}

	/**
	 * Deletes the single track of a mix or the whole album. Only on success are the pin, cached
	 * cover and list entry removed, and the result says whether the list removal happened.
	 */
	public Boolean deleteAlbum(String key) {
		boolean deleted;
		Boolean removed = false;
		MusicAlbum album = getAlbumByKey(key);
		if (getAlbumByKey(key).getClass() == MusicMix.class) {
			deleted = deleteTrack(album.getTrackByIndex(0));
		} else {
			deleted = deleteAlbumWhole(album);
		}
		if (deleted) {
			albumsPinnedPrefs.removePinned(album);
			removeBitmapFromMemCache(key);
			removed = listAlbums.remove(album);
		}
		return removed;
	}

	/**
	 * Succeeds only if the file exists and at least one MediaStore row with its path was deleted.
	 * If the file is still there afterwards it is deleted and a media scan is broadcast for its
	 * path.
	 */
	private Boolean deleteTrack(MusicTrack track) {
		Boolean deleted;
		if (track == null) {
			deleted = false;
		} else {
			File file = new File(track.getData().Path);
			if (file.exists()) {
				file.setWritable(true, false);
				String where = MediaStore.Audio.Media.DATA + "=?";
				String[] whereVal = {track.getData().Path};
				if (context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, whereVal) > 0) {
					if (file.exists()) {
						deleted = file.delete();
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
					} else {
						deleted = true;
					}
				} else {
					deleted = false;
				}
			} else {
				deleted = false;
			}
		}
		return deleted;
	}

	/**
	 * A regular album is deleted by its MediaStore album id, and only those rows are touched here.
	 * The catch-all album has no id, so its tracks are deleted one by one, and the result is true
	 * only if every one succeeds.
	 */
	private Boolean deleteAlbumWhole(MusicAlbum album) {
		Boolean deleted;
		if (album == null) {
			deleted = false;
		} else {
			if (!album.getData().Key.equalsIgnoreCase(ALBUM_OTHER_TRACKS_KEY)) {
				String where = MediaStore.Audio.Media.ALBUM_ID + "=?";
				String[] whereVal = {album.getData().Id};
				int deletedRows = context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, whereVal);
				deleted = deletedRows > 0;
			} else {
				boolean error = false;
				for (MusicTrack track : album.getAllTracks()) {
					if (!deleteTrack(track)) error = true;
				}
				deleted = !error;
			}
		}
		return deleted;
	}

	/**
	 * Sums whole minutes and whole megabytes per track; megabytes are truncated per track, so a
	 * 900 KB file adds 0. A 60-minute talk file of 14 MB gives 60 > 14 and counts as speech, while
	 * a 4-minute 9 MB song gives 4 < 9.
	 */
	private Boolean getAlbumTypeCalculated(String albumKey) {
		int durationMin = 0;
		int sizeMb = 0;
		for (MusicTrack track : getAlbumByKey(albumKey).getAllTracks()) {
			durationMin += track.getDurationInMinutes();
			sizeMb += (int)track.getData().Size / 1024 / 1024;
		}
		// Speech albums have more minutes than megabytes
		return durationMin > sizeMb;
	}

	/**
	 * Runs last in setLibrary, over the full list; a stored user choice always wins over the
	 * calculation.
	 */
	private void setAlbumsTypes() {
		for (MusicAlbum album : listAlbums) {
			if (!albumsSpeechPrefs.isPodcastStored(album)) {
				// If album type is not specified, type is definite by usual calculation method
				album.isPodcast = getAlbumTypeCalculated(album.getData().Key);
			} else {
				album.isPodcast = albumsSpeechPrefs.isPodcast(album);
			}
		}
	}

	/////////////////////////////// Preferences types ///////////////////////////////

	public class AlbumsColorsPrefs extends MapPrefs {

		/**
		 * Reads the last two stored color values and reshuffles the palette until its first color
		 * differs from both, so neighboring albums don't repeat colors. With no map it takes any
		 * shuffled color.
		 */
		private int getRandomColor() {
			int randomColor;
			int lastColor;
			int lastColorPre;
			LinkedHashMap<String, Object> map = getMap();

			if (map == null) {
				Collections.shuffle(listBgColors);
				randomColor = listBgColors.get(0);
			} else {
				lastColor = 0;
				lastColorPre = 0;

				try {
					// Values are stored as decimal strings of ARGB ints, so Integer.decode turns
					// them back into ints; a parse failure leaves 0 in place and the loop still
					// runs.
					if (map.size() > 0) lastColor = Integer.decode((String) map.values().toArray()[map.size() - 1]); // Last
					if (map.size() > 1) lastColorPre = Integer.decode((String) map.values().toArray()[map.size() - 2]); // Last pre
				} catch (Exception e) {
					e.printStackTrace();
				}

				do {
					Collections.shuffle(listBgColors);
				} while (listBgColors.get(0) == lastColor || listBgColors.get(0) == lastColorPre);
				randomColor = listBgColors.get(0);
			}

			return randomColor;
		}


		public AlbumsColorsPrefs() {
			super(context, PREFS_NAME, BGCOLOR);
		}

		public void setAlbumColor(MusicAlbum album) {
			String key = album.getData().Key;
			addItem(key, String.valueOf(getRandomColor()));
		}

		public void removeAlbum(MusicAlbum album) {
			removeItem(album.getData().Key);
		}

		public Boolean isStored(MusicAlbum album) {
			return getMap() != null && getMap().containsKey(album.getData().Key);
		}

		/**
		 * A missing key makes Integer.decode receive null and throw; the catch then creates and
		 * stores a fresh color, so the first call for a new album assigns it one. Returns 0 only
		 * when no map exists.
		 */
		public int getColor(MusicAlbum album) {
			int color;
			String key;

			try {
				color = (getMap() != null) ? Integer.decode((String) getMap().get(album.getData().Key)) : 0;
			} catch (Exception e) {
				e.printStackTrace();

				color = getRandomColor();
				key = album.getData().Key;
				addItem(key, String.valueOf(color));
			}

			return color;
		}

		public LinkedHashMap<String, Object> getAllColors() {
			return getMap();
		}
	}

	public class AlbumsSpeechPrefs extends MapPrefs {

		public AlbumsSpeechPrefs() {
			super(context, PREFS_NAME, PODCASTS);
		}

		/**
		 * Updates the album passed in, the album with the same key in the live list and the stored
		 * flag, so a caller holding a copy stays in step.
		 */
		public void setPodcast(MusicAlbum album, Boolean podcast) {
			album.isPodcast = podcast;
			getAlbumByKey(album.getData().Key).isPodcast = podcast;
			addItem(album.getData().Key, podcast);
		}

		/**
		 * Albums with no stored flag read as not speech.
		 */
		public Boolean isPodcast(MusicAlbum album) {
			return getMap() == null ?
					false :
					getMap().containsKey(album.getData().Key) ?
							(Boolean) getMap().get(album.getData().Key) :
							false;
		}

		public Boolean isPodcastStored(MusicAlbum album) {
			return getMap() != null && getMap().containsKey(album.getData().Key);
		}

		public void removePodcast(MusicAlbum album) {
			removeItem(album.getData().Key);
		}
	}

	public class AlbumsCoversPrefs extends MapPrefs {

		public AlbumsCoversPrefs() {
			super(context, PREFS_NAME, COVERS);
		}

		public void saveCover(MusicAlbum album, String path) {
			addItem(album.getData().Key, path);
		}

		public Boolean hasCoverStored(MusicAlbum album) {
			return getMap() != null && getMap().containsKey(album.getData().Key);
		}

		public String getCoverPath(MusicAlbum album) {
			return getMap() != null ? (String) getMap().get(album.getData().Key) : null;
		}

		public void removeCover(MusicAlbum album) {
			removeItem(album.getData().Key);
		}

		/**
		 * Rebuilds the map in its original order, keeping the favorites key and every key found
		 * exactly in listKeys, then saves it even when nothing changed.
		 */
		@Override public void clearMap(List<String> listKeys) {
			LinkedHashMap<String, Object> map = getMap();

			if (map != null) {
				LinkedHashMap<String, Object> m = new LinkedHashMap<>();
				for (String key : map.keySet()) {
					if (key.equalsIgnoreCase(ALBUM_FAV_TRACKS_KEY)) {
						m.put(key, map.get(key));
					} else if (listKeys.indexOf(key) != -1) {
						m.put(key, map.get(key));
					}
				}
				saveMap(m);
			}
		}
	}

	public class AlbumsPinnedPrefs extends MapPrefs {

		public AlbumsPinnedPrefs() {
			super(context, PREFS_NAME, PINNED);
		}

		/**
		 * The stored value carries no meaning; presence of the key marks a pin, and insertion
		 * order drives the pinned order in getAlbumsSortedPinned.
		 */
		public void setPinned(MusicAlbum album) {
			String key = album.getData().Key;
			addItem(key, "");
		}

		public void removePinned(MusicAlbum album) {
			removeItem(album.getData().Key);
		}

		public Boolean isPinned(MusicAlbum album) {
			return getMap() != null && getMap().containsKey(album.getData().Key);
		}

		public LinkedHashMap<String, Object> getAllPinned() {
			return getMap();
		}
	}

	public class TracksFavoritesPrefs extends MapPrefs {

		public TracksFavoritesPrefs() {
			super(context, PREFS_NAME, TRACKS_FAVORITES);
		}

		public void saveTrackFav(MusicTrack track) {
			addItem(track.getData().Key, "");
		}

		public Boolean hasTrackStored(MusicTrack track) {
			Map<String, Object> map = getMap();
			return map != null && getMap().containsKey(track.getData().Key);
		}

		/**
		 * Returns 0 when no map exists; callers such as setFavorites check this before getAllKeys,
		 * which needs a map.
		 */
		public int getCount() {
			Map<String, Object> map = getMap();
			return map == null ? 0 : getMap().size();
		}

		public Set<String> getAllKeys() {
			return getMap().keySet();
		}

		public void removeTrack(MusicTrack track) {
			removeItem(track.getData().Key);
		}

		public void removeAll() {
			// Iterates over a copy of the key set so removing entries doesn't disturb the loop.
			for (String key : new ArrayList<>(getMap().keySet())) {
				removeItem(key);
			}
		}
	}

	public class TracksExcludedPrefs extends MapPrefs {

		public TracksExcludedPrefs() {
			super(context, PREFS_NAME, TRACKS_EXCLUDED);
		}

		public void saveTrackExcluded(MusicTrack track) {
			addItem(track.getData().Key, "");
		}

		public Boolean hasTrackStored(MusicTrack track) {
			return getMap() != null && getMap().containsKey(track.getData().Key);
		}

		/**
		 * Returns a new list copy, or null when no map has been stored yet.
		 */
		public List<String> getAllKeys() {
			return getMap() == null ? null : new ArrayList<>(getMap().keySet());
		}

		public void removeTrack(MusicTrack track) {
			removeItem(track.getData().Key);
		}
	}

	public static class DeviceProps {

		private static String floatForm(double d) {
			return new DecimalFormat("#.##").format(d);
		}

		private static String floatFormSmall(double d) {
			return new DecimalFormat("#").format(d);
		}

		/**
		 * Picks the largest binary unit not above the size. Bytes, KB and MB round to whole
		 * numbers, and GB and up keep two decimals. 1536 bytes gives 1.5, which "#" rounds
		 * half-even to "2" with the KB label, and 1.5 GB prints "1.5".
		 */
		public static String bytesToHuman(long size) {
			long Kb = 1024;
			long Mb = Kb * 1024;
			long Gb = Mb * 1024;
			long Tb = Gb * 1024;
			long Pb = Tb * 1024;
			long Eb = Pb * 1024;

			if (size <  Kb)                 return floatFormSmall(size) + " bytes";
			if (size >= Kb && size < Mb)    return floatFormSmall((double)size / Kb) + " " +
					context.getResources().getString(R.string.utils_size_kb);
			if (size >= Mb && size < Gb)    return floatFormSmall((double)size / Mb) + " " +
					context.getResources().getString(R.string.utils_size_mb);
			if (size >= Gb && size < Tb)    return floatForm((double) size / Gb) + " " +
					context.getResources().getString(R.string.utils_size_gb);
			if (size >= Tb && size < Pb)    return floatForm((double) size / Tb) + " Tbytes";
			if (size >= Pb && size < Eb)    return floatForm((double) size / Pb) + " Pbytes";
			if (size >= Eb)                 return floatForm((double) size / Eb) + " Ebytes";

			return "???";
		}

		@SuppressLint("NewApi") public static long getDriveSpaceTotal() {
			long total;

			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// The block count is cast to long before multiplying, so large volumes don't
				// overflow int arithmetic on older API levels.
				total = (long) statFs.getBlockCount()*statFs.getBlockSize();
			} else {
				total = statFs.getBlockCountLong()*statFs.getBlockSizeLong();
			}

			return total;
		}

		@SuppressLint("NewApi") public static long getDriveSpaceFree() {
			long free;

			try {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
			} catch (SecurityException e) {
				// A protected system broadcast, refused to apps; free space is read anyway.
			}

			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

			// Older API levels take the directory's free space from File, and newer ones multiply
			// available blocks by block size.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				File externalStorageDir = Environment.getExternalStorageDirectory();
				free = externalStorageDir.getFreeSpace();
			} else {
				free = statFs.getAvailableBlocksLong()*statFs.getBlockSizeLong();
			}

			return free;
		}
	}
}
