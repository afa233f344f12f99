/*
 * Turns each ActionItem into a list row with an icon and four text lines, applying the item's font
 * type and size. getView inflates a fresh row on every call and reads all values from the list
 * passed in by the activity. The base ArrayAdapter gets that same list, so item count and row data
 * come from one source.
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

// ******************************************************************************************
// Custom array adapter
// ******************************************************************************************
public class SystemInfoAdapter extends ArrayAdapter<ActionItem>
{
    private final Context context;
    /**
     * Replaced in the constructor by the caller's list, so the activity, this field and the base
     * adapter all share one list.
     */
    ArrayList<ActionItem> m_actions = new ArrayList<>();

    public SystemInfoAdapter (Context context, ArrayList<ActionItem> actions)
    {
        super (context, R.layout.systeminfo_item, actions);
        this.context = context;
        this.m_actions = actions;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate (R.layout.systeminfo_item, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById (R.id.img);

        TextView title = (TextView) rowView.findViewById (R.id.title);
        TextView descr = (TextView) rowView.findViewById (R.id.description);
        TextView descr2 = (TextView) rowView.findViewById (R.id.description2);
        TextView descr3 = (TextView) rowView.findViewById (R.id.description3);
        // A font_type of 0 means the platform default typeface. Any other value indexes
        // utils.s_font_type for an asset path, loaded with createFromAsset each time a row is
        // drawn.
        if (m_actions.get (position).font_type == 0)
        {
            title.setTypeface (Typeface.DEFAULT);
            descr.setTypeface (Typeface.DEFAULT);
            descr2.setTypeface (Typeface.DEFAULT);
            descr3.setTypeface (Typeface.DEFAULT);
        }
        else
        {
            Typeface typeFace = Typeface.createFromAsset (context.getAssets(), utils.s_font_type[m_actions.get (position).font_type]);
            if (typeFace != null)
            {
                title.setTypeface (typeFace);
                descr.setTypeface (typeFace);
                descr2.setTypeface (typeFace);
                descr3.setTypeface (typeFace);
            }
        }
        title.setText (m_actions.get (position).s_display_name);
        descr.setText (m_actions.get (position).s_name);
        descr2.setText (m_actions.get (position).s_description);
        descr3.setText (m_actions.get (position).s_description2);
        // All four lines use the stored size minus 2; for example, 16 becomes 14 scaled pixels.
        title.setTextSize (m_actions.get (position).fontsize - 2f);
        descr.setTextSize (m_actions.get (position).fontsize - 2f);
        descr2.setTextSize (m_actions.get (position).fontsize - 2f);
        descr3.setTextSize (m_actions.get (position).fontsize - 2f);
        imageView.setImageResource (m_actions.get (position).i_icon);

        return rowView;
    }

}
