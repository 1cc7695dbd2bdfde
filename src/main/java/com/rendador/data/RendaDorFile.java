/*
 * File subclass whose listings wrap each child name in a RendaDorFile, and whose filtered listing
 * checks a stop flag before each entry so stop() can end it early, keeping what was accepted so
 * far; the flag clears itself once honoured.
 */
package com.rendador.data;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A File whose listings return RendaDorFile entries, and whose filtered listing can be cut short
 * with stop().
 */
public class RendaDorFile extends File
{
    //<Fields>
    private boolean stopList;
    //</Fields>
   
    //<Methods>
    public RendaDorFile(String path) {
        super(path);
    }
    
    public RendaDorFile(File dir, String name) {
        // Joins parent path and name with the platform separator, so /music and a.mp3 give
        // /music/a.mp3; a null dir passes a null path, which File rejects with
        // NullPointerException.
        this(dir == null ? null : dir.getPath()+separator+name);
    }
    
    public RendaDorFile[] listFiles(FileFilter filter)
    {
        RendaDorFile[] files = listFiles();
        // A null array means the directory could not be listed and is returned as is.
        if (filter != null && files != null) {
            List<RendaDorFile> list = new ArrayList<RendaDorFile>(files.length);
            listFiles(files, filter, list);
            files = (RendaDorFile[])list.toArray(new RendaDorFile[list.size()]);
        }
        return files;
    }

    // Adds the accepted files to list; stops early if stop() was called.
    public void listFiles(RendaDorFile[] files, FileFilter filter, List<RendaDorFile> list)
    {
        for (RendaDorFile f : files) {
            if (stopList) {
                // Clearing the flag here lets the next listing run in full without reset().
                stopList = false;
                return;
            }
            if (filter.accept(f)) {
                list.add(f);
            }
        }
    }
    
    public RendaDorFile[] listFiles()
    {
        return filenamesToFiles(list());
    }
    
    private RendaDorFile[] filenamesToFiles(String[] filenames) 
    {
        if (filenames == null) {
            return null;
        }
        int count = filenames.length;
        RendaDorFile[] result = new RendaDorFile[count];
        
        for (int i = 0; i < count; i++) {
            result[i] = new RendaDorFile(this, filenames[i]);
        }
        return result;
    }

    public void stop() {
        stopList = true;
    }

    public void reset() {
        stopList = false;
    }
    //</Methods>
}
