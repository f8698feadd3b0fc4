package android.common.appoffer;

import android.view.View;

final class CloseClickListener2 implements View.OnClickListener {

    private AppOfferActivity activity;

    CloseClickListener2(AppOfferActivity appOfferActivity) {

        activity = appOfferActivity;
    }

    @Override
    public final void onClick(View view) {

        activity.openPushAd(activity.pushAd);
        activity.finish();
    }
}
