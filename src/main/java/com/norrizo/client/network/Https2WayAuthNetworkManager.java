/*
 * Sends each command to the central unit as an HTTPS POST to its /commands path, with both sides
 * presenting certificates. The constructor builds one SSLContext from the unit's certificate and
 * the device's certificate and private key, all taken from Globals.currentCentralUnit.
 * setCuAddress then forms the request URL from the resolved address and mCuPort. send lets one
 * request run at a time and returns null while another is in progress, while sendCancel calls the
 * same internalSend directly. Each request writes the command as UTF-8 and reads the reply into a
 * fixed buffer, returning it as text or null.
 */
package com.norrizo.client.network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrArrayUtils;
import com.vallerix.orutils.OrBase64;
import com.norrizo.client.Globals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class Https2WayAuthNetworkManager extends NetworkManager
{
   String cuCommandsAddress; // 2 way security (certificates) commands address
   BigInteger cuSerial; // the cu serial number
   URL cuUrl=null;
   final String keyStoreFormat="BKS";
   /**
    * Password of the device key entry in the in-memory client key store; the key manager factory
    * gets the same array so it can read the key back.
    */
   char [] clientsPass={'C','H','A','N','G','E','_','M','E'}; // the clients key stores password
   SSLContext sslContext = null;

   // Host name verifier for the CU connections (the CU is addressed by IP, its certificate is checked against the CU certificate)
   private static final HostnameVerifier cuHostnameVerifier = new HostnameVerifier() {
      public boolean verify(String hostname, SSLSession session) {
         return true;
      }
   };


   /**
    * The base constructor already calls the overridden getDefaultPort, so mCuPort starts as the
    * HTTPS port either way. With a null context no SSLContext is built, and every request then
    * returns null until setSSLContext succeeds.
    */
   public Https2WayAuthNetworkManager(Context context)
   {
      super();
      protocol=Protocol.HTTPS;

      mCuPort=Globals.DEFAULT_HTTPS_PORT; // default With Norrizo

      if (context!=null)
         setSSLContext(context);
   }

   /**
    * The base setCuAddress(address, port) sets mCuPort before calling this override, so the URL
    * carries the new port.
    */
   @Override
   public void setCuAddress(String cuAddress)
   {
      super.setCuAddress(cuAddress);

      try
      {
         cuCommandsAddress = "https://"+mCuAddress.getHostAddress()+":"+mCuPort+"/commands"; // make the full commands url
         cuUrl = new URL(cuCommandsAddress);
      }
      catch (Exception e) {OrLogger.exception(e);}
   }

   static protected X509Certificate generateCertificateFromDER(byte[] certBytes) throws CertificateException
   {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
   }

   /**
    * Uses the provider registered as "BC" when there is one, otherwise the platform's default RSA
    * key factory; the bytes must be an unencrypted PKCS#8 key.
    */
   static protected RSAPrivateKey generatePrivateKeyFromDER(byte[] keyBytes) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException
   {
      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);

      KeyFactory factory=null;
      if (Security.getProvider("BC")!=null)
         factory = KeyFactory.getInstance("RSA", "BC");
      else
         factory = KeyFactory.getInstance("RSA");

      return (RSAPrivateKey) factory.generatePrivate(spec);
   }

   public void setSSLContext (Context context)
   {
      try
      {
         // All three inputs are Base64 text of DER bytes from the current unit; a missing unit or
         // bad data throws, is logged, and leaves sslContext as it was.
         byte[] cuCertificateBytes=OrBase64.decode(Globals.currentCentralUnit.cuCertificate);
         byte[] deviceCertificateBytes=OrBase64.decode(Globals.currentCentralUnit.deviceCertificate);
         byte[] devicePrivateKeyBytes=OrBase64.decode(Globals.currentCentralUnit.devicePrivateKey);

         X509Certificate cuCertificate=generateCertificateFromDER(cuCertificateBytes);
         X509Certificate deviceCertificate=generateCertificateFromDER(deviceCertificateBytes);

         String deviceCertificateString=new String(Base64.encode(deviceCertificateBytes,Base64.DEFAULT));
         String devicePrivateKeyString=new String(Base64.encode(devicePrivateKeyBytes,Base64.DEFAULT));

         // Setup the client key store
         KeyStore clientKeyStore = KeyStore.getInstance("BKS");
         // load(null, null) creates an empty store in memory; the device certificate is its own
         // one-element chain for the key entry.
         clientKeyStore.load(null,null);
         clientKeyStore.setCertificateEntry("client-cert", deviceCertificate);
         Certificate[] clientCertificateChain={deviceCertificate};
         clientKeyStore.setKeyEntry("client-key", generatePrivateKeyFromDER(devicePrivateKeyBytes), clientsPass, clientCertificateChain);

         // Setup the client certificate
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(clientKeyStore,clientsPass);
         KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

         // Trust store
         KeyStore trustedKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         // Only the unit's certificate is in this store, so the handshake succeeds only when the
         // server's chain leads to it and not to a system root.
         trustedKeyStore.load(null,null);
         trustedKeyStore.setCertificateEntry("caRoot", cuCertificate);

         // Setup the Trust manager
         TrustManagerFactory trustManagerFactory  = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trustManagerFactory.init(trustedKeyStore);

         // Setup the SSLcontext
         sslContext = SSLContext.getInstance("TLSv1.2");
         // The protocol is fixed to TLS 1.2; the key managers send the device certificate when the
         // unit asks for one.
         sslContext.init(keyManagers,trustManagerFactory.getTrustManagers(),new SecureRandom());
      }
      catch (Exception e){OrLogger.exception(e); }
   }

   /**
    * Returns null at once instead of waiting when a request is in progress. The synchronized block
    * still serializes two callers that both pass the check, and finally clears busy whether
    * internalSend returns or throws.
    */
   @Override
   public String send(String command,int timeOut)
   {
      // Busy
      if (busy)
      {
         Log.d("Network","Send Busy: "+command);
         return null;
      }
      synchronized (this)
      {
         try
         {
            busy = true;
            return internalSend(command,timeOut);
         }
         finally{busy=false;}
      }
   }


   private String internalSend(String command,int timeOut)
   {
      Log.d("Network","Send: "+command);
      // There is no URL until setCuAddress has built one from a resolved address.
      if (cuUrl==null)
         return null;
      int bufferSize=Globals.MAX_RECEIVE_PACKET_LENGTH;
      byte[] resultBuffer = new byte[bufferSize];
      InputStream in=null;
      OutputStream out=null;

      try
      {
         HttpsURLConnection connection = (HttpsURLConnection)cuUrl.openConnection(); // one per call, so send and sendCancel never share it
         // When no SSLContext was built, sslContext is null and this throws; the outer catch turns
         // that into a null result.
         connection.setSSLSocketFactory(sslContext.getSocketFactory());
         connection.setHostnameVerifier(cuHostnameVerifier);
         connection.setRequestProperty("Http-version", "HTTP/" + "1.1");
         connection.setRequestProperty("Keep-Alive", "5000");
         connection.setRequestProperty("connection", "Keep-Alive");
         connection.setReadTimeout(timeOut);
         connection.setRequestMethod("POST");// Set request method
         connection.setDoOutput(true);// Set Do Output flag
         connection.connect();// Connect
         out=connection.getOutputStream();// Get output stream
         byte[] bytes=command.getBytes("UTF-8");
         out.write(bytes, 0,bytes.length);  // Write command to CU
         out.flush();
         out.close();
         out=null;
         in=connection.getInputStream();
         int resultBufferPointer =0;

         int leftToRead;
         while (true) // read till end of server response (or buffer full)
         {
            // A read error ends the loop but keeps the bytes already read, and they are still
            // returned below.
            try
            {
               // When the buffer is full, leftToRead is 0, read returns 0 and the loop ends. So a
               // reply longer than the buffer is cut: with a 1024-byte buffer and a 1500-byte
               // reply, only the first 1024 bytes are kept.
               leftToRead=bufferSize- resultBufferPointer;
               int bytesRead = in.read(resultBuffer, resultBufferPointer, leftToRead); // read from the server
               if (bytesRead > 0) // read some bytes
                  resultBufferPointer+=bytesRead;
               else
                  break; // end of server response
            }
            catch(Exception e){OrLogger.exception(e); break;}
         }
         in.close();
         in=null;

         // An empty reply gives null, the same result as a failure.
         if (resultBufferPointer>0) // got an answer
         {
            String ret=OrArrayUtils.byteArrayToUtf8String(resultBuffer,resultBufferPointer);
            Log.d("Network","Received: ");
            return ret;
         }
         else
            return null;
      }
      catch(Exception e)
      {
         Log.e("Network","Exception:", e);
         OrLogger.exception(e);
      }
      finally
      {
         if (in!=null)
         {
            try
            {
               in.close();
            }
            catch(Exception e){;}
         }
         if (out!=null)
         {
            try
            {
               out.close();
            }
            catch(Exception e){;}
         }
      }
      return null;
   }

   /**
    * Skips both the busy flag and the lock, so it can run while send waits for a reply on its own
    * connection.
    */
   @Override
   public String sendCancel(String command,int timeOut)
   {
      return internalSend(command,timeOut);
   }
/*
The HTTP response headers.
Status: Code
Status-Line
Status-Code
Reason-Phrase
Access-Control-Allow-Origin
Access-Control-Expose-Headers
Access-Control-Max-Age
Access-Control-Allow-Credentials
Access-Control-Allow-Methods
Access-Control-Allow-Headers
DAV
ETag
Accept-Ranges
Content-Encoding
Content-Language
Content-Length
Content-Location
Content-MD5
Content-Range
Content-Type
Expires
Last-Modified
extension-header*/

   @Override
   public int getDefaultPort()
   {
      // The base constructor calls this, so it sets the starting port of each new instance.
      return Globals.DEFAULT_HTTPS_PORT;
   }



}
