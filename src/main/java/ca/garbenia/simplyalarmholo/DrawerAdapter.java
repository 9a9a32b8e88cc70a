/*
 * Supplies the rows of a navigation drawer list, one for each entry in the drawer_title_array
 * string resource, with the position used as the item id. Each row is inflated fresh and styled by
 * its position. The first six MConstants cases get the large light title without an icon. The
 * preferences, more-apps and twitter cases get small, capitalised grey text with an icon. The row
 * at the list's checked position is drawn bold unless its case switches it to the small face.
 */
package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DrawerAdapter extends BaseAdapter {

	/**
	 * Loaded once from resources; their count and order decide which positions the switch in
	 * getView matches.
	 */
	private String[] mDrawerTitles;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Kept so getView can read the checked position and remove the list's default divider while
	 * rows are built.
	 */
	ListView mDrawerList;
	
	DrawerAdapter(ListView drawerList, Context context) {
		mDrawerTitles = context.getResources().getStringArray(R.array.drawer_title_array);
		inflater=LayoutInflater.from(context);
		this.context = context;
		mDrawerList = drawerList;
	}
	
	@Override
	public int getCount() {
		return mDrawerTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return mDrawerTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new row.
		View rowView = inflater.inflate(R.layout.drawer_row_item, parent, false);

		// All three faces are loaded from the app's assets on every call: light for large titles,
		// bold for the checked row and regular for small titles.
		Typeface largeTextType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        Typeface largeBoldTextType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        Typeface smallTextType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		
		RelativeLayout drawerRowLayout = (RelativeLayout) rowView.findViewById(R.id.drawer_row_layout);
		View customDivider = rowView.findViewById(R.id.custom_divider);
		ImageView ivIcon = (ImageView) rowView.findViewById(R.id.iv_drawer_icon);
		TextView tvTitle = (TextView) rowView.findViewById(R.id.tv_drawer_text);
		
		
		
		tvTitle.setTextAppearance(context, R.style.largeDrawerText);
		tvTitle.setTypeface(largeTextType);
		
		tvTitle.setText(mDrawerTitles[position]);

		// The small-text cases below replace this face, so bold shows only on the large rows.
		if (position == mDrawerList.getCheckedItemPosition()) {
			tvTitle.setTypeface(largeBoldTextType);
		}
		
    	//Removes default divider
    	mDrawerList.setDivider(null);
		
		// Set drawable images
		switch (position) {
			// The first five cases hide the icon and the custom divider and use the top
			// background; ABOUT differs only in keeping its divider.
			case MConstants.HOME:
				ivIcon.setVisibility(View.GONE);
				drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
				customDivider.setVisibility(View.GONE);
				break;
			case MConstants.INSTALL_WATCH_APP:
				ivIcon.setVisibility(View.GONE);
				drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
				customDivider.setVisibility(View.GONE);
				break;
			case MConstants.BACKUP:
				ivIcon.setVisibility(View.GONE);
				drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
				customDivider.setVisibility(View.GONE);
				break;
			case MConstants.RESTORE:
				ivIcon.setVisibility(View.GONE);
				drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
				customDivider.setVisibility(View.GONE);
				break;
			case MConstants.HELP:
				ivIcon.setVisibility(View.GONE);
				drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
				customDivider.setVisibility(View.GONE);
				break;
			case MConstants.ABOUT:
				ivIcon.setVisibility(View.GONE);
				drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
				break;
			case MConstants.PREFERENCES:
				tvTitle.setAllCaps(true);
				tvTitle.setTextAppearance(context, R.style.smallDrawerText);
				tvTitle.setTextColor(context.getResources().getColor(R.color.drawer_light_grey));
				tvTitle.setTypeface(smallTextType);
				ivIcon.setImageResource(R.drawable.ic_cogwheel);
				break;
			case MConstants.MORE_APPS:
				tvTitle.setTextAppearance(context, R.style.smallDrawerText);
				tvTitle.setTextColor(context.getResources().getColor(R.color.drawer_light_grey));
				tvTitle.setTypeface(smallTextType);
				tvTitle.setAllCaps(true);
				ivIcon.setImageResource(R.drawable.ic_reboot_logo_drawer);
				break;
			case MConstants.TWITTER:
				tvTitle.setTextAppearance(context, R.style.smallDrawerText);
				tvTitle.setTextColor(context.getResources().getColor(R.color.drawer_light_grey));
				tvTitle.setTypeface(smallTextType);
				tvTitle.setAllCaps(true);
				ivIcon.setImageResource(R.drawable.ic_social_person);
				break;
			// Any position without its own case keeps the large title style and shows the launcher
			// icon.
			default:
				ivIcon.setImageResource(R.drawable.ic_launcher);
				
		}
			
		return rowView;
	}
}
