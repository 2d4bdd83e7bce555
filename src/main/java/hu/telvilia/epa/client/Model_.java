/*
 * Holds client session state: a private copy of the startup input parameters, a string-keyed
 * object store, the local host address and the login user's ID and name. The constructor writes
 * debug dumps only when debug logging is on, then resolves the local host address and copies the
 * parameters. getInputParameter reads that copy, while put and get share the separate object
 * store.
 */
package hu.telvilia.epa.client;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.DefaultEmptyModel;
import telvilia.sql.User;

public class Model_ extends DefaultEmptyModel
{
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.Model_");
	// Client host address
	protected InetAddress ClientInetAddress;

	// Protected members
	protected String UserName = new String();
	protected Properties LoginUserProps = new Properties();
	
	/**
	 * Filled only by the constructor, so entries added to the caller's table afterwards are not
	 * seen here.
	 */
	protected Hashtable InputParameters = new Hashtable();
	
	protected Hashtable Objs = new Hashtable();
	
	public Model_(Hashtable inputparameters)
	{
		super("epa.client");
		Main_ sw = MainImpl.sharedInstance();
		if (LOGGER.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("=====");
			sb.append(" ");
			sb.append(sw.getAppShortName());
			sb.append(" ");
			sb.append(sw.getAppVersion());
			sb.append(" ");
			if (sw.isApplet())
				sb.append("applet");
			else
				sb.append("application");
			sb.append(" ");
			sb.append("=====");
			LOGGER.debug(sb);
			// Dump the arguments
			Iterator it = inputparameters.keySet().iterator();
			// The one buffer is cleared between the banner, the key/value dump and the
			// query-string dump.
			sb.setLength(0);
			sb.append("\n");
			while (it.hasNext()) {
				Object key = it.next();
				Object value = inputparameters.get(key);
				sb.append(key);
				sb.append(":\n");
		    	sb.append(value);
		    	sb.append("\n");
		    	sb.append("-----");
		    	sb.append("\n");
				}
			sb.append("=====");
			LOGGER.debug(sb);
			// Dump the command line
			try {
				// Build the buffer
				sb.setLength(0);
				// Iterate over the elements
				it = inputparameters.keySet().iterator();
				// The counter makes the first pair start with a question mark and later ones with
				// an ampersand, so a=1 and b=x y log as ?a=1&b=x+y, in the table's iteration
				// order.
				int i = 0;
				while (it.hasNext()) {
					// Check for issuing a question mark or an ampersand
					if (i == 0)
						sb.append("?");
					else
						sb.append("&");
					Object key = it.next();
					// A non-String value throws ClassCastException, which the empty catch
					// swallows, so the query-string line is then not logged.
					String value = (String) inputparameters.get(key);
					i++;
					sb.append(key);
					sb.append("=");
					sb.append(URLEncoder.encode(value, "UTF-8"));
				}
				sb.append("\n");
				sb.append("=====");
				LOGGER.debug(sb);
				}
			catch (Exception e) {
				}
			}
		// If the host cannot be resolved, ClientInetAddress stays null and only a message is
		// printed.
		try {
			// Get the client address
			ClientInetAddress = InetAddress.getLocalHost();
			sw.U.out("Client=" + ClientInetAddress);
			}
		catch (UnknownHostException e) {
			sw.U.out("Unable to determine the client host and IP.");
			}
		// Get the input parameters
		Enumeration enu = inputparameters.keys();
		while (enu.hasMoreElements()) {
			Object key = enu.nextElement();
			Object value = inputparameters.get(key);
			InputParameters.put(key, value);
			}
		// Set user name to empty
		UserName = new String();
	}

	protected void confideUser(User user)
	{
		// User ID
		LoginUserProps.setProperty("UserID", "" + user.getUserID());
		// User name
		LoginUserProps.setProperty("UserName", user.getUserName());
	}

	/**
	 * Hashtable rejects null keys and values with NullPointerException.
	 */
	public void put(String key, Object obj)
	{
		Objs.put(key, obj);
	}

	public Object get(String key)
	{
		return Objs.get(key);
	}
	
	/**
	 * Returns null for an absent name; a non-String value throws ClassCastException.
	 */
	public String getInputParameter(String paramname)
	{
		return (String) InputParameters.get(paramname);
	}
}
