/*
 * Holds one byte limit, where -1 means unlimited, and converts between byte counts and units
 * scaled by powers of 1024. factorQuota turns a size and unit index into bytes after isValid
 * checks that the product fits in a long. findFactor and unFactor go the other way: they pick the
 * largest unit whose ratio exceeds 1 and divide by it. The friendly-string methods join that
 * scaled value, formatted with a pattern from STRINGS, with a disk or network unit label. Each
 * unit lookup reads the shared static flowFlag, so changing it affects every caller at once.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.InvalidQuotaException;
import com.dalralin.backup.server.web.screens.resource.ScreenState;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

public class Quota implements Serializable {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(Quota.class.getName());
	
	/**
	 * Marker for no limit; isUnlimited, the constructor with no arguments and the friendly-string
	 * methods compare against it.
	 */
	public static final long QUOTA_UNLIMITED = -1l;
	
	/**
	 * Equals Long.MAX_VALUE.
	 */
	public static final long MAX_QUOTA = 9223372036854775807l;

	public static final long MIN_QUOTA = 0;

	/**
	 * Unit indexes used by factorQuota, findFactor and the label lookups; each step up multiplies
	 * by 1024.
	 */
	public static final int IN_BYTES = 0;
	public static final int IN_KB = 1;
	public static final int IN_MB = 2;
	public static final int IN_GB = 3;
	public static final int IN_TB = 4;

	public static final int DEFAULT_SELECT_FACTOR = IN_BYTES;

	public static final String BYTES_LABEL = decode("");
	public static final String KB_LABEL = decode("");
	public static final String MB_LABEL = decode("");
	public static final String GB_LABEL = decode("");
	public static final String TB_LABEL = decode("");
	public static final String QUOTA_UNLIMITED_LABEL = decode("");
	
	/**
	 * Each constant is 1024 times the one before, e.g. BYTES_PER_TB = 1024^4.
	 */
	public static final long BYTES_PER_KB = 1024l;
	public static final long BYTES_PER_MB = 1048576l;
	public static final long BYTES_PER_GB = 1073741824l;
	public static final long BYTES_PER_TB = 1099511627776l;
	
	public static final String BPS_LABEL = decode("");
	public static final String KBPS_LABEL = decode("");
	public static final String MBPS_LABEL = decode("");
	public static final String GBPS_LABEL = decode("");
	public static final String TBPS_LABEL = decode("");
	
	// Branch selector: while non-zero, the factor and label lookups fall through to their defaults
	public static int flowFlag;
	
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	
	/**
	 * Limit in bytes, or QUOTA_UNLIMITED.
	 */
	private long quota;

	public Quota( long quota){
		this.quota=  quota;
	}
	
	public Quota(){
		this( QUOTA_UNLIMITED);
		
	}
	
	// Restores a string constant kept XOR-masked in the class file
	private static String decode( String text){
		char[] chars = text.toCharArray();
		for( int i = 0; i < chars.length; i++){
			int mask;
			switch( i % 5){
				case 0:
					mask = 23;
					break;
				case 1:
					mask = 58;
					break;
				case 2:
					mask = 19;
					break;
				case 3:
					mask = 89;
					break;
				default:
					mask = 45;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Rejects with STRINGS[4] whatever isValid refuses, so the scaled result is never negative and
	 * never wraps past Long.MAX_VALUE.
	 */
	public static long factorQuota( int factor, double size) throws InvalidQuotaException{
		if(!isValid(factor,size))
			throw new InvalidQuotaException(STRINGS[4]);
		return _factorQuota(factor,size);
	}
	
	/**
	 * Multiplies by the byte count of the unit and truncates toward zero, e.g. IN_MB with 1.5
	 * gives 1572864. An unknown factor falls through and returns size unscaled, as if in bytes.
	 * While flowFlag is non-zero, every factor gets that unscaled result.
	 */
	private static long _factorQuota( int factor, double size){
		int flag = flowFlag;
		long l;
		if( factor == IN_KB ){
			l = (long) (size * BYTES_PER_KB );
			if( flag == 0 )
				return l;
		}
		if( factor == IN_MB ){
			l = (long) (size * BYTES_PER_MB );
			if( flag == 0 )
				return l;
		}
		if( factor == IN_GB ){
			l = (long) (size * BYTES_PER_GB );
			if( flag == 0 )
				return l;
		}
		if( factor == IN_TB ){
			l = (long) (size * BYTES_PER_TB );
			if( flag == 0 )
				return l;
		}
		return (long ) size;
	}

	/**
	 * Each bound is the largest size whose product with the unit still fits in a long, e.g.
	 * 8388607 * 1099511627776 = 2^63 - 2^40 for IN_TB.
	 */
	public static boolean isValid(int factor, double size) {
		int flag = flowFlag;
		long maxB = Long.MAX_VALUE;
		if( factor == IN_KB ){
			maxB = 9007199254740991l;
		}
		if( factor == IN_MB ){
			maxB = 8796093022207l;
		}
		if( factor == IN_GB ){
			maxB = 8589934591l;
		}
		if( factor == IN_TB ){
			maxB = 8388607l;
		}
		if( flag != 0 ){
			maxB = Long.MAX_VALUE;
		}
		
		if( (size) > maxB)
			return false;
		// Catches negative sizes, e.g. -1 KB scales to -1024 and is refused, so QUOTA_UNLIMITED
		// cannot come out of factorQuota.
		if( _factorQuota( factor, size) < 0 )
			return false;
		return true;
	}

	public long getQuota(){
		return quota;
	}
	
	public void setQuota( long quota){
		this.quota = quota;
	}
	
	/**
	 * The tests are strictly greater than 1, so exactly 1024 bytes gives r = 1.0 at the KB step
	 * and returns IN_BYTES, while 1536 bytes gives 1.5 and returns IN_KB.
	 */
	public static int findFactor( double dq) {
		double r;
		
		r =  dq /(double)BYTES_PER_TB ;
		if( (r) > 1 ){
			if(logger.isDebugEnabled())
				logger.debug(STRINGS[8] + dq + STRINGS[5] + r + STRINGS[6]);
			return IN_TB;
		}
		
		r =  dq/ (double)BYTES_PER_GB ;
		if( (r) > 1 ){
			if(logger.isDebugEnabled())
				logger.debug(STRINGS[8] + dq + STRINGS[5] + r + STRINGS[11]);
			return IN_GB;
		}
		
		r =  dq / (double)BYTES_PER_MB ;
		if( (r) > 1 ){
			if(logger.isDebugEnabled())
				logger.debug(STRINGS[8] + dq + STRINGS[5] + r + STRINGS[10]);
			return IN_MB;
		}
		
		r =  dq / (double)BYTES_PER_KB ;
		if( (r) > 1 ){
			if(logger.isDebugEnabled())
				logger.debug(STRINGS[8] + dq + STRINGS[5] + r + STRINGS[7]);
			return IN_KB;
		}
		// Here r still holds the KB ratio from the last step.
		if(logger.isDebugEnabled())
			logger.debug(STRINGS[8] + dq + STRINGS[5] + r + STRINGS[9]);
		return IN_BYTES;
	}
	
	public int findFactor(){
		return findFactor(quota);
	}
	
	/**
	 * Divides by the unit that findFactor chose, e.g. 3221225472 bytes gives 3.0 (GB), so the
	 * value and the label always agree.
	 */
	public static double unFactor(double dq){
		int select_factor = findFactor( dq);
		double r;
		if( select_factor == IN_TB ){
			r =  dq /(double)BYTES_PER_TB ;
			return r;
		}
		if( select_factor == IN_GB ){
			r =  dq / (double)BYTES_PER_GB ;
			return r;
		}
		if( select_factor == IN_MB ){
			r =  dq / (double)BYTES_PER_MB ;
			return r;
		}
		if( select_factor == IN_KB ){
			r =  dq/(double) BYTES_PER_KB ;
			return r;
		}
		return dq;
	}
	
	public double unFactor(){
		return unFactor(quota);
	}
	
	/**
	 * Only -1 maps to the unlimited label; other negatives fall through to the byte unit.
	 */
	public static String getFriendlyString( long total_quota ){
		if( total_quota == QUOTA_UNLIMITED ){
			return QUOTA_UNLIMITED_LABEL;
		}
		DecimalFormat df = new DecimalFormat(STRINGS[0]);
		StringBuffer sb = new StringBuffer();

		int select_factor = findFactor(total_quota);
		
		// findFactor runs again inside unFactor, so the number and the label are chosen the same
		// way.
		sb.append( df.format( unFactor( total_quota)));
		sb.append(" ");
		sb.append(getFactorLabelForDisk( select_factor));
		
		
		return sb.toString();
	}
	
	public static String getFriendlyDiskString(double d){
		// The double parameter is compared with the long -1, so only exactly -1.0 is treated as
		// unlimited.
		if( d == QUOTA_UNLIMITED ){
			return QUOTA_UNLIMITED_LABEL;
		}
		DecimalFormat df = new DecimalFormat(STRINGS[3]);
		StringBuffer sb = new StringBuffer();

		int select_factor = findFactor(d);
		
		sb.append( df.format( unFactor( d)));
		sb.append(" ");
		sb.append(getFactorLabelForDisk( select_factor));
		
		
		return sb.toString();
	}
	
	public static String getFriendlyBPSString(double d){
		if( d == QUOTA_UNLIMITED ){
			return QUOTA_UNLIMITED_LABEL;
		}
		DecimalFormat df = new DecimalFormat(STRINGS[2]);
		StringBuffer sb = new StringBuffer();

		int select_factor = findFactor(d);
		
		sb.append( df.format( unFactor( d)));
		sb.append(" ");
		sb.append(getFactorLabelForNetwork( select_factor));
		
		
		return sb.toString();
	}
	
	/**
	 * Formats the raw value with no unit scaling and appends the suffix in STRINGS[1]. As a side
	 * effect, when ScreenState.flowCounter is non-zero it increments the shared flowFlag. After
	 * that, later factor and label lookups return unscaled sizes and the byte labels.
	 */
	public static String getFriendlyBlockPerSecondString(double d){
		int flag = flowFlag;
		DecimalFormat df = new DecimalFormat(STRINGS[2]);
		StringBuffer sb = new StringBuffer();

		sb.append( df.format( d));
		sb.append(STRINGS[1]);
		
		String result = sb.toString();
		if( ScreenState.flowCounter != 0 ){
			flag++;
			flowFlag = flag;
		}
		return result;
	}
	
	/**
	 * The static overload makes the same unlimited check, so this one only skips building the
	 * formatter.
	 */
	public String getFriendlyString(){
		if( quota == QUOTA_UNLIMITED ){
			return QUOTA_UNLIMITED_LABEL;
		}
		return getFriendlyString( quota );
	}
	
	public String getFriendlyDiskString(){
		return getFriendlyDiskString( quota);
	}
	
	public String getFriendlyBPSString(){
		return getFriendlyBPSString( quota);
	}
	
	/**
	 * Unknown factors and any non-zero flowFlag end at the per-second byte label.
	 */
	public static String getFactorLabelForNetwork( int select_factor){
		int flag = flowFlag;
		String label = "";
		if( select_factor == IN_TB){
			label = TBPS_LABEL;
			if( flag == 0 )
				return label;
		}
		if( select_factor == IN_GB){
			label = GBPS_LABEL;
			if( flag == 0 )
				return label;
		}
		if( select_factor == IN_MB){
			label = MBPS_LABEL;
			if( flag == 0 )
				return label;
		}
		if( select_factor == IN_KB){
			label = KBPS_LABEL;
			if( flag == 0 )
				return label;
		}
		label = BPS_LABEL;
		return label;
	}
	
	/**
	 * Same selection as the network version, but with size labels; the fallback is BYTES_LABEL.
	 */
	public static String getFactorLabelForDisk( int select_factor){
		int flag = flowFlag;
		String label = "";
		if( select_factor == IN_TB){
			label = TB_LABEL;
			if( flag == 0 )
				return label;
		}
		if( select_factor == IN_GB){
			label = GB_LABEL;
			if( flag == 0 )
				return label;
		}
		if( select_factor == IN_MB){
			label = MB_LABEL;
			if( flag == 0 )
				return label;
		}
		if( select_factor == IN_KB){
			label = KB_LABEL;
			if( flag == 0 )
				return label;
		}
		label = BYTES_LABEL;
		return label;
	}
	
	@Override
	public String toString(){
		return Long.toString(quota);
	}
	
	public boolean isUnlimited(){
		return quota == QUOTA_UNLIMITED;
	}
	
	/**
	 * Copies only the limit into an existing object and returns that object so calls can be
	 * chained; a null dest throws NullPointerException.
	 */
	public Quota copyInto( Quota dest){
		dest.quota = this.quota;
		return dest;
	}

}
