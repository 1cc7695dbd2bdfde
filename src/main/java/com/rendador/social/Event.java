/*
 * Holds one social activity-feed event built from a server JSON object, and carries it between
 * Android components as a Parcelable. The JSON constructor never throws: a parse failure is logged
 * and recorded in the valid flag, which callers read through isValid. EventType maps each kind of
 * event to a localized verb resource, an optional suffix resource, and flags saying whether the
 * event concerns a user or a song. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order.
 */
package com.rendador.social;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.basic.R;
import com.rendador.external.android.Images;
import com.rendador.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable{
    private int eventId;
    private EventType type;
    private String time;
    private String message;
    private int subjectId;
    private long objectId;
    private boolean subjectImage;
    private String imageURLSmall;
    private String imageURLLarge;
    private boolean valid;    
    private static Logger log = Logger.getRootLogger();    
    public Event(){}
    
    public Event(JSONObject jevent){
        try {
            // valid is set first so that any exception below can turn it to false; fields parsed
            // before the failure keep their values.
            valid = true;
            eventId = jevent.getInt("id");
            String jtype = jevent.getString("type");
            // An unknown type string makes valueOf throw IllegalArgumentException, which the
            // generic catch turns into an invalid event.
            type = EventType.valueOf(jtype); 
            time = jevent.getString("time");
            // message, subjectID and subjectImage are optional and default to an empty string, 0
            // and false; id, type, time and objectID are required and throw when absent.
            message = jevent.optString("message");
            subjectId = jevent.optInt("subjectID");
            objectId = jevent.getLong("objectID");
            subjectImage = jevent.optBoolean("subjectImage");
            // The image URLs stay null when the event has no images array or it does not parse.
            Images images =  Images.parseImages(jevent.optJSONArray("images"));
            if(images != null){
                imageURLSmall = images.smallImage.getUrl();
                imageURLLarge = images.largeImage.getUrl();
            }            
            
            
        } catch (JSONException e) {
            log.error("Event.ctor: malformed json: " + jevent + ":", e);
            valid = false;
        } catch (Exception e) {
            log.error("Event.ctor: " + jevent + ":", e);
            valid = false;
        }
    }
    
    public boolean isValid(){
        return valid;
    }
    
    public enum EventType{
      /**
       * Each constant passes verb resource, suffix resource (0 for none), userEvent and songEvent;
       * only buySong has a suffix, the follow kinds are user events and the rest are song events.
       */
      buySong(R.string.verb_added, R.string.suffix_to_library, false, true)
     ,shareSong(R.string.verb_shared, 0, false, true)
     ,dedicateSong(R.string.verb_dedicated, 0, false, true)
     ,followUser(R.string.verb_followed, 0, true, false)
     ,unfollowUser(R.string.verb_unfollowed, 0, true, false);
     
     private int verb;
     private int suffix;
     private boolean userEvent;
     private boolean songEvent;
     
     private EventType(int verb, int suffix, boolean userEvent, boolean songEvent){
         this.verb = verb;
         this.suffix = suffix;
         this.userEvent = userEvent;
         this.songEvent = songEvent;         
     }

     /*
      * Return the localized verb for this action, optionally capitalized.
      */
     public String getVerb(Resources res, boolean capitalize){
         StringBuffer sb = new StringBuffer(res.getString(verb));
         
         if(capitalize){
             // Only the first character changes; for example a verb "added" becomes "Added".
             sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
         }
         
         return sb.toString();
     }
     
     /*
      * Return optional localized string that is appended to a sentence containing the
      * object.  Can be null.
      */
     public String getSuffix(Resources res){
         // The 0 given to every constant except buySong falls through to the null return.
         if(suffix > 0){
             return res.getString(suffix);
         }
         
         return null;
     }

     public boolean isUserEvent(){
         return userEvent;
     }
     
     public boolean isSongEvent(){
         return songEvent;
     }
    }
    
    /**
     * Reads must follow the exact order of writeToParcel. subjectImage and valid travel as ints
     * at the end of the parcel.
     */
    public Event(Parcel source) {
        eventId = source.readInt();
        String en = source.readString();
        type = EventType.valueOf(en);
        time = source.readString();
        message = source.readString();
        subjectId = source.readInt();
        objectId = source.readLong();
        imageURLSmall = source.readString();
        imageURLLarge = source.readString();
        // Booleans are written as 1 or 0, and any nonzero value reads back as true.
        subjectImage = source.readInt() != 0;
        valid = source.readInt() != 0;
    }    
    
    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(eventId);
        // The type travels by its constant name and is rebuilt with valueOf, so renaming a
        // constant changes what is written and read.
        dest.writeString(type.name());
        dest.writeString(time);
        dest.writeString(message);
        dest.writeInt(subjectId);
        dest.writeLong(objectId);
        dest.writeString(imageURLSmall);
        dest.writeString(imageURLLarge);
        dest.writeInt(subjectImage ? 1 : 0);
        dest.writeInt(valid ? 1 : 0);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Android uses this creator to rebuild an Event from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Event> CREATOR
    = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
    
    public int getEventId() {
        return eventId;
    }

    public String getTime() {
        return time;
    }

    public EventType getType() {
        return type;
    }
    
    public String getMessage() {
        return message;
    }

    public long getObjectId() {
        return objectId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getImageURLSmall(){
        return imageURLSmall;
    }
    
    public String getImageURLLarge(){
        return imageURLLarge;
    }
    
    public boolean isSubjectImage(){
        return subjectImage;
    }
    
}
