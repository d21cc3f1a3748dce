// Stand-in for android.net.http.AndroidHttpClient, which Android ships in its legacy Apache HTTP library
// and android-all lacks. The app only casts its httpclient 4.5 client to it to close it, and creates
// none, so it declares just that member.
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {
    /** Shuts down the connection manager and its connections. */
    public abstract void close();
}
