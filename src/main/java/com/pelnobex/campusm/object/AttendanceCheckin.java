/*
 * A mutable holder filled field by field through its setters. Only the event reference and the
 * check-in type have getters, so those two are the only fields other code reads back through
 * methods.
 */
package com.pelnobex.campusm.object;

/**
 * One attendance check-in as the server reports it in getMyAttendanceCheckInsRequest.
 */
public class AttendanceCheckin {
    /**
     * The server's own id for the check-in, kept as text.
     */
    private String checkInId;
    private String personId;
    /**
     * An int flag rather than a boolean, stored as given.
     */
    private int isCheckOut;
    /**
     * The long time fields, dateRecorded, the event start and end, and deviceTime, stay 0 until
     * their setters run.
     */
    private long dateRecorded;
    private String positionId;
    private String positionDescription;
    private String eventReference;
    private long eventStartDate;
    private long eventEndDate;
    private String eventDescription;
    private long deviceTime;
    private String customerLocationReference;
    /**
     * The type code and its readable description are stored apart; getTypeOfCheckIn returns the
     * code only.
     */
    private String typeOfCheckIn;
    private String typeOfCheckInDescription;
    private String orgCode;

    /**
     * Returns null until setEventReference has been called.
     */
    public String getEventReference() {
        return eventReference;
    }

    public String getTypeOfCheckIn() {
        return typeOfCheckIn;
    }

    public void setCheckInId(String checkInId) {
        this.checkInId = checkInId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setIsCheckOut(int isCheckOut) {
        this.isCheckOut = isCheckOut;
    }

    public void setDateRecorded(long dateRecorded) {
        this.dateRecorded = dateRecorded;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setPositionDescription(String positionDescription) {
        this.positionDescription = positionDescription;
    }

    public void setEventReference(String eventReference) {
        this.eventReference = eventReference;
    }

    public void setEventStartDate(long eventStartDate) {
        this.eventStartDate = eventStartDate;
    }

    public void setEventEndDate(long eventEndDate) {
        this.eventEndDate = eventEndDate;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setCustomerLocationReference(String customerLocationReference) {
        this.customerLocationReference = customerLocationReference;
    }

    public void setTypeOfCheckIn(String typeOfCheckIn) {
        this.typeOfCheckIn = typeOfCheckIn;
    }

    public void setTypeOfCheckInDescription(String typeOfCheckInDescription) {
        this.typeOfCheckInDescription = typeOfCheckInDescription;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
