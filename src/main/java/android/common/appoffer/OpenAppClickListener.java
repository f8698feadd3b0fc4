/*
 * Click handler that launches the sign-in row's app by package name through
 * Tools.startActivitySafe, without recording a sign-in.
 */
package android.common.appoffer;

import android.common.Tools;
import android.view.View;

final class OpenAppClickListener implements View.OnClickListener {

    private SignItemView itemView;

    OpenAppClickListener(SignItemView signitemview) {

        itemView = signitemview;
    }

    @Override
    public final void onClick(View view) {

        Tools.startActivitySafe(itemView.getContext(), itemView.signInfo.packageName);
    }
}
