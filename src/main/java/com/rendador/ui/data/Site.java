/*
 * Holds a user's account on an external site: a tag, display name, username and optional profile
 * URL. It can be built from JSON, from an XML element or from a Parcel, and writes itself back to
 * a Parcel.
 */
package com.rendador.ui.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.log.Logger;
import com.rendador.util.XMLDocument;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Site implements Parcelable {
    private static Logger log = Logger.getRootLogger();
    
	private String tag;
    private String name;
    private String username;
	private String profileURL;

    public static final Parcelable.Creator<Site> CREATOR = new Parcelable.Creator<Site>() {
        public Site createFromParcel(Parcel in) {
            return new Site(in);
        }
        public Site[] newArray(int size) {
            return new Site[size];
        }
    };
    
    public Site() {
    }
    
    /**
     * tag, name and username are required. getString throws on a missing key, the error is logged,
     * and fields after the failure stay null. profileURL falls back to null when absent.
     */
    public Site(JSONObject json) {
    	try {
	    	tag = json.getString("tag");
	    	name = json.getString("name");
	    	username = json.getString("username");
	    	profileURL = json.optString("profileURL", null);
    	} catch (JSONException e) {
    		log.error("Site.ctor: malformed json: " + json + ":", e);
    	}
    }
    
    /**
     * Unrecognised child elements are skipped. name and username come from CDATA, tag and
     * profileURL from plain text, with the URL decoded via Uri.decode. A child missing from the
     * XML leaves its field null.
     */
    public Site(Element elem) {
    	for (Element child : XMLDocument.getChildElements(elem, null)) {
    		// This local shadows the field, hence this.tag below.
    		String tag = child.getTagName();
    		if (tag.equals("username")) {
    			username = XMLDocument.getCdataContent(child);
    		} else if (tag.equals("name")) {
    			name = XMLDocument.getCdataContent(child);
    		} else if (tag.equals("tag")) {
    			this.tag = XMLDocument.getTextContent(child);
    		} else if (tag.equals("profileURL")) {
    			profileURL = Uri.decode(XMLDocument.getTextContent(child));
    		}
    	}
    }

    /**
     * Reads strings in the same order writeToParcel writes them.
     */
    public Site(Parcel parcel) {
        super();
        tag    = parcel.readString();
        name   = parcel.readString();
        username   = parcel.readString();
        profileURL   = parcel.readString();
    }
    
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(tag);
        parcel.writeString(name);
        parcel.writeString(username);
        parcel.writeString(profileURL);
    }

    public int describeContents() {
        return 0;
    }

	public String getTag() {
		return tag;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		name = value;
	}
	
	public String getUsername() {
		return username;
	}

	public String getProfileURL() {
		return profileURL;
	}

	public void setProfileURL(String value) {
		profileURL = value;
	}
	
}
