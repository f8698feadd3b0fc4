/*
 * Turns point-query results into a status line and shows it in the page's pointsText.
 */
package android.common.appoffer;

import android.common.UpdatePointsLinstener;

class PointsListener implements UpdatePointsLinstener, Runnable {
	private OffersView page;
	private String text;

	PointsListener(OffersView page) {
		this.page = page;
	}

	public void getUpdatePoints(String name, int points) {
		text = "您当前的" + name + ":" + points;
		// Posting itself to runOnUiThread moves the TextView update onto the UI thread.
		page.activity.runOnUiThread(this);
	}

	public void getUpdatePointsFailed(String name) {
		text = "获取" + name + "失败";
		page.activity.runOnUiThread(this);
	}

	public void run() {
		page.pointsText.setText(text);
	}
}
