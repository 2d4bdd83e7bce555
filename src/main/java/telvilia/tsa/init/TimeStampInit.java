/*
 * Static facade over TimestampInit: most methods forward straight to it, while checkClassAndLog
 * and getBanner build text around its results. Messages are stored as arrays of numeric strings
 * and turned into text by OctalDecoder only when appended, using the radix from octalRadix.
 * checkClassAndLog throws InternalError when TimestampInit.verifyClassLoader rejects a class, and
 * the network clients call it once per class. getBanner builds a framed banner whose width follows
 * the length of its version line, and adds a date line only when isVerbose returns true.
 */
package telvilia.tsa.init;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * Static entry points that each delegate to telvilia.tsa.init.TimestampInit, whose name differs
 * only in letter case.
 */
public final class TimeStampInit {
	
	 /**
	  * Its single entry is parsed in base 8 by OctalDecoder, and the result is the radix used to
	  * parse every other code array.
	  */
	 static final String[] octalRadix = {
		"010"
	};

	 /**
	  * Decoded and appended straight after the class name in the debug message of
	  * checkClassAndLog.
	  */
	 static final String[] debugSuffix = {
		"040", "0151", "0156", "0151",
		"0164", "0151", "0141", "0154",
		"0151", "0172", "0145", "0144",
		"056"
	};

	 static final String[] debugPrefix = {
		"0143", "0154", "0141", "0163",
		"0163", "040", "0154", "0157",
		"0141", "0144", "0145", "0162",
		"040", "0162", "0145", "0160",
		"0157", "0162", "0164", "0145",
		"0144", "040", "0156", "0165",
		"0154", "0154", "040", "0163",
		"0151", "0147", "0156", "0145",
		"0162", "040", "0146", "0157",
		"0162", "040", "0143", "0154",
		"0141", "0163", "0163", "072",
		"040"
	};

	 /**
	  * Decoded and appended after the class name and a space to form the InternalError message.
	  */
	 static final String[] errorSuffix = {
		"0151", "0156", "0164", "0145",
		"0147", "0162", "0151", "0164",
		"0171", "040", "0145", "0162",
		"0162", "0157", "0162"
	};

	 /**
	  * Decoded text that precedes the formatted date on the optional banner line.
	  */
	 static final String[] bannerLabel = {
		"0124", "0150", "0151", "0163",
		"040", "0144", "0145", "0155",
		"0157", "040", "0166", "0145",
		"0162", "0163", "0151", "0157",
		"0156", "040", "0167", "0151",
		"0154", "0154", "040", "0145",
		"0170", "0160", "0151", "0162",
		"0145", "040", "0157", "0156",
		"040"
	};

	static final String[] spareCodesA = {
		"0157", "0162", "0147", "056",
		"0141", "0160", "0141", "0143",
		"0150", "0145", "056", "0143",
		"0141", "0164", "0141", "0154",
		"0151", "0156", "0141", "056",
		"0154", "0157", "0141", "0144",
		"0145", "0162", "056", "0127",
		"0145", "0142", "0141", "0160",
		"0160", "0103", "0154", "0141",
		"0163", "0163", "0114", "0157",
		"0141", "0144", "0145", "0162"
	};

	static final String[] spareCodesB = {
		"0143", "0157", "0155", "056",
		"0151", "0142", "0155", "056",
		"0167", "0163", "056", "0143",
		"0154", "0141", "0163", "0163",
		"0154", "0157", "0141", "0144",
		"0145", "0162", "056", "0103",
		"0157", "0155", "0160", "0157",
		"0165", "0156", "0144", "0103",
		"0154", "0141", "0163", "0163",
		"0114", "0157", "0141", "0144",
		"0145", "0162"
	};

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private TimeStampInit() {
	}

	public final static boolean isInitialised() {
		return telvilia.tsa.init.TimestampInit.isSignerCheckEnabled();
	}

	/**
	 * getBanner uses this result to decide whether the date line is added.
	 */
	public final static boolean isVerbose() {
		return telvilia.tsa.init.TimestampInit.isStrictMode();
	}

	/**
	 * Any InternalError raised inside checkExpiry passes to the caller unchanged.
	 */
	public static void prepare() throws InternalError {
		telvilia.tsa.init.TimestampInit.checkExpiry();
	}

	public static void setDateStamp(Date now) throws InternalError {
		telvilia.tsa.init.TimestampInit.checkExpired(now);
	}

	/**
	 * getBanner formats this value; formatDate turns a null result into an empty string.
	 */
	public static Date getDate() {
		return telvilia.tsa.init.TimestampInit.getExpiryDate();
	}

	/**
	 * Verifies the specified class; throws java.lang.InternalError if the verification fails.
	 * Otherwise sends a debug message to the specified logger, if one is given.
	 */
	public final static void checkClassAndLog(Class clazz, Log logger) throws InternalError {

		if (telvilia.tsa.init.TimestampInit.verifyClassLoader(clazz) == false) {
			StringBuffer errSufix= new StringBuffer();
			errSufix.append(clazz.getName());
			errSufix.append(" ");
			// StringBuffer.append(Object) calls OctalDecoder.toString, so the code array is
			// decoded only at this point, when the check has already failed.
			errSufix.append(new OctalDecoder(errorSuffix));

			throw new InternalError(errSufix.toString());
		}

		// A null logger skips the debug message, so a passing check then has no visible effect.
		if (logger != null) {
			StringBuffer debugSufix= new StringBuffer();
			debugSufix.append(clazz.getName());
			debugSufix.append(new OctalDecoder(debugSuffix));

			logger.debug(debugSufix.toString()); 
		}
	}

	public final static String getBanner() {
		StringBuffer bannerVer = new StringBuffer();
		StringBuffer header = new StringBuffer();

		bannerVer.append("*** ");
		bannerVer.append("Telvilia TimeStamp Library"); 
		bannerVer.append(" v");
		bannerVer.append("2.0"); 
		bannerVer.append(" b");
		bannerVer.append(237); 
		bannerVer.append("   [");
		bannerVer.append(BuildInfo.getBuildTimestamp());
		bannerVer.append("]");
		bannerVer.append(" ***");

		// The version line's length sets the width of every banner line: both borders are this
		// many asterisks, and the date line is padded or cut to it.
		int sep = bannerVer.length();
		header.append("\r\n");
		header.append(padTo("*", sep, '*'));
		header.append("\r\n");
		header.append(bannerVer);
		header.append("\r\n");

		if (isVerbose()) {
			StringBuffer dateStamp = new StringBuffer();
			dateStamp.append("*** ");
			dateStamp.append(new OctalDecoder(bannerLabel));
			dateStamp.append(formatDate(getDate()));
			dateStamp.append(". ");

			// padTo fills the date text with asterisks up to the banner width, or cuts it off if
			// it is already longer.
			header.append(padTo(dateStamp.toString(), sep, '*'));
			header.append("\r\n");
		}

		header.append(padTo("*", sep, '*'));
		header.append("\r\n");

		return header.toString();

	}

	// Pads the given text with the fill character and cuts the result to exactly size characters.
	private static String padTo(String separ, int size, char ch) {
		// Appending size fill characters guarantees the buffer reaches size before setLength cuts
		// it, e.g. padTo("ab", 5, '*') becomes "ab*****" and is then cut to "ab***".
		StringBuffer localBuff = new StringBuffer(separ);
		int counter = 0;
		while (counter < size) {
			localBuff.append(ch);
			counter++;
		}
		localBuff.setLength(size);

		return localBuff.toString(); 
	}

	private static String formatDate(Date date) {

		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
		sdf.setLenient(false);
		// The fixed MM/dd/yyyy pattern replaces the locale's short pattern, so the locale affects
		// only formatting symbols, not field order.
		sdf.applyPattern(new String("MM/dd/yyyy")); 
		return (date != null) ? sdf.format(date) : "";

	}

	// Turns an array of octal byte codes into a string.
	static class OctalDecoder {

		 String[] codes;

		 OctalDecoder(String[] codes) {
			 this.codes = codes;
		 }

		 public String toString() {
			 int length = codes.length;
			 byte bec[] = new byte[length];
			 for (int i = 0; i < length; i++) {
				 // Each code is parsed with the radix from octalRadix; Byte.parseByte throws
				 // NumberFormatException for malformed codes or values outside -128..127, and the
				 // bytes become a String in the platform default charset.
				 bec[i] = Byte.parseByte(codes[i], Byte.parseByte(octalRadix[0], 8));
			 }
			 return new String(bec);
		 }
	}

}
