/*
 * Forwards the point total to AdView.updatePoints, and passes -1 when the update fails.
 */
package android.common;

final class UpdatePointsListener implements UpdatePointsLinstener {

	private AdView adView;

	UpdatePointsListener(AdView adView) {
		this.adView = adView;
	}

	@Override
	public final void getUpdatePoints(String currencyName, int pointTotal) {
		adView.updatePoints(pointTotal);
	}

	@Override
	public final void getUpdatePointsFailed(String error) {
		adView.updatePoints(-1);
	}
}
