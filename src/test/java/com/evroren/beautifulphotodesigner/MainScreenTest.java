/*
 * Checks MainActivity's jobs. On first start it copies six built-in frames to designer/download on
 * the card and marks them saved. The tabs and the pager switch between the designer grid and the
 * downloader lists. The hot and new lists load 14 rows at first, with a "more" cell for the next
 * page. Downloads go through DownloadService, whose started intents the tests deliver by hand, and
 * end as name&id.png files that join the designer grid. Cell helpers index children from the first
 * visible position. The last two tests call OnlineDatas and DataBaseAdapter directly.
 */
package com.evroren.beautifulphotodesigner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evroren.artphotodesigner.domain.PhotoFrame;
import com.evroren.beautifulphotodesigner.database.DataBaseAdapter;
import com.evroren.beautifulphotodesigner.service.ImageTools;
import com.evroren.beautifulphotodesigner.util.DataSet;
import com.evroren.beautifulphotodesigner.util.OnlineDatas;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs: built-in frames, the designer grid, the downloader lists and downloads. */
public class MainScreenTest extends HostTest {

	/**
	 * These are the ids of the hot list, the new list and the designer's frame grid.
	 */
	private static final int HOT = R.id.gridview_left_downloader, NEW = R.id.gridview_right_downloader,
			DESIGNER = R.id.gridview_designer;
	private MainActivity main;

	@Test
	public void firstStartSeedsTheBuiltInFramesAndTabsSwitchPages() throws Exception {
		start();
		// Each built-in frame is a name&id pair. Its PNG must decode, and its id must be marked
		// saved.
		for (String frame : new String[] { "10&433", "32&456", "29&466", "0&604", "48&639", "23&702" }) {
			assertNotNull(frame, BitmapFactory.decodeFile(new File(dir(), frame + ".png").getPath()));
			assertTrue(DataSet.getIsFrameSaved(DataSet.gameStateSP, frame.split("&")[1]));
		}
		assertEquals(6, grid(DESIGNER).getChildCount());
		ViewPager pager = main.findViewById(R.id.viewpager_main);
		TextView designerTab = main.findViewById(R.id.textview_left_title_main);
		TextView downloaderTab = main.findViewById(R.id.textview_right_title_main);
		// The tab click moves the pager to page 1 and selects that tab. A fake drag of 70% of the
		// width then returns to page 0 and selects the designer tab.
		downloaderTab.performClick();
		run(500);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.bg_choose_selected, shadowOf(downloaderTab.getBackground()).getCreatedFromResId());
		pager.beginFakeDrag();
		pager.fakeDragBy(pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		run(500);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.bg_choose_selected, shadowOf(designerTab.getBackground()).getCreatedFromResId());
	}

	@Test
	public void deletingAFrameRemovesItsFileAndCell() throws Exception {
		start();
		// Confirming the delete must remove the first frame's file, its cell and its saved flag.
		grid(DESIGNER).getChildAt(0).findViewById(R.id.delete_gridview_designer).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要永久删除此本地相框吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(200);
		assertFalse(new File(dir(), "10&433.png").exists());
		assertEquals(5, grid(DESIGNER).getChildCount());
		assertFalse(DataSet.getIsFrameSaved(DataSet.gameStateSP, "433"));
	}

	@Test
	public void listsLoadTheirFirstPageAfterARetryAndMoreAppendsTheNext() throws Exception {
		// Proxy port 1 makes every HTTP request fail. Both lists then show their error layout, and
		// the loading layout is gone.
		System.setProperty("http.proxyPort", "1"); // the server can't be reached
		main = launchMain();
		View errorHot = main.findViewById(R.id.error_left_layout), errorNew = main.findViewById(R.id.error_right_layout);
		assertTrue(runUntil(() -> errorHot.getVisibility() == View.VISIBLE && errorNew.getVisibility() == View.VISIBLE, 30000));
		assertEquals(View.GONE, main.findViewById(R.id.loading_left_layout).getVisibility());
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// With thumbnails failing, row 0's image is fetched again only after scrolling back to it.
		// It lands in the cache under the MD5 of its path with a .jpg suffix.
		server.frames.noThumbnails = true;
		main.findViewById(R.id.refresh_left_download).performClick();
		main.findViewById(R.id.refresh_right_download).performClick();
		assertTrue(runUntil(() -> rows(HOT) == 14 && rows(NEW) == 14, 30000));
		assertEquals(View.GONE, errorHot.getVisibility());
		assertEquals("下载次数：980", rowText(HOT, 0));
		assertEquals("hot1", item(HOT, 0).getName());
		run(1000); // the thumbnails' loads fail
		server.frames.noThumbnails = false;
		// The "more" page adds six rows, 20 in all, and the 15th row is hot15.
		more(HOT, R.id.left_more_downloader);
		assertEquals(20, rows(HOT));
		assertEquals("hot15", item(HOT, 14).getName());
		grid(HOT).setSelection(0);
		run(200);
		File cached = new File(DataSet.cachePath, ImageTools.getMD5Str(item(HOT, 0).getCachePath()) + ".jpg");
		assertTrue(runUntil(() -> cached.exists() && cell(HOT, 0).findViewById(R.id.bitmap_gridview_downloader)
				.getBackground() instanceof BitmapDrawable thumb && thumb.getBitmap().getWidth() == 80, 10000));
		// The thumbnail is set as the image view's background, 80 pixels wide, while its drawable
		// stays empty.
		assertNull(((ImageView) cell(HOT, 0).findViewById(R.id.bitmap_gridview_downloader)).getDrawable());
	}

	@Test
	public void downloadingAFrameSavesItAndAddsItToTheDesigner() throws Exception {
		start();
		TextView row = (TextView) cell(HOT, 0).findViewById(R.id.name_gridview_downloader);
		List<String> seen = new ArrayList<>();
		// Each text change is recorded with the percent that notification 1101, the frame's id,
		// shows at that moment. The regex needs a progress of 1 to 99%, and \1 makes the
		// notification's number match the row's.
		row.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				Notification note = shadowOf(downloadService.getSystemService(NotificationManager.class)).getNotification(1101);
				seen.add(s + "|" + (note == null ? "" : ((TextView) note.contentView.apply(app, null)
						.findViewById(R.id.percent_notification)).getText()));
			}
		});
		download(HOT, 0);
		assertTrue(runUntil(() -> "已下载".contentEquals(row.getText()), 30000));
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("下载进度:  ([1-9]\\d?)%\\|.*已下载：\\1%")));
		// The frame is saved as hot1&1101.png and goes first in the designer grid, making seven.
		assertNotNull(BitmapFactory.decodeFile(new File(dir(), "hot1&1101.png").getPath()));
		assertEquals(7, rows(DESIGNER));
		assertEquals("1101", item(DESIGNER, 0).getId());
		// Tapping a downloaded row only toasts and starts no service.
		tap(HOT, 0);
		assertEquals("该相框已下载", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		System.setProperty("http.proxyPort", "1");
		// With the network down, the second download fails. Its row still shows the count and no
		// file is left.
		download(HOT, 1);
		assertTrue(runUntil(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertEquals("下载次数：943", rowText(HOT, 1));
		assertFalse(new File(dir(), "hot2&1102.png").exists());
		// The call must return without throwing when the intent is null.
		downloadService.onStartCommand(null, 0, 99); // the system restarts the service with no intent
	}

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		start();
		// The back key only opens a confirm dialog, and the positive button finishes the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		assertTrue(main.isFinishing());
	}

	/** Past the last (short) page, "more" appends nothing rather than that page again. */
	@Test
	public void moreAppendsEachPageOnce() throws Exception {
		start();
		more(HOT, R.id.left_more_downloader);
		more(HOT, R.id.left_more_downloader);
		// The downloader's right tab brings the new list on screen so its "more" cell can be
		// tapped.
		main.findViewById(R.id.textview_right_downloader).performClick();
		more(NEW, R.id.right_more_downloader);
		more(NEW, R.id.right_more_downloader);
		assertEquals(20, rows(HOT));
		assertEquals(20, rows(NEW));
		assertEquals("new20", item(NEW, 19).getName());
	}

	/**
	 * Saved frames are the download folder's name&id.png files: they mark their rows 已下载 at
	 * start, a broken download's .temp is skipped, and a download that ends while its row is
	 * scrolled away still reports its end and reaches the designer.
	 */
	@Test
	public void savedFlagsFollowTheDownloadFolder() throws Exception {
		// Clearing isFirstIn skips the seeding, so the designer holds only the hot3 file placed
		// here.
		app.getSharedPreferences("dataset", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		dir().mkdirs();
		new File(dir(), "hot3&1103.png").createNewFile();
		// The .temp file is not counted as saved: row 3 keeps its count. The download later
		// replaces it with hot4&1104.png.
		new File(dir(), "hot4&1104.temp").createNewFile();
		start();
		assertEquals(1, rows(DESIGNER));
		assertEquals("已下载", rowText(HOT, 2));
		assertEquals("下载次数：869", rowText(HOT, 3));
		tap(HOT, 2);
		assertEquals("该相框已下载", ShadowToast.getTextOfLatestToast());
		System.setProperty("http.proxyPort", "1");
		// The first attempt runs with the network down and must still toast the failure. The
		// second, with it up, must add the frame to the designer.
		downloadScrolledAway(3);
		assertTrue(runUntil(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 30000));
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		downloadScrolledAway(3);
		assertTrue(runUntil(() -> rows(DESIGNER) == 2, 30000));
		grid(HOT).setSelection(0);
		run(200);
		assertEquals("已下载", rowText(HOT, 3));
		assertTrue(new File(dir(), "hot4&1104.png").exists());
	}

	@Test
	public void framesJsonParsesAndAnAnswerThatIsNoJsonGivesNull() throws Exception {
		// No activity runs in this test, so the preferences that DataSet holds are set by hand.
		DataSet.gameStateSP = app.getSharedPreferences("dataset", Context.MODE_PRIVATE);
		OnlineDatas online = new OnlineDatas(app);
		// These arguments give a page of six frames. The first frame's fields are compared joined
		// by spaces.
		List<PhotoFrame> page = online.getFramesFromOnline(2, 2, 14, 0);
		assertEquals(6, page.size());
		PhotoFrame frame = page.get(0);
		assertEquals("1215 new15 2012-06-14 10:14:00 32 http://client.frames.example/upload/frame/1215_s.png"
				+ " http://client.frames.example/upload/frame/1215.png", String.join(" ", frame.getId(), frame.getName(),
				frame.getAddTime(), frame.getDownloadCount(), frame.getCachePath(), frame.getDownloadPath()));
		assertTrue(frame.getSize().endsWith("KB"));
		// A body that is not JSON makes the call return null rather than throw.
		server.frames.answer = "<html>busy</html>";
		assertNull(online.getFramesFromOnline(1, 1, 14, 0));
	}

	@Test
	public void databaseUpsertKeepsOneRowPerFrame() {
		DataSet.dataBaseAdapter = new DataBaseAdapter(app);
		DataSet.dataBaseAdapter.openDB();
		PhotoFrame frame = new PhotoFrame();
		frame.setId("1101");
		frame.setDownloadCount("5");
		// The second insert of 1101 only updates its count to 6. Changing the id to 1102 adds a
		// second row that carries the same count.
		DataSet.dataBaseAdapter.insertOrUpdateFrame(DataSet.tableNameHot, frame);
		frame.setDownloadCount("6");
		DataSet.dataBaseAdapter.insertOrUpdateFrame(DataSet.tableNameHot, frame);
		frame.setId("1102");
		DataSet.dataBaseAdapter.insertOrUpdateFrame(DataSet.tableNameHot, frame);
		StringBuilder rows = new StringBuilder();
		for (PhotoFrame row : new OnlineDatas(app).getFrameFromDatabase(1, 0, 14)) {
			rows.append(row.getId()).append(':').append(row.getDownloadCount()).append(' ');
		}
		assertEquals("1101:6 1102:6 ", rows.toString());
		// These arguments make the listing start at 1102, the second row.
		assertEquals("1102", new OnlineDatas(app).getFrameFromDatabase(1, 1, 14).get(0).getId());
	}

	/** Starts the app as the launcher does and waits for the designer's frames and both first pages. */
	private void start() throws Exception {
		main = launchMain();
		// Ready means the seeding is done and both lists hold their first 14 rows. run(300) then
		// lets the grids lay out their cells.
		assertTrue(runUntil(() -> !DataSet.getFirstIn(DataSet.gameStateSP) && rows(HOT) == 14 && rows(NEW) == 14, 30000));
		run(300);
	}

	private static File dir() {
		// Built-in and downloaded frames both live in designer/download on the card.
		return new File(Environment.getExternalStorageDirectory(), "designer/download");
	}

	private GridView grid(int id) {
		return main.findViewById(id);
	}

	private int rows(int id) {
		ListAdapter adapter = grid(id).getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	private PhotoFrame item(int id, int position) {
		return (PhotoFrame) grid(id).getAdapter().getItem(position);
	}

	private View cell(int id, int position) {
		// Children exist only for visible rows, so the index is the position minus the first
		// visible one.
		return grid(id).getChildAt(position - grid(id).getFirstVisiblePosition());
	}

	private String rowText(int id, int position) {
		return ((TextView) cell(id, position).findViewById(R.id.name_gridview_downloader)).getText().toString();
	}

	private void tap(int id, int position) {
		// The position is also passed as the item id.
		grid(id).performItemClick(cell(id, position), position, position);
	}

	private void download(int id, int position) {
		tap(id, position);
		deliverStartedServices();
	}

	/** Taps a hot row, scrolls the list to its end and only then lets the download run. */
	private void downloadScrolledAway(int position) throws Exception {
		grid(HOT).setSelection(0);
		run(200);
		tap(HOT, position);
		grid(HOT).setSelection(13);
		run(200);
		// The row's view, tagged with id + "content", must be off screen before the download runs.
		assertNull(grid(HOT).findViewWithTag(item(HOT, position).getId() + "content"));
		deliverStartedServices();
	}

	/** Scrolls the list to its end, where "more" shows, taps it and waits for the answer. */
	private void more(int id, int moreId) throws Exception {
		// Scrolling to the last row shows the "more" cell. The wait ends when its text leaves the
		// loading text.
		grid(id).setSelection(rows(id) - 1);
		run(200);
		TextView more = main.findViewById(moreId);
		assertTrue(more.isShown());
		assertEquals("点击加载更多相框..", more.getText().toString());
		more.performClick();
		assertTrue(runUntil(() -> !"正在加载....".contentEquals(more.getText()), 30000));
	}
}
