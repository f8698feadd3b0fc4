/*
 * Adapter for the mixed offers list. Each OffersListItem's type picks one of three row kinds:
 * sign-in rows, header text or offer rows. getView reuses the convert view of the matching kind
 * and rebinds it for the position. Headers are disabled so they cannot be tapped.
 */
package android.common.appoffer;

import android.common.AdInfo;
import android.common.AppInfo;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

final class OffersAdapter extends ArrayAdapter {

    final OffersView page;

    public OffersAdapter(OffersView offersView, Context context) {

        super(context, 0);
        
        page = offersView;
    }

    @Override
    public final int getItemViewType(int i) {

        // Item type 3 maps to view type 2, and item types 0 and 2 map to view type 1. Every other
        // type, including 1, maps to view type 0.
        int viewType;
        OffersListItem item = (OffersListItem) getItem(i);
        if (item.type == 3) {

            viewType = 2;
        } else if (item.type == 0 || item.type == 2) {

            viewType = 1;
        } else {

            viewType = 0;
        }
        return viewType;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {

        int type = getItemViewType(i);
        if (type == 0 /* sign-in entry */
                ) {
            AppInfo appinfo = (AppInfo) ((OffersListItem) getItem(i)).content;
            // ListView only passes back a convert view created for the same view type, so the cast
            // matches what this branch created.
            if (view == null)
                view = new SignItemView(page, getContext());
            SignItemView signItemView = (SignItemView) view;
            if (i % 2 == 0)
                signItemView.setBackgroundColor(Color.rgb(255, 255, 255));
            else
                signItemView.setBackgroundColor(Color.rgb(238, 242, 247));
            signItemView.bind(i, appinfo);
        } else if (type == 1 /* section header text */
                ) {
            if (view == null) {
                TextView textView = new TextView(getContext());
                textView.setPadding(3, 3, 3, 3);
                textView.setTextColor(Color.WHITE);
                // Header rows are plain TextViews with padding, white text and a divider
                // background. Each is created once and afterwards only relabelled.
                textView.setBackgroundResource(page.getResourceId("android_ad_divider", "drawable"));
                view = textView;
            }
            ((TextView) view).setText((String) ((OffersListItem) getItem(i)).content);
        } else /* offer entry */{

            AdInfo adinfo = (AdInfo) ((OffersListItem) getItem(i)).content;
            if (view == null)
                view = new AppOfferItemView(page, getContext());
            AppOfferItemView itemView = (AppOfferItemView) view;
            if (i % 2 == 0)
                itemView.setBackgroundColor(Color.rgb(255, 255, 255));
            else
                itemView.setBackgroundColor(Color.rgb(238, 242, 247));
            itemView.bind(i, adinfo);
        }
        
        return view;
    }

    @Override
    public final int getViewTypeCount() {

        // Must cover view types 0 through 2 as returned by getItemViewType.
        return 3;
    }

    @Override
    public final boolean isEnabled(int i) {

        // Header rows can be neither clicked nor selected.
        return getItemViewType(i) != 1;
    }
}
