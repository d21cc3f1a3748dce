/*
 * Sends CU commands over HTTPS like the default manager, but through Apache HttpClient.
 * setCuAddress builds the commands URL from the CU IP and mCuPort, then calls setSSLContext. That
 * method loads the client key store and the CU trust store from raw resources and creates a
 * DefaultHttpClient. Its https scheme uses a socket factory whose sockets come from a TLSv1.2
 * context built on those stores. send lets one request run at a time through a busy flag and the
 * object's lock, and internalSend POSTs the command as UTF-8 and returns the whole response body.
 * Errors are logged and come back as null.
 */
package com.norrizo.client.network;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpsNetworkManager extends NetworkManager
{
   final String keyStoreFormat="BKS";
   /**
    * One password opens both key stores and the client's private key.
    */
   char [] clientsPass={'C','H','A','N','G','E','_','M','E'};
   HttpClient httpClient=null;
   KeyStore clientKeyStore=null;
   KeyStore trustedKeyStore=null;
   URL cuUrl=null;
   SSLContext sslContext = null;
   String cuCommandsAddress;
   BigInteger cuSerial;
   /**
    * The constructor's context argument is never read; resources are loaded through this
    * application context.
    */
   Context _context=NorriZoApp.app.getApplicationContext();


   public HttpsNetworkManager(Context context)
   {
      super();
      protocol=Protocol.HTTPS;
      // setCuAddress does not reassign mCuPort here, so the URL uses whatever value it holds after
      // the superclass call.
      mCuPort=Globals.DEFAULT_HTTPS_PORT; // default With Norrizo
   }

   @Override
   public void setCuAddress(String cuAddress)
   {
      super.setCuAddress(cuAddress);
      try
      {
         cuCommandsAddress = "https://"+mCuAddress.getHostAddress()+":"+mCuPort+"/commands"; // make the full commands url
         if (httpClient!=null)
         {
            try
            {
               ((AndroidHttpClient)httpClient).close();
            }
            catch (Exception e)
            {
               // An exception from closing the old client is only logged, so setup continues.
               Log.e("Network",e.getStackTrace().toString());
            }
         }
         setSSLContext();

      } catch (Exception e)
      {
         e.printStackTrace();
         OrLogger.exception(e);
      }
   }

   public void setSSLContext ()
   {
      if (_context==null)
         return;

      // Setup runs once per instance, so later address changes keep the first client and the
      // scheme port it registered.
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

         // The key managers go into the socket factory's own SSLContext; the superclass
         // constructor gets the raw stores as well.
         KeyManager[] keyManagers=keyManagerFactory.getKeyManagers();

         if (httpClient!=null)
         {
            try
            {
               ((AndroidHttpClient)httpClient).close();
            }
            catch (Exception e)
            {
               Log.e("Network", e.getStackTrace().toString());
            }
         }

         // A fresh client, whose scheme registry then maps https to the mutual-TLS socket factory.
         httpClient = new DefaultHttpClient();
         ClientConnectionManager ccm = httpClient.getConnectionManager();
         SSLSocketFactory sf = new AdditionalKeyStoresSSLSocketFactory(clientKeyStore, new String(clientsPass), trustedKeyStore, keyManagers,trustManagerFactory);
         sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
         // mCuPort is the port assumed for https URLs that carry no port of their own.
         Scheme httpsScheme = new Scheme("https", sf, mCuPort);
         ccm.getSchemeRegistry().register(httpsScheme);
      }
      catch (Exception e){OrLogger.exception(e); }
   }

   /**
    * Sockets, both plain and layered over an existing connection, come from this class's TLSv1.2
    * context built from the given key and trust managers, not from the superclass's context.
    */
   private class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory
   {

      SSLContext sslContext = null;

      public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore, String keyStorePassword, KeyStore trustStore, KeyManager[] keyManagers, TrustManagerFactory trustManagerFactory) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
         // The superclass constructor requires the stores and password even though socket creation
         // is overridden below.
         super(keyStore, keyStorePassword, trustStore);

         SSLContext context = SSLContext.getInstance("TLSv1.2");

         context.init(keyManagers,trustManagerFactory.getTrustManagers(),new SecureRandom());
         sslContext = context;
      }

      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
         // Wraps an already connected socket in TLS for the given host and port.
         return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
      }

      @Override
      public Socket createSocket() throws IOException {
         return sslContext.getSocketFactory().createSocket();
      }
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
      // Only one internalSend runs through send at a time; the finally block clears busy even when
      // it throws.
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
      try
      {
         // If setCuAddress never ran, cuCommandsAddress is null, building the request throws, and
         // the catch returns null.
         HttpPost post = new HttpPost(cuCommandsAddress);
         HttpParams httpParams = new BasicHttpParams();

         int socketConnectionTimeOut=Globals.CONNECTION_TIMEOUT;

         HttpConnectionParams.setConnectionTimeout(httpParams, socketConnectionTimeOut);
         // Connecting uses the global CONNECTION_TIMEOUT, while the caller's timeOut limits
         // waiting for response data.
         HttpConnectionParams.setSoTimeout(httpParams, timeOut);
         post.setParams(httpParams);
         HttpEntity httpEntity = new ByteArrayEntity(command.getBytes("UTF-8"));
         post.setEntity(httpEntity);
         // If setSSLContext failed before creating the client, httpClient is null and this throws
         // into the catch, giving null.
         org.apache.http.HttpResponse response=httpClient.execute(post);

         // Reads the whole body with no size limit and does not check the status code, so any body
         // the CU sends is returned as the reply.
         return EntityUtils.toString(response.getEntity(),"UTF-8");

      } catch (Exception e)
      {
         Log.e("Network","Send: Exception",e);
      }
      return null;
   }

   @Override
   public String sendCancel(String command,int timeOut)
   {
      // Skips the busy flag and the lock, so it can run while a send is in progress.
      return internalSend(command,timeOut);
   }
   @Override
   public int getDefaultPort()
   {
      // Reports the internal port, even though the constructor starts mCuPort at
      // DEFAULT_HTTPS_PORT.
      return Globals.DEFAULT_HTTPS_INTERNAL_PORT;
   }
}
