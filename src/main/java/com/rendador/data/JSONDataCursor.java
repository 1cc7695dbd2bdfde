/*
 * Base for cursors whose pages arrive as JSON text. parse reads a finished Web2 response, builds a
 * JSONObject and leaves turning it into rows to the subclass's parseJson.
 */
package com.rendador.data;

import android.app.Activity;
import android.view.View;

import com.rendador.log.Logger;
import com.rendador.util.Web2;

import java.util.List;

import org.json.JSONObject;

public abstract class JSONDataCursor extends GenericDataCursor {

    protected static final Logger log = Logger.getRootLogger();

    protected JSONDataCursor(Activity activity,View owner,int defaultThumbResId,int batchSize,int maxSize,int optimalFetch) {
        super(activity,owner,defaultThumbResId,batchSize,maxSize,optimalFetch);
    }

    abstract public int parseJson(JSONObject json,List<GenericColumnData> rows,int currentCount,int count);

    /**
     * Nothing is parsed when there is no result or the cursor is closed. Any exception, such as
     * malformed JSON, is logged and reported through notifyError, and 0 is returned.
     */
    public int parse(Web2 web,List<GenericColumnData> columnData,int currentCount,int count) {
        int numAdded = 0;
        try {
            String json = web.getUtf8Result();
            if(json!=null && !isClosed()) {
                JSONObject obj =new JSONObject(json);
                numAdded = parseJson(obj, columnData,getCount(),count);
            }
        } catch (Exception e) {
            log.error(e);
            notifyError();
        }
        
        
        return numAdded;
        
    }

}
