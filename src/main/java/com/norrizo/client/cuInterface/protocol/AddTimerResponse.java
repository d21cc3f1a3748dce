package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * Reply to a new timer; timerId is the id the CU assigned to it.
 */
public class AddTimerResponse extends CuStatusResponse {
    @Expose
    public int timerId;
}
