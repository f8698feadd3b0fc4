/*
 * Opens a tapped push ad, whose PushAdInfo is the clicked view's tag, in the way its open type
 * selects. It then marks the ad's package as pushed and closes the activity.
 */
package android.common.appoffer;

import android.common.AppConnect;
import android.common.PushAdInfo;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OfferClickListener implements View.OnClickListener {

    private AppOfferActivity activity;

    OfferClickListener(AppOfferActivity appOfferActivity) {

        activity = appOfferActivity;
    }

    @Override
    public final void onClick(View view) {

        PushAdInfo pushAdInfo = (PushAdInfo) view.getTag();
        // Type 2 is kept. Otherwise the ad becomes type 1 if it already is type 1 or the global
        // open type is 1, so an ad of type 0 under global type 1 becomes 1.
        if (pushAdInfo.openType != 2 && (pushAdInfo.openType == 1 || AppConnect.getInstance(activity).getOpenType() == 1)) {

            pushAdInfo.openType = 1;
        }
        // Type 0 opens in place and type 1 launches AppOfferActivity with the ad and icon id. Any
        // other value opens the link through ACTION_VIEW.
        if (pushAdInfo.openType == 0) {

            activity.openPushAd(pushAdInfo);
        } else if (pushAdInfo.openType == 1) {

            Intent intent = new Intent(activity, AppOfferActivity.class);
            intent.putExtra("data", pushAdInfo);
            intent.putExtra("iconId", activity.iconId);
            activity.startActivity(intent);
        } else {

            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushAdInfo.link)));
        }
        AppConnect.getInstance(activity.getApplicationContext()).setPushed(pushAdInfo.packageName);
        activity.finish();
    }
}
