package com.homework.mixes;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.homework.musiclib.MusicAlbum;
import com.homework.phone.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Runs the app on the phone stand-in: a fresh process state, a music folder, the launcher start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

	@Rule public TemporaryFolder temp = new TemporaryFolder();
	protected File music;
	protected ActivityController<ActivityMain> app;
	protected ActivityMain activity;

	@Before
	public void newPhone() throws Exception {
		guideSeen(true);
		music = temp.newFolder("Music");
		Phone.install(music);
	}

	/** The phone ends the app's process, so that the next test starts a new one. */
	@After
	public void endProcess() throws Exception {
		Phone.endProcess();
	}

	/** Whether the first-run guide was seen on this phone before. */
	protected void guideSeen(boolean seen) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefs.whatsnew.playlist", seen ? "prefs.whatsnew.playlist.id.005" : "").commit();
	}

	/** A silent WAV of the given seconds; 22050 Hz 8-bit, about 1.3 MB a minute, as music is. */
	protected File wav(String path, int seconds) throws Exception {
		return wav(path, seconds, 22050);
	}

	/** At 1000 Hz a file has fewer megabytes than minutes, as speech has. */
	protected File wav(String path, int seconds, int rate) throws Exception {
		File file = new File(music, path);
		file.getParentFile().mkdirs();
		AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
		byte[] data = new byte[rate * seconds];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** Launches the app, taps Allow and lets the library finish and the volume bar go. */
	protected void start() throws Exception {
		app = Phone.launch();
		activity = app.get();
		Phone.idle(1);
		Phone.allow(activity);
		Phone.idle(4.5);
	}

	/** An album of three tracks, 150 + 130 + 170 s. */
	protected void lanterns() throws Exception {
		wav("The Lanterns/Harbour Lights/01 Harbour Lights.wav", 150);
		wav("The Lanterns/Harbour Lights/02 Paper Boats.wav", 130);
		wav("The Lanterns/Harbour Lights/03 Low Tide.wav", 170);
	}

	/** The user taps the playlist's row (0 is the first under the header). */
	protected void tapRow(int row) throws Exception {
		Phone.tap(albums().getChildAt(row + 1 - albums().getFirstVisiblePosition()));
		Phone.idle(1);
	}

	/** The user long-presses a list's row (0 is the first under the header) and picks a menu item. */
	protected void rowMenu(ListView list, int row, String title) throws Exception {
		list.getChildAt(row + 1 - list.getFirstVisiblePosition()).performLongClick();
		Phone.menu(title);
		Phone.idle(0.5);
	}

	/** The user taps a view. */
	protected void click(int id) throws Exception {
		Phone.tap(view(id));
		Phone.idle(1);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected ServicePlayer service() {
		return Phone.deliver(RuntimeEnvironment.getApplication());
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected ListView albums() {
		return view(R.id.listAlbums);
	}

	/** The album in the playlist's row (0 is the first under the header). */
	protected MusicAlbum album(int row) {
		return (MusicAlbum) albums().getAdapter().getItem(row + 1);
	}

	/** The text a playlist row shows in the given view. */
	protected String row(int row, int id) {
		return ((TextView) albums().getChildAt(row + 1 - albums().getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}
}
