/*
 * Authenticates XML-RPC callers by comparing the supplied user name and password with fixed
 * entries of a string table that the static initializer fills once, in order from index 0 to 3.
 * checkCredentials compares against entries 0 and 2 and uses entries 1 and 3 as debug log text.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.xmlrpc.CredentialsAuthenticator;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class ConstantCredentialsAuthenticator extends CredentialsAuthenticator
{
	private static Logger logger = Logger.getLogger(ConstantCredentialsAuthenticator.class.getName());

	
	@Override
	public boolean checkCredentials(String user, String password)
			throws XmlRpcException
	{
		if (logger.isDebugEnabled()) {
			logger.debug(strings[1] + user + strings[3] + "****");
		}
		// equals is called on the table entries rather than on the arguments, so a null user or
		// password yields false instead of throwing.
		return (strings[0].equals(user)) && (strings[2].equals(password));
	}

	// XOR-decoded string table
	private static final String[] strings; static { String[] parts = new String[4]; String[] target = parts; int index = 0; String input = ""; int state = -1; while (true) { String value = buildString(input.toCharArray()); switch (state) { case 0: target[index] = value; target = parts; index = 2; input = ""; state = 1; continue; case 1: target[index] = value; target = parts; index = 3; input = ""; state = 2; continue; case 2: target[index] = value; strings = parts; break; default: target[index] = value; target = parts; index = 1; input = ""; state = 0; continue; } break; } } 
/**
 * Rebuilds text in place by XOR-ing each char with a key that repeats every five positions. The
 * empty case returns first because the loop writes index 0 before it checks the length.
 */
private static String buildString(char[] chars) { int length = chars.length; if (length == 0) return "";
for ( int index = 0; ; index++ ) {
int key;
switch ( index % 5 ) {
case 0: key = 75; break;
case 1: key = 112; break;
case 2: key = 72; break;
case 3: key = 43; break;
default: key = 20; }
chars[index] = (char) (chars[index] ^ key);
if ( length <= index + 1 ) {
return new String(chars).intern();
}
} } 

}
