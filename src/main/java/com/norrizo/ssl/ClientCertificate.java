/*
 * Builds a self-signed X.509 version 1 certificate from a ClientKeyGenerator's key pair. The
 * subject name is made from organisation, unit and MAC address. The validity period starts one day
 * before now. The certificate is signed with SHA-256/RSA through the SpongyCastle provider.
 */
package com.norrizo.ssl;

import java.math.BigInteger;
import java.security.Security;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v1CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class ClientCertificate {

	ClientKeyGenerator mClientKeys;
	
	public ClientCertificate(ClientKeyGenerator keys) {
		this.mClientKeys = keys;
	}

	public X509CertificateHolder generateX509(String org, String orgUnitName, String macAddress, int numberOfDays) {
		String SIG_ALG = "SHA256WithRSAEncryption";

		// The int product 86,400,000 fits in an int. Multiplying numberOfDays by this long keeps
		// the result in long arithmetic, so 3650 days gives 315,360,000,000 ms with no overflow.
		long day = 1000 * 60 * 60 * 24;// 86400000 millisec
		// The certificate is already valid 24 hours before the current time.
		Date notBefore = new Date(System.currentTimeMillis() - day);
		Date notAfter = new Date(System.currentTimeMillis() + (numberOfDays * day));

		String location = macAddress;


		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		builder.addRDN(BCStyle.O, org);
		builder.addRDN(BCStyle.OU, orgUnitName);
		builder.addRDN(BCStyle.L, location);
		X500Name x500Name = builder.build();

		Random rand = new Random();
		// The encoded public key is in SubjectPublicKeyInfo DER form, which getInstance parses
		// back into the structure the builder expects.
		byte[] publicKey = mClientKeys.getKeyPair().getPublic().getEncoded();
		SubjectPublicKeyInfo subjPubKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey);

		// Build the certificate under an English locale, then restore the previous default
		Locale locale_default = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		// The same name is used as issuer and subject, and the serial comes from a random long,
		// giving a self-signed v1 certificate with no extensions.
		X509v1CertificateBuilder v1CertGen = new X509v1CertificateBuilder(x500Name, BigInteger.valueOf(rand.nextLong()),
				notBefore, notAfter, x500Name, subjPubKeyInfo);

		Locale.setDefault(locale_default);
		ContentSigner sigGen = null;
		try {
			// The provider is registered before the signer asks for it by its registered name
			// "SC".
			Security.addProvider(new BouncyCastleProvider());
			sigGen = new JcaContentSignerBuilder(SIG_ALG).setProvider("SC")
						.build(mClientKeys.getKeyPair().getPrivate());
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		}

		// Signing with the key pair's private key produces the final certificate holder.
		return v1CertGen.build(sigGen);
	}


}
