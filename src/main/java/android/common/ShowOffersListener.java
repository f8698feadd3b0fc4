/*
 * Dialog button handler that opens AppConnect's offer wall for the AdView's context.
 */
package android.common;

import android.content.DialogInterface;

final class ShowOffersListener implements DialogInterface.OnClickListener {

	private AdView adView;

	ShowOffersListener(AdView adView) {
		this.adView = adView;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		AppConnect.getInstance(adView.getContext()).showAppOffers(
				adView.getContext(), true);
	}
}
