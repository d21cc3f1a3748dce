package com.norrizo.data;

/**
 * Marks the types that travel through Gson to and from the central unit.
 */
public interface GsonSerializable {
}
