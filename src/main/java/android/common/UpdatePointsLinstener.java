/*
 * Callback for a points query: the currency name and total on success, or an error text on
 * failure.
 */
package android.common;

public interface UpdatePointsLinstener {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
