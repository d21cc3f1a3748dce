/*
 * Gson payload carrying one flag that turns the automatic holiday state on or off.
 */
package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

public class SetAutoHolidayParams {

    @Expose
    public boolean autoHoliday;

    public SetAutoHolidayParams (boolean autoHoliday) {
        this.autoHoliday = autoHoliday;
    }
}
