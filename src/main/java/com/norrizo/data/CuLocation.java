/*
 * Holds a latitude and longitude pair, with both fields marked @Expose for Gson serialisation.
 */
package com.norrizo.data;

import com.google.gson.annotations.Expose;

public class CuLocation implements GsonSerializable{
    @Expose
    public double lat;
    @Expose
    public double lon;

    public CuLocation(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
