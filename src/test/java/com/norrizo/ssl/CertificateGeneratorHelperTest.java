/*
 * Has the shared CertificateGeneratorHelper make a device certificate for a MAC and a reference,
 * then checks it with the standard Java security classes. The certificate must parse, carry both
 * values in its subject, be self-signed and be valid now. The private key it exports as PKCS#8
 * must sign data that the certificate's public key verifies, which shows the key and the
 * certificate belong together.
 */
package com.norrizo.ssl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;

public class CertificateGeneratorHelperTest {
    @Test
    public void deviceCertificateParsesAndMatchesItsKey() throws Exception {
        CertificateGeneratorHelper helper = CertificateGeneratorHelper.getInstance();
        helper.createClientCertificate("00:11:22:33:44:55", "ref-1");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(helper.getX509AsByteArray()));
        String subject = cert.getSubjectX500Principal().getName();
        // The subject is passed as the message, so a failing check prints it.
        assertTrue(subject, subject.contains("O=NorriZo"));
        assertTrue(subject, subject.contains("OU=ref-1"));
        assertTrue(subject, subject.contains("L=00:11:22:33:44:55"));
        // An issuer equal to the subject, together with a signature that checks against the
        // certificate's own key, makes it self-signed. verify throws on a bad signature, and
        // checkValidity throws outside the validity dates.
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(cert.getPublicKey());
        cert.checkValidity();

        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(helper.getPrivateKeyAsByteArray())));
        sign.update(new byte[] {1, 2, 3});
        byte[] signature = sign.sign();
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(cert.getPublicKey());
        verify.update(new byte[] {1, 2, 3});
        assertTrue(verify.verify(signature));
    }
}
