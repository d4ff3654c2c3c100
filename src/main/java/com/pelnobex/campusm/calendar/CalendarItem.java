/*
 * Represents one timetable entry and converts it between three forms. setCalendarItemDetails reads
 * the string map sent by the calendar service, toContentValues makes a ContentValues row for the
 * local database, and one of four constructors reads a Cursor row back, each loading a different
 * set of columns. The three times are kept as Date objects and stored as epoch milliseconds, while
 * startOffset is parsed separately from the raw start string. Many getters turn a null field into
 * an empty string, and items sort by start time.
 */
package com.pelnobex.campusm.calendar;

import outlined.text.helper.util.LogHelper;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.fragment.CalendarDates;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * Purpose of this class is to represent a single calendar item.
 *
 */
public class CalendarItem implements Serializable, Comparable<CalendarItem>{
    /**
     * The order of the item
     */
    private int itemOrder;
    /**
     * The calendar name this calendar item belongs to.
     */
    private String calendarName;
    /**
     * Reference date
     */
    private String refDate;
    /**
     * The calendar date of the item
     */
    private Date calDate;
    /**
     * The 1st line item description for the calendar item.
     */
    private String desc1;
    /**
     * 2nd line item description for the calendar item
     */
    private String desc2;
    /**
     * The 3rd line item description for the calendar item
     */
    private String desc3;
    /**
     * The duration of the calendar item
     */
    private String duration;
    /**
     * The unit the duration is measured in
     */
    private String durationUnit;
    /**
     * The end time of the calendar item
     */
    private Date end;
    /**
     * The offset read from the start time string of the calendar item
     */
    private long startOffset;
    /**
     * The colour code to use when displaying the calendar item
     */
    private String legendCol;
    /**
     * Address of where the calendar item will be held
     */
    private String locAdd1;
    /**
     * Address of where the calendar item will be held
     */
    private String locAdd2;
    /**
     * Address of where the calendar item will be held
     */
    private String locAdd3;
    /**
     * Address of where the calendar item will be held
     */
    private String locAdd4;
    /**
     * Post code for where the calendar item will be held
     */
    private String locAddPostCode;
    /**
     * The location reference
     */
    private String locRef;
    /**
     * The work telephone number of the location
     */
    private String locWorkTel;


    /**
     * Location code; written under the "locCode" column and read back by three of the four Cursor
     * constructors, all except the one that loads only desc1 and eventRef.
     */
    private String locCode;
    /**
     * The start time of the calendar item
     */
    private Date start;
    /**
     * The name of the teacher responsible for the calendar item
     */
    private String teacherName;
    /**
     * The email address of the teacher responsible for the calendar item
     */
    private String teacherEmail;
    /**
     * The event reference for the calendar item
     */
    private String eventRef;
    /**
     * The attendance exclude value
     */
    private String attendanceExclude;
    /**
     * Location URL
     */
    private String locUrl;
    /**
     * The URL for a calendar item meeting
     */
    @Nullable
    private String meetingURL;
    /**
     * The description of the calendar item meeting URL
     */
    @Nullable
    private String meetingDescription;
    /**
     * 'true' / 'false' value telling whether the calendar item is a meeting.
     */
    @Nullable
    private String meeting;

    /**
     * Leaves every reference field null and itemOrder and startOffset at zero. calDate, end and
     * start must be set before toContentValues, and start before compareTo, because both call
     * getTime on them.
     */
    public CalendarItem() {}

    public String getAttendanceExclude() {
        return attendanceExclude;
    }

    public Date getCalDate() {
        return calDate;
    }

    public String getCalendarName() {
        return calendarName;
    }

    /**
     * Returns "" instead of null, as do the other string getters written with the same ternary, so
     * display code can use the value directly; getters that return the bare field, such as
     * getEventRef or getLegendCol, can still return null.
     */
    public String getDesc1() {
        return desc1 != null ? desc1 : "";
    }

    public String getDesc2() {
        return desc2 != null ? desc2 : "";
    }

    public String getDesc3() {
        return desc3 != null ? desc3 : "";
    }

    public String getDuration() {
        return duration != null ? duration : "";
    }

    public String getDurationUnit() {
        return durationUnit != null ? durationUnit : "";
    }

    public Date getEnd() {
        return end;
    }

    public String getEventRef() {
        return eventRef;
    }

    public int getItemOrder(){
        return itemOrder;
    }

    public String getLegendCol() {
        return legendCol;
    }

    public String getLocAdd1() {
        return locAdd1 != null ? locAdd1:"";
    }

    /**
     * Unlike getLocAdd1, the second to fourth address lines and the location reference are
     * returned as stored, so callers must expect null for items that never set them.
     */
    public String getLocAdd2() {
        return locAdd2;
    }

    public String getLocAdd3() {
        return locAdd3;
    }

    public String getLocAdd4() {
        return locAdd4;
    }

    public String getLocAddPostCode() {
        return locAddPostCode != null ? locAddPostCode : "";
    }

    public String getLocCode() {
        return locCode != null ? locCode : "";
    }

    public String getLocRef() {
        return locRef;
    }

    public String getLocUrl() {
        return locUrl;
    }

    public String getLocWorkTel() {
        return locWorkTel != null ? locWorkTel : "";
    }

    @Nullable
    public String getMeetingDescription(){
        return meetingDescription;
    }

    @Nullable
    public String getMeetingURL(){
        return meetingURL;
    }

    public String getRefDate() {
        return refDate;
    }

    public Date getStart() {
        return start;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public String getTeacherEmail() {
        return teacherEmail != null ? teacherEmail : "";
    }

    public String getTeacherName() {
        return teacherName != null ? teacherName : "";
    }

    /**
     * parseBoolean gives true only for "true" in any letter case; a null field, "yes" or "1" all
     * give false, so items from the reduced Cursor constructors, which never read this column, are
     * never meetings.
     */
    public boolean isMeeting() {
        return Boolean.parseBoolean(meeting);
    }

    public void setAttendanceExclude(String attendanceExclude) {
        this.attendanceExclude = attendanceExclude;
    }

    public void setCalDate(Date calDate) {
        this.calDate = calDate;
    }

    /**
     * Fills the item from one entry of the service's map, converting the calDate, end and start
     * strings with CalendarDates.convertDateString. The calendar name comes from the argument, not
     * the map, and itemOrder and locRef are left unchanged. For plain string fields, a missing key
     * stores null.
     */
    public void setCalendarItemDetails(HashMap<String,String> calendarItemDetails,String calendarName){
        // All the steps share one try, so the first step that throws ends the copy: fields set
        // before it keep their new values, the rest keep their old ones, and the exception is only
        // logged. For example, a throw while converting "end" leaves legendCol and every field
        // after it untouched.
        try {
            setCalDate(CalendarDates.convertDateString(calendarItemDetails.get("calDate")));
            setCalendarName(calendarName);
            setDesc1(calendarItemDetails.get("desc1"));
            setDesc2(calendarItemDetails.get("desc2"));
            setDesc3(calendarItemDetails.get("desc3"));
            setDuration(calendarItemDetails.get("duration"));
            setDurationUnit(calendarItemDetails.get("durationUnit"));
            setEnd(CalendarDates.convertDateString(calendarItemDetails.get("end")));
            setLegendCol(calendarItemDetails.get("legendCol"));
            setLocAdd1(calendarItemDetails.get("locAdd1"));
            setLocAdd2(calendarItemDetails.get("locAdd2"));
            setLocAdd3(calendarItemDetails.get("locAdd3"));
            setLocAdd4(calendarItemDetails.get("locAdd4"));
            setLocAddPostCode(calendarItemDetails.get("locAddPostCode"));
            setLocCode(calendarItemDetails.get("locCode"));
            setLocWorkTel(calendarItemDetails.get("locWorkTel"));
            setStart(CalendarDates.convertDateString(calendarItemDetails.get("start")));
            setTeacherEmail(calendarItemDetails.get("teacherEmail"));
            setTeacherName(calendarItemDetails.get("teacherName"));
            setEventRef(calendarItemDetails.get("eventRef"));
            setRefDate(calendarItemDetails.get("refDate"));
            setAttendanceExclude(calendarItemDetails.get("attendanceExclude"));
            // The offset is taken from the raw "start" string again, because the converted Date
            // holds only an instant and no offset.
            setStartOffset(CombiCalendarHelper.getOffsetFromString( calendarItemDetails.get("start")));
            setLocUrl(calendarItemDetails.get("locUrl"));
            setMeeting(calendarItemDetails.get("meeting"));
            // The description is read from the "meetingURLDesc" key, the same name toContentValues
            // and the full Cursor constructor use for its column.
            setMeetingDescription(calendarItemDetails.get("meetingURLDesc"));
            setMeetingURL(calendarItemDetails.get("meetingURL"));
        }catch (Exception e){
            LogHelper.logException(e,new StringBuilder(),"CalendarItem : setItemDetails : ");
        }
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public void setDesc1(String desc1) {
        this.desc1 = desc1;
    }

    public void setDesc2(String desc2) {
        this.desc2 = desc2;
    }

    public void setDesc3(String desc3) {
        this.desc3 = desc3;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDurationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setEventRef(String eventRef) {
        this.eventRef = eventRef;
    }

    public void setItemOrder(int itemOrder) {
        this.itemOrder = itemOrder;
    }

    public void setLegendCol(String legendCol) {
        this.legendCol = legendCol;
    }

    public void setLocAdd1(String locAdd1) {
        this.locAdd1 = locAdd1;
    }

    public void setLocAdd2(String locAdd2) {
        this.locAdd2 = locAdd2;
    }

    public void setLocAdd3(String locAdd3) {
        this.locAdd3 = locAdd3;
    }

    public void setLocAdd4(String locAdd4) {
        this.locAdd4 = locAdd4;
    }

    public void setLocAddPostCode(String locAddPostCode) {
        this.locAddPostCode = locAddPostCode;
    }

    public void setLocCode(String locCode) {
        this.locCode = locCode;
    }

    public void setLocRef(String locRef) {
        this.locRef = locRef;
    }

    public void setLocUrl(String locUrl) {
        this.locUrl = locUrl;
    }

    public void setLocWorkTel(String locWorkTel) {
        this.locWorkTel = locWorkTel;
    }

    public void setMeeting(String meeting){
        this.meeting = meeting;
    }

    public void setMeetingDescription(@Nullable String meetingDescription){
        this.meetingDescription = meetingDescription;
    }

    public void setMeetingURL(@Nullable String meetingURL){
        this.meetingURL = meetingURL;
    }

    public void setRefDate(String refDate) {
        this.refDate = refDate;
    }



    public void setStart(Date start) {
        this.start = start;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setTeacherEmail(String teacherEmail) {
        this.teacherEmail = teacherEmail;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    /**
     * Builds a database row whose column names must match those read by the Cursor constructors,
     * including the lower-case "itemorder" and "refdate". No "id" or locRef value is put.
     */
    public ContentValues toContentValues(){
        ContentValues c = new ContentValues();
        c.put("itemorder",itemOrder);
        c.put("calendarName",calendarName);
        // Dates are stored as epoch milliseconds, so an instant one second after the epoch becomes
        // 1000; calDate, end and start must all be non-null here or getTime throws.
        c.put("calDate",calDate.getTime());
        c.put("desc1",desc1);
        c.put("desc2",desc2);
        c.put("desc3",desc3);
        c.put("duration",duration);
        c.put("durationUnit",durationUnit);
        c.put("end",end.getTime());
        c.put("legendCol",legendCol);
        c.put("locAdd1",locAdd1);
        c.put("locAdd2",locAdd2);
        c.put("locAdd3",locAdd3);
        c.put("locAdd4",locAdd4);
        c.put("locAddPostCode",locAddPostCode);
        c.put("locCode",locCode);
        c.put("locWorkTel",locWorkTel);
        c.put("start",start.getTime());
        c.put("teacherName",teacherName);
        c.put("teacherEmail",teacherEmail);
        c.put("eventRef",eventRef);
        c.put("refdate",refDate);
        c.put("attendanceExclude",attendanceExclude);
        // Stored as a long, matching the getLong used when the column is read back.
        c.put("startOffset",startOffset);
        c.put("locUrl",locUrl);
        c.put("meeting",meeting);
        c.put("meetingURLDesc",meetingDescription);
        c.put("meetingURL",meetingURL);
        return c;
    }

    /**
     * Reads a row in the shape toContentValues writes and loads every field it puts. Each of the
     * three date reads has its own try, so a failure leaves just that Date null and the rest still
     * load. The string and number reads have no guard, so a failure there reaches the caller.
     */
    public CalendarItem(Cursor c){
        int id = c.getInt(c.getColumnIndex("id"));
        this.calendarName = c.getString(c.getColumnIndex("calendarName"));
        this.refDate = c.getString(c.getColumnIndex("refdate"));
        this.itemOrder = c.getInt(c.getColumnIndex("itemorder"));
        try{
            this.calDate = new Date(c.getLong(c.getColumnIndex("calDate")));
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            this.end = new Date(c.getLong(c.getColumnIndex("end")));
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            this.start = new Date(c.getLong(c.getColumnIndex("start")));
        }catch (Exception e){
            e.printStackTrace();
        }


        this.desc1 = c.getString(c.getColumnIndex("desc1"));
        this.desc2 = c.getString(c.getColumnIndex("desc2"));
        this.desc3 = c.getString(c.getColumnIndex("desc3"));
        this.duration = c.getString(c.getColumnIndex("duration"));
        this.durationUnit = c.getString(c.getColumnIndex("durationUnit"));
        this.legendCol = c.getString(c.getColumnIndex("legendCol"));
        this.locAdd1 = c.getString(c.getColumnIndex("locAdd1"));
        this.locAdd2 = c.getString(c.getColumnIndex("locAdd2"));
        this.locAdd3 = c.getString(c.getColumnIndex("locAdd3"));
        this.locAdd4 = c.getString(c.getColumnIndex("locAdd4"));
        this.locAddPostCode = c.getString(c.getColumnIndex("locAddPostCode"));
        this.locCode = c.getString(c.getColumnIndex("locCode"));
        this.locWorkTel = c.getString(c.getColumnIndex("locWorkTel"));
        this.teacherName = c.getString(c.getColumnIndex("teacherName"));
        this.teacherEmail = c.getString(c.getColumnIndex("teacherEmail"));
        this.eventRef = c.getString(c.getColumnIndex("eventRef"));
        this.refDate = c.getString(c.getColumnIndex("refdate"));
        this.attendanceExclude = c.getString(c.getColumnIndex("attendanceExclude"));
        this.startOffset = c.getLong(c.getColumnIndex("startOffset"));
        this.locUrl = c.getString(c.getColumnIndex("locUrl"));
        this.meeting = c.getString(c.getColumnIndex("meeting"));
        this.meetingDescription = c.getString(c.getColumnIndex("meetingURLDesc"));
        this.meetingURL = c.getString(c.getColumnIndex("meetingURL"));
    }

    /**
     * Orders items by start time, earliest first. It compares with branches rather than
     * subtracting, since the difference of two long millisecond values would not fit the int
     * result. Both items need a non-null start.
     */
    @Override
    public int compareTo(CalendarItem o) {
        // For example, starts of 2000 and 1000 ms return 1. Equal starts return 0, so a stable
        // sort such as Collections.sort leaves those items in their existing order.
        if(start.getTime() > o.getStart().getTime()){
            return 1;
        }else if(start.getTime() < o.getStart().getTime()){
            return -1;
        }else{
            return 0;
        }
    }

    /**
     * Loads a reduced row: end, start, desc1, desc2, the first address line, location code,
     * teacher, event reference and attendance exclude. The int argument is never read and only
     * selects this overload. Fields not read stay null, which the empty-string getters hide for
     * display.
     */
    public CalendarItem(Cursor c, int dummy1){
        try{
            this.end = new Date(c.getLong(c.getColumnIndex("end")));
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            this.start = new Date(c.getLong(c.getColumnIndex("start")));
        }catch (Exception e){
            e.printStackTrace();
        }
        // The string reads share one try, so the first column that fails stops the rest, which
        // stay null, and the error is logged rather than thrown.
        try{
            this.desc1 = c.getString(c.getColumnIndex("desc1"));
            this.desc2 = c.getString(c.getColumnIndex("desc2"));
            this.locAdd1 = c.getString(c.getColumnIndex("locAdd1"));
            this.locCode = c.getString(c.getColumnIndex("locCode"));
            this.teacherName = c.getString(c.getColumnIndex("teacherName"));
            this.teacherEmail = c.getString(c.getColumnIndex("teacherEmail"));
            this.eventRef = c.getString(c.getColumnIndex("eventRef"));
            this.attendanceExclude = c.getString(c.getColumnIndex("attendanceExclude"));
        }catch(Exception e){
            LogHelper.logException(e,new StringBuilder(),"CalendarItem : CalendarItem(super, int)");
        }
    }

    /**
     * Loads only desc1 and eventRef, with both int arguments unused; start stays null, so such
     * items cannot be sorted by compareTo or written with toContentValues.
     */
    public CalendarItem(Cursor c, int dummy1, int dummy2) {
        try{
            this.desc1 = c.getString(c.getColumnIndex("desc1"));
            this.eventRef = c.getString(c.getColumnIndex("eventRef"));
        }catch(Exception e){
            LogHelper.logException(e,new StringBuilder(),"CalendarItem : CalendarItem(super, int)");
        }

    }

    /**
     * Loads the same columns as the (Cursor, int) constructor except desc2, with three unused int
     * arguments. Only the two Date reads are guarded; a failure in the string reads below is not
     * caught and reaches the caller.
     */
    public CalendarItem(Cursor c, int dummy1, int dummy2, int dummy3) {
        try{
            this.end = new Date(c.getLong(c.getColumnIndex("end")));
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            this.start = new Date(c.getLong(c.getColumnIndex("start")));
        }catch (Exception e){
            e.printStackTrace();
        }
        this.desc1 = c.getString(c.getColumnIndex("desc1"));
        this.locAdd1 = c.getString(c.getColumnIndex("locAdd1"));
        this.locCode = c.getString(c.getColumnIndex("locCode"));
        this.teacherName = c.getString(c.getColumnIndex("teacherName"));
        this.teacherEmail = c.getString(c.getColumnIndex("teacherEmail"));
        this.eventRef = c.getString(c.getColumnIndex("eventRef"));
        this.attendanceExclude = c.getString(c.getColumnIndex("attendanceExclude"));
    }
}
