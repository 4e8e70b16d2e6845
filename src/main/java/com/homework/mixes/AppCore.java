/*
 * Static constants and helpers shared by the app: links, timing and storage limits, analytics
 * labels, swipe and seek settings, plus utilities for analytics, screen size, dp/pixel conversion,
 * file copying, content URI lookup and bitmap loading and copying. Analytics calls do nothing
 * until the isGooglePlayServicesAvailable flag is set true by code in this package. The bitmap
 * helpers catch OutOfMemoryError and retry with stronger downsampling or another attempt, up to
 * four tries, then return null. Other exceptions in those helpers also yield null, so callers must
 * handle a null bitmap.
 */
package com.homework.mixes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Contains constants and common used methods
 */

public class AppCore
{
	// Application constants
	public final static String APP_PAGE_URL = "https://brightleaf.example/mixes";
	public final static String APP_PRODUCER_PAGE_URL = "https://brightleaf.example/";
	public final static String APP_PRODUCER_STORE_URL = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID&referrer=utm_source%3Dappmixes";
	public final static String AD_AMBY_URL = "https://play.google.com/store/apps/details?id=com.homework.amby&referrer=utm_source%3Dappmixes";
	public final static String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.homework.mixes&referrer=utm_source%3Dappmixes";
	public final static long VOLUME_SMOOTH_FADE_STEP = 15;
	public final static long BAR_VOLUME_HIDE_DELAY = 2100;
	public final static long BAR_VOLUME_HIDE_DELAY_LONG = 3800;
	public final static long BAR_VOLUME_WARNING_THRESHOLD = 80;
	/**
	 * Two minutes in milliseconds.
	 */
	public static final int SERVICE_FOREGROUND_CLEAR_DELAY = 1000 * 60 * 2; 
	public static final int SERVICE_FOREGROUND_SET_DELAY = 500;
	/**
	 * Fifteen minutes in milliseconds.
	 */
	public static final int MIX_DURATION_MIN = 1000 * 60 * 15;
    public static final int MEDIA_FREE_SIZE_LIMIT_CRITICAL = 150;
    public static final int MEDIA_FREE_SIZE_LIMIT_WARNING = 500;
	// Application properties constants
    public static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	/**
	 * Starts false, so both analytics methods skip all work until it is set.
	 */
	protected static boolean isGooglePlayServicesAvailable = false;
    // Actions: properties
    public final static String ACTION_PROPS_SCANMEDIA = "Scan for new music", ACTION_PROPS_APPHOME = "Open app homepage", ACTION_PROPS_VOTE = "Open app in Google Play";
    // Actions: player
    public final static String ACTION_PLAYER_PRODUCER = "Open Brightleaf page";
    public final static String ACTION_ADS_AMBY = "Amby";
    public final static String ACTION_PLAYLIST_PINTOTOP = "Pin to top", ACTION_PLAYLIST_UNPIN = "Unpin";
    // Actions: media library
    public final static String
        ACTION_MUSICLIB_ALBUMS_NO = "No albums", ACTION_MUSICLIB_ALBUMS_UPTO10 = "Albums up to 10", ACTION_MUSICLIB_ALBUMS_UPTO20 = "Albums up to 20", ACTION_MUSICLIB_ALBUMS_MORE20 = "Albums more than 20",
        ACTION_MUSICLIB_MIXES_NO = "No mixes", ACTION_MUSICLIB_MIXES_UPTO10 = "Mixes up to 10", ACTION_MUSICLIB_MIXES_UPTO20 = "Mixes up to 20", ACTION_MUSICLIB_MIXES_MORE20 = "Mixes more than 20",
        ACTION_MUSICLIB_MUSIC_NO = "No music or can't read";
    // Categories
    public final static String
        CATEGORY_PLAYER = "Player", CATEGORY_PROPS = "Properties", CATEGORY_MEDIALIB = "Music library", CATEGORY_PLAYLIST = "Playlist", CATEGORY_ADS = "Ads";
    // Swipe gesture settings
    public static final int SWIPE_MIN_DISTANCE_DP = 20;
    public static final int SWIPE_MAX_OFF_PATH_DP = 60;
    public static final int SWIPE_THRESHOLD_VELOCITY = 300;
    // Player
    public static final int PLAYER_SEEK_STEP_PODCAST_BACKWARD = 15000;
    /**
     * Seek steps are in milliseconds: 15 s back and 30 s forward for podcasts.
     */
    public static final int PLAYER_SEEK_STEP_PODCAST_FORWARD = 30000; 
    public static final int PLAYER_SEEK_STEP_MIX_BACKWARD_LONG = 120000;
    public static final int PLAYER_SEEK_STEP_MIX_FORWARD_LONG = 240000;
    /**
     * Mix steps: 45 s back and 90 s forward, with 2 and 4 minutes for the long variants.
     */
    public static final int PLAYER_SEEK_STEP_MIX_BACKWARD = 45000;
    public static final int PLAYER_SEEK_STEP_MIX_FORWARD = 90000; 
    public static final int PLAYER_SEEK_STEP_ALBUM_BACKWARD = 30000;
    public static final int PLAYER_SEEK_STEP_ALBUM_FORWARD = 60000;
    /**
     * 150 minutes in milliseconds.
     */
    public static final int PLAYER_SEEK_STEP_ALBUM_LONG = 1000 * 60 * 150;
	
	public static boolean isGooglePlayServicesAvailable()
	{
		return isGooglePlayServicesAvailable;
	}
	
	@SuppressWarnings("deprecation")
	public static void sendAnalyticsHit(Context context, Activity activity)
	{
		if (isGooglePlayServicesAvailable) {
			// Debuggable builds put Google Analytics into dry-run mode, so hits are built but not
			// sent.
			final boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			GoogleAnalytics.getInstance(context).setDryRun(isDebuggable);
			// A new tracker is created on every call.
			Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(PROPERTY_ID);
			// The screen name is the class's toString, e.g. "class com.homework.mixes.X".
			tracker.setScreenName(activity.getClass().toString());
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void sendAnalyticsAction(Context context, String category, String action)
	{
		if (isGooglePlayServicesAvailable) {
			final boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			GoogleAnalytics.getInstance(context).setDryRun(isDebuggable);
			Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(PROPERTY_ID);
			// An event hit carries only the category and action, with no label or value.
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
		}
	}
	
	public static Point getScreenSize(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		
		// Fills the point with the default display's size in pixels.
		display.getSize(size);
		
		return size;
	}

	@SuppressLint("NewApi")
	public static Drawable getDrawable(Context context, int id) throws Exception
	{
		// Lollipop and later use Context.getDrawable; older releases use the deprecated
		// Resources.getDrawable.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(id) : context.getResources().getDrawable(id); 
	}
	
    public static int convertDpToPixel(int dp, Context context)
    {
	  Resources resources = context.getResources();
	  DisplayMetrics metrics = resources.getDisplayMetrics();
	  // DENSITY_DEFAULT is 160, so 20 dp at 480 dpi gives 20 × 3 = 60 px; the fraction is
	  // truncated.
	  return (int) ((float)dp * ((float)metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
	}

	public static int convertPixelsToDp(int px, Context context)
	{
	  Resources resources = context.getResources();
	  DisplayMetrics metrics = resources.getDisplayMetrics();
	  // The inverse: 60 px at 480 dpi gives 60 / 3 = 20 dp, also truncated.
	  return (int) ((float)px / ((float)metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
	}
	
	public static void copyFiles(File sourceFile, File destFile) throws IOException
	{
		// try-with-resources closes both streams, and with them their channels; the destination
		// file is created or overwritten.
		try (FileInputStream fIn = new FileInputStream(sourceFile);
				FileOutputStream fOut = new FileOutputStream(destFile)) {
			FileChannel source = fIn.getChannel();
			FileChannel destination = fOut.getChannel();

			source.transferTo(0, source.size(), destination);
		}
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Returns 1 when the image already fits within both bounds.
	    if (height > reqHeight || width > reqWidth) {
	    	
	    	final int halfHeight = height / 2;
	    	final int halfWidth = width / 2;

	    	// Calculate the largest inSampleSize value that is a power of 2 and keeps both
	    	// height and width larger than the requested height and width.
	    	while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
	    		inSampleSize *= 2;
	    }

	    return inSampleSize;
	}
	
	public static String getFilePathFromUri(Uri uri, Context context)
	{
		String filePath = null; 
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		// Reads the MediaStore DATA column for the URI; the result stays null when the cursor is
		// null or empty.
		Cursor cursor = context.getContentResolver().query(uri,filePathColumn, null, null, null);

		if (null != cursor && 0 != cursor.getCount()) { 
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
			cursor.close();
		} else if (null != cursor) {
			cursor.close();
		}
		return filePath;
	}

	public static Bitmap loadBitmapSafety(int resDrId, Context context)
	{
		// Public entry points start decoding at sample size 1.
		return loadBitmapSafety(resDrId, 1, context);
	}
	
	public static Bitmap loadBitmapSafety(String path, int width)
	{
		return loadBitmapSafety(path, 1, width);
	}
	
	private static Bitmap loadBitmapSafety(int resDrId, int inSampleSize, Context context)
	{
		Bitmap result = null;
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inSampleSize = inSampleSize;
		
		try {
			result = BitmapFactory.decodeResource(context.getResources(), resDrId, ops);
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
			// Retries with sample sizes 1, 2, 3 and 4, then gives up and returns null.
			if (inSampleSize != 4)
				result = loadBitmapSafety(resDrId, inSampleSize+1,context);
			else
				result = null;
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	private static Bitmap loadBitmapSafety(String path, int inSampleSize, int width)
	{
		Bitmap result = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferQualityOverSpeed = false;
		opt.inSampleSize = inSampleSize;
		
		try {
			// This pass reads only the dimensions; the bitmap it returns is null.
			opt.inJustDecodeBounds = true;
			result = BitmapFactory.decodeFile(path, opt);
			
			// Raises the sample size one step at a time until the sampled width no longer exceeds
			// the requested width.
			while (opt.outWidth > width) {
				opt.inSampleSize += 1;
				BitmapFactory.decodeFile(path, opt);
			}
			
			opt.inJustDecodeBounds = false;
			// Decodes the pixels using the sample size found above.
			result = BitmapFactory.decodeFile(path, opt);
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
			// On OutOfMemoryError, the whole measure-and-decode pass restarts with a higher
			// starting sample size, up to 4.
			if (inSampleSize != 4)
				result = loadBitmapSafety(path, inSampleSize+1, width);
			else
				result = null;
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	public static Bitmap copyBitmapSafety(Bitmap oBitmap)
	{
		return copyBitmapSafety(oBitmap, 1);
	}
	
	/**
	 * Copies by drawing onto a new bitmap of the same size and config; a null input gives null.
	 */
	private static Bitmap copyBitmapSafety(Bitmap oBitmap, int attempt)
	{
		Bitmap result;
		
		if (null == oBitmap)
        {
	        result = null;
        } else {
	        try {
		        result = Bitmap.createBitmap(oBitmap.getWidth(), oBitmap.getHeight(), oBitmap.getConfig());
		        Canvas canvas = new Canvas(result);
		        canvas.drawBitmap(oBitmap, 0, 0, null);
	        } catch (OutOfMemoryError oe) {
				oe.printStackTrace();
				// The same copy is tried up to four times in total before null is returned.
				if (attempt == 4)
					result = null;
				else
					result = copyBitmapSafety(oBitmap, attempt+1);
			} catch (Exception e) {
				result = null;
			}
        }
		return result;
	}
	
}
