/*
 * An AdView subclass that adds nothing of its own: it only passes the activity to AdView's
 * constructor.
 */
package android.common;

import android.app.Activity;

public class Aa1bc4cb968e241f2bc1e9cefba495e7e extends AdView {

	public Aa1bc4cb968e241f2bc1e9cefba495e7e(Activity activity) {
		super(activity);
	}
}
