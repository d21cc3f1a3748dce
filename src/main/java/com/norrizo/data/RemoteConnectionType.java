package com.norrizo.data;

/**
 * How the CU can be reached from outside the home network. The settings spinner lists values()
 * and selects by ordinal, so Disabled must stay first and DynamicIp second. toString gives the
 * spinner label, while Gson writes the constant name.
 */
public enum RemoteConnectionType {
    Disabled("Disabled"),
    DynamicIp("Dynamic IP"),
    StaticIp("Static IP"),
    Server("Server");

    private final String label;

    RemoteConnectionType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
