/*
 * Renders PInfo entries as app rows, with an icon, the app name, a description and a lock marker
 * for checked entries. Each PInfo carries its own icon size, font size and font type. Rows
 * therefore take their styling from the data and not from adapter state.
 */
package com.renrero.powertools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppAdapter extends ArrayAdapter<PInfo>
{
	/**
	 * This refers to the caller's list. AppLockActivity changes the entries in place and then
	 * redraws, so those changes appear without a new adapter.
	 */
	ArrayList<PInfo> m_apps = new ArrayList<PInfo>();

	private final Context context;
	
	public AppAdapter(Context context, ArrayList<PInfo> apps)
	{
		super(context, R.layout.appitem,  apps);
		this.context = context;
		m_apps = apps;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.layout_apps, parent, false);
		ImageView iconView = (ImageView) rowView.findViewById(R.id.img);
		ImageView lockView = (ImageView) rowView.findViewById(R.id.img1);
		TextView titleView = (TextView) rowView.findViewById(R.id.title);
		TextView descrView = (TextView) rowView.findViewById(R.id.description);

		// icon_size is applied in pixels to both height and width, which gives a square icon.
		iconView.getLayoutParams().height = m_apps.get(position).icon_size;
		iconView.getLayoutParams().width = m_apps.get(position).icon_size;

		// font_type 0 means the system default fonts. Any other value is an index into
		// utils.s_font_type and utils.s_font_type_bold, so it must be within both arrays.
		if (m_apps.get(position).font_type == 0)
		{
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			descrView.setTypeface(Typeface.DEFAULT);
		}
		else
		{
			Typeface typeFace = Typeface.createFromAsset(context.getAssets(), utils.s_font_type[m_apps.get(position).font_type]);
			Typeface typeFaceBold = Typeface.createFromAsset(context.getAssets(), utils.s_font_type_bold[m_apps.get(position).font_type]);
			if (typeFaceBold != null)
			{
				titleView.setTypeface(typeFaceBold);
			}

			if (typeFace != null)
			{
				descrView.setTypeface(typeFace);
			}
		}

		titleView.setTextSize(m_apps.get(position).fontsize);
		// The description is two units smaller than the title, so fontsize 16 gives 14.
		descrView.setTextSize(m_apps.get(position).fontsize - 2);

		titleView.setText(m_apps.get(position).appname);
		descrView.setText(m_apps.get(position).descr);
		iconView.setImageDrawable(m_apps.get(position).icon);
		// Only checked entries get the lock icon. Other rows keep whatever the freshly inflated
		// layout supplies.
		if (m_apps.get(position).checked) lockView.setImageResource(R.drawable.ic_lock_32x32);
		return rowView;
	}
}
