package com.homework.musiclib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.text.WordUtils;

public class MusicAlbum {

	public Boolean isPodcast = false;
	public Boolean isPinned = false;
	public Boolean isCoverOriginal = false;

	/* Album data */
	public class MusicAlbumData {
		public String Id = "";
		public String Path = "";
		public String Key = "";
		public String Title = "";
		public String Artist = "";
		public String Year = "";
		public String Art = "";
	}

	
	private MusicAlbumData albumData = new MusicAlbumData();		
	private ArrayList<MusicTrack> listTracks = new ArrayList<MusicTrack>();
	private List<MusicTrack> listExcluded = new ArrayList<MusicTrack>();
	private int trackPosIndent = 0;
	private String titleMod = "";		

	
	public void Clear()	{
        listTracks.clear();
        listExcluded.clear();
	}
	

	/* Setters */	
	public void setExcludedTracks(List<String> keys) {
		// Exclusions are rebuilt from the tracks present now, and tracks added later stay
		// included. Keys match case-sensitively here, and null keys clear all exclusions.
		listExcluded.clear();
		
		if (keys!=null) {			
			for (MusicTrack mt : listTracks) 
				if (keys.contains(mt.getData().Key)) listExcluded.add(mt);
		}
	}
	
	
	public boolean isTrackExcluded(MusicTrack track) {
		return listExcluded.contains(track);
	}
	
	
	/* Index of the last track that is not excluded, 0 if there is none */
	public int getLastTrackIndex() {
		// Walks backwards from the end. The index returned counts excluded tracks too.
		ListIterator<MusicTrack> li = listTracks.listIterator(listTracks.size());				
		
		MusicTrack mt;
		while(li.hasPrevious()) {
		  mt = li.previous();		
		  if (!listExcluded.contains(mt)) return getTrackIndex(mt);
		}
		
		return 0;
	}
	
	
	/* Get album data */
	public MusicAlbumData getData() {
		return albumData;
	}
	
	
	/* Get album size in bytes */
	public long getSize() {
		long size = 0;		
		
		// Unlike getDuration, excluded tracks count toward the size.
		for (MusicTrack track : listTracks) size += track.getData().Size;
		
		return size;
	}

	
	/* Album length in millis */
	public int getDuration() {
		int dur = 0;
		for (MusicTrack mt : listTracks) {
			if (!listExcluded.contains(mt)) dur += mt.getData().Duration;			
		}
		
		return dur;
	}

	
	/* Track position in millis */
	public int getPositionOfTrack(MusicTrack track) {
		int pos = 0;

		for (MusicTrack mt : listTracks) {
			// Tracks match by key, ignoring case. If the track is absent, the result is the total
			// length of all non-excluded tracks.
			if (mt.isEqual(track)) break;
			else if (!listExcluded.contains(mt)) pos += mt.getData().Duration;
		}

		return pos;
	}
	

	/* Track playing at the given album position in millis; also stores the offset within that track */
	public MusicTrack getTrackByPosition(int position) {
		// Positions outside 0..duration are clamped. Durations 3000 and 2000 with position 4000
		// give the second track with offset 2000 - (5000 - 4000) = 1000.
		if (position > getDuration()) position = getDuration();		
		if (position < 0) position = 0;
		
		int indent = 0;
		
		for (MusicTrack track : listTracks) {			
			if (listExcluded.contains(track)) continue;
			
			indent += track.getData().Duration;
			if (position < indent) {
				trackPosIndent = track.getData().Duration - (indent - position);
				return track;
			}
		}
				
		// Reached when the position equals the total duration. The result is then the last
		// non-excluded track, with its full length as the offset; an album left empty (the last
		// favorite removed) gives null and 0.
		MusicTrack last = getTrackByIndex(getLastTrackIndex());
		trackPosIndent = last == null ? 0 : last.getData().Duration;
		return last;	
	}
	

	/**
	 * The offset is only set as a side effect of getTrackByPosition, so that call must come first.
	 */
	public int getTrackPosIndent(int position) {
		getTrackByPosition(position);				
		return trackPosIndent;
	}		
	
	/* Fetch tracks count */
	public int getTracksCount() {
		return listTracks.size() - listExcluded.size();
	}		
	
	
	/**
	 * This is the live list, so changes made through it affect the album.
	 */
	public List<MusicTrack> getAllTracks() {
		return listTracks;
	}
	
	/* Get track by index in the list */
	public MusicTrack getTrackByIndex(int index) {
		MusicTrack track = null;
		
		// An out-of-range index gives null instead of throwing.
		try { track = listTracks.get(index); } catch (Exception e) {}
		
		
		return track;
	}	

	/* Get track by key */
	public MusicTrack getTrackByKey(String key) {
		for (MusicTrack track : listTracks) {			
			if (track.getData().Key.equalsIgnoreCase(key)) return track;
			
		}
		
		return null;
	}

	/* Fetch track by title */
	public MusicTrack getTrackByTitle(String title) {
		for (MusicTrack track : listTracks) {			
			if (track.getData().Title.equalsIgnoreCase(title)) return track;			
		}
		
		return null;
	}


	/* Return track index in the storage array */
	public int getTrackIndex(MusicTrack track) {
		return listTracks.indexOf(track);
	}
	

	/* Transform album title to be more displayable */	
	public String getTitle() {
		// The title is computed once and cached, so later changes to albumData.Title are not
		// picked up.
		if (titleMod.isEmpty())	{
			titleMod = MusicLibrary.getTypoString(albumData.Title);		
			// Words start after a space, newline or non-breaking space.
			titleMod = WordUtils.capitalize(titleMod, ' ', '\n', '\u00a0');    			
		}
		
		return titleMod;
	}


	
	public Boolean deleteTrack(MusicTrack track) {
	    listExcluded.remove(track);
	    return listTracks.remove(track);
	}
 
}
