package com.dalralin.backup.server.filelayer.blockstore;

/**
 * The encryption of a block store.
 */
public enum EncryptionType
{
	NONE,
	BLOWFISH
}
