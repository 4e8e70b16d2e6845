/*
 * A MusicAlbum subtype that adds no members of its own.
 */
package com.homework.musiclib;

public class MusicMix extends MusicAlbum {
	
}
