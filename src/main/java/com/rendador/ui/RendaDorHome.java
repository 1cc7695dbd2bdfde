/*
 * Builds the home screen: four buttons open the music, radio, video and folder browsers, and a
 * horizontal gallery shows recently played, recommended or featured items, chosen with a spinner.
 * Recents come from the shared history, either at once or later through a listener, while
 * recommended and featured lists are fetched from the server on the shared thread pool, cached in
 * fields and handed back to the UI thread. Every selection passes through spinnerSelected, which
 * records it in preferences, and then populateGallery, which shows the items or falls back once to
 * another gallery when a list is empty. The More controls open a full list for the current
 * gallery.
 */
package com.rendador.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.music.ExplorerActivity;
import com.rendador.music.MusicListActivity;
import com.rendador.music.MusicUtils;
import com.rendador.music.VideoBrowserActivity;
import com.rendador.radio.StationListActivity;
import com.rendador.ui.data.History;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.ItemList;
import com.rendador.util.Server;
import com.rendador.widget.FavoriteArtistsActivity;
import com.rendador.widget.Gallery;
import com.rendador.widget.GalleryAdapterView;
import com.rendador.widget.ItemGalleryAdapter;

import java.util.List;

/** Main landing activity. **/

public class RendaDorHome extends RendaDorActivity implements MusicUtils.Defs
{
    private static final Logger log = Logger.getRootLogger();

    private final History history = History.getInstance();

    private final Server server = Server.getInstance();

    /**
     * A history shorter than this is not featured; initGallery then uses the stored gallery choice
     * instead.
     */
    private static final int MIN_RECENTS = 3;
    /**
     * Cap on gallery length: server requests ask for this many items and longer history lists are
     * cut with subList.
     */
    private static final int MAX_GALLERY = 20;

    private List<Item> recItems, featuredItems;

    /**
     * These values are spinner positions and indexes into spinnerTags and spinnerLabels, so their
     * order must match both arrays.
     */
    private static final int GALLERY_RECENTS = 0;
    private static final int GALLERY_RECS = 1;
    private static final int GALLERY_FEATURED = 2;
    
    /**
     * Fallback when no stored choice exists or the stored one is out of range; GALLERY_MAX is the
     * highest valid position.
     */
    private static final int GALLERY_DEFAULT = GALLERY_FEATURED;
    private static final int GALLERY_MAX = GALLERY_FEATURED;

    /**
     * True while setSpinner moves the spinner itself, so the selection listener ignores that
     * change and spinnerSelected runs only once.
     */
    private boolean internalSet;
    /**
     * Limits automatic fallback to one step: after one switch on an empty list, the next empty
     * result shows galleryMsg instead of switching again.
     */
    private boolean hasResetSpinner;
    
    // Gallery position corresponds to the tag position.
    private static final String [] spinnerTags =
        { "RecentlyPlayed", "RecommendedStations", "FeaturedStations" };
    
    private String [] spinnerLabels;
    private IcsSpinner spinner;

    /**
     * Index of the gallery being shown; background fetch callbacks compare against it to drop
     * results for a gallery the user has left.
     */
    private int curSpinner;

    private View musicMenu, radioMenu, videosMenu, foldersMenu;

    private Gallery gallery;
    private ItemGalleryAdapter adapter;
    /**
     * Set in onDestroy so fetch results posted to the UI thread afterwards are not applied.
     */
    private boolean destroyed;
    private int galleryHeight;
    /**
     * Fractions of the display height given to the gallery; e.g. a 1280-pixel-tall display in
     * portrait gives (int)(1280 * 0.23) = 294 pixels.
     */
    private static final float GALLERY_PORTRAIT_SIZE = 0.23f;
    private static final float GALLERY_LANDSCAPE_SIZE = 0.33f;
    
    private TextView galleryMsg;
    private View galleryProgress, mainProgress, galleryHeader;

    private View moreLabel, moreButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(RendaDorR.layout.home);
        setTitleText(getString(R.string.app_label));
        
        moreLabel = findViewById(R.id.moreLabel);
        moreLabel.setOnClickListener(clickListener);

        moreButton = findViewById(R.id.moreButton);
        moreButton.setOnClickListener(clickListener);

        Resources res = getResources();

        // The spinner adapter shows spinnerLabels in order, so spinner position i displays label
        // i.
        spinnerLabels = res.getStringArray(R.array.home_gallery_labels);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                RendaDorR.layout.header_spinner_item, spinnerLabels);
        spinnerAdapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);
        spinner = (IcsSpinner) findViewById(R.id.gallerySpinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(spinnerListener);

        galleryHeader = findViewById(R.id.galleryHeader);
        // Stays invisible until populateGallery has either items or a message to show.
        galleryHeader.setVisibility(View.INVISIBLE);
        galleryMsg = (TextView) findViewById(R.id.galleryMsg);

        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setOnItemClickListener(galleryListener);
        gallery.setSpacing(5);
        // Alpha 1.0 draws unselected items fully opaque, like the selected one.
        gallery.setUnselectedAlpha(1.0f);
        
        int orientation = res.getConfiguration().orientation;
        float galleryRatio =
            ((orientation != Configuration.ORIENTATION_LANDSCAPE) ?
             GALLERY_PORTRAIT_SIZE : GALLERY_LANDSCAPE_SIZE);
        // Based on the whole display height rather than the view's, so the gallery size is known
        // before layout runs.
        galleryHeight = (int)
                (AndroidUtil.getDisplayMetrics().heightPixels * galleryRatio);
        gallery.getLayoutParams().height = galleryHeight;

        mainProgress = findViewById(R.id.mainProgress);
        galleryProgress = findViewById(R.id.galleryProgress);
        galleryProgress.setVisibility(View.VISIBLE);

        musicMenu = findViewById(R.id.musicButton);
        musicMenu.setOnClickListener(clickListener);

        videosMenu = findViewById(R.id.videosButton);
        videosMenu.setOnClickListener(clickListener);

        foldersMenu = findViewById(R.id.foldersButton);
        foldersMenu.setOnClickListener(clickListener);

        radioMenu = findViewById(R.id.radioButton);
        radioMenu.setOnClickListener(clickListener);

        // Hide the icons for smaller devices.
        final ImageView musicIcon = (ImageView) findViewById(R.id.musicIcon);
        // Only some layouts contain the icons; when musicIcon is absent, no layout check is
        // registered.
        if (musicIcon != null) {
            final View menu = findViewById(R.id.menu);
            menu.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener()
            {
                // Keeps a reference to this listener so the posted runnable can unregister it.
                final ViewTreeObserver.OnGlobalLayoutListener listener = this;

                public void onGlobalLayout()
                {
                    int height = musicMenu.getHeight();
                    // Icons are hidden when a button is shorter than 2.8 times the icon's
                    // intrinsic height; e.g. a 48-pixel icon gives (int)134.4 = 134, so a
                    // 120-pixel button loses all four icons.
                    if (height < (int) (musicIcon.getDrawable()
                                    .getIntrinsicHeight() * 2.8f)) {
                        musicIcon.setVisibility(View.GONE);
                        findViewById(R.id.videosIcon)
                                .setVisibility(View.GONE);
                        findViewById(R.id.foldersIcon)
                                .setVisibility(View.GONE);
                        findViewById(R.id.radioIcon)
                                .setVisibility(View.GONE);
                    }
                    // Unregistering is posted to the message queue rather than done inside the
                    // callback, so the observer is not modified while it is dispatching.
                    new Handler().post(new Runnable()
                    {
                        public void run()
                        {
                            menu.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(listener);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // History is reloaded on each start, so returning to this screen chooses the gallery
        // again.
        getHistory();
    }

    /**
     * Receives a history list that was not ready earlier, and rebuilds the gallery only if recents
     * are still the current choice.
     */
    private ItemList.ItemListListener historyListener = new ItemList.ItemListListener()
    {
        public void onItemListAvailable(List<Item> items)
        {
            if (curSpinner == GALLERY_RECENTS)
                initGallery(items);
        }
    };

    private void getHistory()
    {
        // A null result means the list is still loading and historyListener will deliver it.
        List<Item> items =  history.getItemList(historyListener);
        if (items != null)
            initGallery(items);
    }

    /**
     * Recents are chosen only when at least MIN_RECENTS items exist and the showRecents flag is
     * still true, and the flag is then cleared, so recents open automatically once. Otherwise the
     * stored selection is used and reset when out of range; e.g. a stored 5 exceeds GALLERY_MAX 2,
     * so the preference is removed and featured is shown.
     */
    private void initGallery(List<Item> items)
    {
        int lastSelected;

        // If the recently played gallery should be shown and there is
        // enough content, show recents.
        if (items == null || items.size() < MIN_RECENTS ||
            !AndroidUtil.getBooleanPref(null,
                    "showRecents", true)) {
            lastSelected = AndroidUtil.getIntPref(null,
                    "lastGallerySelection", GALLERY_DEFAULT);
            if (lastSelected < GALLERY_RECENTS ||
                lastSelected > GALLERY_MAX) {
                AndroidUtil.removePref(null, "lastGallerySelection");
                lastSelected = GALLERY_DEFAULT;
            }

        // If showing recents, note that next time we shouldn't show it.
        } else {
            lastSelected = GALLERY_RECENTS;
            AndroidUtil.setBooleanPref(null, "showRecents", false);
        }
        setSpinner(lastSelected);
    }

    private void setSpinner(int pos)
    {
        internalSet = true;
        spinner.setSelection(pos, false);
        // Called directly with userSelected false, so an empty recents list chosen this way shows
        // no toast.
        spinnerSelected(pos, false);
        internalSet = false;
    }

    /**
     * On an empty or null list, switches once to a fallback: empty recents go to the default
     * gallery, an empty server list goes to recents. Server failures always toast; empty recents
     * toast only when the user picked them. A second empty result in a row shows the message in
     * galleryMsg instead of switching.
     */
    private void populateGallery(List<Item> items, boolean userSelected)
    {
        int size;
        if (items == null || (size = items.size()) <= 0) {
            int pos;
            int msgResource;
            if (curSpinner == GALLERY_RECENTS) {
                pos = GALLERY_DEFAULT;
                msgResource = R.string.no_recents;
                if (userSelected) {
                    Toast.makeText(this, msgResource,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                pos = GALLERY_RECENTS;
                msgResource = R.string.server_data_error;
                Toast.makeText(this, msgResource, Toast.LENGTH_SHORT).show();
            }
            if (!hasResetSpinner) {
                hasResetSpinner = true;
                setSpinner(pos);
                galleryMsg.setVisibility(View.GONE);
            } else {
                galleryMsg.setVisibility(View.VISIBLE);
                galleryMsg.setText(msgResource);
            }

        } else {
            // e.g. 35 items become the first 20; subList returns a view backed by the original
            // list.
            if (size > MAX_GALLERY)
                items = items.subList(0, MAX_GALLERY);

            // The adapter is replaced only when the list differs by equals, so reapplying an
            // unchanged cached list keeps the current gallery contents.
            if (adapter == null || !items.equals(adapter.getItems()))
            {
                if (adapter != null)
                    adapter.shutdown();

                adapter =
                    new ItemGalleryAdapter(this, items, true, galleryHeight);
                gallery.setAdapter(adapter);
            }
            // A successful fill re-arms the one-time fallback.
            hasResetSpinner = false;
            galleryMsg.setVisibility(View.GONE);
        }
        galleryProgress.setVisibility(View.GONE);
        galleryHeader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Hides the playback progress shown by a gallery click in case its result has not arrived
        // before the activity stops.
        mainProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
        if (adapter != null)
            adapter.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The ids 9, 14 and 23 added below must match the cases in onOptionsItemSelected.
        MusicUtils.makeStandardMenu(this, menu, false, false, true);

        menu.add(0, 9, 0, R.string.shuffle_all)
                .setIcon(RendaDorR.drawable.ic_action_shuffle)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 14, 1, R.string.search_title)
                .setIcon(RendaDorR.drawable.ic_action_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        menu.add(0, 23, 200, R.string.menu_rescan)
            .setIcon(RendaDorR.drawable.ic_menu_refresh);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Standard menu items are handled first; only items the shared handler does not consume
        // reach the switch.
        if (MusicUtils.handleStandardMenu(item, this, Help.Topic.LIBRARY))
            return true;

        boolean result = true;
        switch (item.getItemId()) {
          // Shuffle all
          case 9:
              MusicUtils.shuffleAll(this, true);
              break;

          // Search
          case 14:
              search();
              break;

          // Rescan
          case 23:
              AndroidUtil.rescan();
              break;

          default:
              result = super.onOptionsItemSelected(item);
              break;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // The search key opens the same search as the menu item and is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            search();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from favorite artists, refresh recommendations.
        if (requestCode == 51)
            spinnerSelected(GALLERY_RECS, true);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void search()
    {
        Intent searchIntent = new Intent(this, MusicListActivity.class);
        searchIntent.putExtra("startSearch", true);
        startActivity(searchIntent);
    }

    private IcsAdapterView.OnItemSelectedListener spinnerListener =
            new IcsAdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(IcsAdapterView<?> parent, View view,
                int pos, long id)
        {
            // Ignores changes made by setSpinner, reselection of the current gallery and positions
            // outside 0 to GALLERY_MAX.
            if (!internalSet && curSpinner != pos &&
                    pos >= 0 && pos <= GALLERY_MAX)
                spinnerSelected(pos, true);
        }

        public void onNothingSelected(IcsAdapterView<?> parent) {}
    };

    /**
     * Makes pos the current gallery, shows progress, fills the gallery from a cached list, from
     * history or from a background fetch, then stores pos as the last selection.
     */
    private void spinnerSelected(int pos, boolean userSelected)
    {
        galleryProgress.setVisibility(View.VISIBLE);
        galleryMsg.setVisibility(View.GONE);
        
        // curSpinner is assigned before any work so later callbacks compare against the new
        // choice; the default branch covers featured and any other index.
        switch (curSpinner = pos) {
            case GALLERY_RECS:
                // When the favorites screen is launched with request code 51, filling stops here;
                // onActivityResult calls this method again for recommendations when that request
                // returns.
                if (FavoriteArtistsActivity.showIfShould(RendaDorHome.this,
                        51)) {
                    // Wait for favorites activity to dismiss.
                    break;
                }

                // Once a fetch has stored a non-null list, later selections reuse it without
                // contacting the server.
                if (recItems != null) {
                    populateGallery(recItems, userSelected);
                    break;
                }
                threadPool.execute(getRecItems);
                break;

            default:
                if (featuredItems != null) {
                    populateGallery(featuredItems, userSelected);
                    break;
                }
                threadPool.execute(getFeaturedItems);
                break;

            case GALLERY_RECENTS:
                // When history is still loading, historyListener fills the gallery later and the
                // progress bar stays visible until then.
                List<Item> items = history.getItemList(historyListener);
                if (items != null)
                    populateGallery(items, userSelected);
                break;
        }
        // Stored even when the favorites screen interrupts, so initGallery may restore this choice
        // on the next start.
        AndroidUtil.setIntPref(null, "lastGallerySelection", pos);
    }

    private Runnable getRecItems = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on a pool thread; the field is written here so later selections can reuse the
            // list, and a null result leaves the cache empty.
            final List<Item> items = server.getRecommendedItems(0, MAX_GALLERY);
            recItems = items;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Dropped if the activity is gone or the user has switched galleries;
                    // otherwise filled as if the user had chosen it.
                    if (!destroyed && curSpinner == GALLERY_RECS)
                        populateGallery(items, true);
                }
            });
        }
    };

    private Runnable getFeaturedItems = new Runnable()
    {
        @Override
        public void run()
        {
            final List<Item> items = server.getFeaturedItems(0, MAX_GALLERY);
            featuredItems = items;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (!destroyed && curSpinner == GALLERY_FEATURED)
                        populateGallery(items, true);
                }
            });
        }
    };

    private final GalleryAdapterView.OnItemClickListener galleryListener =
            new GalleryAdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(GalleryAdapterView<?> parent, View view,
                                int position, long id)
        {
            mainProgress.setVisibility(View.VISIBLE);

            // If this is recents, move it to the first position.
            if (curSpinner == GALLERY_RECENTS)
                gallery.setSelection(0);

            // Playback is asynchronous; itemListener hides mainProgress when the result arrives,
            // whether it succeeded or not.
            Item item = (Item)parent.getItemAtPosition(position);
            item.play(RendaDorHome.this, itemListener);

            // Source joins "Home" with the current tag, e.g. HomeFeaturedStations for the featured
            // gallery.
            Analytics.event("ItemClick",
                    "ItemType", item.getType().name(),
                    "ItemId", Long.toString(item.getId()),
                    "Source", "Home" +
                    spinnerTags[curSpinner]);
        }
    };

    private final Item.ItemListener itemListener = new Item.ItemListener()
    {
        @Override
        public void onResult(boolean success)
        {
            mainProgress.setVisibility(View.GONE);
        }
    };

    private final View.OnClickListener clickListener =
            new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent;
            // The four browse buttons map to fixed activities; any other view using this listener,
            // such as moreLabel or moreButton, opens the full list for the current gallery.
            if (v == musicMenu) {
                intent = new Intent(RendaDorHome.this, MusicListActivity.class);
            } else if (v == radioMenu) {
                intent = new Intent(
                        RendaDorHome.this, StationListActivity.class);
            } else if (v == videosMenu) {
                intent = new Intent(RendaDorHome.this,
                        VideoBrowserActivity.class);
            } else if (v == foldersMenu) {
                intent = new Intent(RendaDorHome.this, ExplorerActivity.class);
            } else {
                switch (curSpinner) {
                    case GALLERY_RECENTS:
                        intent = new Intent(RendaDorHome.this,
                                RecentItemActivity.class);
                        break;

                    case GALLERY_FEATURED:
                        intent = new Intent(RendaDorHome.this,
                                ItemActivity.class);
                        intent.putExtra(ItemActivity.INTENT_FEATURED, true);
                        break;

                    default:
                        // Recommended item
                        intent = new Intent(RendaDorHome.this,
                                ItemActivity.class);
                        // The recommended gallery reaches this default branch; INTENT_FEATURED
                        // false separates it from the featured list.
                        intent.putExtra(ItemActivity.INTENT_FEATURED, false);
                        break;
                }
                // Title and tag are read at the same index, so the label array and spinnerTags
                // must stay aligned with the gallery constants.
                intent.putExtra("title",
                        spinnerLabels[curSpinner]);

                intent.putExtra(ItemActivityBase.INTENT_TAG,
                        spinnerTags[curSpinner]);
            }
            startActivity(intent);
        }
    };
}
