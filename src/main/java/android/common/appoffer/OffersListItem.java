/*
 * A single list entry. OffersView uses type 0 for the sign header, 1 for a sign app, 2 for the
 * main header and 3 for an offer, with content a String, AppInfo or AdInfo to match.
 */
package android.common.appoffer;

final class OffersListItem {

    private OffersView page;
    public int type;
    public Object content;

    OffersListItem(OffersView offersView) {

        page = offersView;
    }
}
