/*
 * Wraps one RemoteControlClient built from a media-button PendingIntent and forwards playback
 * state, transport-control flags and metadata edits to it. Metadata goes through
 * MetadataEditorCompat, whose put calls return the same editor so they can be chained, and nothing
 * reaches the client until apply. RemoteControlHelper registers the wrapped client itself, which
 * it gets from getActualRemoteControlClient.
 */
package com.homework.mixes;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Lock-screen controls: the playback state, transport keys and metadata of a RemoteControlClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

	private RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		client = new RemoteControlClient(pendingIntent);
	}

	public class MetadataEditorCompat {

		private RemoteControlClient.MetadataEditor editor;

		/**
		 * Private, so editors come only from editMetadata, each bound to the editor that call
		 * obtained.
		 */
		private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
			this.editor = editor;
		}

		public MetadataEditorCompat putString(int key, String value) {
			editor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			editor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			editor.apply();
		}
	}

	/**
	 * With startEmpty true the new editor begins with no metadata; with false it starts from what
	 * the client already holds.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(client.editMetadata(startEmpty));
	}

	public void setPlaybackState(int state) {
		client.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags) {
		client.setTransportControlFlags(transportControlFlags);
	}

	public RemoteControlClient getActualRemoteControlClient() {
		return client;
	}
}
