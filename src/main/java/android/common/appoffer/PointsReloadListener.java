/*
 * Behaves exactly as PointsListener and adds no members of its own.
 */
package android.common.appoffer;

final class PointsReloadListener extends PointsListener {

	PointsReloadListener(OffersView page) {
		super(page);
	}
}
