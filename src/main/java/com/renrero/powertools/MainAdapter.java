/*
 * Builds one list row per ActionItem, filling its icon, title and description from the item at
 * that position. Font type 0 uses the default typefaces. Any other value indexes the utils font
 * asset arrays, with the bold file used for the title. Errors while filling leave a partly filled
 * row instead of failing the list.
 */
package com.renrero.powertools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainAdapter extends ArrayAdapter<ActionItem> {
	private final Context context;
	ArrayList<ActionItem> m_actions = new ArrayList<ActionItem>();

	public MainAdapter(Context context, ArrayList<ActionItem> in_actions) {
		super(context, R.layout.layout_action_item, in_actions);
		this.context = context;
		m_actions = in_actions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.mainlistview_item, parent,
				false);

		try {
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.img);
			TextView title = (TextView) rowView.findViewById(R.id.title);
			TextView descr = (TextView) rowView.findViewById(R.id.description);

			if (m_actions.get(position).font_type == 0) {
				title.setTypeface(Typeface.DEFAULT_BOLD);
				descr.setTypeface(Typeface.DEFAULT);
			} else {
				// font_type must be a valid index into both arrays. An out-of-range value or a
				// missing asset throws, and the catch returns the row as filled so far.
				Typeface typeFace = Typeface.createFromAsset(context.getAssets(), utils.s_font_type[m_actions.get(position).font_type]);
				Typeface typeFaceBold = Typeface.createFromAsset(context.getAssets(), utils.s_font_type_bold[m_actions.get(position).font_type]);

				if (typeFaceBold != null)
					title.setTypeface(typeFaceBold);
				if (typeFace != null)
					descr.setTypeface(typeFace);
			}
			title.setTextSize(m_actions.get(position).fontsize);
			// Example: fontsize 16 gives a 16 title and a 14 description.
			descr.setTextSize(m_actions.get(position).fontsize - 2);

			if (m_actions.get(position).s_description != null) {
				// The marker "*disabled*" shows as a red "Disabled" in place of the description.
				if (m_actions.get(position).s_description.equals("*disabled*")) {
					descr.setTextColor(Color.RED);
					descr.setText("Disabled");
				} else
					descr.setText(m_actions.get(position).s_description);
			}
			
			// A non-empty display name wins, then the plain name. If both are null, the layout's
			// title text stays.
			if (m_actions.get(position).s_display_name != null &&
				!m_actions.get(position).s_display_name.isEmpty())
				title.setText(m_actions.get(position).s_display_name);
			else if (m_actions.get(position).s_name != null)
				title.setText(m_actions.get(position).s_name);
			
			imageView.setImageResource(m_actions.get(position).i_icon);
		} catch (Exception e) {
		}
		return rowView;
	}
}
