// A stand-in for the phone's media store (MediaStore's "media" content provider and its media
// scanner), for running the app under Robolectric. It indexes the music folder given in `folder`
// into an in-memory SQLite database, so the app's own queries run on it as on a phone.
// Register it with: MediaStoreProvider.folder = dir; Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
package com.homework.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Lists the folder's files on each query or delete. When any path, size or time differs, it
 * rebuilds the tables from the paths and from javax.sound headers, keeping the known _id values.
 */
public class MediaStoreProvider extends ContentProvider {

	/** The music folder to index, set before the provider is registered. Null or missing: an empty store. */
	public static File folder;

	private static final String UNKNOWN_ARTIST = "<unknown>";
	private static final Pattern NUMBERED = Pattern.compile("^(\\d+)[\\s._-]*(.+)$");

	private SQLiteDatabase db;
	private String lastSignature;

	@Override public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_key TEXT,"
				+ " album TEXT, album_id INTEGER, artist TEXT, year INTEGER, duration INTEGER, _data TEXT,"
				+ " _size INTEGER, date_added INTEGER, track TEXT)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_art TEXT,"
				+ " album_key TEXT, artist TEXT, numsongs INTEGER, maxyear INTEGER)");
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
		return true;
	}

	@Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		rescanIfChanged();
		String table = tableFor(uri);
		String id = itemId(uri);
		if (id != null) {
			selection = "_id=" + id + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.getCount(); // fills the cursor now, while no rescan can run
		return cursor;
	}

	@Override public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		rescanIfChanged();
		if (!"audio".equals(tableFor(uri))) return 0;
		String id = itemId(uri);
		if (id != null) where = "_id=" + id + (where == null || where.isEmpty() ? "" : " AND (" + where + ")");
		try (Cursor c = db.query("audio", new String[] {"_data"}, where, whereArgs, null, null, null)) {
			while (c.moveToNext()) new File(c.getString(0)).delete();
		}
		int count = db.delete("audio", where, whereArgs);
		db.execSQL("UPDATE albums SET numsongs = (SELECT COUNT(*) FROM audio WHERE audio.album_id = albums._id)");
		db.delete("albums", "numsongs = 0", null);
		return count;
	}

	/**
	 * No MIME type here, unlike the platform's media provider, which names one for each of these
	 * URIs.
	 */
	@Override public String getType(Uri uri) {
		return null;
	}

	/**
	 * Adds no row and returns null here; the platform's provider inserts the row and returns its
	 * URI.
	 */
	@Override public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Changes nothing and returns 0, where the platform's provider updates the matching rows.
	 */
	@Override public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

	/** content://media/<volume>/audio/media, .../audio/albums, .../images/media, each with an optional /<id>. */
	private static String tableFor(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() >= 3) {
			String kind = s.get(1) + "/" + s.get(2);
			if (kind.equals("audio/media")) return "audio";
			if (kind.equals("audio/albums")) return "albums";
			if (kind.equals("images/media")) return "images";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String itemId(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() < 4) return null;
		String id = s.get(3);
		if (!id.matches("\\d+")) throw new IllegalArgumentException("Unknown URI " + uri);
		return id;
	}

	// ---- The media scanner ----

	private void rescanIfChanged() {
		List<File> files = new ArrayList<>();
		if (folder != null && folder.isDirectory()) listFiles(folder, files);
		StringBuilder sig = new StringBuilder();
		for (File f : files) sig.append(f.getAbsolutePath()).append('|').append(f.length()).append('|').append(f.lastModified()).append('\n');
		if (sig.toString().equals(lastSignature)) return;
		lastSignature = sig.toString();
		scan(files);
	}

	private static void listFiles(File dir, List<File> out) {
		File[] children = dir.listFiles();
		if (children == null) return;
		Arrays.sort(children);
		for (File f : children) {
			if (f.isDirectory()) listFiles(f, out);
			else if (f.isFile()) out.add(f);
		}
	}

	/** Rebuilds the tables from the files, keeping the _id of each file and album already known. */
	private void scan(List<File> files) {
		Map<String, Long> oldAudio = ids("SELECT _data, _id FROM audio");
		Map<String, Long> oldAlbums = ids("SELECT album || '/' || artist, _id FROM albums");
		Map<String, Long> oldImages = ids("SELECT _data, _id FROM images");
		db.beginTransaction();
		try {
			db.delete("audio", null, null);
			db.delete("albums", null, null);
			db.delete("images", null, null);
			Map<String, Long> albumIds = new HashMap<>();
			for (File f : files) {
				String path = f.getAbsolutePath();
				if (isPicture(f)) {
					ContentValues v = new ContentValues();
					v.put("_id", oldImages.get(path));
					v.put("_data", path);
					db.insert("images", null, v);
					continue;
				}
				// Only files that javax.sound can read, such as WAV, are indexed; the platform's
				// scanner also takes formats like MP3.
				Long duration = durationMs(f);
				if (duration == null) continue;

				File parent = f.getParentFile();
				String album = parent.getName();
				// Artist is the grandparent folder's name, or <unknown> for a file within one
				// level of the folder (Single/Only One.wav). The platform's scanner reads it from
				// the file's tags instead.
				String artist = parent.getAbsoluteFile().equals(folder.getAbsoluteFile())
						|| parent.getParentFile().getAbsoluteFile().equals(folder.getAbsoluteFile())
						? UNKNOWN_ARTIST : parent.getParentFile().getName();
				String albumKey = album + "/" + artist;
				Long albumId = albumIds.get(albumKey);
				if (albumId == null) {
					ContentValues a = new ContentValues();
					a.put("_id", oldAlbums.get(albumKey));
					a.put("album", album);
					a.put("album_art", pictureIn(parent));
					a.put("album_key", keyFor(album));
					a.put("artist", artist);
					a.put("numsongs", 0);
					a.putNull("maxyear");
					albumId = db.insert("albums", null, a);
					albumIds.put(albumKey, albumId);
				}

				String name = f.getName();
				int dot = name.lastIndexOf('.');
				// Title and track come from the file name, so 01 Harbour Lights.wav gives track 01
				// and title Harbour Lights; the platform reads them from tags.
				String title = dot > 0 ? name.substring(0, dot) : name;
				String track = null;
				Matcher m = NUMBERED.matcher(title);
				if (m.matches()) {
					track = m.group(1);
					title = m.group(2);
				}
				ContentValues v = new ContentValues();
				v.put("_id", oldAudio.get(path));
				v.put("title", title);
				v.put("title_key", keyFor(title));
				v.put("album", album);
				v.put("album_id", albumId);
				v.put("artist", artist);
				v.putNull("year");
				v.put("duration", duration);
				v.put("_data", path);
				v.put("_size", f.length()); // MediaStore.MediaColumns.SIZE is "_size"
				v.put("date_added", f.lastModified() / 1000);
				v.put("track", track);
				db.insert("audio", null, v);
			}
			db.execSQL("UPDATE albums SET numsongs = (SELECT COUNT(*) FROM audio WHERE audio.album_id = albums._id)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private Map<String, Long> ids(String sql) {
		Map<String, Long> map = new HashMap<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) map.put(c.getString(0), c.getLong(1));
		}
		return map;
	}

	private static boolean isPicture(File f) {
		String n = f.getName().toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
	}

	private static String pictureIn(File dir) {
		File[] children = dir.listFiles();
		if (children == null) return null;
		Arrays.sort(children);
		for (File f : children) {
			if (f.isFile() && isPicture(f)) return f.getAbsolutePath();
		}
		return null;
	}

	/** Duration in ms as javax.sound reads it from the file, or null if it is not a readable audio file. */
	private static Long durationMs(File f) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
			float frameRate = format.getFormat().getFrameRate();
			long frames = format.getFrameLength();
			if (frames < 0 || frameRate <= 0) return null;
			return (long) (frames / frameRate * 1000);
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private static String keyFor(String name) {
		try {
			String key = MediaStore.Audio.keyFor(name);
			if (key != null) return key;
		} catch (RuntimeException e) {
			// fall back below
		}
		return name.toLowerCase();
	}
}
