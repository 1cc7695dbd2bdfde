/*
 * Static helpers that read a file by path: computeCheckSum builds a short fingerprint from CRC32
 * values over three blocks past the first kilobyte, and computeOverFullFile streams the whole file
 * in large buffered chunks. Both swallow IOException, so a missing or unreadable file makes
 * computeCheckSum return null.
 */
package com.pelmevan.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class ComputeFileCheckSum
 {

 // Not instantiable
 private ComputeFileCheckSum()
 {
 }

 // Compute a file checksum from three blocks after the first 1024 bytes
 public static String computeCheckSum(String filePath)
 {
   	String checksum = null ;
    try {
    	FileInputStream file = new FileInputStream(filePath) ;
    	try {

 	   	CRC32	crc = new CRC32();
    	
 	   	file.skip(1024);
 	   	
		byte[] buffer = new byte[4096] ;
		file.read(buffer) ;
	   	crc.update(buffer);
		// The CRC is not reset between blocks, so v1 covers block one, v2 blocks one and two, and
		// v3 all three.
		long v1 = crc.getValue() ;
		
		file.read(buffer) ;
	   	crc.update(buffer);
	   	long v2 = crc.getValue() ;
	   	
		file.read(buffer) ;
		crc.update(buffer);
		long v3 = crc.getValue() ;
		
		// Each value is an unsigned 32-bit CRC in decimal, joined with no separator, so the result
		// is 3 to 30 digits long; for example 12, 345 and 6789 give 123456789.
		checksum = Long.toString(v1) +  Long.toString(v2) + Long.toString(v3) ;
    	} finally {
    		// Closing in finally releases the stream even when a read throws.
    		file.close();
    	}
    }
    catch (IOException e) {}
    
    return checksum ;
 }

 // Reads the whole file and times it; no checksum is computed, always returns -1
 public static long computeOverFullFile(String filePath)
 {
   long begin = -1;
   long end = System.currentTimeMillis();
   try {
   	FileInputStream file = new FileInputStream(filePath) ;
    // The 524288-byte (512 KiB) buffer matches the read array, so each read pulls up to half a
    // megabyte.
    BufferedInputStream bstream = new BufferedInputStream(file, 524288);
    try {
   	byte[] buffer = new byte[524288];
   	int read = 0 ;
   	// Loops until read returns -1 at end of stream; the bytes read are discarded.
   	do {
   		read = bstream.read(buffer) ;
   	} while (read != -1) ;
   	
    } finally {
   	bstream.close();
    }
   }
   catch (IOException e) {}
   
   
   end = System.currentTimeMillis() - end ;
   return begin ;
 }

}
