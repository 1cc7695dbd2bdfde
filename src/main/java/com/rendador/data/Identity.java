/*
 * Registers the user's identities, which are tag and value pairs, with the server. When the server
 * cannot be reached, the "addIdentities" preference is set so that addIdentities can send them all
 * again later. Identities are stored in the "identities" preference as items separated by ';',
 * each of the form tag:label:value. A separate "facebook_id" preference takes precedence over any
 * stored "facebook" item.
 */
package com.rendador.data;

import android.content.Context;

import com.rendador.android.AndroidUtil;
import com.rendador.util.Server;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Identity {
  
  private static final Logger log = Logger.getRootLogger();
  
  /**
   * Parallel arrays of equal length; index i in each one describes the same stored item.
   */
  public static class Data {
    public String[] tags;
    public String[] labels;
    public String[] values;
  }
  
  protected Server server;
  
  public Identity(Properties prop) {
    server = Server.getInstance(prop);
  }

  /**
   * Returns the server's answer, or true when no answer came. The call is deferred when
   * Server.hasLibId is false or addIdentity throws; an IOException is deferred without logging,
   * and any other exception is logged first.
   */
  public boolean validate(String tag, String name) {
    boolean ret = true;
    boolean defer = true;
    
    if (Server.hasLibId()) {
      try {
        ret = server.addIdentity(tag, name);
        defer = false;
      }
      catch (IOException e) { }
      catch (Exception e) {
        log.error("Identity.validate: server error:", e);
      }
    }
    if (defer) {
      AndroidUtil.setBooleanPref(null, "addIdentities", true);
    }
    return ret;
  }
  
  public void addIdentities(Context context) {
    // Cleared before the pass, so any validate call that fails during it sets the flag again.
    AndroidUtil.setBooleanPref(null, "addIdentities", false);
    String fbid = AndroidUtil.getStringPref(null, "facebook_id", null);
    Data data = getPrefData(context);
    if (data != null) {
      String[] tags = data.tags;
      String[] values = data.values;
      for (int i = 0, num = values.length; i < num; i++) {
        String tag = tags[i];
        // A stored "facebook" item is skipped when facebook_id exists; that id is sent once after
        // the loop instead.
        if ("facebook".equals(tag) && fbid != null) {
          continue;
        }
        String value = values[i];
        // Empty values are not sent, including the blanks filled in for malformed items.
        if (value.length() != 0) {
          validate(tag, value);
        }
      }
    }
    if (fbid != null && fbid.length() != 0) {
      validate("facebook", fbid);
    }
  }
  
  /**
   * Returns null when the preference is absent. Each item is split into at most three parts, so
   * the value may contain ':'. For example, "mail:Email:a:b;x" gives tag mail, label Email and
   * value "a:b", while "x" is logged and stored as three empty strings.
   */
  public static Data getPrefData(Context context) {
    Data ret = null;
    
    String value = AndroidUtil.getStringPref(null, "identities", null);
    if (value != null) {
      // A limit of -1 keeps trailing empty items, so "a:b:c;" yields a second, empty item that is
      // treated as malformed.
      String item[] = value.split(";", -1);
      int itemNum = item.length;
      if (itemNum == 0) {
        log.error("Identity.show: bad pref value <" + value + ">");
      }
      String[] tag = new String[itemNum];
      String[] label = new String[itemNum];
      String[] val = new String[itemNum];
      for (int i = 0; i < itemNum; i++) {
        String[] elem = item[i].split(":", 3);
        if (elem.length != 3) {
          log.error("Identity.show: bad pref item <" + item[i] + ">");
          tag[i] = val[i] = label[i] = "";
        }
        else {
          tag[i] = elem[0];
          label[i] = elem[1];
          val[i] = elem[2];
        }
      }
      
      ret = new Data();
      ret.tags = tag;
      ret.labels = label;
      ret.values = val;
    }
    return ret;
  }
  
  /**
   * Returns the value of the first item whose tag matches, or null when tag is null, the
   * preference is absent or nothing matches.
   */
  public static String getIdentity(Context context, String tag) {
    String name = null;
    
    if (tag != null) {
      Data data = getPrefData(context);
      if (data != null) {
        String[] tags = data.tags;
        String[] values = data.values;
        for (int i = 0, num = values.length; i < num; i++) {
          if (tag.equals(tags[i])) {
            name = values[i];
            break;
          }
        }
      }
    }
    return name;
  }

}
