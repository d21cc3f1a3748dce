package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * The value the CU holds for the unit asked about.
 */
public class UnitItemValueResponse extends CuStatusResponse {
    @Expose
    public int value;
}
