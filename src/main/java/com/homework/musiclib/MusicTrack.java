/*
 * Holds one track's metadata in a mutable inner data object and derives display strings from it:
 * the artist with the unknown placeholder blanked, and a title with the artist removed and
 * typography applied.
 */
package com.homework.musiclib;

public class MusicTrack  {

	/* Track's data */
	public class MusicTrackData {
		
		public String Track = ""; 
		public String Path;
		public String Title;
		public String Key;
		public String Artist;
		public String Album;
		public String Year;
		public int Duration;
		public long Size;		
	}

	
	public static final String NO_ARTIST = "<unknown>";

	private MusicTrackData trackData;
	

	public MusicTrack() {		
		trackData = new MusicTrackData(); 
	}
	
	
    /**
     * Tracks match when their keys are equal ignoring case, so distinct objects sharing a key
     * count as equal.
     */
    public Boolean isEqual(MusicTrack track) {    	    
    	if (track == null) return false;
    	return (track.getData().Key.equalsIgnoreCase(trackData.Key));
    }
    


	public MusicTrackData getData() {
		return trackData;
	}	
    
	

	/* Get already formatted artist */
	public String getArtist() {
		return (trackData.Artist.equalsIgnoreCase(NO_ARTIST) ? "" : trackData.Artist);
	}


	/* Get already formatted track title */
	public String getTitle() {
        String title = MusicLibrary.getTypoString(MusicLibrary.removeArtistFromTitle(trackData.Title, getArtist()));

        int dotPos = title.lastIndexOf("."); 
        // A suffix after the last dot with no space, as in "Song.mp3" giving "Song", is cut like a
        // file extension; "Mr. Smith" keeps its dot because ". Smith" contains a space.
        if (dotPos != -1 && !title.substring(dotPos, title.length()).contains(" ")) title = title.substring(0, dotPos);

        return title.trim();
	}

	/* Get track length in minutes */
	public int getDurationInMinutes() {
		// Integer division truncates: 125000 ms gives 2.
		return getData().Duration / 1000 / 60;
	}	
	
}
