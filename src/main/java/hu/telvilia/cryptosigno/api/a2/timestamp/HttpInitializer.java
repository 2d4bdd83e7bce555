package hu.telvilia.cryptosigno.api.a2.timestamp;

import hu.telvilia.cryptosigno.api.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;

public abstract class HttpInitializer
{
	protected static Object LOCK = new Object();

    private static boolean infoLogged = false;

	private String initInfo;

	public abstract Log getLogger();


	public synchronized void initHttp(HttpURLConnection con)
	throws IOException
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			/* Initialize authentication */
			InitHttpAuth(con);

			/* Take the URL from connection */
			URL url = con.getURL();

			/* Collect proxy settings information */
			sb.append("Current settings: [");
			sb.append("proxyHost=");
			sb.append(System.getProperty("proxyHost"));
			sb.append(",");
			sb.append("proxyPort=");
			sb.append(System.getProperty("proxyPort"));
			sb.append(",");
			sb.append("trustProxy=");
			sb.append(System.getProperty("trustProxy"));
			sb.append(",");
			sb.append("http.proxySet=");
			sb.append(System.getProperty("http.proxySet"));
			sb.append(",");
			sb.append("http.proxyHost=");
			sb.append(System.getProperty("http.proxyHost"));
			sb.append(",");
			sb.append("http.proxyPort=");
			sb.append(System.getProperty("http.proxyPort"));
			sb.append(",");
			sb.append("https.proxyHost=");
			sb.append(System.getProperty("https.proxyHost"));
			sb.append(",");
			sb.append("https.proxyPort=");
			sb.append(System.getProperty("https.proxyPort"));
			sb.append("]");

			sb.append("\r\n");

			/* HTTPS implementation */
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				/* Take https connection */
				HttpsURLConnection httpsConnection = (HttpsURLConnection) con;

				/* Set the host name verifier */
				httpsConnection.setHostnameVerifier(getHostnameVerifier());

				/* Get the SSL Context */
				SSLContext sslContext = SSLContext.getInstance("SSL");

				/* Get the key and trust managers */
				KeyManager[] keyManagers = getKeyManagers();
				TrustManager[] trustManagers = getTrustManagers();

				/* Initialize randomized */
				sslContext.init(keyManagers, trustManagers, new SecureRandom());

				/* Initialize the socket factory on HTTPS connection */
				httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());

				/* If a https proxy is enabled */
				if (!Util.Empty(System.getProperty("https.proxyHost")))
				{
					sb.append("Using HttpsURLConnection with proxy ");
					sb.append(System.getProperty("https.proxyHost"));
					sb.append(",");
					sb.append(System.getProperty("https.proxyPort"));
					sb.append(".");
				}
				else if (!(
					Util.Empty(System.getProperty("http.proxyHost")) &&
					Util.Empty(System.getProperty("proxyHost"))))
				{
					sb.append("Using HttpsURLConnection with proxy ");
					sb.append("proxyHost=");
					sb.append(System.getProperty("proxyHost"));
					sb.append(",");
					sb.append("proxyPort=");
					sb.append(System.getProperty("proxyPort"));
					sb.append(" or ");
					sb.append("http.proxyHost=");
					sb.append(System.getProperty("http.proxyHost"));
					sb.append(",");
					sb.append("http.proxyPort=");
					sb.append(System.getProperty("http.proxyPort"));
					sb.append(".");
				}
				else
				{
					sb.append("Using HttpsURLConnection with no proxy.");
				}
			}
			else
			{
				if (Util.Empty(System.getProperty("http.proxyHost")) &&
						Util.Empty(System.getProperty("proxyHost")))
				{
					sb.append("Using HttpURLConnection with no proxy.");
				}
				else
				{
					sb.append("Using HttpURLConnection with proxy ");
					sb.append("proxyHost=");
					sb.append(System.getProperty("proxyHost"));
					sb.append(",");
					sb.append("proxyPort=");
					sb.append(System.getProperty("proxyPort"));
					sb.append(" or ");
					sb.append("http.proxyHost=");
					sb.append(System.getProperty("http.proxyHost"));
					sb.append(",");
					sb.append("http.proxyPort=");
					sb.append(System.getProperty("http.proxyPort"));
					sb.append(".");
				}
			}

			/* Log information */
			synchronized (LOCK)
			{
				if (!infoLogged)
				{
					/* Set internal initInfo field */
					initInfo = sb.toString();
					getLogger().info(sb.toString());
				    infoLogged = true;
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error("Unable to initialize http: " + ex, ex);
			throw new
			IOException("Unable to initialize http: " + ex);
		}
	}

	public static void Reset()
	{
		synchronized (LOCK)
		{
			infoLogged = false;
		}
	}

	/**
	 * Returns the host name verifier used for HTTPS connections.
	 *
	 * @return the default host name verifier.
	 * @throws Exception on eny problem
	 */
	public HostnameVerifier getHostnameVerifier()
	throws Exception
		{
			HostnameVerifier hv =
		    HttpsURLConnection.getDefaultHostnameVerifier();

    		return (hv);
		}

	/**
     * Creates the trust managers.
     *
     * @return <code>null</code>, so that the default trust managers are used
     *
     * @throws Exception
     */
	public TrustManager[] getTrustManagers()
	throws Exception
	{
		TrustManager[] trustManagers = null;

		return (trustManagers);

	}

    /**
     * Creates a key manager.
     *
     * @return a key manager.
     *
     * @throws Exception
     */
	public KeyManager[] getKeyManagers()
	throws Exception
	{
		KeyManager[] keyManagers = null;

		return (keyManagers);

	}

	public String getInitInfo()
	{
		return (initInfo);
	}

	/**
	 * Initialize HTTP (proxy) username and password for http request
	 *
	 * @param connection the connection to initialize
	 */
	public static void InitHttpAuth(URLConnection connection)
	{
		InitHttpProxyAuth(connection);
	}

	/**
	 * Initialize HTTP proxy username and password for http request
	 *
	 * @param connection the connection to initialize
	 */
	public static void InitHttpProxyAuth(URLConnection connection)
	{
		/* If proxy username and password are not null */
		String username = System.getProperty("http.proxy.username");

		String password = System.getProperty("http.proxy.password");

		if ((username != null) && (password != null))
		{
			/* Encode the user name and password with base64 */
			String encBase64Bytes = Util.EncodeBase64(username, password);

			/* Set the authentication header */
			connection.setRequestProperty("Proxy-Authorization",
			    "Basic " + encBase64Bytes);
		}
	}
}
