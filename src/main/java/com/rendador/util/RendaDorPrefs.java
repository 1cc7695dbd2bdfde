/*
 * Saves a JSONObject to a file as UTF-8 text and loads it back. Writes go first to a sibling
 * ".tmp" file, which is then renamed onto the target, so a write that fails leaves the target
 * untouched. Neither method throws: failures are logged and reported as false or null.
 */
package com.rendador.util;

import com.rendador.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class RendaDorPrefs {

    private static final String ENCODING = "UTF-8";
    private static final Logger log = Logger.getRootLogger();

    public static boolean writeToFile(JSONObject jsono, String fname){
        BufferedOutputStream bos = null;
        try {
                bos = new BufferedOutputStream(new FileOutputStream(fname + ".tmp"), 4096);
                byte  buff[] = jsono.toString().getBytes(ENCODING);
                bos.write(buff);
        } catch (Throwable e){
            logError(e);
            return false;
        } finally {
            // Closing flushes the buffered bytes, so a failure here also means the write failed.
            if(bos != null) try { bos.close(); } catch (Throwable t) { logError(t); return false; }
        }
        // If the rename fails, false is returned and the data remains only in the ".tmp" file.
        return new File(fname + ".tmp").renameTo(new File(fname));
    }

    /**
     * Logs a write failure; a full device is only logged at debug level when selective logging is on.
     */
    private static void logError(Throwable t) {
        // The match is on the exact message text, so an IOException with any other message is
        // logged as an error.
        if(t instanceof IOException && "No space left on device".equals(t.getMessage())){
            if(Logger.shouldSelectivelyLog()){
                log.debug("RendaDorPrefs.writeToFile:", t);
            }
        }else {
            log.error("RendaDorPrefs.writeToFile:", t);
        }
    }


    
    public static JSONObject readFromFile(String fname){
        JSONObject jsono = null;
        byte buff[];
        BufferedInputStream bis = null;
        File file = new File(fname);
        if(file.exists()){
            int len = (int)file.length();
            // A missing or empty file skips reading and yields null.
            if(len > 0){
                buff = new byte[len];
                int seek=0,n;
                try {
                    bis= new BufferedInputStream(new FileInputStream(file), 4096);
                    // Each read asks for the remaining len bytes at offset seek. For example, a
                    // 10-byte file read as 6 then 4 leaves seek=10 and len=0, and the next read
                    // returns 0, which ends the loop.
                    do {
                        n=bis.read(buff, seek, len);
                        seek += n;
                        len -= n;
                    } while( n > 0 && len >= 0);
                    // The bytes are decoded as UTF-8, matching the encoding writeToFile uses.
                    String jsonstr = new String(buff, ENCODING);
                    jsono = new JSONObject(jsonstr); 
                } catch (Exception e){
                    log.error("RendaDorPrefs.readFromFile:", e);
                } finally {
                    if(bis != null) try {bis.close();} catch (Exception e){ log.error("RendaDorPrefs.readFromFile:", e); }
                }
                
            }
        }
        // Null when the file is absent, empty, unreadable or not valid JSON.
        return jsono;
    }
}
