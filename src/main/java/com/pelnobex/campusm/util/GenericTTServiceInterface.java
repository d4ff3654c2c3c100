package com.pelnobex.campusm.util;

/**
 * The calendar calls of one profile type (see TTServiceCreator.getTTService).
 */
public interface GenericTTServiceInterface {

	/**
	 * Fetches the calendar views of the service with this code.
	 */
	void callGetCalendar(String code);

	/**
	 * Fetches the events of a calendar between the start and end timestamps (DateHelper format).
	 */
	void callRetrieveCalendar(String serviceAccessId, String calType, String start, String end, int status);
}
