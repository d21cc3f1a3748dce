package com.norrizo.client.cuInterface.protocol.camera;

import com.google.gson.annotations.Expose;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

/**
 * A network camera kept as a virtual unit. A discovered camera has its local address; a custom
 * one (isCustom) is reached only through the external address the user types in.
 */
public class CameraDevice extends AddUnitParams {
    @Expose
    public String localIp;
    @Expose
    public int localPort;
    @Expose
    public boolean isCustom;
    @Expose
    public String externalIp;
    @Expose
    public int externalPort;
    @Expose
    public String username;
    @Expose
    public String password;

    public CameraDevice() {
        super(new UnitItem());
        this.type = EndUnitType.VIRTUAL_CAMERA.getValue();
    }
}
