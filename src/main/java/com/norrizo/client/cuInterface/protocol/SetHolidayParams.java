package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * Holds a single exposed flag, sent as the request parameters; the name matches CuData.holiday.
 */
public class SetHolidayParams {

    @Expose
    public boolean holiday;

    public SetHolidayParams(boolean holiday) {
        this.holiday = holiday;
    }
}
