/*
 * Renders a list of music tracks as rows, choosing a row layout by how each track relates to the
 * current one: the playing (or failed) track, the row just before it, tracks stored in the
 * excluded-tracks preferences, and ordinary tracks. The owner stores the current track, its error
 * flag and its play position through the setters, and getView reads those fields each time a row
 * is drawn. The current row shows the remaining time as a negative countdown plus a progress bar,
 * while other rows show the full duration. Track numbers come from the track data and are padded
 * to two digits, with the list position used when parsing fails.
 */
package com.homework.mixes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.homework.musiclib.MusicLibrary;
import com.homework.musiclib.MusicTrack;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AdapterTracklist extends ArrayAdapter<MusicTrack>
{
	/**
	 * Compared with isEqual in getView to pick the highlighted row and its neighbour; null until
	 * setTrackCurrent is called.
	 */
	private MusicTrack currentPlayingTrack;
	private boolean isCurrentTrackError;
	/**
	 * Position within the current track in milliseconds, matching Duration: it is subtracted from
	 * Duration for the countdown and used as the progress value.
	 */
	private int trackPlayPosition;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * When true, excluded tracks get the ordinary layouts, so exclusion is not shown.
	 */
	private boolean isFavAlbum = false;
	
	/**
	 * Holds one row's views; getView builds a new one on every call.
	 */
	static class ViewHolder
	{
		private ProgressBar progressBar;
		private TextView trackNumber;
		private TextView trackTitle;
		private TextView trackDuration;
	}
	
	public AdapterTracklist(Context context, int resource, List<MusicTrack> objects)
	{
		super(context, resource, objects);
		isCurrentTrackError = false;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Only stores the values; rows change the next time getView runs for them.
	 */
	public void setTrackCurrent(MusicTrack track, boolean isError)
	{
		currentPlayingTrack = track;
		isCurrentTrackError = isError;
	}
	
	public MusicTrack getTrackCurrent()
	{
		return currentPlayingTrack;
	}
	
	public void setTrackCurrentPos(int pos)
	{
		trackPlayPosition = pos;
	}

	public void setFavAlbum(boolean favAlbum)
	{
		isFavAlbum = favAlbum;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is not reused: each call inflates a fresh view, since the layout depends on
		// the row's relation to the current track.
		ViewHolder viewHolder = new ViewHolder();
		View view;

		if (getItem(position).isEqual(currentPlayingTrack)) {
			view = inflater.inflate(isCurrentTrackError ? R.layout.player_tracklist_item_current_error : R.layout.player_tracklist_item_current_number, parent, false);
			// Only the current-track branch looks up the progress bar, and only the current-track
			// block below uses it.
			viewHolder.progressBar = view.findViewById(R.id.progressTrack);
		} else if (MusicLibrary.getInstance(context).getPrefsTracksExcluded().hasTrackStored(getItem(position))) {
			// It's an excluded track
			if (position+1 < getCount() && getItem(position+1).isEqual(currentPlayingTrack))
				view = inflater.inflate(isFavAlbum ? R.layout.player_tracklist_item_prev : R.layout.player_tracklist_item_prev_excluded, parent, false);
			else
				view = inflater.inflate(isFavAlbum ? R.layout.player_tracklist_item : R.layout.player_tracklist_item_excluded, parent, false);
			viewHolder.trackNumber = view.findViewById(R.id.textTracklistItemNumber);
		} else {
			// The row directly before the current track gets the "prev" layout.
			if (position+1 < getCount() && getItem(position+1).isEqual(currentPlayingTrack))
				view = inflater.inflate(R.layout.player_tracklist_item_prev, parent, false);
			else
				view = inflater.inflate(R.layout.player_tracklist_item, parent, false);
			viewHolder.trackNumber = view.findViewById(R.id.textTracklistItemNumber);
		}
		
		viewHolder.trackNumber = view.findViewById(R.id.textTracklistItemNumber);
		viewHolder.trackTitle = view.findViewById(R.id.textTracklistItemTitle);
		viewHolder.trackDuration = view.findViewById(R.id.textTracklistItemDuration);
		
		if (getItem(position).isEqual(currentPlayingTrack)) {
			// Remaining time, e.g. Duration 245000 and position 65000 give 180000 ms, shown as
			// "-3:00".
			long millis = getItem(position).getData().Duration - trackPlayPosition;  
			// Seconds left over after whole minutes: 180 total seconds minus 3 minutes × 60 = 0.
			long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
			viewHolder.trackDuration.setText(String.format("-%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), seconds));
			viewHolder.progressBar.setMax(getItem(position).getData().Duration);
			viewHolder.progressBar.setProgress(trackPlayPosition);
		} else {
			// Full duration, e.g. 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as
			// "2:05".
			long millis = getItem(position).getData().Duration;  
			long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
			viewHolder.trackDuration.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), seconds));
		}
		
		String trackNumber = getItem(position).getData().Track;
		
		try {
			// Values of up to two characters are parsed and zero-padded ("7" becomes "07"); longer
			// ones drop their first two characters ("0103" becomes "03"). A result of "00" is
			// shown blank.
			if (trackNumber.length() <= 2)
				trackNumber = String.format("%02d", Integer.parseInt(getItem(position).getData().Track));
			else
				trackNumber = getItem(position).getData().Track.substring(2);
			
			viewHolder.trackNumber.setText(trackNumber.equalsIgnoreCase("00")? "": trackNumber);
		} catch (Exception e) {
			// Any failure, such as a non-numeric or null Track, falls back to the one-based
			// position: position 4 shows "05".
			viewHolder.trackNumber.setText(String.format("%02d", (position+1)));
		}
		
		viewHolder.trackTitle.setText(getItem(position).getTitle());
			
		return view;
	}
}
