/*
 * Translates in both directions between the numeric fault codes carried in XML-RPC errors and this
 * server's exception classes. getErrorCode picks the code for an exception class that is being
 * sent. createThrowable rebuilds an exception of the matching class from a received code, message
 * and cause. Codes and classes not listed here fall through to BaseErrorCodeMapper. Both methods
 * must stay in step, so adding a mapping needs a constant, a switch case and an equality check.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.keycheck.client.LicenseFeatureExceededException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.web.rpc.registration.RegistrationException;
import com.dalralin.backup.server.web.rpc.test.EchoException;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.xmlrpc.BaseErrorCodeMapper;

public class ErrorCodeMapper extends BaseErrorCodeMapper
{
	/**
	 * Codes 10 to 19 must stay distinct from each other. Because createThrowable tests them before
	 * delegating, any base code reusing one of these values would be shadowed.
	 */
	public static final int ECHO_ERROR = 10;
	public static final int OM_NOT_FOUND_ERROR = 11;
	public static final int OM_ERROR = 12;
	public static final int CRON_ERROR = 13;
	public static final int SERVER_ERROR = 14;
	public static final int REGISTRATION_ERROR = 15;
	public static final int ACL_ERROR = 16;
	public static final int NATIVE_ERROR = 17;
	public static final int VOLUME_NOT_FOUND_ERROR = 18;
	public static final int LICENSE_ERROR = 19;
	
	@Override
	public Throwable createThrowable(int code, String m, Throwable cause)
	{
		// Every listed case passes the message and cause through unchanged, so only the exception
		// class depends on the code. For example, 13 yields a CronException.
		Throwable t = null;
		switch(code) {
			case OM_ERROR:
				t = new OMException(m,cause);
				break;	
			case OM_NOT_FOUND_ERROR:
				t = new OMNotFoundException(m, cause);
				break;
			case ECHO_ERROR:
				t = new EchoException(m,cause);
				break;
			case CRON_ERROR:
				t = new CronException(m,cause);
				break;
			case REGISTRATION_ERROR:
				t = new RegistrationException(m,cause);
				break;
			case SERVER_ERROR:
				t = new ServerException(m,cause);
				break;
			case ACL_ERROR:
				t = new ACLException(m,cause);
				break;
			case NATIVE_ERROR:
				t = new NativeException(m,  cause);
				break;
			case VOLUME_NOT_FOUND_ERROR:
				t = new VolumeNotFoundException(m, cause);
				break;
			case LICENSE_ERROR:
				t = new LicenseFeatureExceededException(m, cause);
				break;
			default:
				t = super.createThrowable(code, m, cause);	
		}
		return t;
	}
  @Override
  public int getErrorCode(Class clazz)
  {
	// Matching uses exact class equality, so a subclass of a listed exception is not matched here
	// and falls to the base mapper. Since the listed classes are all different, the order of these
	// checks does not change any result.
	if( clazz.equals( EchoException.class) ) return ECHO_ERROR;
	if( clazz.equals( OMNotFoundException.class )) return OM_NOT_FOUND_ERROR;
	if( clazz.equals( OMException.class)) return OM_ERROR;
	if( clazz.equals( CronException.class)) return CRON_ERROR;
	if( clazz.equals( RegistrationException.class)) return REGISTRATION_ERROR;
	if( clazz.equals( ACLException.class)) return ACL_ERROR;
	if( clazz.equals( ServerException.class)) return SERVER_ERROR;
	if( clazz.equals( NativeException.class)) return NATIVE_ERROR;
	if( clazz.equals( VolumeNotFoundException.class)) return VOLUME_NOT_FOUND_ERROR;
	if( clazz.equals( LicenseFeatureExceededException.class)) return LICENSE_ERROR;
	
	return super.getErrorCode(clazz);
 }

}
