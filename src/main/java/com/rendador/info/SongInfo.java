/*
 * Holds the information fetched for one track: a result code, ids, info items keyed by type,
 * artist images and buy data. It is built either from a server JSON reply or from a Parcel.
 * writeToParcel and the Parcel constructor read and write the same fields in the same order, so
 * the two must change together. getArtistInfoHTML wraps the bio content in an HTML page whose
 * stylesheet is loaded from baseUrl. Lyrics and artwork come from the same stored data through
 * small accessors.
 */
package com.rendador.info;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rendador.android.AndroidUtil;
import com.rendador.external.android.Image;
import com.rendador.external.android.Images;
import com.rendador.log.Logger;
import com.rendador.ui.data.Track;
import com.rendador.util.MemoryCacheObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of a song's info (i.e. bio, lyrics, etc).
 *
 */
public class SongInfo extends Track implements MemoryCacheObject {
	/**
	 * Built once at class load from the InfoBaseURL property and the app version code. For
	 * example, a base of "base" and version 12 gives "base/12".
	 */
	public static final String baseUrl;
	private static final Logger log = Logger.getRootLogger();

	static {
		Properties p = AndroidUtil.getProperties();
		baseUrl = p.getProperty("InfoBaseURL") + "/" + AndroidUtil.getVersionCode();
	}
	
    /**
     * Codes stored in result. Only SUCCESS makes isValid true, and within this class only ERROR,
     * NO_INFO and SUCCESS are assigned.
     */
    public interface Result {
        public static final int SUCCESS = 0;
        public static final int NO_GSID = 1;
        public static final int UNMATCHED_GSID = 2;
        public static final int NO_INFO = 3;
        public static final int ERROR = 4; 
        public static final int IO_ERROR = 5;
        public static final int SERVER_ERROR = 6;

        public static final int UNKNOWN = -1;
    }

    /**
     * An InfoItem's tag is matched against these names case-insensitively.
     */
    public static enum InfoType {BIO, LYRICS, GOOGLE, WIKIPEDIA};

    /**
     * Takes four %s values in order: stylesheet base URL, body id, image tag and content.
     */
    private static final String htmlFormat = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">" +
			                                 "<html><head><link href=\"%s/info.css\" rel=\"stylesheet\" type=\"text/css\"></head><body id=\"%s\">%s%s</body></html>";

    /**
     * Takes the image width, the HTML-encoded alt text and the HTML-encoded source URL.
     */
    private static final String imageFormat = "<img class=\"artistImage\" width=%d height=auto alt=\"%s\" src=\"%s\">";

    /**
     * Passed to readParcelableArray so the InfoItem and BuyData creators can be found when
     * unparcelling.
     */
    private static final ClassLoader loader = SongInfo.class.getClassLoader();
    
    /**
     * A search and replace string pair. It is valid only when both keys were present in the JSON.
     */
    public static class BuyData implements Parcelable {
        private String search;
        private String replace;
        private boolean valid;
        
        /**
         * If either key is missing, valid stays false and the SongInfo JSON constructor drops the
         * entry.
         */
        public BuyData (JSONObject jObj) {
            try {
                search = jObj.getString("search");
                replace = jObj.getString("replace");
                valid = true;                
            } catch (JSONException e) {
                log.error("SongInfo.BuyData constructor - error parsing JSON : ",e);
            }
        }
        
        public String getSearch() {
            return search;
        }
        
        public String getReplace() {
            return replace;
        }
        
        /**
         * Only valid entries are ever added to buyData and written out, so a parcelled entry is
         * marked valid.
         */
        public BuyData(Parcel in) {
        	search = in.readString();
        	replace = in.readString();
        	valid = true;
        }
        
        public static final Parcelable.Creator<BuyData> CREATOR = new Parcelable.Creator<BuyData>() {
    	       public BuyData createFromParcel(Parcel in) {
    	           return new BuyData(in);
    	       }

    	       public BuyData[] newArray(int size) {
    	           return new BuyData[size];
    	       }
    	   };        
       

		@Override
		public int describeContents() {
			return 0;
		}		

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(search);
			dest.writeString(replace);
		}
    }
    
    public static class InfoItem implements Parcelable {
        private InfoType type;
        private String tag;
        private String name;
        private String content;
        private String url;
        private boolean inPlace;

        /**
         * tag and name are required. content and URL default to an empty string, and inplace
         * defaults to false. If tag or name is missing, the exception is swallowed and type stays
         * null, so the SongInfo JSON constructor skips the item.
         */
        private InfoItem (JSONObject jObj) {
        	try {
        		tag = jObj.getString("tag");
        		name = jObj.getString("name");
        		content = jObj.optString("content");
        		url = jObj.optString("URL");
        		inPlace = jObj.optBoolean("inplace");

        		initTypeFromName();
        	} catch(JSONException e) {
               ;
        	}
        }
        
        public String getName() {
            return name;
        }
        
        public String getContent() {
            return content;
        }
        
        public String getUrl() {
            return url;
        }
        
        public boolean isInPlace() {
            return inPlace;
        }
        

    	private InfoItem (Parcel in) {
    		tag = in.readString();
    		name = in.readString();
    		content = in.readString();
    		url = in.readString();
    		int j = in.readInt();
    		// The int written by writeToParcel encodes inPlace as 1 for true and 0 for false.
    		inPlace = (j == 1);

    		initTypeFromName();
    	}
    	
    	/**
    	 * Leaves type null when no name matches. For example, "Lyrics" maps to LYRICS and "videos"
    	 * to null.
    	 */
    	protected void initTypeFromName() {
    		for(InfoType t : InfoType.values()) {
    			if(t.name().equalsIgnoreCase(tag)) {
    				type = t;
    				break;
    			}
    		}
    	}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match InfoItem(Parcel).
			dest.writeString(tag);
			dest.writeString(name);
			dest.writeString(content);
			dest.writeString(url);
			dest.writeInt(inPlace ? 1 : 0);
		}
		
		public static Parcelable.Creator<InfoItem> CREATOR = new Parcelable.Creator<InfoItem>() {
			@Override
			public InfoItem createFromParcel(Parcel source) {
				return new InfoItem(source);
			}

			@Override
			public InfoItem[] newArray(int size) {
				return new InfoItem[size];
			}
		};
    }
    
    private long infoId;
    private long tid;
    /**
     * Starts as ERROR. The JSON constructor replaces it only when the reply has no error key.
     */
    private int result = Result.ERROR;
    private int albumId = -1;
    private int artistId = -1;
    
    /**
     * Holds at most one item per type, so a later item of the same type replaces an earlier one.
     */
    private HashMap<InfoType, InfoItem> infoMap = new HashMap<InfoType, InfoItem>();

	private Image smallArtistImage, largeArtistImage;	    
	private ArrayList<BuyData> buyData = new ArrayList<BuyData>();
    
    /**
     * Builds a result with ids and a status but no content.
     */
    public SongInfo(long infoId, long tid, long gsid, int result) {
        super();
        
        this.infoId = infoId;
        this.tid = tid;
        this.gsid = gsid;
        this.result = result;
    }

    public SongInfo(Parcel in) {
    	super(in);
    	
    	infoId = in.readLong();
    	tid = in.readLong();
    	albumId = in.readInt();
    	artistId = in.readInt();

    	// A 1/0 flag written by writeToParcel comes before each optional array and image.
    	int i = in.readInt();
    	if(i == 1) {
    		Parcelable[] infoItems = in.readParcelableArray(loader);

    		for(Parcelable p : infoItems) {
    			InfoItem item = (InfoItem)p;
    			// Items are keyed by the type rederived from their tag when unparcelled.
    			infoMap.put(item.type, item);
    		}
    	}

    	smallArtistImage = in.readInt() == 1 ? new Image(in) : null;
    	largeArtistImage = in.readInt() == 1 ? new Image(in) : null;

    	i = in.readInt();
    	if(i == 1) {
    		Parcelable[] data = in.readParcelableArray(loader);
    		for(Parcelable bd : data) {
    			buyData.add((BuyData)bd);
    		}
    	}
    	
    	result = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	super.writeToParcel(out, flags);

    	out.writeLong(infoId);
    	out.writeLong(tid);
    	out.writeInt(albumId);
    	out.writeInt(artistId);
    	
    	int len = infoMap.size();
    	// The map values are written as an array. Their order doesn't matter because reading puts
    	// them back into the map by type.
    	if(len > 0) {
    		InfoItem[] infoItems = new InfoItem[len];
    		infoMap.values().toArray(infoItems);

    		out.writeInt(1);
    		out.writeParcelableArray(infoItems, flags);
    	} else {
    		out.writeInt(0);
    	}

    	out.writeInt(smallArtistImage != null ? 1 : 0);
    	if(smallArtistImage != null) smallArtistImage.writeToParcel(out, flags);
    	out.writeInt(largeArtistImage != null ? 1 : 0);
    	if(largeArtistImage != null) largeArtistImage.writeToParcel(out, flags);

    	len = buyData.size();
    	if(len > 0) {
    		BuyData[] data = new BuyData[len];
    		buyData.toArray(data);

    		out.writeInt(1);
    		out.writeParcelableArray(data, flags);    		
    	} else {
    		out.writeInt(0);
    	}
    	
    	out.writeInt(result);
    }

    /**
     * If the reply contains an error key, result stays ERROR and nothing is parsed. Otherwise a
     * reply with more than one key is a SUCCESS and is parsed, so {"error":"x"} gives ERROR and
     * {"foo":1} gives NO_INFO. albumID and artistID are read with getInt, so if either is missing
     * the JSONException reaches the caller.
     */
    public SongInfo(JSONObject jObj, long infoId, long tid) throws JSONException {
        super();

        this.infoId = infoId;
        this.tid = tid;
        
        // The null fallback makes err null only when the error key is absent.
        String err = jObj.optString("error", null);
        if(err == null) {
	        int len = jObj.length();
	        if(len > 1) {
	           result = Result.SUCCESS;
	
	           super.init(jObj, null, null);
	           albumId = jObj.getInt("albumID");
	           artistId = jObj.getInt("artistID");
	
	           JSONArray infoItems = jObj.optJSONArray("info");
	           if(infoItems != null) {
	               int infoLen = infoItems.length();
	               for(int i = 0; i < infoLen; i++) {
	                   InfoItem curItem = new InfoItem(infoItems.getJSONObject(i));
	                   InfoType type = curItem.type;
	                   // Items whose tag matched no InfoType, or that failed to parse, are
	                   // skipped.
	                   if(type != null) infoMap.put(type, curItem);
	               }
	           }
	
	           Images images = Images.parseImages(jObj.optJSONArray("artistImages"));
	           if(images != null) {
	               smallArtistImage = images.smallImage;
	               largeArtistImage = images.largeImage;
	           }
	           
	           JSONArray buyDataJSON = jObj.optJSONArray("buyData");
	           if(buyDataJSON != null) {
	               int buyLen = buyDataJSON.length();
	               for(int i = 0; i < buyLen; i++) {
	                   BuyData curData = new BuyData(buyDataJSON.getJSONObject(i));
	                   // Entries missing search or replace are dropped.
	                   if(curData.valid) buyData.add(curData);
	               }
	           }
	        } else result = Result.NO_INFO;
        }
    }
    
    public InfoItem getInfoItem(InfoType infoType) {
        return infoMap.get(infoType);
    }
    
    public ArrayList<BuyData> getBuyData() {
    	return buyData;
    }

    public String getArtistImageURLSmall() {
        return smallArtistImage == null ? null : smallArtistImage.getUrl();
    }
    
    public String getArtistImageURLLarge() {
        return largeArtistImage == null ? null : largeArtistImage.getUrl();
    }
    
    /**
     * Returns null when there is no bio item. The large image is used when it is at most 150 wide
     * or there is no small image, and otherwise the small one is used. For example, a large width
     * of 300 with a small image picks the small one, while a large width of 120 picks the large
     * one. The artist name and the URL are HTML-encoded, but the bio content is inserted as is.
     */
    public String getArtistInfoHTML() {
        String html = null;

        InfoItem ainfo = getInfoItem(InfoType.BIO);
        if(ainfo != null) {
            String overview = ainfo.getContent();
            if(overview != null) {
                String artistImageURL = null;
                int width = 0;
                if(largeArtistImage != null && (largeArtistImage.getWidth() <= 150 || smallArtistImage == null)){
                    artistImageURL = largeArtistImage.getUrl();
                    width = largeArtistImage.getWidth();
                } else if(smallArtistImage != null) {
                    artistImageURL = smallArtistImage.getUrl();
                    width = smallArtistImage.getWidth();
                }

                String img;
                if(artistImageURL != null) {
                    String artist = getArtist();
                    img = String.format(imageFormat, width,
                            artist == null ? "" : TextUtils.htmlEncode(artist),
                            TextUtils.htmlEncode(artistImageURL));
                } else img = "";

                html = String.format(htmlFormat, baseUrl, "bio", img, overview);
            }
        }

        return html;
    }
    
    public String getLyrics() {
        InfoItem lyricsItem = getInfoItem(SongInfo.InfoType.LYRICS);
        return lyricsItem != null ? lyricsItem.getContent() : null;
    }

    /**
     * Delegates to Track's getImageUrl and returns null when that gives no URL.
     */
    public Uri getArtwork(int minSize) {
    	String url = getImageUrl(minSize);
    	return url != null ? Uri.parse(url) : null;
    }

    public long getInfoId() {
        return infoId;
    }

    public long getTid() {
        return tid;
    }

    public int getAlbumId() {
        return albumId;
    }

    public int getArtistId() {
        return artistId;
    }

    public boolean isValid() {
        return result == Result.SUCCESS;
    }
    
    public int getResult() {
        return result;
    }

    /**
     * Only set by setTime and read by getTime. No other method here uses it.
     */
    private long time;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

    @Override
    public String toString() {
    	return "result = " + result + ", id = " + infoId + ", tid = " + tid + ": " + super.toString();
    }

	public static final Parcelable.Creator<SongInfo> CREATOR = new Parcelable.Creator<SongInfo>() {
	       public SongInfo createFromParcel(Parcel in) {
	           return new SongInfo(in);
	       }

	       public SongInfo[] newArray(int size) {
	           return new SongInfo[size];
	       }
	   };
}
