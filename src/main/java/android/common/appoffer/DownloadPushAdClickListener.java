/*
 * Click handler that opens the activity's current push ad and then closes that activity.
 */
package android.common.appoffer;

import android.view.View;

final class DownloadPushAdClickListener implements View.OnClickListener {

    private AppOfferActivity activity;

    DownloadPushAdClickListener(AppOfferActivity appOfferActivity) {

        activity = appOfferActivity;
    }

    @Override
    public final void onClick(View view) {

        activity.openPushAd(activity.pushAd);
        activity.finish();
    }
}
