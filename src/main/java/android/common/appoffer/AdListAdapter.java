/*
 * Array adapter that shows each AdInfo item through an AdItemView, creating a new view only when
 * none is offered for reuse.
 */
package android.common.appoffer;

import android.common.AdInfo;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

final class AdListAdapter extends ArrayAdapter
{
	private AppOfferList list;
	
	public AdListAdapter(AppOfferList list, Context context)
	{
		super(context, 0);
		this.list = list;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{		
		AdInfo info = (AdInfo) getItem(position);
		if(convertView == null){
			convertView = new AdItemView(list, getContext());
		}
		// The cast relies on every recycled view being an AdItemView, which holds because this
		// adapter creates no other row type.
		AdItemView itemView = (AdItemView)convertView;
		if(position%2==0)
		{
			itemView.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
		}
		else
		{
			itemView.setBackgroundColor(Color.rgb(0xEE, 0xF2, 0xF7));
		}
		itemView.bind(position, info);
		return convertView;
	}
}
