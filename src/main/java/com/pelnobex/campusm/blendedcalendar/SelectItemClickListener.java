/*
 * Toggles the selected state of the calendar at the holder's current adapter position in the
 * sheet's item list and animates its tick. When selected, the tick fades in and turns back to 0
 * degrees over 150 ms; when deselected, it fades out and turns to -30 degrees over 100 ms.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.view.View;

class SelectItemClickListener implements View.OnClickListener {
    final CombiCalendarSelectSheet.CalendarAdapter adapter;
    final CombiCalendarSelectSheet.CalendarViewHolder holder;

    SelectItemClickListener(CombiCalendarSelectSheet.CalendarAdapter adapter, CombiCalendarSelectSheet.CalendarViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        CombiCalendarSelectSheet.SelectableCalendar item = adapter.sheet.items.get(holder.getAdapterPosition());
        item.setSelected(!item.isSelected());
        if(item.isSelected()){
            holder.tickView.animate().setDuration(150L).alpha(1f).rotation(0f).start();
        }else{
            holder.tickView.animate().setDuration(100L).alpha(0f).rotation(-30f).start();
        }
    }
}
