/*
 * Holds the API's name, version and build constants, plus two helpers that turn them into a Date
 * and a short description.
 */
package hu.telvilia.cryptosigno.api.a2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * API version 
 */
public final class A2ApiVersion {

	/** Szoftver közönséges neve */  
	public static final String NAME = "Example Signing Interop JAVA API";
	/** Szoftver aktuális verziója */
	public static final String VERSION = "2.2.1";
	/** Generálás száma a módosítás-követés miatt */
	public static final int BUILD_NUMBER = 140;
	/** Dátum (érvényesség) */
	public static final String BUILD_DATE = "2010.02.06";
	/** Dátum és idő (generálás) */
	public static final String BUILD_DATETIME = "2010.02.06 10:41:22";

	/**
	 * Build date 
	 */ 
	public static final Date GetBuildDate() {
		Date d = null;
		try {
			SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
			// Non-lenient parsing with the pattern yyyy.MM.dd HH:mm:ss. A ParseException is
			// swallowed and null is returned, so callers must handle null.
			df.setLenient(false);
			df.applyPattern("yyyy.MM.dd HH:mm:ss");
			d = df.parse(BUILD_DATETIME);
		} catch (ParseException pe) {
			// NOP
		}
		return d;
	}
	
	public static final String Description() {
		StringBuffer strb = new StringBuffer();
		// Joins NAME, " v" with VERSION, and " b" with BUILD_NUMBER, so the result ends with "
		// v2.2.1 b140".
		strb.append(NAME).
			 append(" v").append(VERSION).
		     append(" b").append(BUILD_NUMBER);
		return strb.toString();
	}
	
}
