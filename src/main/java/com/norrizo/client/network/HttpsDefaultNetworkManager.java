/*
 * Sends text commands to the CU over HTTPS with client-certificate TLS, using HttpsURLConnection.
 * setCuAddress builds the commands URL from the CU's IP and the internal HTTPS port, then calls
 * setSSLContext, which loads the client key store and the CU trust store from raw resources into a
 * TLSv1.2 context once per instance. send lets one request run at a time through a busy flag and
 * the object's lock. internalSend POSTs the command as UTF-8 and reads the reply into a fixed-size
 * buffer. Failures are logged and come back as a null reply, so callers must handle null.
 */
package com.norrizo.client.network;

import android.content.Context;
import android.util.Log;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrArrayUtils;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class HttpsDefaultNetworkManager extends NetworkManager
{
   String cuCommandsAddress; // 2 way security (certificates) commands address
   URL cuUrl=null;
   final String keyStoreFormat="BKS";
   /**
    * One password serves the client store, the trust store and the client's private key in
    * KeyManagerFactory.init.
    */
   char [] clientsPass={'C','H','A','N','G','E','_','M','E'}; // the clients key stores password
   KeyStore clientKeyStore=null;
   KeyStore trustedKeyStore=null;
   SSLContext sslContext = null;
   /**
    * Taken from the application singleton when the object is built; setSSLContext does nothing
    * while this is null.
    */
   Context _context=NorriZoApp.app.getApplicationContext();

   // Host name verifier for the CU connections (the CU is addressed by IP, its certificate is checked against the CU trust store and must name that IP)
   private static final HostnameVerifier cuHostnameVerifier = new HostnameVerifier()
   {
      // Delegates to the platform default verifier, and the hostname it receives is the IP literal
      // from cuUrl, so the CU certificate must name that IP.
      public boolean verify(String hostname, SSLSession session) {return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);}
   };

   public HttpsDefaultNetworkManager()
   {
      super();
      protocol=Protocol.HTTPS;

      // setCuAddress replaces this with the internal port before it builds the URL, so this value
      // only lasts until an address is set.
      mCuPort=Globals.DEFAULT_HTTPS_PORT; // default With Norrizo
   }

   @Override
   public void setCuAddress(String cuAddress)
   {
      super.setCuAddress(cuAddress);

      try
      {
         // Same port that getDefaultPort reports.
         mCuPort=Globals.DEFAULT_HTTPS_INTERNAL_PORT;
         cuCommandsAddress = "https://"+mCuAddress.getHostAddress()+":"+mCuPort+"/commands"; // make the full commands url
         // If building the URL throws, cuUrl keeps its earlier value (null at first), and
         // internalSend returns null while it is null.
         cuUrl = new URL(cuCommandsAddress);
      }
      catch (Exception e) {OrLogger.exception(e);}

      // Runs after the URL is built, but after its first successful run it returns at once, so a
      // new address reuses the existing context.
      setSSLContext();
   }

   public void setSSLContext ()
   {
      if (_context==null)
         return;

      // trustedKeyStore is set during the first setup, so this guard makes the resources load only
      // once.
      if (trustedKeyStore!=null)
         return;

      try
      {
         // Setup the client key store
         InputStream clientKeyStoreInputStream = _context.getResources().openRawResource(R.raw.client);
         clientKeyStore = KeyStore.getInstance("BKS");
         clientKeyStore.load(clientKeyStoreInputStream, clientsPass);
         clientKeyStoreInputStream.close();

         // Setup the client certificate
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(clientKeyStore, clientsPass);

         // Trust store
         InputStream trustedKeyStoreInputStream = _context.getResources().openRawResource(R.raw.cu_certs);
         trustedKeyStore = KeyStore.getInstance("BKS");
         trustedKeyStore.load(trustedKeyStoreInputStream, clientsPass);

         // Setup the Trust manager
         TrustManagerFactory trustManagerFactory  = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trustManagerFactory.init(trustedKeyStore);

         // Setup the SSLcontext
         sslContext = SSLContext.getInstance("TLSv1.2");
         // The context offers the client certificate from R.raw.client and accepts only server
         // certificates that chain to the anchors in R.raw.cu_certs.
         sslContext.init(keyManagerFactory.getKeyManagers(),trustManagerFactory.getTrustManagers(),new SecureRandom());
      }
      catch (Exception e){OrLogger.exception(e); }
   }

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
            // The finally block clears busy even when internalSend throws, so one failure does not
            // block later sends.
            busy = true;
            return internalSend(command, timeOut);
         }
         finally{busy=false;}
      }
   }


   private String internalSend(String command,int timeOut)
   {
      // Null until setCuAddress has built a valid URL.
      if (cuUrl==null)
         return null;
      int bufferSize=Globals.MAX_RECEIVE_PACKET_LENGTH;
      byte[] resultBuffer = new byte[bufferSize];
      InputStream in=null;
      OutputStream out=null;

      try
      {
         HttpsURLConnection connection = (HttpsURLConnection)cuUrl.openConnection();
         connection.setSSLSocketFactory(sslContext.getSocketFactory());
         connection.setHostnameVerifier(cuHostnameVerifier);
         connection.setConnectTimeout(Globals.DEFAULT_CONNECTION_TIMEOUT);
         // The caller's timeOut limits waiting for the reply; connecting uses the global
         // connection timeout.
         connection.setReadTimeout(timeOut);
         connection.setRequestMethod("POST");// Set request method
         connection.setDoOutput(true);// Set Do Output flag
         connection.connect();// Connect
         out=connection.getOutputStream();// Get output stream
         byte[] bytes=command.getBytes("UTF-8");
         out.write(bytes, 0,bytes.length);  // Write command to CU
         out.flush();
         // Closing the output ends the request body; the CU's reply is read only after that.
         out.close();
         out=null;
         in=connection.getInputStream();
         int resultBufferPointer =0;

         int leftToRead;
         // Stops when read returns -1 at end of stream, or when the buffer is full: with a
         // 1024-byte buffer and 1024 bytes received, leftToRead is 0, read returns 0 and the loop
         // ends, so bytes past the cap are not read.
         while (true) // read till end of server response (or buffer full)
         {
            try
            {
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

         // An empty reply returns null, just like an error.
         if (resultBufferPointer>0) // got an answer
            return OrArrayUtils.byteArrayToUtf8String(resultBuffer,resultBufferPointer);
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
         // Closes only the streams an exception left open; after a normal close they were set to
         // null, so nothing is closed twice.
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

   @Override
   public String sendCancel(String command,int timeOut)
   {
      // Skips the busy flag and the lock, so a cancel command can go out while a send is still
      // waiting for its reply.
      return internalSend(command,timeOut);
   }

   @Override
   public int getDefaultPort()
   {
      return Globals.DEFAULT_HTTPS_INTERNAL_PORT;
   }



}
