/*
 * Records a sign-in when a sign row is tapped. The app is launched first, and only a successful
 * launch counts.
 */
package android.common.appoffer;

import android.common.AppConnect;
import android.common.Tools;
import android.view.View;

import java.sql.Date;

final class SignClickListener implements View.OnClickListener {

    private SignItemView itemView;

    SignClickListener(SignItemView signitemview) {

        itemView = signitemview;
    }

    @Override
    public final void onClick(View view) {

        boolean started = Tools.startActivitySafe(itemView.getContext(), itemView.signInfo.packageName);
        if (started) {

            // Stamps the sign time, increments the count and saves it, then rebinds the row so it
            // shows the new state.
            itemView.signInfo.endDate = new Date(System.currentTimeMillis());
            itemView.signInfo.sign++;
            AppConnect.getInstance(itemView.owner.activity).getAdManager(itemView.owner.activity).saveSignInfo(itemView.signInfo);
            itemView.bind(itemView.position, itemView.signInfo);
            // Two points are awarded under the "sign" key, then the balance is fetched again for
            // display.
            PointHelper.getInstanse(itemView.owner.activity).awardPoints("sign", 2, null);
            itemView.owner.refreshPoints();
            itemView.owner.showToast("\u7B7E\u5230\u6210\u529F\uFF0C\u83B7\u5F972\u79EF\u5206");
        } else {

            // A failed launch changes nothing and only shows a toast.
            itemView.owner.showToast("\u672A\u80FD\u627E\u5230\u8BE5\u5E94\u7528\uFF0C\u7B7E\u5230\u5931\u8D25\uFF01");
        }
    }
}
