/*
 * A list row for a sign-in entry. bind shows an AppInfo's label and icon, alternates the
 * background by position, and uses Tools.getDates between now and the entry's endDate to pick the
 * button's text and listener. Both listeners are created once per view and receive this view,
 * whose package-visible position and signInfo fields are set by bind.
 */
package android.common.appoffer;

import android.common.AppInfo;
import android.common.Tools;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Date;

final class SignItemView extends RelativeLayout
{
	final OffersView owner;
	int position;
	AppInfo signInfo;

	private ImageView icon;
	private TextView titleView;
	private TextView tipsView;
	private Button signButton;
	private android.view.View.OnClickListener signListener = new SignClickListener(this);
	private android.view.View.OnClickListener openListener = new OpenAppClickListener(this);

	public SignItemView(OffersView owner, Context context)
	{
		super(context);
		this.owner = owner;

		View.inflate(context, owner.getResourceId("android_ad_sign_item",
				"layout"), this);

		this.icon = ((ImageView) findViewById(owner.getResourceId("icon",
				"id")));
		this.signButton = ((Button) findViewWithTag("btnSign"));
		this.titleView = ((TextView) findViewWithTag("txtTitle"));
		this.tipsView = ((TextView) findViewWithTag("txtTips"));
	}

	public void bind(int position, AppInfo info)
	{
		this.position = position;
		this.signInfo = info;
		if(position%2==0)
		{
			this.setBackgroundColor(Color.rgb(0xFF,  0xFF, 0xFF));
		}
		else
		{
			this.setBackgroundColor(Color.rgb(0xEE, 0xF2, 0xF7));
		}
		this.titleView.setText(info.label);
		this.icon.setImageDrawable(info.icon);
		// java.sql.Date wraps the current time. A result of 0 or less gives an Open button and a
		// message that signing in after one day earns 2 points; any result above 0 gives a Sign-in
		// button and the sign-in listener.
		int days = Tools.getDates(new Date(System.currentTimeMillis()), info.endDate);
		if (days <= 0) 
		{
			this.tipsView.setText("1天后签到即可获得2积分");
			this.signButton.setText("打开");
			this.signButton.setOnClickListener(openListener);
		}
		else if (days > 0)
		{
			this.tipsView.setText("签到即可获得2积分");
			this.signButton.setText("签到");
			this.signButton.setOnClickListener(signListener);
		}
	}
}
