/*
 * Authenticates XML-RPC callers against stored user accounts and accepts only a super user whose
 * account authorizes the given password. The user name is looked up through the peer client for
 * users. Each lookup failure becomes an XML-RPC exception built by RpcExceptions from the caught
 * exception's class and a message prefixed from this class's own string table, which is separate
 * from the parent's.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.xmlrpc.RpcExceptions;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class SuperUserAuthenticator extends ConstantCredentialsAuthenticator{
	private static Logger logger = Logger.getLogger(SuperUserAuthenticator.class.getName());
	
	@Override
	public boolean checkCredentials(String user, String password)
			throws XmlRpcException
	{
		try {
			// The lookup runs on every call. Nothing is cached, so a changed password or
			// super-user flag takes effect immediately.
			User u = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(user);
			// Because && short-circuits, authorize runs only when the account is a super user.
			return u.isSuperUser() && u.authorize(password);
		} catch (OMException e) {
			String m = e.getMessage();
			// A null message is replaced by an empty string so the prefixed text never ends in the
			// word null.
			m = m == null?"":m;
			
			throw RpcExceptions.createException(e.getClass(), strings[3] + m, e);
		} catch (OMNotFoundException e) {
			// For a missing account, the message places the requested user name between two table
			// entries instead of using the exception's own message.
			throw RpcExceptions.createException(e.getClass(), strings[1] + user  + strings[0], e);
		} catch (ServerException e) {
			String m = e.getMessage();
			m = m == null?"":m;
			
			throw RpcExceptions.createException(e.getClass(), strings[2] + m, e);
		}	
	}
	
	// XOR-decoded string table
	private static final String[] strings; static { String[] parts = new String[4]; String[] target = parts; int index = 0; String input = ""; int state = -1; while (true) { String value = buildString(input.toCharArray()); switch (state) { case 0: target[index] = value; target = parts; index = 2; input = ""; state = 1; continue; case 1: target[index] = value; target = parts; index = 3; input = ""; state = 2; continue; case 2: target[index] = value; strings = parts; break; default: target[index] = value; target = parts; index = 1; input = ""; state = 0; continue; } break; } } 
/**
 * Uses the same in-place XOR mechanism as the parent class, but with its own five-key cycle.
 */
private static String buildString(char[] chars) { int length = chars.length; if (length == 0) return "";
for ( int index = 0; ; index++ ) {
int key;
switch ( index % 5 ) {
case 0: key = 15; break;
case 1: key = 41; break;
case 2: key = 100; break;
case 3: key = 29; break;
default: key = 5; }
chars[index] = (char) (chars[index] ^ key);
if ( length <= index + 1 ) {
return new String(chars).intern();
}
} } 

}
