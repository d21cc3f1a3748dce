/*
 * Gson-serialisable parameters for registering a unit: a mode plus a 32-bit value whose meaning
 * depends on that mode. The static factories build the three cases, which are a default switch
 * registration, a sensor registration and a module replacement.
 */
package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;
import com.norrizo.data.GsonSerializable;

public class RegistrationParams implements GsonSerializable {
    // Different registration modes
    public static final int MODE_DEFAULT = 0x00;
    public static final int MODE_REPLACE = 0x50;
    public static final int MODE_SENSOR = 0x51;

    /**
     * Holds one of the MODE_ constants; a new instance starts in MODE_DEFAULT.
     */
    @Expose
    public int mode = MODE_DEFAULT;

    // A 32-bit integer value to set special parameters per registration mode
    @Expose
    public int value = 0;

    /**
     * Only the defaults are used here: MODE_DEFAULT with value 0.
     */
    public static RegistrationParams createRegisterSwitchParams() {
        return new RegistrationParams();
    }

    public static RegistrationParams createRegisterSensorParams() {
        RegistrationParams registrationParams = new RegistrationParams();
        registrationParams.mode = MODE_SENSOR;
        return registrationParams;
    }

    /**
     * Only replacement mode puts an id into value; the other two factories leave value at 0.
     */
    public static RegistrationParams createReplaceModuleParams(int euId) {
        RegistrationParams registrationParams = new RegistrationParams();
        registrationParams.mode = MODE_REPLACE;
        registrationParams.value = euId;
        return registrationParams;
    }

}
