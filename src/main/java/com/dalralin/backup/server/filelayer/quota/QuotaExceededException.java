/*
 * Raised when a limited resource runs out of quota; the message is a fixed prefix followed by the
 * resource's friendly name.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class QuotaExceededException extends FileLayerException {
	private static final long serialVersionUID = 1L;

	private static final String MESSAGE_PREFIX = decode("");

	public QuotaExceededException( LimitedResource limitedResource) {
		super( msgFromLimitedResource(limitedResource));
	}
	
	/**
	 * Builds the text the constructor passes up, so callers can produce the same message without
	 * throwing; a null resource fails with NullPointerException.
	 */
	public static String msgFromLimitedResource( LimitedResource limitedResource){
		return MESSAGE_PREFIX + limitedResource.getFriendlyName();
	}
	
	// Restores a string constant kept XOR-masked in the class file
	private static String decode( String text){
		char[] chars = text.toCharArray();
		for( int i = 0; i < chars.length; i++){
			int mask;
			switch( i % 5){
				case 0:
					mask = 48;
					break;
				case 1:
					mask = 8;
					break;
				case 2:
					mask = 54;
					break;
				case 3:
					mask = 9;
					break;
				default:
					mask = 126;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
