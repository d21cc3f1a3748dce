package com.norrizo.client.cuInterface.protocol.ir;

import com.google.gson.annotations.Expose;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;

/**
 * The code under which the CU stored the learned command.
 */
public class LearnIRCommandResponse extends CuStatusResponse {
    @Expose
    public int code;
}
