/*
 * Builds a static detail view of one calendar event from its fragment arguments: the colour bar,
 * title, calendar name, day and times, address lines, teacher and description. The day pattern
 * comes from the app defaults, and the time pattern is adjusted for the user's 24-hour setting by
 * CombiCalendarHelper.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows one event: the "_calendarItem" argument (a CalendarItem) drawn with the "_colour"
 * argument, the colour of its calendar. Destination 48, or the blended view's inline frame.
 */
public class CombiCalendarDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_combi_calendar_details, container, false);
        // The fragment must be created with this argument set, and with "_colour" as well.
        CalendarItem item = (CalendarItem) getArguments().getSerializable("_calendarItem");
        cmApp app = (cmApp) getActivity().getApplication();
        SimpleDateFormat dayFormat = new SimpleDateFormat(app.defaults.getProperty("dateFormat"), Locale.getDefault());
        // One formatter for the day line and one for clock times, both in the device locale.
        SimpleDateFormat timeFormat = new SimpleDateFormat(CombiCalendarHelper.makeDateFormatStringTakeUser24hPref(getActivity(), app.defaults.getProperty("calendarTimeFormat")), Locale.getDefault());

        // Gives the day on one line, then the start time, then " - " and the end time when the
        // item has an end; with no end only the start time shows.
        String time = dayFormat.format(item.getStart()) + "\n" + timeFormat.format(item.getStart());
        if (item.getEnd() != null) {
            time += " - " + timeFormat.format(item.getEnd());
        }
        // Only the address parts that are present, one per line.
        String location = "";
        // Example: add1 "Room 4", add2 null, add3 "", add4 "North Wing" and a null post code give
        // "Room 4\nNorth Wing"; no newline goes before the first part, so no blank lines appear.
        for (String part : new String[]{item.getLocAdd1(), item.getLocAdd2(), item.getLocAdd3(), item.getLocAdd4(), item.getLocAddPostCode()}) {
            if (part != null && !part.equals("")) {
                location += (location.equals("") ? "" : "\n") + part;
            }
        }

        // Bundle.getInt returns 0 when "_colour" is absent, which is a fully transparent colour.
        view.findViewById(R.id.vDetailsColour).setBackgroundColor(getArguments().getInt("_colour"));
        ((TextView) view.findViewById(R.id.tvDetailsTitle)).setText(item.getDesc1());
        ((TextView) view.findViewById(R.id.tvDetailsCalendar)).setText(CombiCalendarHelper.getCalendarNameFromType(getActivity(), item.getCalendarName()));
        ((TextView) view.findViewById(R.id.tvDetailsTime)).setText(time);
        ((TextView) view.findViewById(R.id.tvDetailsLocation)).setText(location);
        ((TextView) view.findViewById(R.id.tvDetailsTeacher)).setText(item.getTeacherName());
        ((TextView) view.findViewById(R.id.tvDetailsDescription)).setText(item.getDesc2());
        return view;
    }
}
