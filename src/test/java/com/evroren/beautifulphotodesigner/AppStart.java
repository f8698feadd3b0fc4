package com.evroren.beautifulphotodesigner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The app's start in its host (README): starts the stand-in server, mounts external storage,
 * launches MainActivity as the launcher does, runs its looper until the frame lists have
 * loaded, prints what the screen shows and writes screenshots to target/screens/.
 * Not part of the test run (its name matches no test pattern): mvn test -Dtest=AppStart
 */
public class AppStart extends HostTest {

	/**
	 * Starts the app as the launcher would, waits until both downloader lists have rows, then
	 * prints the visible tree and saves a picture of each page.
	 */
	@Test
	public void start() throws Exception {
		MainActivity activity = launchMain();
		View root = activity.getWindow().getDecorView();
		AdapterView<?> hot = root.findViewById(R.id.gridview_left_downloader);
		AdapterView<?> fresh = root.findViewById(R.id.gridview_right_downloader);
		// This waits up to 30 s of looper time. The further 3 s gives delayed messages and
		// background posts time to land before anything is printed.
		runUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() > 0
				&& fresh.getAdapter().getCount() > 0, 30000);
		run(3000);
		File dir = new File("target/screens");
		dir.mkdirs();
		System.out.println("== MainActivity: designer page ==");
		print(root, "");
		shot(root, new File(dir, "main-designer.png"));
		// Clicking the right-hand title switches to the downloader page. The second picture and
		// printout show that page.
		root.findViewById(R.id.textview_right_title_main).performClick();
		run(3000);
		shot(root, new File(dir, "main-downloader.png"));
		System.out.println("== MainActivity: downloader page ==");
		print(root, "");
		System.out.println("screenshots: " + dir.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A view that is hidden or has no on-screen area returns before its children are visited,
		// so nothing beneath it is printed.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			System.out.println(indent + name(view) + ": "
					+ (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) + " items");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + name(view) + " \"" + ((TextView) view).getText() + "\"");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static String name(View view) {
		// App resource ids carry 0x7f in their top byte, so only they have entry names. View.NO_ID
		// (-1) gives 0xff here and falls back to the class name.
		return (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
	}

	private static void shot(View root, File file) throws Exception {
		// The root must already be laid out. A width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
