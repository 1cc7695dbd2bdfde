/*
 * Builds a sorted list of the directories directly under the SD card root, leaving out two
 * excluded ones. Paths are kept relative to the root, so each one starts with "/". The constructor
 * fills the list, and refresh clears it and rebuilds it.
 */
package com.rendador.data;

import com.rendador.android.SdCardHandler;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicDirectoryProvider {
  private ArrayList<String> musicDirs = new ArrayList<String>();
  /**
   * Read once at construction; every relative path and exclusion is based on it.
   */
  private final String rootdir = SdCardHandler.getRootDir();
  private List<String> excluded  = null;
  /**
   * Joined to rootdir to form the absolute paths that the listDirs filter compares against.
   */
  private static String[] excludedDirs = {"/.rendador", "/albumthumbs"};

  
  public MusicDirectoryProvider() {
    // excluded must be filled before makeDirs runs, because the listDirs filter reads it.
    excluded = new ArrayList<String>(excludedDirs.length);
    for (String dir : excludedDirs) {
      excluded.add(rootdir + dir);
    }
    makeDirs();
  }

  private void makeDirs() {
    // includeSubs is false, so only the root's direct child directories are listed.
    getDirs(rootdir, false);
    Collections.sort(musicDirs);
  }

  private void getDirs(String root, boolean includeSubs) {
    List<String> dirs = listDirs(root);
    if (dirs != null) {
      musicDirs.addAll(dirs);
      if (includeSubs) {
        for (String dir : dirs) {
          // Entries are relative, so rootdir is prefixed again; for example, "/Music" is rescanned
          // as rootdir + "/Music".
          getDirs(rootdir + dir, true);
        }
      }
    }
  }

  // returns directory paths relative to rootdir, or null if there are none
  private List<String> listDirs(String root) {
    ArrayList<String> ret = null;
    // listFiles returns null when root is not a readable directory; that case, and an empty
    // result, both give null.
    File[] dirs = new File(root).listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() && !excluded.contains(f.getAbsolutePath());
      }
    });
    if (dirs != null && dirs.length != 0) {
      ret = new ArrayList<String>(dirs.length);
      // Cuts off the rootdir prefix: with root "/sdcard", the directory "/sdcard/Music" becomes
      // "/Music".
      int start = rootdir.length();
      for (File dirf : dirs) {
        ret.add(dirf.getAbsolutePath().substring(start));
      }
    }
    return ret;
  }

  public void refresh() {
    musicDirs.clear();
    makeDirs();
  }
  
  public List<String> getData() {
    // Returns the live list, which refresh clears and refills in place.
    return musicDirs;
  }

  public String[] getDataArray() {
    return musicDirs.toArray(new String[musicDirs.size()]);
  }
}
