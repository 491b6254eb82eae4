/*
 * Holds what one stored block needs for decoding: its id, whether it is encrypted and compressed,
 * and its key and IV. The two boolean properties can also be given and read back as one flag word
 * (bit 0x1 encrypted, bit 0x2 compressed). Both constructors go through one validating init step,
 * so every instance has a non-negative id and non-null key and IV.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public class BlockDescriptor {
	/**
	 * Bit values of the packed flag word read by the int constructor and built by getFlags.
	 */
	protected final static int FLAG_ENCRYPTED = 0x1;
	protected final static int FLAG_COMPRESSED = 0x2;

	private long blockId;
	private boolean encrypted;
	private boolean compressed;
	private byte[] key;
	private byte[] iv;

	// string constants are stored XOR-masked and unmasked at class load
	private static final String[] TEXT = { decode(""), decode(""), decode(""), decode("") };

	/**
	 * Unmasks a constant by XOR-ing each character with one of five masks picked by its position
	 * modulo 5. For example, the character at index 7 uses the index-2 mask; the result is
	 * interned.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 30;
				break;
			case 1:
				mask = 55;
				break;
			case 2:
				mask = 93;
				break;
			case 3:
				mask = 105;
				break;
			default:
				mask = 51;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public BlockDescriptor(long blockId, boolean encrypted, boolean compressed, byte[] key, byte[] iv) {

		init(blockId, encrypted, compressed, key, iv);
	}

	/**
	 * Unpacks the flag word bit by bit. For example, flags 3 gives encrypted and compressed, flags
	 * 2 gives only compressed, and other bits are ignored.
	 */
	protected BlockDescriptor(long blockId, int flags, byte[] key, byte[] iv) {
		boolean enc = ((flags & FLAG_ENCRYPTED) != 0) ;
		boolean comp = ((flags & FLAG_COMPRESSED) != 0);

		init(blockId, enc, comp, key, iv);

	}

	private void init(long blockId, boolean encrypted, boolean compressed, byte[] key, byte[] iv) {
		{
			// All checks run before any field is assigned. A negative id gives
			// IllegalArgumentException; a null key or IV gives NullPointerException.
			if (blockId < 0)
				throw new IllegalArgumentException(TEXT[1] + blockId + TEXT[2]);
			else if (key == null)
				throw new NullPointerException(TEXT[3]);
			else if (iv == null)
				throw new NullPointerException(TEXT[0]);
			
			this.blockId = blockId;
			this.encrypted = encrypted;
			this.compressed = compressed;
			// The key and IV arrays are kept by reference, and the getters return the same arrays,
			// so changes made by the caller show through.
			this.key = key;
			this.iv = iv;
		}

	}

	public byte[] getKey() {
		return key;
	}

	public long getBlockId() {
		return blockId;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public byte[] getIv() {
		return iv;
	}
	/**
	 * Inverse of the flag constructor. Encrypted plus compressed gives 0x1 | 0x2 = 3, and neither
	 * gives 0.
	 */
	public int getFlags() {
		int i=0;
		
		if(encrypted)
			i = i | FLAG_ENCRYPTED;
		
		if(compressed)
			i = i | FLAG_COMPRESSED;
		
		return i;
	}
}
