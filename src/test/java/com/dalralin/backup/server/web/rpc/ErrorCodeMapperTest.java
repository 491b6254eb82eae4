package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.keycheck.client.LicenseFeatureExceededException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.web.rpc.registration.RegistrationException;
import com.dalralin.backup.server.web.rpc.test.EchoException;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.web.ACLException;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;

/** ErrorCodeMapper maps each exception class to its fault code and back. */
public class ErrorCodeMapperTest
{
	private final ErrorCodeMapper mapper = new ErrorCodeMapper();

	private void assertRoundTrip(Class type, int code)
	{
		assertEquals(type.getName(), code, mapper.getErrorCode(type));
		Throwable cause = new RuntimeException("cause");
		Throwable t = mapper.createThrowable(code, "message", cause);
		assertSame(type, t.getClass());
		assertEquals("message", t.getMessage());
		assertSame(cause, t.getCause());
	}

	@Test
	public void eachExceptionHasItsCodeAndComesBackFromIt()
	{
		assertRoundTrip(EchoException.class, ErrorCodeMapper.ECHO_ERROR);
		assertRoundTrip(OMNotFoundException.class, ErrorCodeMapper.OM_NOT_FOUND_ERROR);
		assertRoundTrip(OMException.class, ErrorCodeMapper.OM_ERROR);
		assertRoundTrip(CronException.class, ErrorCodeMapper.CRON_ERROR);
		assertRoundTrip(ServerException.class, ErrorCodeMapper.SERVER_ERROR);
		assertRoundTrip(RegistrationException.class, ErrorCodeMapper.REGISTRATION_ERROR);
		assertRoundTrip(ACLException.class, ErrorCodeMapper.ACL_ERROR);
		assertRoundTrip(NativeException.class, ErrorCodeMapper.NATIVE_ERROR);
		assertRoundTrip(VolumeNotFoundException.class, ErrorCodeMapper.VOLUME_NOT_FOUND_ERROR);
		assertRoundTrip(LicenseFeatureExceededException.class, ErrorCodeMapper.LICENSE_ERROR);
	}

	@Test
	public void otherCodesAreLeftToTheBaseMapper()
	{
		assertRoundTrip(KeyException.class, 1);
		assertEquals(0, mapper.getErrorCode(IllegalStateException.class));
		assertTrue(mapper.createThrowable(99, "m", null) instanceof XmlRpcException);
	}
}
