/*
 * Handles a browser option that fetches every host visible to the current user and puts the result
 * into the shared attributes. process calls init, which runs the superclass init and then sets
 * basePath to defaultValue, and then runs loadHosts and validateParameters. A
 * WebDisplayErrorException from any of these steps ends the request quietly. Host records are then
 * fetched through the peer client factory in one call. An OMNotFoundException is stored as a false
 * flag, while an OMException is rethrown as a WebException.
 */
package com.dalralin.backup.server.web.browser;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import org.apache.log4j.Logger;

public class HostListOption extends BrowserOption {
	private static Logger	log	= Logger.getLogger(HostListOption.class.getName());
	public static final  String displayName;
	public static final  String defaultValue;
	/**
	 * Used by process: index 0 is the attribute key for the host records, 1 is the message of the
	 * WebException, and 2 is the attribute key for the found flag.
	 */
	private static final String[] strings;
				 
	// Decodes the string constants
	static {
		// Each constant is built the same way: every character is XORed with one of five keys,
		// picked by its position modulo 5, and the result is interned.
		strings = new String[3];
		char[] string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++) {
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						// The key repeats every five characters: positions 0 to 3 have their own
						// case and position 4 falls to default.
						switch (keyIndex % 5) {
							default:
								key = '\u006D';
								break;
							case 0:
								key = '\u001B';
								break;
							case 1:
								key = 12;
								break;
							case 2:
								key = '\u0031';
								break;
							case 3:
								key = '\u0064';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		displayName = new String(string1).intern();
		
		string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++) {
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5) {
							default:
								key = '\u006D';
								break;
							case 0:
								key = '\u001B';
								break;
							case 1:
								key = 12;
								break;
							case 2:
								key = '\u0031';
								break;
							case 3:
								key = '\u0064';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		defaultValue = new String(string1).intern();
		
		string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++) {
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5) {
							default:
								key = '\u006D';
								break;
							case 0:
								key = '\u001B';
								break;
							case 1:
								key = 12;
								break;
							case 2:
								key = '\u0031';
								break;
							case 3:
								key = '\u0064';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		strings[0] = new String(string1).intern();
		
		string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++) {
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5) {
							default:
								key = '\u006D';
								break;
							case 0:
								key = '\u001B';
								break;
							case 1:
								key = 12;
								break;
							case 2:
								key = '\u0031';
								break;
							case 3:
								key = '\u0064';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		strings[1] = new String(string1).intern();
		
		string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++) {
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5) {
							default:
								key = '\u006D';
								break;
							case 0:
								key = '\u001B';
								break;
							case 1:
								key = 12;
								break;
							case 2:
								key = '\u0031';
								break;
							case 3:
								key = '\u0064';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		strings[2] = new String(string1).intern();
	}
 
	
	public String getName() {
		return displayName;
	}
	
	public String getBasePath() {
		return basePath;
	}
 
	
	public void recycle() throws Exception {
		super.recycle();
	}
 
	public void init(WebContext context) throws WebException, InvalidUserException {
		super.init(context);
		// Runs after super.init, so it replaces any value the superclass set there, and
		// getBasePath returns defaultValue once init has run.
		basePath = defaultValue;
	}
	
	
	protected void loadHosts() throws WebDisplayErrorException  {
		// process depends on these calls throwing WebDisplayErrorException to stop before any host
		// lookup is made.
		requireHost(true);
		checkRequest();
	}
	
	protected boolean isMultiValued() {
		 return true;
	}
	
	public void process(WebContext context) throws WebException, InvalidUserException {
		// Starts as true, so only OMNotFoundException clears it; an OMException leaves by a throw
		// instead.
		boolean hostsFound = true;
		init(context);
		Records hosts = null;

		try {
			// If either check throws WebDisplayErrorException, process returns without putting
			// attributes or setting the context flags, so those keep their earlier values.
			loadHosts();
			
			validateParameters();    
		} catch (WebDisplayErrorException e) {
			return;
		}

		try {
			
			// Offset 0 with a limit of Integer.MAX_VALUE asks for all of the user's hosts in one
			// request instead of paging.
			hosts = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(currentUser, 0, Integer.MAX_VALUE);	
			
		} catch (OMException e) {
			throw new WebException(strings[1], e);
		} catch (OMNotFoundException e) {
			hostsFound = false;
		}

		// When no host was found, hosts is still null, so null is passed as the records value
		// together with a false flag.
		attributes.put(strings[2], new Boolean(hostsFound));
		attributes.put(strings[0], hosts);
		
		// Only reached on the success path; the early return and the thrown WebException both
		// leave these flags unset.
		context.setNoError(true);
		context.setProceed(true);
	}
}
