package telvilia.tsa.tsp.time;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.init.TSAModel;
import telvilia.tsa.init.TimeStampInit;
import telvilia.tsa.tsp.time.ntp.NtpConnection;
import telvilia.tsa.util.TSALogger;

/**
 * TimeServer checks trace class
 * Contains error handlers to
 * check time differences from
 * SNTP time servers
 *
 */
public final class Model {

	/**
	 * Class Level Logger
	 */
	static Log log = LogFactory.getLog("telvilia.tsa.tsp.time.Model");

	public static int TIME_SERVER_LIST_SIZE = 100;

	/**
	 * Maximum permitted difference between local time and server times
	 */
	protected long maxTimeDifference;

	/**
	 * Number of the time servers to compare with
	 */
	protected int serverToTest;

	/**
	 * The maximum number of time errors permitted
	 */
	protected int maxTimeServerErrors;

	/**
	 * A vector of the time servers
	 */
	protected Vector timeServers = null;

	/**
	 * Sum of all time differences of the available time servers
	 */
	protected long timeDifferenceSum;

	/**
	 * Average difference between local time and the time servers' times
	 */
	protected long timeDivergenceCorrection;

	/** 
	 * NTP server timeOut in milliseconds.
	 */
	protected int timeOut = TSAModel.DEFAULT_TIME_OUT;

	/**
	 * Picks time servers at random
	 */
	protected Random random;
    
	/**
	 * Number of checks made so far
	 */
	protected int checkCount;

	/**
	 * Constructor - used internally only
	 */
	protected Model() {
		this.maxTimeDifference = TSAModel.MAX_TIME_DIFFERENCE;
		this.serverToTest = TSAModel.SERVER_TO_TEST;
		this.maxTimeServerErrors = TSAModel.MAX_TIME_SERVER_ERRORS;
		this.timeServers = null;
		this.random = null;
		this.timeDifferenceSum = 0L;
		this.timeDivergenceCorrection = Long.MAX_VALUE;
		checkCount = 0;
	}

	/**
	 * Constructor
	 */
	public Model(String listFile) 
	 throws TSATimeServerNotAvailableException, IOException {
		this(new FileInputStream(listFile), TIME_SERVER_LIST_SIZE);
	}
	
	public Model(String listFile, int listSize) 
	 throws TSATimeServerNotAvailableException, IOException {
	 	this(new FileInputStream(listFile), listSize);
	}
	
	public Model(InputStream in, int listSize) 
	 throws TSATimeServerNotAvailableException {
		this();

		timeServers = new Vector();
		random = new Random();

		if (serverToTest > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Examining available time servers ...");
			}
			try {
				// Check the TimeServerList file
				// and count the available servers
				loadTimeServers(in, listSize);
			} catch (IOException ioe) {
				throw new TSATimeServerNotAvailableException(ioe.getMessage());
			}

			if (log.isDebugEnabled()) {
				log.debug("Checking the number of available time servers ...");
			}
			// TimeServerList file has not valid values check
			if (timeServers.size() < serverToTest) {
				throw new TSATimeServerNotAvailableException(
						"Too few time servers available");
			}

			if (log.isDebugEnabled()) {
				log.debug("Calculating time divergence correction ...");
			}
			timeDivergenceCorrection = timeDifferenceSum / timeServers.size();
			if (log.isInfoEnabled()) {
				log.info("Time divergence correction: "
						+ timeDivergenceCorrection);
			}
		} else {
			try {
				in.close();
			} catch (IOException ioe) {
				// ignore
			}
			if (log.isInfoEnabled()) {
				log.info("No time server checks made.");
			}
		}
	}

	/**
	 * Load the time server list.
	 * 
	 * @throws IOException
	 */
	protected void loadTimeServers(InputStream in, int listSize) throws IOException {
		initLog(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("Checking time servers ...");
		}

		try {
			String serverAddress = "";
			String serverDNS = "";

			if (log.isDebugEnabled()) {
				log.debug("");
			}

			Properties properties = new Properties();
			properties.load(in);

			// indices start at 1 as there are no servers with index 0
			for (int i = 1; i <= listSize; ++i) {
				serverDNS = properties.getProperty("DNS." + i);
				serverAddress = properties.getProperty("IP." + i);

				if (Empty(serverDNS) && Empty(serverAddress)) {
					continue;
				}

				if (serverAddress == null) {
					serverAddress = "";
				}

				if (serverDNS == null) {
					serverDNS = "";
				}

				checkTimeServer(serverAddress, serverDNS);
			}

		} catch (IOException ioEx) {
			throw ioEx;
		} finally {
			in.close();
		}

	}

	/**
	 * Time syncronization checker with one time server
	 */
	protected void checkTimeServer(String serverAddress, String serverDNS) {
		NtpConnection connection = null;

		long serverTime, localTime;

		try {
			if (log.isDebugEnabled()) {
				log.debug("---> Ntp connecting: " + serverDNS + " "
						+ serverAddress);
			}

			connection = new NtpConnection(InetAddress.getByName(
					Empty(serverAddress) ? serverDNS : serverAddress));
			connection.setTimeout(timeOut);

			try {
				// Get the servertime,
				// do the timesynchronization

				serverTime = connection.getTime().getTime();
				localTime = new Date().getTime();

				if (log.isDebugEnabled()) {
					log.debug("     " + serverDNS + ": "
							+ TSALogger.FormatTimeDate(serverTime)
							+ " local: "
							+ TSALogger.FormatTimeDate(localTime));
				}

				if (Math.abs(localTime - serverTime) < maxTimeDifference) {
					timeDifferenceSum += localTime - serverTime;
					if (log.isDebugEnabled()) {
						log.debug("     ACCEPTED. (Difference: "
								+ (localTime - serverTime) + " millis)");
					}
					timeServers.addElement(connection);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("     Rejected. (Difference: "
								+ (localTime - serverTime) + " millis)");
					}
				}

			} catch (Exception ex) {
				log.error(serverAddress + " timed out.");
			}

		} catch (UnknownHostException uhe) {
			log.error(serverAddress + " not found: " + uhe.toString(), uhe);
			// If the server address not found
			// JUMP to the next server
		} catch (SocketException se) {
			log.error("SocketException: " + se.toString(), se);
		}

		if (log.isDebugEnabled()) {
			log.debug("<--- " + serverDNS);
			log.debug("");
		}
	}
	
	
	/**
	 * Main error handler function
	 */
	public void checkWithRandomTimeServers()
	
	 throws TSATimeCheckException {

		// Compares the local time with randomly chosen time servers

		int timeErrorCount = 0;
		
		NtpConnection connection;

		long serverTime, localTime;

		checkCount++;
		String checkCountString = "";
		if(log.isDebugEnabled()) {
			// Only do the extra work if we need to
			StringBuffer buffer = new StringBuffer();
			buffer.append(" (");
			buffer.append(checkCount);
			buffer.append(")");
			checkCountString = buffer.toString();
		}

		if (TSAModel.ENABLE_TIMESOURCE_THREAD_MESSAGES) {
			if (log.isDebugEnabled()) {
				log.debug("--->" + checkCountString);
			}
		}

		for (int j = 0; j < serverToTest; j++) {
			connection = (NtpConnection) timeServers
					.elementAt(Math.abs(random.nextInt()
							% timeServers.size()));

			try {
				if (TSAModel.ENABLE_TIMESOURCE_THREAD_MESSAGES) {
					if (log.isDebugEnabled()) {
						log.debug("    "
								+ checkCountString
								+ " Asking right time from "
								+ connection.getNtpServerAddress());
					}
				}

				serverTime = connection.getTime().getTime();
				localTime = new Date().getTime();

				if (TSAModel.ENABLE_TIMESOURCE_THREAD_MESSAGES) {
					if (log.isDebugEnabled()) {
						log
								.debug("    "
										+ checkCountString
										+ "        Calculated time difference: "
										+ (localTime
												- serverTime - timeDivergenceCorrection));
					}
				}

				if (Math.abs(localTime
						- serverTime - timeDivergenceCorrection)
						> maxTimeDifference) {
					timeErrorCount++;
				}
			} catch (Exception ex) {
				// must track error count
				timeErrorCount++;
			}
		}

		if (TSAModel.ENABLE_TIMESOURCE_THREAD_MESSAGES) {
			if (log.isDebugEnabled()) {
				log.debug("<---" + checkCountString);
			}
		}

		if (timeErrorCount > maxTimeServerErrors) {
			throw new TSATimeCheckException(
				"Internal clock error: - too big difference between local time and time server's times");
		}
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int newValue) {
		// enable a check on the timeOut variable.
		if (newValue <= 0) {
			throw new IllegalArgumentException("TimeOut must be > 0");
		}
		timeOut = newValue;
	}

	public int getServerToTest() {
		return serverToTest;
	}

	public void setServerToTest(int newValue)
			throws IllegalArgumentException {
		if (newValue < 0) {
			throw new IllegalArgumentException("ServerToTest must be >= 0");
		}
		serverToTest = newValue;
	}

	public int getMaxTimeServerErrors() {
		return maxTimeServerErrors;
	}

	public void setMaxTimeServerErrors(int newValue)
			throws IllegalArgumentException {
		if (newValue < 0) {
			throw new IllegalArgumentException("MaxErrors must be >= 0");
		}
		maxTimeServerErrors = newValue;
	}

	public long getMaxTimeDifference() {
		return maxTimeDifference;
	}

	public void setMaxTimeDifference(long newValue)
			throws IllegalArgumentException {
		if (newValue < 0) {
			throw new IllegalArgumentException("MaxTimeDifference must be >= 0");
		}
		maxTimeDifference = newValue;
	}

	public long getTimeDivergenceCorrection() {
		return timeDivergenceCorrection;
	}

	public long getNumberOfTimeServers() {
		return timeServers.size();
	}

	public static boolean Empty(String theStr) {
		if (theStr == null) {
			return true;
		}
		if (theStr.length() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Logging support.
	 */
	private static boolean logInitialized = false;
	private static void initLog(Class clazz) {
		if (!logInitialized) {
			TimeStampInit.checkClassAndLog(clazz, log);	
			logInitialized = true;
		}
	}
}
