package com.norrizo.client.cuInterface.protocol.ir;

import com.google.gson.annotations.Expose;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;

import java.util.Vector;

/**
 * The physical units able to send IR, which an IR device can be bound to.
 */
public class GetPhysicalIRListResponse extends CuStatusResponse {
    @Expose
    public Vector<UnitItemBase> units = new Vector<UnitItemBase>();
}
