/*
 * The start: runs the app under Robolectric as the phone's launcher would. It puts the music
 * folder (-Dmusic=DIR) on the phone, launches ActivityMain, taps Allow on the storage-permission
 * prompt, lets the library finish, then does the user's actions (-Dactions="a; b; ..."), printing
 * what the screen shows and writing a screenshot (-Dshot=FILE, default target/screen.png).
 * The actions are what a user, or the phone around the app, does; README lists them.
 */
package com.homework.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.homework.mixes.ActivityMain;
import com.homework.mixes.ServicePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	private Application app;
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;
	private String lastToast;
	private String lastClip;
	private String lastEffects;
	private boolean atHome;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.install(new File(System.getProperty("music", "target/no-music")));
		// A phone's image decoder is loaded before any app runs; here a first decode on two threads at once can abort the process.
		BitmapFactory.decodeFile("src/main/res/drawable/ic_star.png");
		launch();
		news();

		for (String action : System.getProperty("actions", "").split(";")) {
			if (action.isBlank()) continue;
			System.out.println("> " + action.trim());
			act(words(action.trim()));
			Phone.idle(1);
			news();
		}
		print();
		shot(new File(System.getProperty("shot", "target/screen.png")));
	}

	/** The launcher starts the app; Allow is tapped if it asks for storage; the library finishes. */
	private void launch() throws Exception {
		controller = Phone.launch();
		activity = controller.get();
		atHome = false;
		Phone.idle(1);
		if (Phone.allow(activity)) System.out.println("The app asks for READ_EXTERNAL_STORAGE -> Allow");
		Phone.idle(3);
	}

	/** Does one action: the first word names it, the rest are its arguments. */
	private void act(List<String> w) throws Exception {
		switch (w.get(0)) {
		case "tap": Phone.tap(find(w.get(1))); break;
		case "hold": find(w.get(1)).performLongClick(); break;
		case "menu": Phone.menu(w.get(1).substring(1)); break;
		case "drag": Phone.drag((SeekBar) find(w.get(1)), Integer.parseInt(w.get(2))); break;
		case "swipe": Phone.swipe(find(w.get(1)), Integer.parseInt(w.get(2))); break;
		case "key": Phone.key(KeyEvent.keyCodeFromString("KEYCODE_" + w.get(1)), w.size() > 2 ? Integer.parseInt(w.get(2)) : 1); break;
		case "back": back(); break;
		case "home": controller.pause().stop(); atHome = true; break;
		case "open": controller.restart().resume(); atHome = false; break;
		case "restart": Phone.endProcess(); launch(); break;
		case "pick": pick(w.get(1)); break;
		case "notification": notificationButton(w.get(1)); break;
		case "call": call(w.get(1)); break;
		case "focus": focus(w.get(1)); break;
		case "unplug": app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)); break;
		case "wait": Phone.idle(Double.parseDouble(w.get(1))); break;
		case "print": print(); break;
		case "shot": shot(new File(w.get(1))); break;
		default: throw new IllegalArgumentException("No such action: " + w.get(0));
		}
	}

	private static List<String> words(String action) {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(action);
		while (m.find()) words.add(m.group(1) != null ? "\"" + m.group(1) : m.group(2));
		return words;
	}

	/** The shown view with the given id name, or whose text holds the given "text". */
	private View find(String target) {
		List<View> found = new ArrayList<>();
		int id = target.startsWith("\"") ? 0 : app.getResources().getIdentifier(target, "id", app.getPackageName());
		for (View root : roots()) find(root, target, id, found);
		if (found.isEmpty()) throw new IllegalStateException("Not on the screen: " + target);
		return found.get(0);
	}

	private void find(View view, String target, int id, List<View> found) {
		if (!view.isShown()) return;
		if (id != 0 ? view.getId() == id : view instanceof TextView && ((TextView) view).getText().toString().contains(target.substring(1))) {
			if (view.getGlobalVisibleRect(new Rect())) found.add(view);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), target, id, found);
	}

	/** The activity's window, and a dialog's on top of it. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
		roots.add(activity.getWindow().getDecorView());
		return roots;
	}

	/** The Back key goes to a dialog on the screen first, else to the activity. */
	private void back() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
		else activity.onBackPressed();
	}

	/** Answers the image picker the app opened with the picture at the given path. */
	private void pick(String path) {
		Uri uri = null;
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=?", new String[] {new File(path).getAbsolutePath()}, null)) {
			if (c.moveToFirst()) uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
		}
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** A button name taps that button on the service's notification. */
	private void notificationButton(String button) {
		Phone.notification(app).findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
	}

	private void call(String state) {
		int s = state.equals("ringing") ? TelephonyManager.CALL_STATE_RINGING : state.equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(s);
	}

	private void focus(String change) {
		int c = change.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : change.equals("transient") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN;
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(c);
	}

	/**
	 * Prints what the phone showed or did since the last action: a toast, the clipboard, an opened
	 * activity, changed sound effects.
	 */
	private void news() throws Exception {
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) System.out.println("Toast: " + toast);
		lastToast = toast;
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		String clip = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
		if (clip != null && !clip.equals(lastClip)) System.out.println("Clipboard: " + clip);
		lastClip = clip;
		String effects = Phone.effects();
		if (effects != null && !effects.equals(lastEffects)) System.out.println("Effects: " + effects);
		lastEffects = effects;
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("Opens: " + started.getAction() + " " + (started.getData() != null ? started.getData() : "")
					+ (inner != null ? " " + inner.getStringExtra(Intent.EXTRA_TEXT) : ""));
		}
	}

	/**
	 * Prints the visible text of the screen, a dialog on it, the notification and the lock screen's
	 * controls; each list row on a line of its own.
	 */
	private void print() throws Exception {
		System.out.println("---- screen ----");
		List<View> roots = roots();
		if (atHome) System.out.println("(home screen)");
		else for (int i = roots.size() - 1; i >= 0; i--) print(roots.get(i));
		View notification = Phone.notification(app);
		if (notification != null) {
			StringBuilder row = new StringBuilder();
			texts(notification, row);
			System.out.println("  [notification]" + row);
		}
		String lockScreen = Phone.lockScreen();
		if (lockScreen != null) System.out.println("  [lock screen] " + lockScreen);
		System.out.println("----------------");
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			if (!list.getGlobalVisibleRect(new Rect()) || covered(list)) return;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getChildAt(i), row);
				if (row.length() > 0) System.out.println("  [row]" + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect()) && !covered(view)) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ImageButton && view.getGlobalVisibleRect(new Rect()) && !covered(view)) {
			System.out.println("[" + icon((ImageButton) view) + "]");
		} else if (view instanceof ProgressBar && view.getGlobalVisibleRect(new Rect()) && !covered(view)) {
			System.out.println(((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
		}
	}

	/** Whether a view drawn later, with a background, lies over the middle of this one. */
	private boolean covered(View view) {
		Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
			ViewGroup parent = (ViewGroup) child.getParent();
			for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++)
				if (covers(parent.getChildAt(i), r.centerX(), r.centerY())) return true;
		}
		return false;
	}

	private boolean covers(View view, int x, int y) {
		Rect r = new Rect();
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(r) || !r.contains(x, y)) return false;
		if (view.getBackground() != null) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (covers(((ViewGroup) view).getChildAt(i), x, y)) return true;
		return false;
	}

	private void texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			row.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
			if (view instanceof Checkable && ((Checkable) view).isChecked()) row.append(" [x]");
		} else if (view instanceof ImageView && !icon((ImageView) view).isEmpty()) {
			row.append(" | [").append(icon((ImageView) view)).append("]");
		} else if (view instanceof ProgressBar) {
			row.append(" | ").append(((ProgressBar) view).getProgress()).append("/").append(((ProgressBar) view).getMax());
		}
	}

	/** The name of the picture a button shows. */
	private String icon(ImageView image) {
		int id = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
		return id <= 0 ? "" : app.getResources().getResourceEntryName(id);
	}

	private void shot(File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
