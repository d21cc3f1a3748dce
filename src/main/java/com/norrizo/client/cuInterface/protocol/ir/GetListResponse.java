package com.norrizo.client.cuInterface.protocol.ir;

import com.google.gson.annotations.Expose;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.client.cuInterface.protocol.FullUnitItem;

import java.util.Vector;

/**
 * Full data of the units asked for, in the order the CU gives them.
 */
public class GetListResponse extends CuStatusResponse {
    @Expose
    public Vector<FullUnitItem> units = new Vector<FullUnitItem>();
}
