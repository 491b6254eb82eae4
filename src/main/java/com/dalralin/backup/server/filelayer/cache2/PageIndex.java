/*
 * Holds a bitmap as an array of 64-bit words and keeps a running count of set bits per word, so a
 * rank query costs one masked word count plus one array lookup. Words are filled in ascending
 * order through applyBytes and applyWord, which update the running counts as they go. The index is
 * stored as a three-field header, a magic value, the words, another magic value and then the
 * counts. It can be read back from a byte array or from a BackingFile through an InodeDataReader,
 * and writeTo produces the same layout.
 */
package com.dalralin.backup.server.filelayer.cache2;

import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.InodeDataReader;
import com.dalralin.backup.server.filelayer.io.QuotaWriter;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class PageIndex extends BlockBitmap {

	private static Logger logger = Logger.getLogger(PageIndex.class.getName());
    private static final int BUFFER_SIZE = 0x1000;
    private static final int CHUNK_SIZE = 0x1000;
    private static final long MAGIC_HEADER = 0xf3edf3edL;
    private static final long MAGIC_COUNTS = 0xf3ede2f3L;
    private static final long MAGIC_OFFSETS = 0xf3ede2e3L;
    private static final int LONG_SIZE = 8;
    private static final int INT_SIZE = 4;

    private static final int INT_SIZE_B = 4;
    private static final int INT_SIZE_C = 4;
    private static final int LONG_SIZE_B = 8;
    /**
     * Three 4-byte header fields: the header magic, the word count and the count-array length.
     */
    private static final int HEADER_SIZE = 0xc;
    private static final int PREFIX_SIZE = HEADER_SIZE + INT_SIZE_B;

    /**
     * Equal to Integer.MAX_VALUE; the bit-length constructor rejects anything above it as well as
     * negative lengths.
     */
    public static final int MAX_BLOCKS = 0x7fffffff;

    private int cachedPage;    

    /**
     * Index of the last word given to applyWord; applyWord rejects any lower index, so words must
     * arrive in non-decreasing order.
     */
    private int currentPage;
    private int byteSize;
    
    private static final int TABLE_SIZE = 1 << 16;
    /**
     * Has 65536 entries, one per 16-bit value, and is filled once by the static initializer before
     * any popCount call.
     */
    private static int[] BIT_COUNTS;
    /**
     * Entry k holds the number of set bits in words 0 through k, which is what rankOf adds for the
     * words before the queried one.
     */
    private int[] cumulativeCounts;

    /**
     * Parses the serialized layout starting at offset in buf, checking each of the three magic
     * values in order before reading the section that follows it.
     */
    public PageIndex(byte[] buf, int offset) throws FileLayerException {
    	int pos = offset;
    	
		try{
			FileLayer.verifyMagic(MAGIC_HEADER, ByteUtil.readUnsignedInt(buf, pos));
			// The word count and count-array length are read as fixed offsets from the start, not
			// from pos.
			int pageLen = (int) ByteUtil.readUnsignedInt(buf, offset + 4);
			int countLen = (int) ByteUtil.readUnsignedInt(buf, offset + 8);
			pos = offset + HEADER_SIZE;
			
			FileLayer.verifyMagic(MAGIC_COUNTS, ByteUtil.readUnsignedInt(buf, pos));
			pos += INT_SIZE;
			
			// The byte size is derived from the word count alone, even though the stored
			// count-array length may differ from it.
			byteSize = computeByteSize(pageLen);
			
			long[] pages = new long[pageLen];
	        cumulativeCounts = new int[countLen];
	        int i;
	        for (i = 0; i < pageLen; i++) {
	            pages[i] = ByteUtil.readLong(buf, pos);
	            pos += LONG_SIZE;
	        }

			FileLayer.verifyMagic(MAGIC_OFFSETS, ByteUtil.readUnsignedInt(buf, pos));
			pos += INT_SIZE;
			
	        for (i = 0; i < countLen; i++) {
	            cumulativeCounts[i] = (int) ByteUtil.readUnsignedInt(buf, pos);
	            pos += INT_SIZE;
	        }
			
			// Words are installed only after both sections parsed, so a magic mismatch leaves
			// this.words unassigned.
			this.words = pages;
		}catch(UtilException ue){
			throw new FileLayerException(strings[0], ue);
		}
    }
    
    public PageIndex(BackingFile file, long offset) throws FileLayerException {
    	loadViaInodeReader(file, offset);
    }
    
    /**
     * Reads the same layout as the byte-array constructor, but it reads straight from the file:
     * small header fields are read one at a time and the two arrays go through a 4096-byte
     * read-ahead buffer.
     */
    private void loadFromBackingFile(BackingFile file, long offset)
			throws FileLayerException {
		int pos = 0;
		byte[] wordBuf = new byte[INT_SIZE];
		Arrays.fill(wordBuf, (byte) 0);
		ByteBuffer pageBuf = ByteBuffer.wrap(wordBuf);
		
		byte[] longBuf = new byte[LONG_SIZE];
		Arrays.fill(longBuf, (byte) 0);
		ByteBuffer longBBuf = ByteBuffer.wrap(longBuf);
        				
		// Read-ahead buffer
		byte[] mcBuf = new byte[4096];
		Arrays.fill(mcBuf, (byte) 0);
		ByteBuffer mcbBuf = ByteBuffer.wrap(mcBuf);
		
		int bufPos = 0;
		long filePos = offset;
		try {
			
			file.read(pageBuf, offset);
			FileLayer.verifyMagic(MAGIC_HEADER, ByteUtil.readUnsignedInt(wordBuf, 0));
			
			file.read(pageBuf, offset + 4);
			int pageLen = (int) ByteUtil.readUnsignedInt(wordBuf, 0);
			
			file.read(pageBuf, offset + 8);
			int countLen = (int) ByteUtil.readUnsignedInt(wordBuf, 0);
			
			file.read(pageBuf, offset + HEADER_SIZE);
			FileLayer.verifyMagic(MAGIC_COUNTS, ByteUtil.readUnsignedInt(wordBuf, 0));
			
			filePos = offset + HEADER_SIZE + INT_SIZE;
			
			byteSize = computeByteSize(pageLen);
			
			long[] pages = new long[pageLen];
			cumulativeCounts = new int[countLen];
			
			// Starting bufPos at the buffer length forces a fill before the first value. Because
			// 4096 is a multiple of both 8 and 4, a value never straddles two fills, for example
			// 512 longs per fill.
			bufPos = mcBuf.length;
	        for (int i = 0; i < pageLen; i++) {
	        	if(LONG_SIZE  + bufPos > mcBuf.length){
	        		file.read(mcbBuf, filePos);	
	        		bufPos = 0;
	        	}
	        	pages[i] = ByteUtil.readLong(mcBuf, bufPos);
	        	bufPos += LONG_SIZE;
				filePos += LONG_SIZE;
	        }
	        
	        // filePos now points just past the last word, where the offsets magic sits.
	        file.read(pageBuf, filePos);
			FileLayer.verifyMagic(MAGIC_OFFSETS, ByteUtil.readUnsignedInt(wordBuf, 0));
			
			filePos += INT_SIZE;
			Arrays.fill(mcBuf, (byte) 0);
			bufPos = mcBuf.length;
	        for (int i = 0; i < countLen; i++) {
	        	if(INT_SIZE  + bufPos > mcBuf.length){
	        		if( file.read(mcbBuf, filePos) == -1){
	        			throw new FileLayerException(strings[11]);
	        		}
	        		bufPos  = 0;
	        	}
	        	cumulativeCounts[i] = (int) ByteUtil.readUnsignedInt(mcBuf,bufPos);
	        	bufPos += INT_SIZE;
				filePos += INT_SIZE;
	        }

			this.words = pages;
		} catch (UtilException e) {
			throw new FileLayerException(strings[0], e);
		} catch (IOException e) {
			throw new FileLayerException(strings[0], e);
		}
	}
    /**
     * Uses a sequential reader with a 0x1000 buffer, so the reads must follow the exact field
     * order that writeTo emits.
     */
    private void loadViaInodeReader(BackingFile file, long offset)
			throws FileLayerException {
		InodeDataReader reader = new InodeDataReader(file, 0x1000);
		try {
			reader.seek(offset);
			FileLayer.verifyMagic(MAGIC_HEADER, reader.readUnsignedInt());
			int pageLen = (int) reader.readUnsignedInt();// byte[4]
			int countLen = (int) reader.readUnsignedInt();// byte[4]
			FileLayer.verifyMagic(MAGIC_COUNTS, reader.readUnsignedInt());
			
			byteSize = computeByteSize(pageLen);
			long pages[] = new long[pageLen];
			for (int i = 0; i < pageLen; i++) {
				pages[i] = reader.readLong();
			}
			FileLayer.verifyMagic(MAGIC_OFFSETS, reader.readUnsignedInt());
			cumulativeCounts = new int[countLen];
			for (int i = 0; i < countLen; i++) {
				cumulativeCounts[i] = (int) reader.readUnsignedInt();
			}
			this.words = pages;
		} catch (UtilException e) {
			throw new FileLayerException(strings[0], e);
		}
	}
    
    /**
     * Builds an empty index for bitLen bits; words are allocated by the superclass and the running
     * counts start at zero, one per word.
     */
    public PageIndex(int bitLen) throws UtilException {
        super(bitLen);
        // This check runs after super(bitLen), so the superclass sees an out-of-range length
        // first.
        if ((bitLen > MAX_BLOCKS) || (bitLen < 0))
            throw new UtilException(strings[1] + bitLen + strings[2]);

        cachedPage = -1;
        currentPage = 0;

        cumulativeCounts = new int[words.length];
        Arrays.fill(cumulativeCounts, 0);
        byteSize = computeByteSize(words.length);
    }

    /**
     * Packs bytes of w little-endian into words and applies each one, returning the total set
     * bits. bitLength acts as a byte count here: for 10, wordLen is (8+10-1)/8 = 2, word 0 takes
     * bytes 0 to 7 and word 1 takes bytes 8 and 9.
     */
    public int applyBytes(byte[] w, int bitLength) throws FileLayerException {
        int wordLen = (LONG_SIZE + bitLength - 1) / LONG_SIZE;
        int acc = 0;
        for (int i = 0; i < wordLen; i++) {
            long word = 0;
            // The bound on i*8+j stops the last word from reading past bitLength bytes; its
            // missing high bytes stay zero.
            for (int j = 0; (j < LONG_SIZE) && ((i * LONG_SIZE) + j < bitLength); j++)
                word |= (w[((i * LONG_SIZE) + j)] & 0xffL) << (8 * j);
            acc += applyWord(i, word);
        }

        return acc;
    }

    /**
     * Counts the set bits before bit i: the low six bits of i pick the position within the word,
     * and the cumulative count of all earlier words is added.
     */
    public int rankOf(long i) throws FileLayerException {
        long mask = i & 0x3fL;
        {
            int pagePtr = wordIndex(i);
            if (pagePtr >= words.length) {
                throw new FileLayerException(strings[5]);
            }
            // Keeps only the bits below the position. For a position of 5 the mask is 0x1f, and
            // for a position of 0 it is zero, so only earlier words count.
            long page = words[pagePtr] & ~(-1L << (int) mask);
            if (pagePtr > 0) {
                return popCount(page) + cumulativeCounts[(pagePtr - 1)];
            }
            return popCount(page);
        }
    }

    /**
     * Stores word at index, adds its popcount to the running total and returns that popcount;
     * applying the same index twice adds both counts.
     */
    private int applyWord(int index, long word) throws FileLayerException {
        if (index >= words.length)
            throw new FileLayerException(strings[8] + index + strings[10] + (words.length) + strings[9]);
        if (currentPage != index) {
            if (index < currentPage) {
                throw new FileLayerException(strings[6] + index + strings[7] + currentPage + strings[2]);
            }
            // When moving forward, the new entry starts from the previous running total. On a jump
            // of more than one word, only the entry just before index also gets that total, for
            // example going from 0 to 3 sets entries 2 and 3 but leaves entry 1 unchanged.
            cumulativeCounts[index] = cumulativeCounts[currentPage];
            if (currentPage + 1 != index) {
                cumulativeCounts[(index - 1)] = cumulativeCounts[currentPage];
            }
            currentPage = index;
        }
        int bits = popCount(word);
        cumulativeCounts[index] += bits;
        words[index] = word;
        return bits;
    }
    
    /**
     * Writes the layout read by the constructors; words.length is written as both lengths, so a
     * reload expects a count array of the same size as the words.
     */
    public void writeTo(BackingFile file, long offset) throws FileLayerException {
    	QuotaWriter inodeWriter = new QuotaWriter(file, 0x1000, null);
    	try {
    		inodeWriter.seek(offset);
        	inodeWriter.writeInt(MAGIC_HEADER);
        	inodeWriter.writeInt(words.length);
        	inodeWriter.writeInt(words.length);
        	inodeWriter.writeInt(MAGIC_COUNTS);
			for (long l : words){
				inodeWriter.writeLong(l);
				if(logger.isTraceEnabled()){
					logger.trace(strings[4] + l + strings[2]);
				}
			}
			inodeWriter.writeInt(MAGIC_OFFSETS);
			for(int i : cumulativeCounts){
				inodeWriter.writeInt(i);
			}
			// Pushes the writer's buffered bytes to the file before returning; both failure types
			// are wrapped in the same message.
			inodeWriter.forceFlush();
		} catch (UtilException e) {
			throw new FileLayerException(strings[3], e);
		}catch (FileLayerException e) {
			throw new FileLayerException(strings[3], e);
		}
    }

    public int getByteSize() {
        return byteSize;
    }

    /**
     * Gives 20 + 12 per word: 16 bytes of header and counts magic, 8 bytes per word, a 4-byte
     * offsets magic, and 4 bytes per count. Two words give 44.
     */
    private static int computeByteSize(int pagesLen) {
        return(HEADER_SIZE + INT_SIZE_B + LONG_SIZE_B * pagesLen + INT_SIZE_C + INT_SIZE_C * pagesLen);
    }
    
	 public static int sizeFor(int bitCount){
    	// Subtraction binds tighter than the shift, so this is ceil(bitCount/64): 64 gives 1 word,
    	// 65 gives 2 words, and 0 gives 0 words, which is 20 bytes.
    	int wordCount = (bitCount - 1 >> 6) + 1;
    	return computeByteSize(wordCount);
    }
    
    /**
     * Counts bits by shifting right; it is only called with 0 to 65535, where the signed shift
     * reaches zero.
     */
    private static int bitCount(int x) {
        int count = 0;
        while (x != 0) {
            count += x & 1;
            x >>= 1;
        }
        return(count);
    }

    // Lookup table of set-bit counts for every 16-bit value
    private static void initBitCounts() {
        int i;

        for (i = 0; i < TABLE_SIZE; i++)
            BIT_COUNTS[i] = bitCount(i);
    }
    
    /**
     * Sums the table entries for the four 16-bit slices of x; for 0xFFFF only the lowest slice is
     * nonzero, giving 16.
     */
    private int popCount(long x) {
        return(BIT_COUNTS[((int)(x & 0xffff))] + BIT_COUNTS[((int)((x >> 16) & 0xffff))] + BIT_COUNTS[((int)((x >> 32) & 0xffff))] + BIT_COUNTS[((int)((x >> 48) & 0xffff))]);
    }
    private static final String[] strings;
    static {
		// Fills the twelve-entry strings table used for exception and log messages, assigning each
		// entry in turn, and only then builds BIT_COUNTS.
		String[] decrypted_strings = new String[12];
		String encryption_key;
		char[] decryption_buffer;
		char cur;
		int i, j, k;
		k = 0;
		j = -1;
		i = 0;
		encryption_key = "";
		decrypt: while (true) {
		  decryption_buffer = encryption_key.toCharArray();
		  
		  for (i = 0; i < decryption_buffer.length; ++i) {
		    cur = decryption_buffer[i];
		    switch (i % 5) {
		      case 0:
		        cur ^= 0x3f;
		        break;
		      case 1:
		        cur ^= 0x5b;
		        break;
		      case 2:
		        cur ^= 0x6a;
		        break;
		      case 3:
		        cur ^= 0x5b;
		        break;
		      default:
		        cur ^= 0x31;
		        break;
		    }
		    decryption_buffer[i] = cur;
		  }
		  encryption_key = new String(decryption_buffer).intern();
		  
		  switch (j) {
		    case 0:
		      decrypted_strings[k] = encryption_key;
		      k = 2;
		      encryption_key = "";
		      j = 1;
		      break;
		    case 1:
		      decrypted_strings[k] = encryption_key;
		      k = 3;
		      encryption_key = "";
		      j = 2;
		      break;
		    case 2:
		      decrypted_strings[k] = encryption_key;
		      k = 4;
		      encryption_key = "";
		      j = 3;
		      break;
		    case 3:
		      decrypted_strings[k] = encryption_key;
		      k = 5;
		      encryption_key = "";
		      j = 4;
		      break;
		    case 4:
		      decrypted_strings[k] = encryption_key;
		      k = 6;
		      encryption_key = "";
		      j = 5;
		      break;
		    case 5:
		      decrypted_strings[k] = encryption_key;
		      k = 7;
		      encryption_key = "";
		      j = 6;
		      break;
		    case 6:
		      decrypted_strings[k] = encryption_key;
		      k = 8;
		      encryption_key = "";
		      j = 7;
		      break;
		    case 7:
		      decrypted_strings[k] = encryption_key;
		      k = 9;
		      encryption_key = "";
		      j = 8;
		      break;
		    case 8:
		      decrypted_strings[k] = encryption_key;
		      k = 10;
		      encryption_key = "";
		      j = 9;
		      break;
		    case 9:
		      decrypted_strings[k] = encryption_key;
		      k = 11;
		      encryption_key = "";
		      j = 10;
		      break;
		    case 10:
		      decrypted_strings[k] = encryption_key;
		      strings = decrypted_strings;
		      break decrypt;
		      
		      default:
		      decrypted_strings[k] = encryption_key;
		      k = 1;
		      encryption_key = "";
		      j = 0;
		      break;
		  }
		}
		// This must run before any rankOf or applyWord call, because popCount indexes this table
		// directly.
		BIT_COUNTS = new int[TABLE_SIZE];
		initBitCounts();
		}
    
    
}
