/*
 * Binds ActionItem objects to list rows. Each row shows the item's s_name as its label, s_data1 as
 * a second line and i_icon as its image. The adapter uses the list passed in for both the base
 * class count and getView lookups, so positions always refer to the same list.
 */
package com.renrero.powertools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActionAdaptor extends ArrayAdapter<ActionItem>
{
    /**
     * After construction this refers to the caller's list itself, so changes made to it appear on
     * the next redraw.
     */
    ArrayList<ActionItem> m_actions = new ArrayList<ActionItem>();

    private final Context context;

    public ActionAdaptor(Context context, ArrayList<ActionItem> actions)
    {
        super(context, R.layout.layout_action_item,  actions);
        this.context = context;
        m_actions = actions;
    }

    /**
     * A new row is inflated on every call and convertView is not used. position must be a valid
     * index into m_actions.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_action_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.label_name);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.app_icon);
        TextView textView2 = (TextView) rowView.findViewById(R.id.label_name2);
        textView2.setText(m_actions.get(position).s_data1);
        textView.setText(m_actions.get(position).s_name);
        imageView.setImageResource(m_actions.get(position).i_icon);

        return rowView;
    }
}
