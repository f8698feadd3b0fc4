/*
 * Walks through DesignerActivity's pages. On page two the user picks a frame in the gallery and
 * gets a photo through an album or camera intent. Page three edits the photo on MyView, and page
 * four sets the wallpaper, saves and shares the composed picture. Each test reaches the designer
 * through MainActivity's grid (designerIntent) and answers the album and camera intents as those
 * apps would. Results are read as pixels, by drawing the edit view into a bitmap. Photos are PNGs
 * written at the card's root, and saved designs are numbered PNGs in designer/ on the card.
 */
package com.evroren.beautifulphotodesigner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.evroren.artphotodesigner.view.MyView;
import com.evroren.beautifulphotodesigner.util.DataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The designer's steps: choosing a photo for a frame, editing it, and what step four does with the result. */
public class DesignerTest extends HostTest {

	/**
	 * These are opaque ARGB colours for the test photos. WHITE is -1, that is 0xffffffff, which
	 * the edit page shows where the photo does not reach.
	 */
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff, YELLOW = 0xffffff00, WHITE = -1;
	/**
	 * These are the colours expected at x = 5, on the left edge of particular frames.
	 */
	private static final int PINK = 0xffe91e63, PURPLE = 0xff9c27b0, GREEN = 0xff4caf50;
	private DesignerActivity designer;
	/**
	 * card is the external storage root that HostTest mounts. dir is the folder where page four
	 * writes its numbered PNGs.
	 */
	private final File card = Environment.getExternalStorageDirectory(), dir = new File(card, "designer");

	@Test
	public void albumAndCameraPhotosOpenTheEditStepInTheChosenFrame() throws Exception {
		// Grid position 3 opens with frame 604 selected among the six in the gallery. The blue
		// album photo covers (60, 60), and that frame shows green at its left edge.
		Gallery gallery = open(3);
		assertEquals(6, gallery.getCount());
		assertEquals("604", gallery.getSelectedView().getTag());
		album(picture("album.png", 100, 100, BLUE, BLUE));
		assertEquals(3, step());
		Bitmap shown = screen();
		assertEquals(BLUE, shown.getPixel(60, 60));
		assertEquals(GREEN, shown.getPixel(5, 120));

		// Going back from page three keeps the gallery, so selecting position 1 changes the frame.
		// The yellow camera photo then covers (60, 60) but not (110, 60), and this frame's edge is
		// purple.
		click(R.id.back_step_three);
		gallery.setSelection(1);
		run(100);
		camera(picture("shot.png", 300, 300, YELLOW, YELLOW));
		assertEquals(3, step());
		shown = screen();
		assertEquals(YELLOW, shown.getPixel(60, 60));
		assertEquals(WHITE, shown.getPixel(110, 60));
		assertEquals(PURPLE, shown.getPixel(5, 120));
	}

	@Test
	public void editRotatesZoomsResetsAndDragsThePhotoAndSaveComposesItWithTheFrame() throws Exception {
		open(0);
		// The 120×80 photo is red on its left half and blue on its right. The colour at a fixed
		// point therefore tells its rotation and offset.
		album(picture("album.png", 120, 80, RED, BLUE));
		View left = designer.findViewById(R.id.rotate_left_stepthree), right = designer.findViewById(R.id.rotate_right_stepthree);
		assertEquals(BLUE, screen().getPixel(90, 30));
		// A long click turns the photo a quarter at once, and 30 single clicks of the other button
		// turn it back. Each click is thus a thirtieth of 90 degrees, which is 3 degrees.
		left.performLongClick();
		assertEquals(RED, screen().getPixel(90, 90));
		tap(right, 30);
		assertEquals(WHITE, screen().getPixel(90, 90));
		right.performLongClick();
		assertEquals(RED, screen().getPixel(90, 30));
		tap(left, 30);
		Bitmap shown = screen();
		assertEquals(BLUE, shown.getPixel(90, 30));
		// The point (125, 84) lies just past the photo's lower right. Scaling up brings the photo
		// over it, and scaling down takes it back.
		assertEquals(WHITE, shown.getPixel(125, 84));
		click(R.id.scale_up_stepthree);
		assertEquals(BLUE, screen().getPixel(125, 84));
		click(R.id.scale_down_stepthree);
		assertEquals(WHITE, screen().getPixel(125, 84));
		// Dragging from (100, 100) to (140, 160) moves the photo by (40, 60). The point (110, 130)
		// then shows its blue half and (80, 130) its red half. Reset undoes both offset and
		// rotation.
		drag(100, 100, 140, 160);
		shown = screen();
		assertEquals(BLUE, shown.getPixel(110, 130));
		assertEquals(RED, shown.getPixel(80, 130));
		click(R.id.reset_stepthree);
		shown = screen();
		assertEquals(WHITE, shown.getPixel(110, 130));
		assertEquals(BLUE, shown.getPixel(90, 30));

		// dragged by (60, 120), then turned a quarter right: the photo's centre stays where it was dragged
		drag(0, 0, 60, 120);
		// After the turn the red half is on top at (120, 130), with blue below it at (120, 190).
		right.performLongClick();
		shown = screen();
		assertEquals(RED, shown.getPixel(120, 130));
		assertEquals(BLUE, shown.getPixel(120, 190));
		// Saving composes at the frame's 240×320 pixels. The frame's empty area stays transparent
		// (0), and its pink edge is at x = 5.
		click(R.id.save_stepthree);
		assertEquals(4, step());
		Bitmap saved = ((BitmapDrawable) ((ImageView) designer.findViewById(R.id.bitmap_stepfour)).getDrawable()).getBitmap();
		assertEquals(240, saved.getWidth());
		assertEquals(320, saved.getHeight());
		assertEquals(RED, saved.getPixel(160, 170));
		assertEquals(BLUE, saved.getPixel(160, 250));
		assertEquals(0, saved.getPixel(60, 250));
		assertEquals(PINK, saved.getPixel(5, 160));
	}

	@Test
	public void stepFourSetsTheWallpaperSavesWithoutOverwritingAndShares() throws Exception {
		Bitmap saved = design(1);
		dir.mkdirs();
		// 321.png is taken in advance. The save must pick 322.png and leave the earlier file's
		// bytes untouched.
		Files.write(new File(dir, "321.png").toPath(), "earlier".getBytes());
		click(R.id.button_left_stepfour);
		// Each toast is awaited because the buttons work on worker threads.
		toast("设置成功");
		assertTrue(saved.sameAs(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)));

		click(R.id.button_middle_stepfour);
		toast("相框已保存到\n\\sdcard\\designer\\322.png");
		assertTrue(saved.sameAs(BitmapFactory.decodeFile(new File(dir, "322.png").getPath())));
		assertArrayEquals("earlier".getBytes(), Files.readAllBytes(new File(dir, "321.png").toPath()));
		// A second save of the same design only reports that it is already saved. Share then
		// offers that same 322.png, so two PNGs remain.
		click(R.id.button_middle_stepfour);
		toast("图片已保存");

		click(R.id.button_right_stepfour);
		assertEquals(Uri.fromFile(new File(dir, "322.png")), shared());
		assertEquals(2, dir.list((d, n) -> n.endsWith(".png")).length);
		// each button's worker thread ends with its work
		assertTrue(runUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("DesignerActivity$")), 5000));
	}

	@Test
	public void backKeyStepsBackPageByPage() throws Exception {
		// From page four, the back key goes to page three, then page two, then finishes the
		// activity.
		design(0);
		back();
		assertEquals(3, step());
		back();
		assertEquals(2, step());
		back();
		assertTrue(designer.isFinishing());
	}

	@Test
	public void shareSavesFirstEachNewDesignGetsItsOwnFileAndARemovedCardFails() throws Exception {
		// Sharing an unsaved design saves it first, as 291.png for position 2. Going back and
		// saving again makes a new design, which gets 292.png.
		design(2);
		click(R.id.button_right_stepfour);
		assertEquals(Uri.fromFile(new File(dir, "291.png")), shared());
		click(R.id.back_step_four);
		click(R.id.save_stepthree);
		click(R.id.button_middle_stepfour);
		toast("相框已保存到\n\\sdcard\\designer\\292.png");

		// With the card removed, both save and share fail with toasts. Draining every started
		// activity checks that no chooser was launched.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		back();
		click(R.id.save_stepthree);
		click(R.id.button_middle_stepfour);
		toast("保存失败，请重试");
		click(R.id.button_right_stepfour);
		toast("保存失败，无法分享");
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
		}
	}

	@Test
	public void unreadablePicturesKeepFrameChoiceAndLargeAlbumPicturesAreHalved() throws Exception {
		open(0);
		File text = new File(card, "note.txt");
		Files.write(text.toPath(), "not a picture".getBytes());
		// A text file from the album fails with a toast, and so does a camera result with nothing
		// written. Both leave the activity on page two.
		album(text);
		assertEquals("获取本地图片失败", ShadowToast.getTextOfLatestToast());
		camera(null);
		assertEquals("获取照相机图片失败", ShadowToast.getTextOfLatestToast());
		assertEquals(2, step());

		// Opaque random pixels with red below 0x80 compress poorly, so the PNG passes 200 KB. Seed
		// 1 makes the file identical on each run.
		Bitmap noise = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		for (int i = 0; i < 90000; i++) {
			noise.setPixel(i % 300, i / 300, 0xff000000 | random.nextInt(0x800000));
		}
		File big = write(noise, "big.png");
		assertTrue(big.length() > 200 * 1024);
		album(big);
		// The photo is halved to 150 pixels wide, so it reaches x = 140 but not 155.
		Bitmap shown = screen();
		assertNotEquals(WHITE, shown.getPixel(140, 100));
		assertEquals(WHITE, shown.getPixel(155, 100));
	}

	@Test
	public void landscapeFrameFitsTheViewWidthAndTheSavedPictureIsInFramePixels() {
		// A 640×320 frame with a green band in rows 300 to 320 is shown on a 320×240 view. Fitted
		// to the width at half scale, the band appears at rows 150 to 160, and (300, 200) lies
		// below the frame.
		Bitmap frame = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
		Canvas band = new Canvas(frame);
		band.clipRect(0, 300, 640, 320);
		band.drawColor(GREEN);
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(BLUE);
		MyView view = new MyView(app, null);
		view.initView(app, photo, frame);
		view.layout(0, 0, 320, 240);
		// After one scaleUp, the 40×40 photo covers (42, 42) on screen. The saved picture is in
		// frame pixels, twice the view's scale, so there the photo covers (84, 84) but not (88,
		// 88).
		view.scaleUp();
		Bitmap shown = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		assertEquals(GREEN, shown.getPixel(300, 155));
		assertEquals(0, shown.getPixel(300, 200));
		assertEquals(BLUE, shown.getPixel(42, 42));
		Bitmap saved = view.getBitmapForSave();
		assertEquals(640, saved.getWidth());
		assertEquals(BLUE, saved.getPixel(84, 84));
		assertEquals(0, saved.getPixel(88, 88));
	}

	@Test
	public void afterAProcessRestartTheFramesComeFromTheCardAndSaveUsesTheirNames() throws Exception {
		Intent intent = designerIntent(4);
		// designerIntent has already let MainActivity seed the frames. Clearing the frame list and
		// gameStateSP makes DesignerActivity rebuild the list from the card.
		MainActivity.photoFramesDesigner = new ArrayList<>();
		DataSet.gameStateSP = null;
		designer = Robolectric.buildActivity(DesignerActivity.class, intent).setup().get();
		run(300);
		Gallery gallery = designer.findViewById(R.id.gallery_steptwo);
		assertEquals(6, gallery.getCount());
		String id = (String) gallery.getSelectedView().getTag();
		// Frame files are named name&id.png. The selected tag finds the file, and its name part
		// followed by 1 is the saved design's file name.
		String name = new File(dir, "download").list((d, n) -> n.endsWith("&" + id + ".png"))[0].split("&")[0];
		album(picture("album.png", 100, 100, BLUE, BLUE));
		screen();
		click(R.id.save_stepthree);
		click(R.id.button_middle_stepfour);
		toast("相框已保存到\n\\sdcard\\designer\\" + name + "1.png");
	}

	/**
	 * Waits until MainActivity's first start is done, when getFirstIn turns false. It then clicks
	 * a grid cell and returns the intent that MainActivity started for a result.
	 */
	private Intent designerIntent(int position) throws InterruptedException {
		MainActivity main = launchMain();
		assertTrue(runUntil(() -> !DataSet.getFirstIn(DataSet.gameStateSP), 20000));
		GridView grid = main.findViewById(R.id.gridview_designer);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private Gallery open(int position) throws InterruptedException {
		designer = Robolectric.buildActivity(DesignerActivity.class, designerIntent(position)).setup().get();
		return designer.findViewById(R.id.gallery_steptwo);
	}

	/** Opens the designer on a frame, takes a photo from the album and finishes the edit: step four. */
	private Bitmap design(int position) throws Exception {
		open(position);
		album(picture("album.png", 100, 100, BLUE, BLUE));
		// screen() is called for its looper run and layout before the save.
		screen();
		click(R.id.save_stepthree);
		return ((BitmapDrawable) ((ImageView) designer.findViewById(R.id.bitmap_stepfour)).getDrawable()).getBitmap();
	}

	/**
	 * erase fills the whole bitmap with right. The clip then limits drawColor to x below width /
	 * 2, so the left half gets left.
	 */
	private File picture(String name, int width, int height, int left, int right) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(right);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(left);
		return write(bitmap, name);
	}

	private File write(Bitmap bitmap, String name) throws Exception {
		File file = new File(card, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The album app: 相册 asks for a picture, and the picker gives back the file's uri. */
	private void album(File file) {
		click(R.id.button_left_steptwo);
		// The started pick intent is answered with receiveResult, with a file uri as data.
		Intent pick = shadowOf(designer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(designer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The camera app: 拍照 gives it the media row's uri, and it writes the picture there. */
	private void camera(File picture) throws Exception {
		click(R.id.button_right_steptwo);
		Intent camera = shadowOf(designer).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// With no picture, nothing is written to the EXTRA_OUTPUT uri, but RESULT_OK is still
		// returned with no data.
		if (picture != null) {
			try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
				Files.copy(picture.toPath(), out);
			}
		}
		shadowOf(designer).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** What the edit step shows: the host draws no views by itself, so it is drawn here as a screen would. */
	private Bitmap screen() throws InterruptedException {
		// run(0) loops no times and only idles the looper once, letting pending layout and loads
		// finish before drawing.
		run(0);
		View view = designer.findViewById(R.id.myview_stepthree);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Pages two and three are found by which layout is shown. Anything else counts as page four.
	 */
	private int step() {
		return designer.findViewById(R.id.layout_step_two).isShown() ? 2
				: designer.findViewById(R.id.layout_step_three).isShown() ? 3 : 4;
	}

	private void click(int id) {
		designer.findViewById(id).performClick();
	}

	private static void tap(View button, int times) {
		for (int i = 0; i < times; i++) {
			button.performClick();
		}
	}

	/**
	 * Sends a down, a move and an up event at 0, 10 and 20 ms. The photo moves by the offset from
	 * the first point to the last.
	 */
	private void drag(float fromX, float fromY, float toX, float toY) {
		View view = designer.findViewById(R.id.myview_stepthree);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private void back() {
		// A full back press needs both the down event and the up event.
		designer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		designer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void toast(String text) throws InterruptedException {
		// Waits up to 5 s for the latest toast, and names the expected text in the failure
		// message.
		assertTrue(text, runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/** The chooser 分享 starts (from its worker thread): the stream of the image it offers. */
	private Uri shared() throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array lets the lambda keep the intent it pulled. Non-chooser intents are dropped
		// while waiting.
		assertTrue(runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& Intent.ACTION_CHOOSER.equals(started[0].getAction()), 5000));
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}
}
