/*
 * Hands the client wrapped by a RemoteControlClientCompat to AudioManager to register or
 * unregister it; unregistering needs the same wrapper that was registered, since both calls unwrap
 * its one client.
 */
package com.homework.mixes;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager, and removes it again.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}

	public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}
}
