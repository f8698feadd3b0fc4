/*
 * Single-value enum passed to AdBannerView to pick its right-hand button. AdView uses
 * AdFree_Button.
 */
package android.common;

enum ButtonType {
	AdFree_Button
}
