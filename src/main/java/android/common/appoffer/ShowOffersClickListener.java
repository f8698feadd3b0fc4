/*
 * Click handler that opens the app offers screen from the activity through
 * AppConnect.showAppOffers, passing false as the second argument.
 */
package android.common.appoffer;

import android.common.AppConnect;
import android.view.View;

final class ShowOffersClickListener implements View.OnClickListener {

    private AppOfferActivity activity;

    ShowOffersClickListener(AppOfferActivity appOfferActivity) {

        activity = appOfferActivity;
    }

    @Override
    public final void onClick(View view) {

        AppConnect.getInstance(activity.getApplicationContext()).showAppOffers(activity, false);
    }
}
