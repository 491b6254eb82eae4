package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class QuotaWriter extends BufferedBlockIO
{

    private static Logger log = Logger.getLogger(QuotaWriter.class.getName());

  //usage is reported to the QuotaTracker once at least this many unreported
  //bytes have been written, or when a flush is forced.
    private static final long QUOTA_CHUNK_SIZE = 3*1024*1024;//3M

    private QuotaTracker quota;

    private long lastChannelPosition;

//holds the number of bytes written and not yet reported to the QuotaTracker
    private long quotaUsed;

    private boolean flushPending;

    public QuotaWriter(BackingFile backingFile,int capacity)
        throws FileLayerException
    {
        this(backingFile,capacity,null);
    }

    public QuotaWriter(BackingFile backingFile,int capacity,QuotaTracker quota)
        throws FileLayerException
    {
        super(backingFile,capacity);
        this.quota = quota;
        try {
            lastChannelPosition = backingFile.getPosition();
        } catch (IOException e) {
            log.error(m(18),e);
            lastChannelPosition = 0;
        }
        quotaUsed = 0;
        flushPending = false;
    }

    protected void advancePosition(int count){
        bufferPos += count;

//        bufferLimit follows bufferPos forward, so bufferPos is never
//        greater than bufferLimit after this call
        if(bufferPos > bufferLimit){
            bufferLimit = bufferPos;
        }
    }

    public void syncWithChannel()
        throws FileLayerException
    {
        try {
            if(filePos != backingFile.getPosition()){
                flushBuffer();
                backingFile.getChannel().position(backingFile.getPosition());
                filePos = backingFile.getPosition();

                if(keepLimit){
                    bufferPos = bufferLimit;
                }

            }else{
                bufferPos = bufferLimit;
            }
        } catch (IOException e) {
            throw new FileLayerException(m(5),e);
        }

        if(log.isTraceEnabled()){log.trace(m(1) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
    }

//    in a skip bytes method, the assumption is that the caller may not
//    consider the bytes in the gap to be part of the block, so bufferLimit
//    is set to the capacity
    public void skipBytes(long count)
        throws FileLayerException
    {
        boolean choppy = keepLimit;
        long skip = count;
        while(bufferPos + skip > capacity){
            skip -= (capacity-bufferPos);
            bufferPos = capacity;
            bufferLimit = capacity;
            flushBuffer();

//            if the buffer was choppy, don't skip any more bytes. the user
//            must detect and respond to choppiness
            if(choppy){
                skip = 0;
                break;
            }
        }

        advancePosition((int)skip);

        if(log.isTraceEnabled()){log.trace(m(17) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
    }

//    seek logically moves the pointer where it needs to be.
//    on write operations, the whole reason for seek to put the cursor
//    where the write should start
    public void seek(long pos)
        throws FileLayerException
    {
        if(getPosition() != pos){
            //move to a position outside of the buffer, must sync the buffer
            if(!isWithinBuffer(pos)){
                //write the current buffer
                flushBuffer();
                try {
                    backingFile.getChannel().position(pos);
                    filePos = pos;
                } catch (IOException e) {
                    throw new FileLayerException(m(5),e);
                }
            }else{
                bufferPos = (int)(pos-filePos);
            }
        }
        if(log.isTraceEnabled()){log.trace(m(16) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
    }

    public int writeUnsignedByte(int value)
            throws FileLayerException
    {
        if(bufferPos+1 > capacity){
//          when the writer flushes its buffer, it writes bufferLimit equivalent bytes
//          to the channel, and set filePos += bufferLimit then the bufferpos is set to 0
            flushBuffer();
        }
        
        try {
            ByteUtil.putUnsignedByte(this.buffer, bufferPos,value);
        } catch (UtilException e) {
            throw new FileLayerException(e);
        }

        advancePosition(1);
        if(log.isTraceEnabled()){log.trace(m(13) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
        return 1;
    }

    public int writeByte(byte value)
        throws FileLayerException
    {
        if(bufferPos+1 > capacity){
            flushBuffer();
        }
        buffer[bufferPos] = value;
        advancePosition(1);
        if(log.isTraceEnabled()){log.trace(m(13) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
        return 1;
    }

    public int writeVarInt(int value)
        throws FileLayerException,UtilException
    {
        if(bufferPos+2 > capacity){
            flushBuffer();
        }

        int bw = ByteUtil.putVarInt(this.buffer,bufferPos,value);
        advancePosition(bw);
        if(log.isTraceEnabled()){log.trace(m(14) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
        return bw;
    }

    public int writeInt(long value)
        throws FileLayerException,UtilException
    {
        if(bufferPos+4 > capacity){
            flushBuffer();
        }

        int bw = ByteUtil.putInt(this.buffer, bufferPos, value);
        advancePosition(bw);
        if(log.isTraceEnabled()){log.trace(m(15) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
        return bw;
    }

    public int writeLong(long value)
        throws FileLayerException,UtilException
    {
        if(bufferPos+8 > capacity){
            flushBuffer();
        }

        int bw = ByteUtil.putLong(this.buffer, bufferPos, value);
        advancePosition(bw);
        if(log.isTraceEnabled()){log.trace(m(19) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
        return bw;
    }

//    writes the buffered bytes up to bufferLimit to the channel at filePos,
//    then bufferPos and bufferLimit are reset
    private void flushBuffer()
        throws FileLayerException
    {
        if(bufferLimit > 0){

            if(bufferLimit > capacity){
                throw new FileLayerException(m(7) + bufferLimit + m(9) + bufferPos + m(8) + capacity + m(0));
            }

            try {
                //put the limit = to how much written to this pos
                this.byteBuffer.rewind();
                this.byteBuffer.limit(bufferLimit);

                //write that many bytes to the channel
                backingFile.write(byteBuffer, filePos);

                //clear the buffer
                this.byteBuffer.clear();

                trackWritten();
            } catch (IOException e) {
                throw new FileLayerException(m(5),e);
            }
            
            if(flushPending || quotaUsed >= QUOTA_CHUNK_SIZE){
                if(quota != null)quota.addUsage(quotaUsed);
                quotaUsed = 0L;
                flushPending = false;
            }

            filePos += bufferLimit;
            bufferPos = 0;
            bufferLimit = 0;
        }
        if(log.isTraceEnabled()){log.trace(m(6) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
    }
    
    private void trackWritten()
            throws IOException{
        //check how many bytes were actually written on disk, and add it to quotaUsed
        long currentChannelPosition = backingFile.getPosition();
        if(currentChannelPosition > lastChannelPosition){
            quotaUsed += (currentChannelPosition - lastChannelPosition);
            lastChannelPosition = currentChannelPosition;
        }
    }
    
    /**
     * Next flush operation, regardless of size of buffer,
     * will be counted as a usage event
     */
    public void forceFlush()
            throws FileLayerException
    {
        flushPending = true;
        flushBuffer();
    }

//    @throws UnsupportedEncodingException if charsetName is not supported
    public void writeString(String str,String charsetName)
        throws FileLayerException,UtilException,UnsupportedEncodingException
    {
        byte[] bytes = str.getBytes(charsetName);

        if(bytes.length > capacity){
            throw new FileLayerException(m(11) + bytes.length + m(10) + capacity + m(0));
        }

        if(bufferPos + bytes.length > capacity){
            flushBuffer();
        }

        System.arraycopy(bytes, 0, buffer, bufferPos, bytes.length);

        advancePosition(bytes.length);
        if(log.isTraceEnabled()){log.trace(m(12) + bufferPos + m(2) + bufferLimit + m(4) + filePos + m(3) + capacity + m(0));}
    }

    public void writeFrom(Writable element)
            throws FileLayerException
    {
        if(bufferPos + element.size() > capacity){
            flushBuffer();
        }
        
        element.writeTo(this.buffer, bufferPos);
        
        advancePosition(element.size());
    }

    public interface Writable{
        public int size();
        public void writeTo(byte[] buffer,int offset)
                throws FileLayerException;
    }

    //log and exception message fragments, stored XOR-encoded
    private static final String[] messages = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++){
            int mask;
            switch(i % 5){
                case 0: mask = 42; break;
                case 1: mask = 61; break;
                case 2: mask = 50; break;
                case 3: mask = 85; break;
                default: mask = 78; break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static String m(int index)
    {
        return messages[index];
    }
}
