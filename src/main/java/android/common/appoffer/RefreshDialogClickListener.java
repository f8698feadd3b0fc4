/*
 * Dialog button handler that reloads the target AppOfferList, whichever button index it receives.
 */
package android.common.appoffer;

import android.content.DialogInterface;

final class RefreshDialogClickListener implements android.content.DialogInterface.OnClickListener {

    private AppOfferList target;

    RefreshDialogClickListener(AppOfferList appofferlist) {

        target = appofferlist;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {

        target.reload();
    }
}
