/*
 * Shows every theme's screenshot in a horizontal gallery, with the theme's name and an "n/total"
 * counter for the centred item. Tapping the already selected item zooms a full-size screenshot in
 * over the gallery, and tapping it or pressing back zooms it out again. Select stores the chosen
 * ordinal in the "current_theme" int preference; if that differs from the stored value, a
 * background thread applies the theme, finishes activities and starts the home class. The state
 * field records whether the zoomed image is showing or a theme is being applied, and the back key
 * behaves according to it.
 */
package com.rendador.theme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.RendaDorActivityHelper;

public class ThemeGalleryActivity extends RendaDorActivity {

    /**
     * STATE_IMAGE_SELECTED holds while the zoomed screenshot is shown, and STATE_APPLY_THEME holds
     * once a new theme is being applied.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_IMAGE_SELECTED = STATE_NONE + 1;
    private static final int STATE_APPLY_THEME = STATE_IMAGE_SELECTED + 1;
    
    /**
     * Directions passed to getAnimation; any value other than ZOOM_IN_ANIM produces the zoom-out
     * animation.
     */
    private static final int ZOOM_IN_ANIM = 0;
    private static final int ZOOM_OUT_ANIM = ZOOM_IN_ANIM + 1;
    
    private static final Logger log = Logger.getRootLogger();
    
    /**
     * Full display size in pixels, used to size gallery items, to derive the zoom scale and to put
     * the animation pivot at the screen centre.
     */
    private int screenWidth;
    private int screenHeight;

    private RendaDorTheme.Theme[] themes;

    private int themeCount;

    private int state;

    /**
     * Last position reported by the gallery's selection listener; a tap zooms only on this
     * position, and select applies themes[selectedPosition].
     */
    private int selectedPosition;
    
    /**
     * Starting scale of the zoom-in and ending scale of the zoom-out, computed once from the first
     * tapped item; -1 means not yet computed.
     */
    private float animX = -1;
    private float animY = -1;
    
    private ImageView imageView;

    private View galleryView;

    private TextView themeName;

    private TextView themeNumber;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RendaDorR.layout.gallery);
        DisplayMetrics dm = AndroidUtil.getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        state = STATE_NONE;
        this.themes = RendaDorTheme.Theme.values();
        this.themeCount = themes.length;
        initViews();
    }

    private void initViews() {
        themeName = (TextView)findViewById(R.id.theme_name);
        themeNumber = (TextView)findViewById(R.id.theme_number);
        galleryView = findViewById(R.id.gallery_view);
        imageView = (ImageView)findViewById(R.id.image);
        // The labels show the first theme until the gallery's selection callback reports the real
        // position.
        setCurrent(0);
        findViewById(R.id.image).setOnClickListener(clickListener);
        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this, themes));
        gallery.setOnItemClickListener(galleryItemClickListener);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setCurrent(position);
                selectedPosition = position;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // themes comes from Theme.values(), so each ordinal equals its gallery position; selecting
        // it fires the listener, which updates the labels and selectedPosition.
        gallery.setSelection(RendaDorTheme.getTheme().ordinal());
        Button button = (Button)findViewById(R.id.select);
        button.setOnClickListener(clickListener);
        button = (Button)findViewById(R.id.back);
        button.setOnClickListener(clickListener);
    }

    /**
     * Example: current 2 with 5 themes shows "3/5".
     */
    private void setCurrent(int current) {
        themeName.setText(themes[current].getName());
        themeNumber.setText((current + 1) + "/" + themeCount);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (id == R.id.select) {
                // For values()[i] the ordinal is i, so this equals selectedPosition.
                int current = themes[selectedPosition].ordinal();
                int defTheme = RendaDorApp.getConfig().getDefaultTheme().ordinal();
                // If nothing is stored, the configured default theme counts as the old one, so
                // choosing the default just finishes.
                int oldTheme = AndroidUtil.getIntPref(null, "current_theme", defTheme);
                if (oldTheme != current) {
                    // Set before the thread starts so the back key is swallowed while the theme is
                    // applied.
                    state = STATE_APPLY_THEME;
                    AndroidUtil.setIntPref(null, "current_theme", current);
                    showProgress(true);
                    // Applying the theme, finishing activities and starting home run off the UI
                    // thread while the progress overlay is showing.
                    new Thread(new Runnable() {
                        public void run() {
                            RendaDorTheme.setTheme();
                            RendaDorActivityHelper.finishActivities(true);
                            startActivity(new Intent(ThemeGalleryActivity.this, RendaDorApp.getConfig().getHomeClass()));
                        }
                    }).start();
                } else {
                    finish();
                }
            } else if (id == R.id.image) {
                // The zoom-out's end listener brings the gallery back and hides the image.
                imageView.startAnimation(getAnimation(ZOOM_OUT_ANIM));
                state = STATE_NONE;
            }
        }
    };
    
    private AdapterView.OnItemClickListener galleryItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // A tap on an item other than the selected one does nothing here, so the first tap
            // only brings an item to the centre and a second tap zooms it.
            if (selectedPosition == position) {
                state = STATE_IMAGE_SELECTED;
                setCurrent(position);
                imageView.setImageResource(themes[position].getScreenShot());
                if (animX == -1) {
                    // Example: a 400x600 item on a 480x800 screen gives animX 400/480-0.06 ≈ 0.773
                    // and animY 600/800+0.02 = 0.77.
                    animX = ((float)v.getWidth())/((float)screenWidth) - 0.06f;
                    animY = ((float)v.getHeight())/((float)screenHeight) + 0.02f;
                }
                // Visibility is switched before the animation starts so that the image view is the
                // one that animates.
                imageView.setVisibility(View.VISIBLE);
                galleryView.setVisibility(View.GONE);    
                imageView.startAnimation(getAnimation(ZOOM_IN_ANIM));
            }
        }
    };
    
    /**
     * Builds a new ImageView for each position without reusing convertView; each item is the
     * screen width less 50 px wide, fills the height, and uses its position as item and id.
     */
    public class ImageAdapter extends BaseAdapter {

        int mGalleryItemBackground;
        private Context mContext;
        private DisplayMetrics dm;

        private RendaDorTheme.Theme[] themes;
        
        public ImageAdapter(Context c, RendaDorTheme.Theme[] themes) {
            mContext = c;
            this.themes = themes;
            dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        public int getCount() {
            return themes.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(mContext);
            i.setImageResource(themes[position].getScreenShot());
            // Example: a 480 px wide screen gives 430 px wide items.
            float width = screenWidth - (float)50;
            i.setLayoutParams(new Gallery.LayoutParams((int)width, -1));
            i.setPadding(2, 0, 2, 0);
            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return i;
        }
    }
    
    /**
     * While zoomed, back zooms out instead of leaving; while a theme is being applied, back is
     * consumed by returning true; otherwise the default handling applies.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (state == STATE_IMAGE_SELECTED) {
                state = STATE_NONE;
                imageView.startAnimation(getAnimation(ZOOM_OUT_ANIM));
            } else if (state == STATE_APPLY_THEME) {
                ; // ignore key
            } else {
                result = super.onKeyDown(keyCode, msg);
            }
        } else {
            result = super.onKeyDown(keyCode, msg);
        }
        return result;
    }

    /**
     * Both directions scale about the screen centre over 500 ms: zoom-in goes from (animX, animY)
     * to full size, zoom-out goes back, and the end listener sets which view is visible.
     */
    private Animation getAnimation(int direction) {
        Animation anim;
        if (direction == ZOOM_IN_ANIM) {
            anim = new ScaleAnimation(animX, 1.0f, animY, 1.0f, screenWidth/2, screenHeight/2);
            anim.reset();
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    imageView.setVisibility(View.VISIBLE);
                    galleryView.setVisibility(View.GONE);
                }
            });
        } else {
            anim = new ScaleAnimation(1.0f, animX, 1.0f, animY, screenWidth/2, screenHeight/2);
            anim.reset();
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    galleryView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                 }
            });
        }
        return anim;
    }
    
    /**
     * Shows the shared progress overlay over the screen with a translucent grey background and the
     * apply-theme text, or hides it.
     */
    private void showProgress(boolean show) {
        if (show) {
            View v = findViewById(R.id.generic_download_progress_layout);
            v.setVisibility(View.VISIBLE);
            v.setBackgroundColor(0xaa6b6b6b);
            TextView text = (TextView)findViewById(R.id.generic_download_progress_text);
            text.setText(R.string.apply_theme);
        } else {
            findViewById(R.id.generic_download_progress_layout).setVisibility(View.GONE);
        }
    }
    
}
