/*
 * Passes each banner click to whatever clickListener the owning AdBannerView holds at that moment,
 * and does nothing while that listener is null.
 */
package android.common;

import android.view.View;

final class ClickForwarder implements View.OnClickListener {
	private AdBannerView owner;

	ClickForwarder(AdBannerView adBannerView) {
		this.owner = adBannerView;
	}

	@Override
	public final void onClick(View view) {
		View.OnClickListener listener = this.owner.clickListener;
		if (listener != null) {
			listener.onClick(view);
		}
	}
}
