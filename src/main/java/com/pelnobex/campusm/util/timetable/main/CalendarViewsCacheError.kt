/*
 * Records a Calendar timestamp with a type string and a message.
 */
package com.pelnobex.campusm.util.timetable.main

import java.util.Calendar

data class CalendarViewsCacheError(val time: Calendar, val type: String, val message: String)
