/*
 * Bottom-anchored dialog that lists the profile's calendar types, each with a colour and a tick,
 * and lets the user choose which to show. onCreate builds the rows from the calendar root data and
 * marks those whose type appears in the JSON array saved in shared preferences. It also works out
 * the newest last-updated time across all types for the start time passed in the arguments. The
 * adapter draws each row from the items list and flags types whose data is stale or absent.
 * Pressing Done writes the selected types back to the same preference key, hands them to the
 * listener and dismisses.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.view.CollapsingView;

import java.util.ArrayList;

public class CombiCalendarSelectSheet extends Dialog {

    private CollapsingView collapsingView;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;

    private Bundle arguments;
    private LinearLayoutManager layoutManager;
    private int[] colours;
    private CalendarAdapter adapter;
    /**
     * Rows are kept in calendar-root order; a row's position also indexes the colour table and the
     * row's content descriptions.
     */
    ArrayList<SelectableCalendar> items = new ArrayList<>();
    private SharedPreferences preferences;

    /**
     * Timestamp from the "startTime" argument; the calendar type plus its GMT form keys the shared
     * per-type last-updated map.
     */
    private long startTime;
    /**
     * Newest last-updated value found among all calendar types for startTime, or 0 when none has
     * one; rows that lag far behind it are flagged.
     */
    private long lastUpdated;

    /**
     * Receives the calendar types chosen when Done is pressed, in row order.
     */
    public static abstract class OnCalendarsSelectedListener {
        public abstract void onCalendarsSelected(String[] calendarTypes);
    }
    private OnCalendarsSelectedListener listener;

    /**
     * arguments must be set before the dialog is created, since onCreate reads startTime from
     * them; Bundle.getLong gives 0 when the key is absent.
     */
    public static CombiCalendarSelectSheet newInstance(Context context, Bundle arguments) {

        CombiCalendarSelectSheet frag = new CombiCalendarSelectSheet(context, R.style.BottomSheetStyle);
        frag.arguments = arguments;
        return frag;
    }

    public CombiCalendarSelectSheet(Context context, int theme) {

        super(context, theme);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_combi_calendar_select_sheet);

        collapsingView = (CollapsingView) findViewById(R.id.cvCollapse);
        recyclerView = (RecyclerView) findViewById(R.id.rvItems);

        recyclerView.setContentDescription("calendarType_table");
        inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(DataHelper.getDatabaseString(getContext().getString(R.string.lp_selectCalendar)));

        Window window = getWindow();
        if(window != null) {
            window.setGravity(Gravity.BOTTOM);
        }

        layoutManager = new LinearLayoutManager(getContext());

        adapter = new CalendarAdapter();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        collapsingView.setLayoutParams(params);

        // Collapsing the view dismisses the dialog without saving the selection, since only Done
        // writes preferences.
        collapsingView.setCollapseListener(new CollapsingView.CollapseListener() {

            @Override
            public void onCollapse() {

                CombiCalendarSelectSheet.this.dismiss();
            }
        });

        collapsingView.setEnabled(true);

        startTime = arguments.getLong("startTime");

        final cmApp app = (cmApp) getContext().getApplicationContext();

        Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setText(DataHelper.getDatabaseString(getContext().getString(R.string.lp_done)));
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Types are collected in row order, so the saved array and the listener both list
                // them in the same order as the rows.
                ArrayList<String> selectedTypes = new ArrayList<String>();

                for(int i = 0; i < items.size(); i++) {

                    SelectableCalendar ci = items.get(i);
                    if(ci.isSelected()){

                        selectedTypes.add(ci.getCalType());
                    }
                }

                Gson gson = new Gson();
                String json = gson.toJson(selectedTypes);

                // The key is prefixed with profileId so each profile keeps its own selection, and
                // apply writes it asynchronously. The value is a JSON array such as ["a","b"], the
                // same format onCreate reads back.
                preferences.edit().putString(app.profileId + ":" + CombiCalendarHelper.PREF_SELECTED_CALENDARS, json).apply();

                if(listener != null) {
                    // With no listener set, the choice is only saved.
                    listener.onCalendarsSelected(selectedTypes.toArray(new String[]{}));
                }

                CombiCalendarSelectSheet.this.dismiss();
            }
        });
        btnDone.setContentDescription("btn_done");

        int dialogWidth = getContext().getResources().getDimensionPixelSize(R.dimen.combi_bottom_sheet_width);

        if(getWindow() != null) {

            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The height is half the screen height in portrait (taller than wide) and three
            // quarters in landscape. For example, a 1920x1080 portrait screen gives 960 px, and a
            // landscape screen 1080 px high gives 810 px.
            int dialogHeight = dm.heightPixels > dm.widthPixels ? (int) (dm.heightPixels * .50) : (int) (dm.heightPixels * .75);

            // A width of 0 or less from the dimension resource leaves the window's layout
            // unchanged, height included.
            if(dialogWidth > 0)
                getWindow().setLayout(dialogWidth, dialogHeight);
        }

        colours = CombiCalendarHelper.getCalendarColours(getContext());

        final cmApp cmdata = (cmApp) getContext().getApplicationContext();

        Gson gson = new Gson();
        // Read some values back:
        String strSavedJson = preferences.getString(cmdata.profileId + ":" + CombiCalendarHelper.PREF_SELECTED_CALENDARS, "[]"); // if key not found return "[]"
        // The default "[]" means that when nothing has been saved, every calendar starts
        // unselected.
        String[] selectedCalendars = gson.fromJson(strSavedJson, String[].class);

        ArrayList<CalendarRootPageData> rootPageData = cmdata.getDataHelper().getCalendarRootData(cmdata.profileId);
        for(int i = 0; i < rootPageData.size(); i++) {

            CalendarRootPageData item = rootPageData.get(i);
            int colour;
            // With more calendars than colours, the extra rows use black; for example, 5 colours
            // and 7 calendars colour the rows at index 5 and 6 black.
            if(colours.length <= i) {
                colour = getContext().getResources().getColor(R.color.black);
            } else {
                colour = colours[i];
            }

            // See if it exists in preferences, and set item.isSelected accordingly.
            boolean isSelected = false;
            // Linear scan for each calendar; a duplicate in the saved array only sets the flag
            // again.
            for(String strSelected : selectedCalendars) {
                if(item.getCalType().equals(strSelected)) {
                    isSelected = true;
                }
            }
            items.add(new SelectableCalendar(item.getCalType(), item.getDesc(), colour, isSelected));
        }

        if(adapter != null)
            adapter.notifyDataSetChanged();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ArrayList<CalendarRootPageData> calendarRoots = app.getDataHelper().getCalendarRootData(app.profileId);
        for(int i = 0; i < calendarRoots.size(); i++) {

            String typeDateGMT = calendarRoots.get(i).getCalType()
                    + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(startTime);

            // Keeps the maximum last-updated time for startTime across all types, which each bound
            // row is compared against.
            if(app.calendarItemsLUD.containsKey(typeDateGMT)) {
                long lud = app.calendarItemsLUD.get(typeDateGMT);
                if(lud > lastUpdated) {
                    lastUpdated = lud;
                }
            }
        }
    }

    /**
     * Must be set before Done is pressed for the choice to be delivered.
     */
    public void setOnCalendarSelectedListener(OnCalendarsSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the row's colour strip, the tick over a tinted circle, the title, and the last-updated
     * text and icon.
     */
    class CalendarViewHolder extends RecyclerView.ViewHolder {

        public View colourView;
        public TextView titleView, lastUpdatedView;
        public ImageView tickView, lastUpdatedIcon;
        public FrameLayout checkFrame;

        public CalendarViewHolder(View itemView) {

            super(itemView);

            colourView = itemView.findViewById(R.id.vColour);
            tickView = (ImageView) itemView.findViewById(R.id.ivCheck);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            checkFrame = (FrameLayout) itemView.findViewById(R.id.fvCheck);
            lastUpdatedView = (TextView) itemView.findViewById(R.id.tvLUD);
            lastUpdatedIcon = (ImageView) itemView.findViewById(R.id.ivLUD);
        }
    }

    /**
     * Row model in which only selected can change after construction.
     */
    class SelectableCalendar {

        private String calType;
        private String description;
        private int colour;
        private boolean selected;

        public SelectableCalendar(String calType, String description, int colour, boolean selected) {

            this.calType = calType;
            this.description = description;
            this.colour = colour;
            this.selected = selected;
        }

        public String getCalType() {

            return calType;
        }

        public int getColour() {

            return colour;
        }
        public String getDescription() {

            return description;
        }

        public void setSelected(boolean selected) {

            this.selected = selected;
        }

        public boolean isSelected() {

            return selected;
        }
    }

    /**
     * Reads the sheet's items list directly, so changes to items show after a notify call.
     */
    class CalendarAdapter extends RecyclerView.Adapter {

        final CombiCalendarSelectSheet sheet = CombiCalendarSelectSheet.this;

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflate the custom layout
            View contactView = inflater.inflate(R.layout.listitem_combi_calendar_select, parent, false);

            // Return a new holder instance
            return new CalendarViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final CalendarViewHolder cvh = (CalendarViewHolder) holder;
            final SelectableCalendar calItem = items.get(position);

            cvh.titleView.setText(calItem.getDescription());
            cvh.titleView.setContentDescription("calendar_type_name_" + position);

            Drawable d = getContext().getResources().getDrawable(R.drawable.bg_combi_calendar_circle);
            // SRC_ATOP tints the circle's opaque pixels with the row colour while keeping its
            // shape.
            d.setColorFilter(calItem.getColour(), PorterDuff.Mode.SRC_ATOP);
            cvh.checkFrame.setBackground(d);

            cvh.colourView.setBackgroundColor(calItem.getColour());
            cvh.colourView.setContentDescription("calendar_type_color_" + position);

            // Add the tick image, but set visibility appropriate to selected state of the item
            cvh.tickView.setImageResource(R.drawable.ic_combi_tick);
            // Zero-duration animations snap the tick to its state, so a recycled holder never
            // keeps another row's rotation or alpha. The tick is upright and opaque when selected,
            // and turned -30 degrees and hidden otherwise.
            if(calItem.isSelected()) {
                cvh.tickView.animate().setDuration(0).rotation(0f).start();
                cvh.tickView.setAlpha(1f);
            } else {
                cvh.tickView.animate().setDuration(0).rotation(-30f).start();
                cvh.tickView.setAlpha(0f);
            }
            cvh.tickView.setContentDescription("tick_" + position);

            // See if we need to display last updated time or "Unavailable"
            final cmApp app = (cmApp) getContext().getApplicationContext();

            long lud = 0;
            boolean showLUD = false;

            String typeDateGMT = calItem.calType
                    + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(startTime);

            if(app.calendarItemsLUD.containsKey(typeDateGMT)) {
                lud = app.calendarItemsLUD.get(typeDateGMT);

                // A row is stale when the newest type was updated more than INCOMPLETE_PERIOD
                // after it. For example, a newest value of 10000 and a row value of 2000 differ by
                // 8000, and the row is flagged only if 8000 exceeds INCOMPLETE_PERIOD.
                if(lastUpdated > 0 && lastUpdated - lud > CombiCalendarHelper.INCOMPLETE_PERIOD) {
                    showLUD = true;
                }
            }

            // No entry, or a stored 0, counts as unavailable: the row shows the unavailable text
            // and the hazard icon instead of a time.
            if(lud > 0) {

                cvh.lastUpdatedView.setText(DateHelper.getDateDiff(lud, false, getContext().getApplicationContext()));

                if(showLUD) {
                    cvh.lastUpdatedIcon.setImageResource(R.drawable.ic_hazard);
                } else {
                    cvh.lastUpdatedIcon.setImageResource(R.drawable.ic_lastrefresh);
                }
            } else {

                cvh.lastUpdatedView.setText(DataHelper.getDatabaseString(app.getString(R.string.lp_calServiceUnavailable)));
                cvh.lastUpdatedIcon.setImageResource(R.drawable.ic_hazard);
            }

            cvh.itemView.setContentDescription("calendar_type_cell_" + position);
            // A new listener is set on every bind and replaces the one from the holder's previous
            // row.
            cvh.itemView.setOnClickListener(new SelectItemClickListener(CalendarAdapter.this, cvh));
        }
    }
}
