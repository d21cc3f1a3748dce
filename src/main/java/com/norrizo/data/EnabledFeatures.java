package com.norrizo.data;

/**
 * Feature flags the CU may report in its data. Nothing in the app reads them yet, so no field is
 * declared and Gson ignores whatever the reply holds.
 */
public class EnabledFeatures {
}
