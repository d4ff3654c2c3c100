/*
 * BeaconHelper.createCheckIn fills this record with a single 25-argument call, and saveAttendance
 * sets uploaded and wasQueued before storing it. UploadQueueService reads it to build the request
 * and marks it uploaded after a queued retry succeeds. Most fields are fixed at construction; only
 * id, checkType, checkDate, the three flags, battery level and beacon id have setters.
 */
package com.pelnobex.campusm.object.queue;

/**
 * One check-in or check-out record: who, where, which event, how and when it was recorded, and
 * whether it was uploaded or queued. The id is the database row id, -1 until stored. checkType 2
 * is a check-out; checkInExpiry is the time the check-in ends (the class end).
 */
public class AttendanceQueueItem {
    private int id = -1;
    private String profileId;
    private String personId;
    private String orgCode;
    /**
     * recordAttendance sends "OUT" only for 2. Any other value, including the 3 that createCheckIn
     * sets, is sent as "IN".
     */
    private int checkType;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis in createCheckIn and
     * turned into a Calendar for the checkInTime timestamp on upload.
     */
    private long checkDate;
    /**
     * Sent to the server as decimal text; runBackgroundAttendance passes 1.
     */
    private int checkInMethod;
    /**
     * Sent as locCode in the upload request.
     */
    private String locationRef;
    private String deviceToken;
    /**
     * Both are 0 when no location was known at creation; accuracy is then -1, which marks that
     * case.
     */
    private double latitude;
    private double longitude;
    /**
     * Sent as eventRef, and also used to find the calendar item whose name becomes calType.
     */
    private String eventId;
    private long calendarStart;
    private long calendarEnd;
    private String eventDescription;
    /**
     * saveAttendance sets uploaded and wasQueued as opposites. A later queued upload sets uploaded
     * to true but leaves wasQueued true, so a record sent at once differs from one sent after
     * queuing.
     */
    private boolean uploaded;
    /**
     * createCheckIn always sets this to true.
     */
    private boolean checkedIn;
    private long checkInExpiry;
    /**
     * Whole metres floored from the last location's accuracy, or -1 when there was none.
     */
    private int accuracy;
    private String calendarDescription;
    private String calendarTitle;
    private long startTime;
    private long endTime;
    private boolean wasQueued;
    /**
     * createCheckIn starts this at 0 and beaconID at an empty string; only their setters change
     * them afterwards.
     */
    private int batteryLevel;
    private String beaconID;

    /**
     * Arguments must keep exactly this order. Neighbours share types, such as three longs after
     * eventId, two doubles for the position and runs of Strings, so a swapped pair still compiles.
     * In createCheckIn, calendarStart and startTime both get the class start, and calendarEnd,
     * checkInExpiry and endTime the class end.
     */
    public AttendanceQueueItem(String profileId, String personId, String orgCode, int checkType, long checkDate,
            int checkInMethod, String locationRef, String deviceToken, double latitude, double longitude,
            String eventId, long calendarStart, long calendarEnd, String eventDescription, boolean uploaded,
            boolean checkedIn, long checkInExpiry, int accuracy, String calendarDescription, String calendarTitle,
            long startTime, long endTime, boolean wasQueued, int batteryLevel, String beaconID) {
        this.profileId = profileId;
        this.personId = personId;
        this.orgCode = orgCode;
        this.checkType = checkType;
        this.checkDate = checkDate;
        this.checkInMethod = checkInMethod;
        this.locationRef = locationRef;
        this.deviceToken = deviceToken;
        this.latitude = latitude;
        this.longitude = longitude;
        this.eventId = eventId;
        this.calendarStart = calendarStart;
        this.calendarEnd = calendarEnd;
        this.eventDescription = eventDescription;
        this.uploaded = uploaded;
        this.checkedIn = checkedIn;
        this.checkInExpiry = checkInExpiry;
        this.accuracy = accuracy;
        this.calendarDescription = calendarDescription;
        this.calendarTitle = calendarTitle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.wasQueued = wasQueued;
        this.batteryLevel = batteryLevel;
        this.beaconID = beaconID;
    }

    public int getId() {
        return id;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getPersonId() {
        return personId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public int getCheckType() {
        return checkType;
    }

    public long getCheckDate() {
        return checkDate;
    }

    public int getCheckInMethod() {
        return checkInMethod;
    }

    public String getLocationRef() {
        return locationRef;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getEventId() {
        return eventId;
    }

    public long getCalendarStart() {
        return calendarStart;
    }

    public long getCalendarEnd() {
        return calendarEnd;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public long getCheckInExpiry() {
        return checkInExpiry;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public String getCalendarDescription() {
        return calendarDescription;
    }

    public String getCalendarTitle() {
        return calendarTitle;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isWasQueued() {
        return wasQueued;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public void setCheckDate(long checkDate) {
        this.checkDate = checkDate;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public void setWasQueued(boolean wasQueued) {
        this.wasQueued = wasQueued;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }
}
