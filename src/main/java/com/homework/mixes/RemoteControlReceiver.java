/*
 * Turns media-button broadcasts into commands for ServicePlayer, each started as a service intent.
 * On key-up, play, pause, play/pause and headset-hook keys send CMD_PAUSE, next steps forward and
 * previous steps backward. ACTION_MULTIPLE events for play/pause or the headset hook step forward
 * on a repeat count of 2 and backward on 3. Other keys and counts are only logged.
 */
package com.homework.mixes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{
	/**
	 * Resolves to the class's toString, e.g. "class com.homework.mixes.RemoteControlReceiver".
	 */
	private final String TAG = getClass().toString();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "RemoteControlReceiver, action = " + intent.getAction());
		
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			
			if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
				int iCount = event.getRepeatCount();
				Log.d(TAG, "RemoteControlReceiver, multiple count = " + iCount);
				
				if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
					// Other repeat counts send nothing.
					switch (iCount) {	
						case 2:
							sendCommandToService(ServicePlayer.CMD_STEP_FORWARD, new Bundle(), context);
							break;
						case 3:
							sendCommandToService(ServicePlayer.CMD_STEP_BACKWARD, new Bundle(), context);
							break;
					}
				}
			}
			
			
			// Acting only on key-up sends one command per press rather than one on down and
			// another on up.
			if(event.getAction() == KeyEvent.ACTION_UP) {
				if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
					Log.d(TAG, "RemoteControlReceiver, KEYCODE_MEDIA_PLAY");
					// Play and pause both send the same CMD_PAUSE as play/pause.
					sendCommandToService(ServicePlayer.CMD_PAUSE, new Bundle(), context);
				} else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
					Log.d(TAG, "RemoteControlReceiver, KEYCODE_MEDIA_PAUSE");
					sendCommandToService(ServicePlayer.CMD_PAUSE, new Bundle(), context);
				} else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
					Log.d(TAG, "RemoteControlReceiver, KEYCODE_MEDIA_PLAY_PAUSE");
					sendCommandToService(ServicePlayer.CMD_PAUSE, new Bundle(), context);
				} else if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
					Log.d(TAG, "RemoteControlReceiver, KEYCODE_HEADSETHOOK");
					sendCommandToService(ServicePlayer.CMD_PAUSE, new Bundle(), context);
				} else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
					Log.d(TAG, "RemoteControlReceiver, KEYCODE_MEDIA_NEXT");
					sendCommandToService(ServicePlayer.CMD_STEP_FORWARD, new Bundle(), context);
				} else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
					Log.d(TAG, "RemoteControlReceiver, KEYCODE_MEDIA_PREVIOUS");
					sendCommandToService(ServicePlayer.CMD_STEP_BACKWARD, new Bundle(), context);
				} else {
					Log.d(TAG, "RemoteControlReceiver, keycode = " + event.getKeyCode());
				}
			}	
		}
	}

	/**
	 * The command name becomes the extra's key, paired with an empty Bundle, so a command is
	 * identified by which key is present.
	 */
	private void sendCommandToService(String key, Bundle value, Context context)
	{
		Intent intent = new Intent(context, ServicePlayer.class);
		intent.putExtra(key, value);
		context.startService(intent);
	}
	
}
