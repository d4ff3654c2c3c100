/*
 * Pairs a calendar type string with its description in a value-compared data class.
 */
package com.pelnobex.campusm.util.timetable.main

data class CalendarCache(val calType: String, val desc: String)
