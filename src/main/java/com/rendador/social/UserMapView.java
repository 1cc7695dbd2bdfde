/*
 * Extends the map view with a fixed stack of user overlays, one slot per LocationType ordinal,
 * kept in the map's overlay list in that same order so that higher slots are drawn on top. After a
 * layout, a change message reaches the OnChangeListener 500 ms later. That message is held back
 * while a stepwise zoom started by zoomTo is still running. zoomTo, zoomNext and the handler share
 * the zooming and targetLevel fields and advance one level per message. draw paints the overlays,
 * then a rectangle around the clubs overlay's region, then club annotations (only when that
 * overlay exists) and user annotations (always).
 */
package com.rendador.social;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.pelmevan.util.StackTrace;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.social.UserItem.UserType;
import com.rendador.social.UserOverlayData.LocationType;

import java.util.ArrayList;
import java.util.List;

public class UserMapView extends MapView {
	
	private static Logger log = Logger.getRootLogger();
    private final Thread uiThread;
    
    /**
     * One slot per LocationType, indexed by ordinal; a null slot means no overlay of that type is
     * shown.
     */
    private UserOverlay[] overlayArray = new UserOverlay[LocationType.values().length];
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnChangeListener changeListener;
	private int annotationTextMargin;
	private ArrayList<MapAnnotation> annotations = new ArrayList<MapAnnotation>();
	private MapController mc;
	/**
	 * Level the stepwise zoom steps toward; set by zoomTo and read by zoomNext and the ZOOM
	 * message.
	 */
	private int targetLevel;
	/**
	 * True while a stepwise zoom runs; it defers listener notification, and clearing it stops
	 * further steps.
	 */
	private boolean zooming;
	private static final int ON_CHANGE = 1;
	private static final int ZOOM = 2;
	private static final int ZOOM_STEP = 3;
	private static final int ZOOM_INTERVAL = 200;
	protected Handler handler = new Handler() {
    	public void handleMessage(Message m) {
    		switch (m.what) {
    		case ON_CHANGE:
    			if(changeListener != null) {
    				if(zooming) {
    					// The handled message is recycled after handleMessage returns, so a copy
    					// is queued; the change is retried every 200 ms until the zoom ends.
    					sendMessageDelayed(Message.obtain(m), ZOOM_INTERVAL);
    				}
    				else {
    					changeListener.onChange();    					
    				}
    			}
    			break;
    		case ZOOM:
    			if(zooming) {
    				// Each ZOOM message takes one more step until the current level reaches
    				// targetLevel.
    				int level = getZoomLevel();
    				if(level < targetLevel) {
    					zoomNext();
    				}
    				else {
    					zooming = false;
    				}
    			}
    			break;
    		}
    	}
    };        
    
    private static ClassLoader bitmapLoader = Bitmap.class.getClassLoader();

	public UserMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.uiThread = context.getApplicationContext().getMainLooper().getThread();
        mc = getController();
        initPaint(context);
	}
	
	public UserMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.uiThread = context.getApplicationContext().getMainLooper().getThread();
        mc = getController();
        initPaint(context);
	}
	
    /**
     * Only logs the error with a stack trace; the caller still proceeds off the UI thread.
     */
    public void checkThread() {
        if (!Thread.currentThread().equals(uiThread)) {
            log.error("UserMapView.checkThread, method not called from the UI THread\n" +
                          StackTrace.getStackTrace(false));
        }
    }
    
    /**
     * The shared paint is stroked, so the clubs rectangle and the annotation text are both drawn
     * as 2 pixel outlines in the theme color.
     */
    public void initPaint(Context context) {
    	Resources r = context.getResources();
    	int color = r.getColor(R.drawable.main_screen_theme_color);
    	paint.setColor(color);
    	paint.setStrokeWidth(2);
    	paint.setStyle(Style.STROKE);
    	paint.setTextSize(r.getDimensionPixelSize(R.dimen.map_annotation_text_size));
    	annotationTextMargin = r.getDimensionPixelOffset(R.dimen.map_annotation_text_margin);
    }
	
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		changeListener = onChangeListener;
	}
	
    @Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
    	if(changeListener != null) {
    		// Dropping any pending change message and posting a new one 500 ms later collapses a
    		// burst of layouts into one onChange call after the last.
    		handler.removeMessages(ON_CHANGE);
    	}
		super.onLayout(changed, left, top, right, bottom);
    	if(changeListener != null) {
    		handler.sendMessageDelayed(handler.obtainMessage(ON_CHANGE), 500);
    	}
	}

	/**
	 * A zoom of 0 means three levels deeper than now; otherwise zoom is the absolute target.
	 * Example: at level 10 with zoom 0 the target is 13, and after the pan zoomNext steps to 11,
	 * 12 and 13 about 200 ms apart.
	 */
	public void zoomTo(GeoPoint point, int zoom) {
		int curLevel = getZoomLevel();
		if(zoom == 0) {
			targetLevel = curLevel + ZOOM_STEP;
		}
		else {
			targetLevel = zoom;
		}
		zooming = true;
		mc.animateTo(point, new Runnable() {
			
			@Override
			public void run() {
				// Compares the level captured before the pan, not the level when the pan ends.
				if(curLevel < targetLevel) {
					zoomNext();
				}
				else {
					zooming = false;
				}
			}
		});
	}
	
	public void zoomToGeoInfo(final GeoInfo geoInfo) {
		GeoPoint p = geoInfo.getPoint();
		mc.animateTo(p, new Runnable() {
			
			@Override
			public void run() {
				// The span is applied only after the pan to the point has completed.
				mc.zoomToSpan(geoInfo.getLatSpan(), geoInfo.getLonSpan());
			}
		});
	}

	protected void zoomNext() {
		try {
			// zoomIn reports whether the level could rise, and false ends the sequence; if it
			// throws, zooming keeps its previous value.
			zooming = mc.zoomIn();
		}
		catch(Exception e) {
			
		}
		int level = getZoomLevel();
		if(level < targetLevel && zooming) {
			handler.sendMessageDelayed(handler.obtainMessage(ZOOM), ZOOM_INTERVAL);
		}
		else {
			zooming = false;
		}
	}
	
	protected void setZoom(int zoom) {
		mc.setZoom(zoom);
	}
	
	/**
	 * Overlays of this and higher ordinals, including the old one in this slot, are taken off the
	 * list and the higher ones are appended again after the new one. Example: with SONG and CLUBS
	 * shown, adding USER appends USER, then SONG, then CLUBS. Overlays on the list that are not
	 * held in the array keep their place.
	 */
	public void addOverlay(UserOverlay newOverlay) {
		LocationType type = newOverlay.getType();
		int index = type.ordinal();
		int len = overlayArray.length;
		List<Overlay> overlays = getOverlays();
		
		// remove the overlays at this index and above, so that the
		// higher indexed overlays can be added back on top of the new one
		for(int i = len - 1; i >= index; i--) {
			if(overlayArray[i] != null) {
				overlays.remove(overlayArray[i]);
			}
		}
		
		// set the correct index and place the new overlay
		overlayArray[index] = newOverlay;
		overlays.add(newOverlay);
		
		// add back the higher indexed elements.
		for(int i = index + 1; i < len; i++) {
			if(overlayArray[i] != null) {
				overlays.add(overlayArray[i]);
			}
		}
        
		// reclaim space
        System.gc();
        postInvalidate();
	}
	
	public void removeOverlayByType(LocationType type) {
		UserOverlay o = getOverlayByType(type);
		if(o != null) {
			List<Overlay> overlays = getOverlays();
			overlays.remove(o);
			overlayArray[type.ordinal()] = null;
			System.gc();
    		postInvalidate();
		}
	}
	
	/**
	 * Clears the whole map overlay list, including overlays not held in the array.
	 */
	public void clearOverlays() {
		List<Overlay> overlays = getOverlays();
		overlays.clear();
		int len = overlayArray.length;
		for(int i = 0; i < len; i++) {
			overlayArray[i] = null;
		}
		System.gc();
		postInvalidate();
	}

	public UserOverlay getOverlayByType(LocationType type) {
		return overlayArray[type.ordinal()];
	}
	
	public ArrayList<UserOverlay> getUserOverlayList() {
		int len = overlayArray.length;
		ArrayList<UserOverlay> ret = new ArrayList<UserOverlay>(len);
		for(int i = 0; i < len; i++) {
			UserOverlay overlay = overlayArray[i];
			if(overlay != null) {
				ret.add(overlay);
			}
		}
		return ret;
	}
	
	/**
	 * Each entry replaces its type's slot, and a later entry of the same type wins; slots for
	 * absent types keep their earlier overlays. The map list is then rebuilt in ordinal order,
	 * which drops any other overlays it held.
	 */
	public void addOverlaysFromDataList(ArrayList<UserOverlayData> overlayDataList, UserMap userMap) {
		
		// Put the new overlays into our array of overlays by type
		for(UserOverlayData data : overlayDataList) {
			UserOverlay newOverlay = new UserOverlay(data, userMap);
			LocationType type = data.getType();
			overlayArray[type.ordinal()] = newOverlay;
		}
		
		List<Overlay> overlays = getOverlays();
		overlays.clear();
		int len = overlayArray.length;
		for(int i = 0; i < len; i++) {
			UserOverlay overlay = overlayArray[i];
			if(overlay != null) {
				overlays.add(overlay);
			}
		}
		
		postInvalidate();
	}
	
	protected void addAnnotation(GeoPoint location, String text, Bitmap image, UserType type, int minZoom) {
		annotations.add(new MapAnnotation(location, text, image, type, minZoom));
	}
	
	protected ArrayList<MapAnnotation> getAnnotations() {
		return annotations;
	}
	
	/**
	 * Stores the caller's list itself, so later addAnnotation calls add to it.
	 */
	protected void setAnnotations(ArrayList<MapAnnotation> annotations) {
		this.annotations = annotations;
	}

	protected static class MapAnnotation implements Parcelable {
		
		public static final Creator<MapAnnotation> CREATOR = new Parcelable.Creator<MapAnnotation>() {

			@Override
			public MapAnnotation createFromParcel(Parcel source) {
				return new MapAnnotation(source);
			}

			@Override
			public MapAnnotation[] newArray(int size) {
				return new MapAnnotation[size];
			}
		};

		private GeoPoint location;
		private String text;
		private Bitmap image;
		private UserType type;
		private int minImageZoomLevel;
		
		protected MapAnnotation(GeoPoint location, String text, Bitmap image, UserType type, int minZoom) {
			this.location = location;
			this.text = text;
			this.image = image;
			this.type = type;
			minImageZoomLevel = minZoom;
		}
		
		private MapAnnotation(Parcel source) {
			// Reads in the order writeToParcel writes; the two readInt arguments are evaluated
			// left to right, giving latitude, then longitude.
			location = new GeoPoint(source.readInt(), source.readInt());
			text = source.readString();
			type = UserType.values()[source.readInt()];
			minImageZoomLevel = source.readInt();
			image = source.readParcelable(bitmapLoader);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Requires a non-null location and type.
			dest.writeInt(location.getLatitudeE6());
			dest.writeInt(location.getLongitudeE6());
			dest.writeString(text);
			dest.writeInt(type.ordinal());
			dest.writeInt(minImageZoomLevel);
			dest.writeParcelable(image, flags);
		}
	}
	
	/**
	 * The text baseline sits at the point's y, shifted right by the margin, and the image sits
	 * above the point. Example: point (100, 200), margin 4 and an image 32 pixels tall put the
	 * bitmap's top-left at (104, 160).
	 */
	private void drawAnnotation(MapAnnotation item, Canvas canvas, Projection p) {
		GeoPoint location = item.location;
		String text = item.text;
		if(location != null && text != null) {
			Point point = p.toPixels(location, null);
			int x = point.x + annotationTextMargin;
			int y = point.y;
			canvas.drawText(text, x, y, paint);
		}
		// The image appears only once the zoom level reaches the annotation's minimum, while the
		// text ignores zoom.
		int level = getZoomLevel();
		if(level >= item.minImageZoomLevel) {
			Bitmap image = item.image;
			if(location != null && image != null) {
				Point point = p.toPixels(location, null);
				int y = point.y - image.getHeight() - (annotationTextMargin * 2);
				int x = point.x + annotationTextMargin;
				canvas.drawBitmap(image, x, y, null);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Overlays are drawn first so the rectangle and annotations appear over them.
		super.draw(canvas);
		UserOverlay clubsOverlay = getOverlayByType(LocationType.CLUBS);
		Projection p = getProjection();
		if(clubsOverlay != null) {
			// draw rectangle on clubs
			UserOverlayData data = clubsOverlay.getData();
			int latStart = data.getLatStartE6();
			int latEnd = data.getLatEndE6();
			int lonStart = data.getLonStartE6();
			int lonEnd = data.getLonEndE6();
			// The start values are the north and west edges, so p1 is the top-left corner and p2
			// the bottom-right.
			Point p1 = p.toPixels(new GeoPoint(latStart, lonStart), null);
			Point p2 = p.toPixels(new GeoPoint(latEnd, lonEnd), null);
			Rect r = new Rect(p1.x, p1.y, p2.x, p2.y);
			canvas.drawRect(r, paint);
			
			// draw annotations corresponding to clubs
			for(MapAnnotation item : annotations) {
				// Bar annotations belong with the clubs overlay and are skipped when it is absent.
				if(item.type == UserType.BAR) {
					drawAnnotation(item, canvas, p);
				}
			}
		}
		
		// draw users
		for(MapAnnotation item : annotations) {
			if(item.type == UserType.USER) {
				drawAnnotation(item, canvas, p);
			}
		}
	}
	
	public interface OnChangeListener {
		public void onChange();
	}
}
