/*
 * Binds each CalendarRootPageData to a row by writing its getDesc into the text1 view of
 * android.R.layout.simple_list_item_1.
 */
package com.pelnobex.campusm.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for the calendar roots: one row per calendar showing its desc.
 */
public class CalendarViewControllerListViewAdpter extends ArrayAdapter<CalendarRootPageData> {

    public CalendarViewControllerListViewAdpter(Context context, int resource, int textViewResourceId, ArrayList<CalendarRootPageData> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text is rewritten; new rows always come from
        // simple_list_item_1, whatever resource the constructor was given.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getDesc());
        return convertView;
    }
}
