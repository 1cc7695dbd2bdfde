/*
 * Shows one social profile, which may be a plain user or a place wrapping user data, together with
 * a menu of actions built from that profile. onCreate takes the profile from saved state or the
 * launching intent, picks an image cache by user type, returns the profile as the activity result
 * and calls initView. initView fills the text fields and rebuilds the menu rows; each row's tag
 * routes its click in clickListener. getUserImage loads the picture from the memory cache, or else
 * on a background thread from the persistent cache or the network, then posts the result back to
 * the UI thread. Follow and unfollow go through a single pending Web2 request whose answer reaches
 * handler, which updates userData and re-runs initView.
 */
package com.rendador.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MusicUtils;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.data.Site;
import com.rendador.util.BitmapCache;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.LowPriThread;
import com.rendador.util.Web2;
import com.rendador.widget.LargeImageDialog;

import java.util.ArrayList;
import java.util.Locale;

public class UserView extends RendaDorActivity {
    /**
     * Extra and saved-state key for a PlaceItem. When present, it takes precedence over
     * INTENT_USER_DATA and supplies the user data itself through getData.
     */
    public static final String INTENT_PLACE_DATA = "placeData";
    public static final String INTENT_USER_DATA = "userData";
    /**
     * Key under which onCreate puts the shown UserData into the activity result.
     */
    public static final String INTENT_USER_DATA_RESULT = "userDataResult";
    protected static Logger log = Logger.getRootLogger();
    /**
     * Shared by every instance and loaded lazily by getDefaultUserImage the first time it is
     * needed.
     */
    private static Drawable defaultUserImage;
    private static final BitmapCache largeUserImageCache = FileBackedMemoryCacheMap.largeUserCache;
    private static final BitmapCache smallImageCache    = FileBackedMemoryCacheMap.userCache;
    private static final BitmapCache placesImageCache   = FileBackedMemoryCacheMap.placesCache;
    /**
     * Menu tags are compared by identity in clickListener. The first three are button-state enum
     * constants whose name() is passed on to SocialUserListActivity. The last two are plain
     * sentinel objects, so no URL string tag can ever match them.
     */
    private static final Object USER_MENU_LIBRARY          = SocialUserButtonBar.UserButtonState.LIBRARY;
    private static final Object USER_MENU_PLAYLISTS        = SocialUserButtonBar.UserButtonState.PLAYLISTS;
    private static final Object USER_MENU_FEEDS            = SocialUserButtonBar.UserButtonState.FEEDS;
    private static final Object USER_MENU_FOLLOW           = new Object();
    private static final Object USER_MENU_LOCATE           = new Object();
    /**
     * Message codes that handler switches on.
     */
    private static final int MSG_FOLLOW  = 1;
    private static final int MSG_ADDRESS = 2;
    private UserData userData;
    private PlaceItem place;
    private Resources res;
    private LayoutInflater inflater;
    /**
     * Non-null only while a follow or unfollow request is pending. It blocks a second request, and
     * it is cleared by handler or by the back key.
     */
    private Web2 followUserWeb;
    private View userProgress;
    /**
     * Set in onResume and cleared in onPause; showToast does nothing while this is false.
     */
    private boolean visible;
    private Toast   toast;
    private View    userImageProgress;
    private ImageView userImage;
    private ViewGroup userMenu;
    private int thumbSizePixels;
    private Activity activity;
    private String myCountry;
    private TextView locationView;
    /**
     * Cleared when a retained drawable or a memory-cache hit already supplies the picture, so
     * initView skips loading it again.
     */
    private boolean needImage = true;
    private BitmapCache largeImageCache;  // Either user cache or places cache depending on userType
    public static Drawable tempThumb = null;
    
    /**
     * One listener serves both the profile image and every menu row. Rows are told apart by their
     * tags.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() { 
        public void onClick(View v) { 
            
            final UserData data = userData;
            if (data == null) {
                return;
            }
            // A tap on the picture opens LargeImageDialog, with the current bitmap passed as the
            // "bmp" extra.
            if ( v == userImage) {
                Intent storeIntent = new Intent(activity,LargeImageDialog.class);
                final Drawable draw = userImage.getDrawable();
                if (draw != null) {
                    // If the drawable is not a BitmapDrawable, the cast throws a
                    // ClassCastException. That exception, like any failure to start the dialog,
                    // lands in the empty catch, so the tap simply does nothing.
                    try {
                        Bitmap bmp = ((BitmapDrawable)draw).getBitmap();
                        storeIntent.putExtra("bmp", bmp);
                        activity.startActivity(storeIntent);
                    } catch (Exception e) {
                        // Drawable may not be a bitmap
                    }
                }
                return;
            }

            Object tag = v.getTag();
            // The cast on the next lines is valid only because the tag is one of these three enum
            // constants.
            if (tag == USER_MENU_LIBRARY || tag == USER_MENU_FEEDS || tag == USER_MENU_PLAYLISTS) {
                Intent intent = new Intent();
                intent.setClass(activity, SocialUserListActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("smUserData", data);
                intent.putExtra("smUserState", ((SocialUserButtonBar.UserButtonState) tag).name());
                startActivity(intent);
            } else if (tag == USER_MENU_FOLLOW) {
                // Passes the opposite of the current state, so a followed user is unfollowed and
                // an unfollowed user is followed.
                followUser(!data.isFollowing());
            } else if (tag == USER_MENU_LOCATE) {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_CLEAR_TOP lets an existing UserMap instance be reused instead of
                // stacking a new one.
                intent.setClass(activity, UserMap.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("LocateUserId", data);
                UserView.this.startActivity(intent);
            } else {
                // any other tag is a site profile URL
                PackageManager pm = getPackageManager();
                try {
                   // A tag that is not a String makes the cast below throw; the catch logs that
                   // error. resolveActivity returns null when no installed app can handle the URI,
                   // and then the error is logged instead of starting the intent.
                   Intent intent = new Intent();
                   intent.setAction(Intent.ACTION_VIEW);
                   intent.setData(Uri.parse((String) tag));
                   if (intent.resolveActivity(pm) != null) 
                      startActivity(intent);
                   else
                	   log.error("UserView.clickListener: malformed url: " + tag);
                }
                catch (Exception e) {
                	log.error("UserView.clickListener: error setting site item:",e);
                }
            }
        } 
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView( R.layout.user_view);
        res = getResources();
        inflater = getLayoutInflater();
        activity = this;
        thumbSizePixels = res.getDimensionPixelSize(R.dimen.maximum_user_thumb_dimension);
        userProgress = findViewById( R.id.userProgress);
        userImageProgress = findViewById(R.id.userImageProgress);
        userMenu = (ViewGroup) findViewById( R.id.userMenu);
        userImage = (ImageView) findViewById(R.id.image);
        userImage.setOnClickListener(clickListener);
        
        // This returns whatever onRetainNonConfigurationInstance gave back before a configuration
        // change such as a rotation. It is null on a fresh start.
        Drawable bm = (Drawable)this.getLastNonConfigurationInstance();
        // reuse the image retained across a configuration change
        if (bm != null) {
            needImage = false;
            userImage.setImageDrawable(bm);
        }
        
        // Saved state wins over the intent, so after a re-creation the original extras are
        // ignored. In both branches, a place supplies its own UserData.
        if ( savedInstanceState != null) {
            place = (PlaceItem) savedInstanceState.getParcelable( INTENT_PLACE_DATA);
            if ( place== null) {
                userData = (UserData) savedInstanceState.getParcelable( INTENT_USER_DATA);
            }
            else {
                userData = place.getData();
            }
        }
        else {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if ( extras != null) {
                place =  (PlaceItem) extras.getParcelable( INTENT_PLACE_DATA);
                if ( place == null) {
                    userData = (UserData) extras.getParcelable( INTENT_USER_DATA);
                }
                else {
                    userData = place.getData();
                }
            }
        }
        // Nothing can be shown without data. Returning here keeps initView and the cache choice
        // from reaching a null userData.
        if ( userData == null) {
            log.error( "UserView.ctor: no data");
            finish();
            return;
        }
        UserData.UserType userType = userData.getUserType();
        // A CLUB profile keeps its large picture in the places cache; every other type uses the
        // large user cache.
        if (userType == UserData.UserType.CLUB)
        	largeImageCache = placesImageCache;
        else
        	largeImageCache = largeUserImageCache;

        // The stored country preference falls back to the device locale's country and is passed to
        // getAddressString in initView.
        myCountry = AndroidUtil.getStringPref( null, "country", Locale.getDefault().getCountry());
        Intent intent = new Intent();
        intent.putExtra( INTENT_USER_DATA_RESULT, userData);
        setResult(Activity.RESULT_OK, intent);
        
        initView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if ( place != null) {
            outState.putParcelable( INTENT_PLACE_DATA, place);
        }
        else {
            outState.putParcelable( INTENT_USER_DATA, userData);
        }
        super.onSaveInstanceState( outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	final Drawable draw = userImage.getDrawable();
        return draw;
    }
    
    /**
     * Handler() binds to the looper of the thread that constructs the activity, so these cases may
     * touch views directly.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FOLLOW: {
                    // A null followUserWeb means the back key cancelled the request, so a late
                    // result is dropped. The progress indicator is hidden in either case.
                    if ( followUserWeb != null) {
                        followUserWeb = null;
                        SocialServer.FriendResult result = (SocialServer.FriendResult) msg.obj;
                        if ( result.isResultOK()) {
                            final UserData data = userData;
                            data.setFollowers(result.getUserFollowers());
                            // The following flag is true only when the result type equals 101; any
                            // other type clears it.
                            data.setFollowing(result.getType() == 101);
                            // Re-running initView rebuilds the menu, so the Follow/Unfollow label
                            // flips and the follower count is refreshed.
                            initView();
                        }
                        else {
                            showToast( UserView.this.getString(R.string.server_error), true);
                        }
                    }
                    setUserProgress(false);
                    break;
                }
                case MSG_ADDRESS: {
                	// An address lookup finishing later replaces the text from initView. A null
                	// hides the field, and no phone number is appended on this path.
                	String address = (String)msg.obj;
                	if ( address != null) {
                		locationView.setText(address);
                		locationView.setVisibility(View.VISIBLE);
                	}
                	else {
                		locationView.setVisibility( View.GONE);
                	}
                	break;
                }
            }
        }
    };

    /**
     * This can run more than once (from onCreate and after each follow result). Removing the
     * existing rows first keeps menu items from being duplicated.
     */
    private void initView() {
        final UserData data = userData;
        final ArrayList<Site> sites = data.getSites();
        final ViewGroup menu = userMenu;
        int c;
        if ((c = menu.getChildCount()) > 0) {
            menu.removeViews(0,c);
        }
        if (needImage) {
        	getUserImage(true);
        }
        
        TextView textView = (TextView) findViewById( R.id.name);
        textView.setText(data.getName());
        
        locationView = (TextView) findViewById( R.id.location);
        // handler and MSG_ADDRESS are passed along, so a MSG_ADDRESS message that arrives later
        // can overwrite what is set here.
        String address = data.getAddressString( myCountry, handler, MSG_ADDRESS);
        if ( address != null) {
        	if ( place != null) {
        		String phone = place.getPhoneNumber();
        		if ( phone != null) {
        			// For example, an address "Main St" with phone "123" is shown as "Main St
        			// 123".
        			address += " " + phone;
        		}
        	}
        	locationView.setText(address);
        	locationView.setVisibility(View.VISIBLE);
        }
        else {
        	locationView.setVisibility( View.GONE);
        }
        
        textView = (TextView) findViewById( R.id.model);
        // The address variable is reused here to hold the model string.
        address = data.getModel();
        if ( address != null) {
            textView.setText( res.getString( R.string.model_header, address));
            textView.setVisibility( View.VISIBLE);
        } else {
            textView.setVisibility( View.GONE);
        }
        
        textView = (TextView) findViewById( R.id.ageGender);
        String ageGenderText = null;
        // An age of 0 counts as unknown. For example, age 25 with MALE gives the age header, then
        // ", ", then the male header; with UNKNOWN gender only the age text is shown.
        final int age = data.getAge();
        if (age != 0) {
            ageGenderText = res.getString(R.string.age_header, age);
        }
        final UserData.Gender gender = data.getGender();
        if ( gender != UserData.Gender.UNKNOWN) {
            // Any known gender other than MALE uses the female header.
            final String g = res.getString( gender == UserData.Gender.MALE ? R.string.male_header : R.string.female_header);
            if ( ageGenderText == null) {
                ageGenderText = g; 
            } else {
                ageGenderText += ", " + g;
            }
        }
        if (ageGenderText != null) {
            textView.setText(ageGenderText);
            textView.setVisibility( View.VISIBLE);
        } else {
            textView.setVisibility( View.GONE);
        }
        
        textView = (TextView) findViewById( R.id.trackCount);
        final int tracks = data.getTrackCount();
        // The Library row is added only when the track count is non-zero, alongside the visible
        // track line.
        if ( tracks != 0) {
            final String string = res.getQuantityString(R.plurals.tracks_header, tracks,tracks);
            textView.setText(string);
            textView.setVisibility( View.VISIBLE);
            addMenuItem( menu, USER_MENU_LIBRARY, R.string.menu_user_library);
        } else {
            textView.setVisibility( View.GONE);
        }
        if ( data.getEventCount() != 0) {
            addMenuItem( menu, USER_MENU_FEEDS, R.string.menu_user_feeds);
        }
        // Only profiles for which isUser() holds get a follower count and a Follow/Unfollow row;
        // its label depends on the current following state.
        if ( data.isUser()) {
            textView = (TextView) findViewById( R.id.followers);
            int c1 = data.getFollowers();
            textView.setText(res.getQuantityString(R.plurals.followers_header, c1,c1));
            addMenuItem( menu, USER_MENU_FOLLOW, data.isFollowing() ? R.string.menu_user_unfollow : R.string.menu_user_follow);
        }
        double lat = userData.getLatitude();
        double lon = userData.getLongitude();
        // Coordinates outside the valid latitude and longitude ranges count as no location. For
        // example, a latitude of 200 hides Locate. NaN also fails both comparisons, so it hides
        // the row as well.
        if ((Math.abs(lat) <= 90) && (Math.abs(lon) <= 180) )
        {
            addMenuItem( menu, USER_MENU_LOCATE, R.string.menu_user_locate);
        }

    	// Each site with a profile URL gets a row labelled with the site name. A null sites list
    	// or a null URL adds nothing.
    	if (sites != null) {
    		for (Site site : sites) {
    			String url = site.getProfileURL();
    			if (url != null) {
    				addMenuItem( menu, (Object)url, site.getName());  // use the url as the tag to handle clicks
    			}
    		}
    	}
    }
    
    private void addMenuItem( ViewGroup group, Object id, int resId) {
        addMenuItem(group, id, res.getString(resId));
    }
    
    /**
     * Every row is preceded by a divider, so even the first row has one above it.
     */
    private void addMenuItem( ViewGroup group, Object id, String string) {
        group.addView(newUserMenuDivider());
        // The row is inflated with no parent; the addView below attaches it.
        TextView view = (TextView) inflater.inflate( R.layout.user_menu_item, null);
        view.setText(string);
        view.setTag(id);
        view.setOnClickListener(clickListener);
        group.addView( view);
    }
    
    /**
     * Builds a divider from a small drawable stretched to fill the view's bounds by FIT_XY.
     */
    private View newUserMenuDivider() {
        ImageView view = new ImageView( this);
        view.setImageResource( R.drawable.light_grey_pixel);
        view.setScaleType( ImageView.ScaleType.FIT_XY);
        return view;
    }
    
    private Drawable getDefaultUserImage() {
        // A positive id returns that drawable without touching the shared static one. Otherwise
        // the one already cached is reused, and default_user is loaded only when none exists yet.
        if (userData != null) {
            int id = userData.getDefaultImageId();
            if (id > 0) {
                return res.getDrawable(id);
            }
        }
        if (defaultUserImage == null) {
            defaultUserImage = res.getDrawable( R.drawable.default_user);
        }
        return defaultUserImage;
    }
    
    /**
     * The large picture is tried first. The lookup order is memory cache, persistent cache,
     * network (scaled and cached), a second persistent lookup with true, then the small URL, and
     * finally the default image.
     */
    private void getUserImage( final boolean large) {
        final String smallImageUrl = userData.getImageURLSmall();
        final String url = large ? userData.getImageURLLarge() : smallImageUrl;
        if ( url != null) {
            // A memory-cache hit is applied at once on the calling thread, and no background
            // thread is started.
            Bitmap bmp = large ? largeImageCache.getFromMemoryCache( url) : smallImageCache.getFromMemoryCache( url);
            if (bmp != null) {
                needImage = false;
                Drawable drawable = AndroidUtil.createBitmapDrawable( res, bmp);
                if (drawable != null) {
                	drawable.setFilterBitmap(false);
                	drawable.setDither(false);
                }
            	userImage.setImageDrawable(drawable);
            	setImageProgress(false);
            }
            else {
                // The spinner stays visible until the posted Runnable's finally block hides it, or
                // until the fallback call finishes.
                setImageProgress(true);
                new LowPriThread() {
                    public void run() {
                        setName("UserView.getUserImage "+(large ? "Large" : "Small")+" Background");
                    	Bitmap bmp = large ? largeImageCache.getFromPersistentCache( url, false) : smallImageCache.getFromPersistentCache( url, false);
                    	if (bmp == null) {
                    		try {
                    			bmp = AlbumArt.getImageFromNet(Uri.parse(url));
                    			if (bmp != null) {
                    				// Both large and small downloads are scaled to thumbSizePixels
                    				// before they are stored in the cache that matches the
                    				// requested size.
                    				bmp = MusicUtils.scaleBitmap(bmp, thumbSizePixels,false);
                    				if (bmp != null) {
                    					if (large) {
                    						largeImageCache.put(url, bmp);
                    					}
                    					else {
                    						smallImageCache.put(url, bmp);
                    					}
                    				}
                    			}
                    		} catch (Exception e) {
                    			// The exception is not logged; bmp stays null and the code falls
                    			// through to the second cache lookup.
                    			log.error("UserView.getUserImage error fetching thumbnail");
                    		}
                    	}
                    	if (bmp == null) {
                    		bmp = large ? largeImageCache.getFromPersistentCache( url, true) : smallImageCache.getFromPersistentCache( url, true);    						

                    	}
                    	final Bitmap bitmap = bmp;
                    	// Views may only be changed on the UI thread, so the result is posted
                    	// there.
                    	runOnUiThread(new Runnable() {
                    		public void run() {
                    			// see if we can fall back to small for this
                    			if (bitmap == null && large && smallImageUrl != null && !url.equals(smallImageUrl) ) {  
                    				getUserImage(false);
                    			} else {
                    				Drawable drawable = null;
                    				try {
                    					// If anything in this block throws, the previous image
                    					// stays in place; finally still hides the spinner.
                    					if (bitmap != null) {
                    						drawable = AndroidUtil.createBitmapDrawable( res, bitmap);
                    						drawable.setFilterBitmap(false);
                    						drawable.setDither(false);
                    					}
                        				if (drawable == null) {
                        					drawable = getDefaultUserImage();
                        				}
                    					userImage.setImageDrawable(drawable);
                    				}
                    				catch (Exception e) {
                    					return;
                    				}
                    				finally {
                    					setImageProgress(false);
                    				}
                    			}
                    		}
                    	});
                    }
                }.start();
            }
        }
        // fallback to small if appropriate , else default
        else {
            // With no URL for the requested size, a large request with a small URL tries small;
            // otherwise the default image is shown.
            if ( large && smallImageUrl !=null) {
                getUserImage(false);
            }
            else {
                userImage.setImageDrawable(getDefaultUserImage());
            }
        }
    }
    
    /**
     * Only one request may be pending at a time. A second tap while one is running shows a wait
     * toast instead.
     */
    protected void followUser(boolean isAdd) {
        if ( followUserWeb == null) {
            final SocialServer server = SocialServer.getSocialServer();
            final int userId = userData.getId();
            if (isAdd) {
                followUserWeb = server.addFriend( userId, handler, MSG_FOLLOW);
            }
            else {
                followUserWeb = server.removeFriend( userId, handler, MSG_FOLLOW);
            }
            // This spinner is hidden by handler when MSG_FOLLOW arrives.
            setUserProgress(true);
        }
        else {
            showToast( res.getString( R.string.wait_completion), false);
        }
    }
    
    private void setUserProgress( boolean visible) {
        userProgress.setVisibility( visible ? View.VISIBLE : View.GONE);
    }
    private void setImageProgress( boolean visible) {
        userImageProgress.setVisibility( visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * A single Toast is reused, so a new message replaces the one being shown instead of queueing
     * behind it.
     */
    private void showToast( CharSequence text, boolean longTime) {
        if (visible) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        // Back cancels any pending follow request and clears the field, so handler ignores a late
        // MSG_FOLLOW. The key is still passed to super, so it keeps its usual handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK && followUserWeb != null){
            followUserWeb.cancel();
            followUserWeb = null;
        }
        return super.onKeyDown( keyCode, event);
    }
    

}
