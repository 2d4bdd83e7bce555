package hu.telvilia.cryptosigno.app.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import telvilia.util.UTIL_;

public final class ApiVersion {

	public static final String NAME="A2Commons API";
	public static final String VERSION="1.3.2";
	public static final String BUILD_DATE="2011.03.10";
	public static final String BUILD_DATETIME="2011.03.10 13:52:07";
	
	public static final Date GetBuildDate(){
		Date date = null;
		try{
			// The applied pattern replaces the locale's short format, and strict parsing rejects
			// malformed text. On ParseException the result is null.
			SimpleDateFormat dateformat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
			dateformat.setLenient(false);
			String mask = "yyyy.MM.dd HH:mm:ss";
			dateformat.applyPattern(mask);
			date = dateformat.parse(BUILD_DATETIME);
		} catch( ParseException e ) { }

		return date;		
	}

	public static final String GetBuildNumberAsString(){
		String s = "";
		try{
			Date date = GetBuildDate();
			SimpleDateFormat dateformat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
			dateformat.setLenient(false);
			String mask = "yyyyMMdd";
			dateformat.applyPattern(mask);
			// A null date makes format throw. The exception is swallowed and an empty string is
			// returned, so Description drops its " b" build suffix.
			s = dateformat.format(date);
		} catch( Exception e ) { }
		
		return s;		
	}
	
	public static final String Description(){
		StringBuffer sb = new StringBuffer();
		sb.append(NAME).append(" v").append(VERSION);
		String s = GetBuildNumberAsString();
		if( !UTIL_.Empty(s) ) sb.append(" b").append(GetBuildNumberAsString());
		return sb.toString();	
	}	
	
}
