/*
 * The start: runs the app under Robolectric as the phone's launcher would. It puts the music
 * folder (-Dmusic=DIR) on the phone, launches ActivityMain, taps Allow on the storage-permission
 * prompt, lets the library finish, then does the user's actions (-Dactions="a; b; ..."), printing
 * what the screen shows and writing a screenshot (-Dshot=FILE, default target/screen.png).
 */
package com.homework.phone;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.homework.mixes.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	private Application app;
	private ActivityMain activity;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.install(new File(System.getProperty("music", "target/no-music")));
		activity = Phone.launch().get();
		Phone.idle(1);
		if (Phone.allow(activity)) System.out.println("The app asks for READ_EXTERNAL_STORAGE -> Allow");
		Phone.idle(3);

		print();
		shot(new File(System.getProperty("shot", "target/screen.png")));
	}

	/** Prints the visible text of the screen; each list row on a line of its own. */
	private void print() {
		System.out.println("---- screen ----");
		print(activity.getWindow().getDecorView());
		System.out.println("----------------");
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getChildAt(i), row);
				if (row.length() > 0) System.out.println("  [row]" + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			System.out.println(((TextView) view).getText());
		}
	}

	private void texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			row.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
		}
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
