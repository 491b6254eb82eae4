/*
 * Decodes fixed-width integers from byte arrays at a given index, in the byte order set by one
 * shared static flag. Each reader walks the bytes from most to least significant, starting at the
 * first byte for big-endian or at the last byte for little-endian. The signed readers call the
 * unsigned ones and then sign-extend the result.
 */
package com.dalralin.backup.server.fs;

public class ByteCodec {
	/**
	 * Static, so calling setBigEndian on any instance switches the byte order for every caller;
	 * the default false means little-endian.
	 */
	public static boolean bigEndian = false;
	
	public boolean isBigEndian(){
		return bigEndian;
	}
	public void setBigEndian(boolean isBigEndian){
		this.bigEndian=isBigEndian;
	}
	/**
	 * Reads a[index] through a[index+7]; the bytes 01 00 00 00 00 00 00 00 give 1 as little-endian
	 * and 72057594037927936 as big-endian.
	 */
	public static long readLong64(byte[] a, int index) {
		   long value = 0;
		   int indexIncrement;
		   int startingIndex; 
		   if(bigEndian){
			   startingIndex=index+0;
			   indexIncrement = 1;
		   }else{
			   startingIndex=index+7;
			   indexIncrement = -1;
		   }
		   // Masking with 0xFF drops the byte's sign, so byte -1 adds 255 to its slot instead of
		   // setting every higher bit.
		   value += ((long)a[startingIndex] & 0xFF) << 56;
		   startingIndex+=indexIncrement;
		   
		   value += ((long)a[startingIndex] & 0xFF) << 48;
		   startingIndex+=indexIncrement;
		   
		   value += ((long)a[startingIndex] & 0xFF) << 40;
		   startingIndex+=indexIncrement;
		   
		   value += ((long)a[startingIndex] & 0xFF) << 32;
		   startingIndex+=indexIncrement;
		   
		   value += ((long)a[startingIndex] & 0xFF) << 24;
		   startingIndex+=indexIncrement;
		   
		   value += ((long)a[startingIndex] & 0xFF) << 16;
		   startingIndex+=indexIncrement;
		   
		   value += ((long)a[startingIndex] & 0XFF) << 8;
		   startingIndex+=indexIncrement;
		   
		   value += ((long)a[startingIndex] & 0xFF) << 0;
		   return value;
		}
	public static long readLong(byte[] a,int index){

		   return ByteCodec.readLong64(a,index);
	
	}
	public static long readUInt32(byte[] a,int index){
		long value = 0;
		int indexIncrement;
		int startingIndex; 
		if(bigEndian){
			   startingIndex=index+0;
			   indexIncrement = 1;
		   }else{
			   startingIndex=index+3;
			   indexIncrement = -1;
		}		
		value += ((long)a[startingIndex] & 0xFF) << 24;
		startingIndex+=indexIncrement;

		value += ((long)a[startingIndex] & 0xFF) << 16;
		startingIndex+=indexIncrement;
		
		value += ((long)a[startingIndex] & 0xFF) << 8;
		startingIndex+=indexIncrement;

		value += ((long)a[startingIndex] & 0XFF) << 0;
		return value;
		
	}
	 public static long readInt32(byte[] value,int offset){
		 long result = readUInt32(value,offset);
		
		  // For FE FF FF FF read as little-endian, readUInt32 gives 4294967294, and filling the
		  // top 32 bits turns that into -2.
		  if ((result & 0x80000000) != 0)   // sign-extend if high bit set
		    result |= 0xFFFFFFFF00000000L;
		  return result;
	}
	 public static int readUInt16(byte[] a,int index){
		 int value=0;
		 int indexIncrement;
		 int startingIndex; 
		 if(bigEndian){
			   startingIndex=index+0;
			   indexIncrement = 1;
		 }else{
			   startingIndex=index+1;
			   indexIncrement = -1;
		 }
		 value += ((int)a[startingIndex] & 0xFF) << 8;
		 startingIndex+=indexIncrement;

		 value += ((int)a[startingIndex] & 0XFF) << 0;
		 return value;
	}
	public static int readInt16(byte[] a,int index){
		int value = readUInt16(a,index);
		// The value 0xFFFE from readUInt16 becomes -2 here.
		if ((value & 0x8000) != 0)   // sign-extend if high bit set
			value |= 0xFFFF0000;
		
		return value;
	}
	public static int readUInt8(byte[] a,int index){
		return (((int)a[index]) & 0x000000FF);
	}
}
