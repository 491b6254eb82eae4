/*
 * Builds HTTPS XML-RPC clients from a server URL, fixed basic-auth credentials, a reply timeout
 * and an SSL socket factory backed by a keystore. Every createClient overload ends in
 * createClientWithTimeout, which gets its settings from createConfigWithTimeout and buildUrl.
 * createSocketFactory and createKeyManagerFactory prepare the TLS side. getClient keeps one shared
 * client for the cluster's configured server address and refreshes its config on later calls. The
 * get…Client helpers wrap clients in RpcHandlerClient with a number; 12 to 15 equal
 * ErrorCodeMapper's OM, cron, server and registration codes.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.web.SslUtil.WrappedSocketFactory;
import com.dalralin.util.xmlrpc.BaseErrorCodeMapper;
import com.dalralin.util.xmlrpc.RpcClient;
import com.dalralin.util.xmlrpc.RpcHandlerClient;
import com.dalralin.util.xmlrpc.RpcHostnameVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;

public class RpcClientFactoryProvider {
	private static Logger logger = Logger.getLogger(RpcClientFactoryProvider.class.getName());
	
	public static final int SECONDS_PER_DAY = 86400;
	private static final boolean SECURE_MODE = true;
	
	/**
	 * Integer.getInteger reads a JVM system property and falls back to 600000 ms (10 minutes) when
	 * the property is missing or not a valid integer.
	 */
	private static final int DEFAULT_TIMEOUT_MS = Integer.getInteger(buildString(toXorChars("")),600000);
	
	/**
	 * Created lazily by getClient and reused afterwards. Only the synchronized methods getClient
	 * and setVerbose touch it, so access is serialized on the class lock.
	 */
	private static RpcClient client = null;
	static { BaseErrorCodeMapper.setInstance(new ErrorCodeMapper()); }
	private static boolean verbose = true;
	/**
	 * Read only on the call that first creates the shared client, so changing it later has no
	 * effect on that client.
	 */
	public static boolean configOverride = false;
	
	/**
	 * Joins table prefixes with host, port and path into one URL string. A malformed result is
	 * rethrown as ServerException, so callers handle a single exception type.
	 */
	public static URL buildUrl(String host,int port,String path,boolean secure) throws ServerException {
		try {
			return new URL( strings[13]+(secure?"":"") + strings[14]+host+""+port+ path);
		} catch (MalformedURLException e) {
			throw new ServerException(strings[15], e);
		}
	}
	
	public static XmlRpcClientConfigImpl createConfig(String host,int port,String path,boolean secure) throws ServerException {
		return createConfigWithTimeout(host,port,path,secure,DEFAULT_TIMEOUT_MS);
	}
	
	/**
	 * Collects the URL, basic-auth credentials, extension support and reply timeout into a new
	 * config object. Each call returns a fresh object, which getClient relies on when it swaps
	 * configs.
	 */
	public static XmlRpcClientConfigImpl createConfigWithTimeout(String host,int port,String path,boolean secure,int replyTimeoutMs) throws ServerException {

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(buildUrl(host, port, path, secure));
		
		if( logger.isDebugEnabled() ) {
			logger.info(strings[1] + config.getServerURL());
		}
		
		config.setBasicUserName(strings[0]);
		config.setBasicPassword(strings[2]);
		
	    config.setEnabledForExtensions(true); // include nil
	    
	    // A negative timeout is clamped to 0; for example, -5 becomes 0, which the Apache XML-RPC
	    // client treats as no reply timeout.
	    if(replyTimeoutMs < 0) {
	    	replyTimeoutMs = 0;
	    }
	    config.setReplyTimeout(replyTimeoutMs);
	    
		return config;
	}
	
	/**
	 * The TrustManager overloads first turn the trust manager into a socket factory using the
	 * default keystore, then delegate to the socket-factory variant.
	 */
	public static RpcClient createClient(String host, int port, String path,
			TrustManager trustManager) throws ServerException {
		return createClientWithTimeout(host,port,path, DEFAULT_TIMEOUT_MS, createSocketFactory(trustManager));
	}

	public static RpcClient createClientWithTimeout(String host, int port, String path, int timeoutMs,
			TrustManager trustManager) throws ServerException {
		return createClientWithTimeout(host,port,path, timeoutMs, createSocketFactory(trustManager));
	}

	public static RpcClient createClient(String host, int port, String path,
			SSLSocketFactory socketFactory) throws ServerException {
		return createClientWithTimeout(host,port,path,DEFAULT_TIMEOUT_MS, socketFactory);
	}
	
	public static RpcClient createClientWithTimeout(String host, int port, String path, int timeoutMs,
			SSLSocketFactory socketFactory) throws ServerException {

		// The secure flag is always SECURE_MODE, whatever the caller wants, so every client built
		// here gets the same URL form.
		XmlRpcClientConfigImpl config = createConfigWithTimeout(host, port, path, SECURE_MODE,timeoutMs);

		RpcClient httpsClient = new RpcClient();
		httpsClient.setConfig(config);
		// The type factory is bound to this client. The HTTPS transport uses the given socket
		// factory, so its key and trust managers decide the TLS handshake.
		httpsClient.setTypeFactory(new RpcTypeFactory(httpsClient));
		httpsClient.setTransportFactory(
		        new XmlRpcSunHttpsTransportFactory(httpsClient, new RpcHostnameVerifier(), socketFactory));

		return httpsClient;
	}

	/**
	 * Looks up the server address in ClusterProperties on every call and throws ServerException if
	 * it is absent. The first call builds the client on port 8083, passing the SslParams object as
	 * its TLS argument. Later calls keep the same client and transport but install a fresh config,
	 * so a changed address takes effect without rebuilding the socket factory.
	 */
	public synchronized static RpcClient getClient() throws ServerException {

		ClusterProperties cluster = ClusterProperties.getInstance();
		String serverAddress = cluster.getProperty(strings[3], null);

		if(serverAddress == null) {
			throw new ServerException(strings[5]);
		}
		
		String path = strings[4];
		if (client == null) {
			SslParams params = new SslParams(4, 2);
			client = createClient(serverAddress, 8083, path,params);
			client.setName(strings[5]);
			if(configOverride){
				client.setConfig(createConfig(serverAddress, 8083, path, SECURE_MODE));
			}
		} else {
			client.setConfig(createConfig(serverAddress, 8083, path, SECURE_MODE));
		}

		// Reapplied on every call so the shared client always reflects the last setVerbose value.
		client.setVerbose(verbose);
		
		return client;
	}

	/**
	 * Stores the flag for clients built later and applies it to the current one. Sharing the class
	 * lock with getClient keeps the two from interleaving.
	 */
	public synchronized static void setVerbose(boolean argVerbose) {
		verbose = argVerbose;
		if (client != null) {
			client.setVerbose(argVerbose);
		}
	}

	/**
	 * Defaults to the keystore file from BaseRpcServer, a table password and the default cipher
	 * setting.
	 */
	public static SSLSocketFactory createSocketFactory(TrustManager trustManager) throws ServerException {
		return createSocketFactory(trustManager, BaseRpcServer.getKeyStoreFile(), strings[2], true);
	}
	
	public static SSLSocketFactory createSocketFactory(TrustManager trustManager, boolean useDefaultCipher) throws ServerException {
		return createSocketFactory(trustManager, BaseRpcServer.getKeyStoreFile(), strings[2], useDefaultCipher);
	}
	
	public static SSLSocketFactory createSocketFactory(TrustManager trustManager, String keyStoreFile, String keyStorePass) throws ServerException {
		return createSocketFactory(trustManager, keyStoreFile, keyStorePass, true);
	}

	public static SSLSocketFactory createSocketFactory(TrustManager trustManager,
			String keyStoreFile, String keyStorePass,boolean useDefaultCipher)
			throws ServerException {
		try {
			SSLContext ctx = SSLContext.getInstance(strings[9]);

			TrustManager[] tms = null;
			
			// A null trustManager leaves tms null, which makes SSLContext.init fall back to the
			// installed default trust managers.
			if(trustManager != null) {
				tms = new TrustManager[]{trustManager};
			}
			
			KeyManagerFactory kmf = createKeyManagerFactory(keyStoreFile, keyStorePass);

			ctx.init(kmf.getKeyManagers(), tms, new SecureRandom());		
			if (logger.isDebugEnabled()) {
				logger.debug(strings[10] + ctx.getServerSessionContext().getSessionTimeout());	
			}
			
			return new WrappedSocketFactory(ctx.getSocketFactory(),useDefaultCipher);
		} catch (Exception e) {
			throw new ServerException(
					strings[11], e);
		}
	}

	public static KeyManagerFactory createKeyManagerFactory()
			throws ServerException {
		return createKeyManagerFactory(BaseRpcServer.getKeyStoreFile(),strings[2]);
	}
	
	/**
	 * The same password both opens the keystore and unlocks its keys in factory.init, so the
	 * keystore and its key entries must share one password.
	 */
	public static KeyManagerFactory createKeyManagerFactory(String keystorePath, String keystorePaassword)
			throws ServerException {
		try {

			KeyManagerFactory factory = KeyManagerFactory
					.getInstance(strings[8]);

			KeyStore keyStore = KeyStore
					.getInstance(strings[7]);

			
			File credentialsFile = new File(keystorePath);
			FileInputStream credentialsStream = new FileInputStream(credentialsFile);
			keyStore.load(credentialsStream, keystorePaassword.toCharArray());


			factory.init(keyStore, keystorePaassword.toCharArray());

			return factory;
		} catch (Exception e) {
			throw new ServerException(
					strings[6], e);
		}
	}

	/**
	 * Wraps the shared client from getClient without a numeric code.
	 */
	public static RpcHandlerClient getDefaultClient() throws ServerException {
		return new RpcHandlerClient(getClient());
	}
	
	/**
	 * A ServerException from getClient is rethrown as OMException, so callers of this method only
	 * handle the OM exception type. The cron and key helpers below do the same with their own
	 * types.
	 */
	public static RpcHandlerClient getOmClient() throws OMException {
		try {
			return new RpcHandlerClient(getClient(),12);
		} catch (ServerException e) {
			throw new OMException(e);
		}
	}

	public static RpcHandlerClient getKeyClient() throws KeyException {
		try {
			return new RpcHandlerClient(getClient(),1);
		} catch (ServerException e) {
			throw new KeyException(e);
		}	
	}
	
	public static RpcHandlerClient getCronClient() throws CronException {
		try {
			return new RpcHandlerClient(getClient(),13);
		} catch (ServerException e) {
			throw new CronException(e);
		}
	}
	
	public static RpcHandlerClient getServerClient() throws ServerException {
		return new RpcHandlerClient(getClient(),14);
	}
	
	/**
	 * Builds a new client on port 8082 on each call instead of reusing the shared one, with
	 * SslParams as its TLS argument and code 15.
	 */
	public static RpcHandlerClient getRegistrationClient(String serverIp) throws ServerException {
		SslParams params = new SslParams(2, 0) ;
		return new RpcHandlerClient(createClient(serverIp, 8082, strings[12],params ),15);
	}
	
	/**
	 * Builds a new client on each call, on the same port and table path as getClient, with an
	 * AuthSession built from the given public key as its TLS argument. getKeyedClient follows
	 * exactly the same steps.
	 */
	public static RpcHandlerClient getSecureClient(String serverIp, PublicKey publicKey) throws ServerException {

		AuthSession auth = new AuthSession(6,publicKey);
		return new RpcHandlerClient(createClient(serverIp, 8083, strings[4], auth),14);
	}
	
	public static RpcHandlerClient getKeyedClient(String serverIp, PublicKey systemPublicKey) throws ServerException {

		AuthSession auth = new AuthSession(6,systemPublicKey);

		return new RpcHandlerClient(createClient(serverIp, 8083, strings[4], auth),14);
	}

	// XOR-decoded string table
	private static final String[] strings; static { String[] parts = new String[16]; String[] target = parts; int index = 0; String input = ""; int state = -1; while (true) { String value = buildString(toXorChars(input)); switch (state) { case 0: target[index] = value; target = parts; index = 2; input = ""; state = 1; continue; case 1: target[index] = value; target = parts; index = 3; input = ""; state = 2; continue; case 2: target[index] = value; target = parts; index = 4; input = ""; state = 3; continue; case 3: target[index] = value; target = parts; index = 5; input = ""; state = 4; continue; case 4: target[index] = value; target = parts; index = 6; input = ""; state = 5; continue; case 5: target[index] = value; target = parts; index = 7; input = ""; state = 6; continue; case 6: target[index] = value; target = parts; index = 8; input = ""; state = 7; continue; case 7: target[index] = value; target = parts; index = 9; input = ""; state = 8; continue; case 8: target[index] = value; target = parts; index = 10; input = ""; state = 9; continue; case 9: target[index] = value; target = parts; index = 11; input = ""; state = 10; continue; case 10: target[index] = value; target = parts; index = 12; input = ""; state = 11; continue; case 11: target[index] = value; target = parts; index = 13; input = ""; state = 12; continue; case 12: target[index] = value; target = parts; index = 14; input = ""; state = 13; continue; case 13: target[index] = value; target = parts; index = 15; input = ""; state = 14; continue; case 14: target[index] = value; strings = parts; break; default: target[index] = value; target = parts; index = 1; input = ""; state = 0; continue; } break; } } 
/**
 * Only a one-char string is pre-XOR-ed with 54; any other length is returned unchanged. Either
 * way, buildString then processes the chars.
 */
private static char[] toXorChars(String input) { char[] chars = input.toCharArray(); if (chars.length == 1) { chars[0] ^= 54; } return chars;
} 
/**
 * The key cycles through five values by index % 5. For example, index 7 gives 7 % 5 = 2, so it
 * uses the third key.
 */
private static String buildString(char[] chars) { int length = chars.length; if (length == 0) return "";
for ( int index = 0; ; index++ ) {
int key;
switch ( index % 5 ) {
case 0: key = 127; break;
case 1: key = 27; break;
case 2: key = 20; break;
case 3: key = 70; break;
default: key = 54; }
chars[index] = (char) (chars[index] ^ key);
if ( length <= index + 1 ) {
return new String(chars).intern();
}
} } 

}
