/*
 * A mutable holder of three strings filled through setters; order is kept as text, not as a
 * number.
 */
package com.pelnobex.campusm.calendar;

/**
 * One calendar view of the profile: its order, description and calendar type.
 */
public class CalendarRootPageData {
    private String order;
    private String desc;
    private String calType;

    public String getOrder() {
        return order;
    }

    public String getDesc() {
        return desc;
    }

    public String getCalType() {
        return calType;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    /**
     * Returns {order, desc, calType}.
     */
    public String[] toArray() {
        // The element order is fixed, with order at index 0, desc at 1 and calType at 2; unset
        // fields appear as null.
        return new String[]{order, desc, calType};
    }
}
