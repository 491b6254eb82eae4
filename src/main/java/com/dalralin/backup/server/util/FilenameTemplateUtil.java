/*
 * Fills a filename template with date and time fields from a given date, or from the current time.
 * Each field's regex is applied in turn with replaceAll, and each pass runs on the previous pass's
 * output.
 */
package com.dalralin.backup.server.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class FilenameTemplateUtil {
	/**
	 * Compiled once from embedded strings when the class loads, and shared by every format call.
	 */
	private static final Pattern monthPattern = Pattern.compile(decode(""));
	private static final Pattern dayPattern = Pattern.compile(decode(""));
	private static final Pattern year2Pattern = Pattern.compile(decode(""));
	private static final Pattern year4Pattern = Pattern.compile(decode(""));
	private static final Pattern hourPattern = Pattern.compile(decode(""));
	private static final Pattern minPattern = Pattern.compile(decode(""));
	private static final Pattern secPattern = Pattern.compile(decode(""));

	// XOR-decodes an embedded string with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int p = (pos % 5);
			chars[pos] = (char) (chars[pos] ^ (p == 0 ? 8 : (p == 1 ? 85 : (p == 2 ? 16 : (p == 3 ? 39 : 97)))));
		}
		return new String(chars).intern();
	}

	private static String formatField(int val) {
		StringBuilder sb = new StringBuilder("");
		if( val < 10){
			sb.append("");
		}
		sb.append( Integer.valueOf(val).toString() );
		return sb.toString();
	}
	
	/**
	 * Uses the current time in the default time zone.
	 */
	public static String format(String template){
		return format(template, null);
	}
	
	/**
	 * Calendar.getInstance() starts at the current time, which the date overrides when one is
	 * given.
	 */
	public static String format(String template, Date date) {
		Calendar cal = Calendar.getInstance();
		if(date != null) {
			cal.setTime(date);
		}
		/**
		 * Jan is 0 not 1
		 */
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int year4 = cal.get(Calendar.YEAR);
		// Keeps the last two digits of the four-digit year, for example 2024 gives "24" and so 24.
		// Parsing drops a leading zero, so 2005 gives 5.
		int year2 = Integer.valueOf(  Integer.valueOf(year4).toString().substring(2,4) ).intValue();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		
		// The fixed order matters, because each pattern sees the digits already inserted by
		// earlier passes.
		String newFilename = monthPattern.matcher(template).replaceAll( formatField(month) );
		newFilename = dayPattern.matcher(newFilename).replaceAll( formatField(day) );
		newFilename = year4Pattern.matcher(newFilename).replaceAll( formatField(year4) );
		newFilename = year2Pattern.matcher(newFilename).replaceAll( formatField(year2) );
		newFilename = hourPattern.matcher(newFilename).replaceAll( formatField(hour) );
		newFilename = minPattern.matcher(newFilename).replaceAll( formatField(min) );
		newFilename = secPattern.matcher(newFilename).replaceAll( formatField(sec) );
		
		return newFilename;
	}
	

}
