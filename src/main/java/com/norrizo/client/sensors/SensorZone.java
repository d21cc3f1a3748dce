/*
 * Declares an empty class that has no fields or methods.
 */
package com.norrizo.client.sensors;

public class SensorZone {
}
