package com.norrizo.client.cuInterface.protocol;

/**
 * Reply to setting the CU's external address; only its status is read.
 */
public class AddressResponse extends CuStatusResponse {
}
