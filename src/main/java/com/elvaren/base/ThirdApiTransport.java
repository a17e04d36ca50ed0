/*
 * Sends HTTP requests through Apache HttpClient and returns each response body as a string. The
 * constructor builds a User-Agent from the device model, product name, OS release and a version
 * string. invoke puts that agent and a form-encoded Content-Type on the request, runs it with
 * getHttpClient and reads the whole entity as UTF-8. getHttpClient and getPushHttpClient configure
 * clients the same way and differ only in socket timeout: HTTP on port 80, HTTPS on 443 through
 * MySSLSocketFactory with browser-compatible hostname checks, the shared retry handler, and a
 * carrier proxy from the preferred APN when Wi-Fi is off.
 */
package com.elvaren.base;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.elvaren.base.tool.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class ThirdApiTransport {
	String m_LoginKey;
	DefaultHttpClient m_HttpClient = null;
	DefaultHttpClient m_PushHttpClient = null;
	/**
	 * Timeouts in milliseconds: 20 s to open a connection, 60 s of read inactivity for normal
	 * calls, 360 s (six minutes) for the push client.
	 */
	private static final int CONNECTION_TIMEOUT = 20000;
	private static final int SOCKET_TIMEOUT = 60000;
	public static final int LONG_SOCKET_TIMEOUT = 360000;
    /**
     * Shared by every client built here. HttpClient passes the number of attempts made so far, so
     * with the cut-off at 2 a request is retried at most once, and only after a connect timeout or
     * a server that closed without responding; any other IOException fails at once.
     */
    static HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {
        @Override
        public boolean retryRequest(final IOException exception,
                final int executionCount, final HttpContext context) {
            if (executionCount >= 2) {
                return false;
            }

            return (exception instanceof ConnectTimeoutException || exception instanceof NoHttpResponseException);
        }
    };

	Context m_Context;
	String m_Agent;
	public ThirdApiTransport(Context context,String product,String v) {
		m_Context = context;
		// For model "M1", product "app", release "4.4" and v "2.1" this yields
		// "M1/app(android;4.4;2.1)".
		m_Agent = new StringBuilder().append(Build.MODEL).append("/").append(product).append("(android").append(";").append(Build.VERSION.RELEASE).append(";").append(v).append(")").toString();
	}

	/**
	 * Any exception while building the client is logged, and a DefaultHttpClient with default
	 * settings is returned instead, so the result is never null.
	 */
	public HttpClient getHttpClient() {
        if (m_HttpClient != null)
            return m_HttpClient;
        try {
            HttpParams p = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(p, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(p, SOCKET_TIMEOUT);
            HttpProtocolParams.setVersion(p, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(p, HTTP.UTF_8);
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // Loading with a null stream and password gives an empty key store, which only
            // satisfies the SSLSocketFactory constructor; the overriding createSocket methods take
            // their sockets from MySSLSocketFactory's own SSLContext.
            trustStore.load(null, null);
            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));
            // The thread-safe manager pools connections, so one client can serve several threads
            // at once.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(p, schemeRegistry);
            DefaultHttpClient client = new DefaultHttpClient(cm, p);
            client.setHttpRequestRetryHandler(httpRequestRetryHandler);
            WifiManager wifiManager = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
            HttpHost proxy = null;
            // When Wi-Fi is enabled, the APN table is not queried and proxy stays null; on mobile
            // data the preferred APN row may name a carrier proxy.
            if(!wifiManager.isWifiEnabled()){
                Cursor cur = null;
                try {
                    final Uri PREFERRED_APN_URI = Uri
                            .parse("content://telephony/carriers/preferapn");
                    cur = m_Context.getContentResolver().query(PREFERRED_APN_URI,
                            null, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        String proxyStr = cur.getString(cur
                                .getColumnIndex("proxy"));
                        if (proxyStr != null && proxyStr.trim().length() > 0) {
                            // The APN port column is not read, so port 80 is assumed for the
                            // proxy.
                            proxy = new HttpHost(proxyStr, 80);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
            // A null DEFAULT_PROXY makes the client connect directly.
            client.getParams().setParameter(
                    ConnRoutePNames.DEFAULT_PROXY, proxy);
            return client;
        } catch (Exception e) {
            Misc._Logger.warn(e.toString(), e);
        }
        return new DefaultHttpClient();
    }
	
	
	
  /**
   * Built the same way as getHttpClient, but with LONG_SOCKET_TIMEOUT, so a read may wait up to
   * six minutes for data.
   */
  public HttpClient getPushHttpClient() {
    if (m_PushHttpClient != null)
      return m_PushHttpClient;
    try {
      HttpParams p = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(p, CONNECTION_TIMEOUT);
      HttpConnectionParams.setSoTimeout(p, LONG_SOCKET_TIMEOUT);
      HttpProtocolParams.setVersion(p, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(p, HTTP.UTF_8);
      KeyStore trustStore = KeyStore.getInstance(KeyStore
          .getDefaultType());
      trustStore.load(null, null);
      MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
      sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory
          .getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", sf, 443));
      ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(p, schemeRegistry);
      DefaultHttpClient client = new DefaultHttpClient(cm, p);
      client.setHttpRequestRetryHandler(httpRequestRetryHandler);
      WifiManager wifiManager = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
      HttpHost proxy = null;
      if(!wifiManager.isWifiEnabled()){
        Cursor cur = null;
        try {
          final Uri PREFERRED_APN_URI = Uri
              .parse("content://telephony/carriers/preferapn");
          cur = m_Context.getContentResolver().query(PREFERRED_APN_URI,
              null, null, null, null);
          if (cur != null && cur.moveToFirst()) {
            String proxyStr = cur.getString(cur
                .getColumnIndex("proxy"));
            if (proxyStr != null && proxyStr.trim().length() > 0) {
              proxy = new HttpHost(proxyStr, 80);
            }
          }
        } catch (Exception e) {
        } finally {
          if (cur != null) {
            cur.close();
          }
        }        
      }
      client.getParams().setParameter(
          ConnRoutePNames.DEFAULT_PROXY, proxy);       
   
      return client;
    } catch (Exception e) {
      Misc._Logger.warn(e.toString(), e);
    }
    return new DefaultHttpClient();
  }	
	
	public String getAgent(){
		return m_Agent;
	}
	
	/**
	 * The headers are added to the caller's request object, so running the same request twice adds
	 * them twice. The result is null when the response has no entity or when any exception occurs
	 * (the exception is logged). Otherwise the body is returned whatever the status code.
	 */
	public String invoke(HttpUriRequest req){
		req.addHeader("User-Agent", m_Agent);
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
                
        String body = null;
		try {
			HttpResponse rsp = getHttpClient().execute(req);
			rsp.getStatusLine().getStatusCode();
			HttpEntity e = rsp.getEntity();
			if(e!=null){
				InputStream in = e.getContent();
				try {
				// Reads in 8 KB chunks until read returns -1 and decodes all bytes at once, so a
				// multi-byte UTF-8 character split across two chunks is still decoded intact.
				byte[] buf = new byte[8192];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
		        int count = in.read(buf);
		        while(-1!=count){
		        	out.write(buf, 0, count);
		            count = in.read(buf);
		        }
		        body = new String(out.toByteArray(),"utf-8");
				} finally {
					// Closing the content stream releases the pooled connection back to the
					// manager, even if reading failed.
					in.close();
				}
			}
		} catch (Exception ex) {
			Misc._Logger.warn(ex.toString(), ex);
		}
		return body;
	}

	public void setAuth(String loginKey) {
		if(Misc.isEmpty(loginKey)){
			m_LoginKey = Uri.encode(loginKey, "#%<>[\\]^`{|}\"]+");
		}else{
			m_LoginKey = loginKey;
		}
		m_LoginKey = loginKey;
	}

	
    /**
     * Overrides socket creation so TLS sockets come from a platform SSLContext rather than the one
     * the superclass builds from the trust store.
     */
    static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // 使用系统默认的证书校验
            sslContext.init(null, null, null);
        }

        /**
         * Used when TLS is layered over an already connected socket. verify throws on a hostname
         * mismatch, so the socket is returned only after the check passes.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        /**
         * Returns an unconnected TLS socket from the same SSLContext; the connection manager
         * connects it later.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }	
	
}
