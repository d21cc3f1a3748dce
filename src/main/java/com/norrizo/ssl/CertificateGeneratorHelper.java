/*
 * Generates and keeps one client key pair and a self-signed certificate for the whole process,
 * through a lazily created singleton. createClientCertificate builds a fresh ClientKeyGenerator
 * and certificate and overwrites the stored pair. The getters then return them as encoded bytes,
 * so it must be called before getX509AsByteArray. Before that call, the private key getter gives
 * an empty array.
 */
package com.norrizo.ssl;

import java.io.IOException;

import org.spongycastle.cert.X509CertificateHolder;

public class CertificateGeneratorHelper {
	public static String TAG = CertificateGeneratorHelper.class.getSimpleName();

	private ClientKeyGenerator mKeyGenerator;
	private X509CertificateHolder x509CertificateHolder;

	public static final int keyBits = 2048;
	public static final int validity = 3650; // 10 years
	public static final String algorithm = "RSA";
	public static final String sigAlg = "SHA256WithRSA";


	/**
	 * The nested holder class is initialised on the first getInstance call, so the instance is
	 * created lazily, and class initialisation runs it exactly once.
	 */
	private static class CertificateGeneratorHolder{
		public static final CertificateGeneratorHelper INSTANCE = new CertificateGeneratorHelper();
	}

	public static CertificateGeneratorHelper getInstance() {
		return CertificateGeneratorHelper.CertificateGeneratorHolder.INSTANCE;
	}

	public void createClientCertificate(String mac_address, String ref) {
			mKeyGenerator = new ClientKeyGenerator(algorithm);
			ClientCertificate clientCert = new ClientCertificate(mKeyGenerator);

			// Subject fields: organisation "NorriZo", unit ref, locality mac_address, valid for
			// validity days.
			x509CertificateHolder = clientCert.generateX509("NorriZo", ref, mac_address, validity);
	}

	public byte[] getPrivateKeyAsByteArray() {
		byte[] key = new byte[0];
		if (mKeyGenerator != null) {
			key = mKeyGenerator.returnPrivateKeyInBytes();
		}
		return key;
	}
	
	public byte[] getX509AsByteArray() {
		byte[] x509Certificate = new byte[0];
		try {
			// An IOException leaves the result as an empty array.
			x509Certificate = x509CertificateHolder.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return x509Certificate;
	}
}
