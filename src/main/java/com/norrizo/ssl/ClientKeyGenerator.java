package com.norrizo.ssl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the device's key pair with the given algorithm and CertificateGeneratorHelper.keyBits.
 */
public class ClientKeyGenerator {
	private final KeyPair mKeyPair;

	public ClientKeyGenerator(String algorithm) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
			generator.initialize(CertificateGeneratorHelper.keyBits);
			mKeyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public KeyPair getKeyPair() {
		return mKeyPair;
	}

	/** The private key as PKCS#8 DER. */
	public byte[] returnPrivateKeyInBytes() {
		return mKeyPair.getPrivate().getEncoded();
	}
}
