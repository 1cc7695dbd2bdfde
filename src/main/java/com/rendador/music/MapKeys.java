/*
 * Lets the user view, toggle, add, edit and delete mappings from hardware key codes and press
 * kinds to player actions, and choose the delay used between presses. Mappings live in a
 * JSONObject keyed by the key code as a string. Each value is an array indexed by press kind, and
 * each of its slots holds an [action, enabled] pair. loadMapping flattens that object into
 * mappedKeysList rows in col order, reloadList wraps those rows in a MatrixCursor for
 * MapKeyAdapter, and list clicks, context menu items and chooser results change the JSON in place.
 * When the activity is destroyed, the JSON is written to fname and MappedKeysIntentReceiver is
 * told to reload.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.help.Help;
import com.rendador.help.Help.Topic;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorListActivity;
import com.rendador.util.RendaDorPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapKeys extends RendaDorListActivity implements OnCreateContextMenuListener {    
    
    /**
     * Byte codes naming the long, single, double and triple press kinds and a state change.
     */
    public interface KeyMapMsg {
	byte MSG_LONGPRESS = 1;
	byte MSG_SINGLE_PRESS = 2;
	byte MSG_DOUBLE_PRESS = 3;
	byte MSG_TRIPLE_PRESS = 4;
	byte MSG_CHANGE_STATE = 5;
    }

	/**
	 * Values stored in the enabled slot of each mapping pair and in the ENABLED column.
	 */
	public final static int DISABLE = 0; 
    	public final static int ENABLE  = 1;
    	
    	/**
    	 * Two sets of positions: LONG to TRIPLE index a key's JSON array by press kind, while
    	 * ACTION and ENABLED index the two-element pair stored in each slot.
    	 */
    	public interface Index {
        	int LONG   = 0;
		int SINGLE = 1;
		int DOUBLE = 2;
		int TRIPLE = 3;
		
		int ACTION  = 0;
		int ENABLED = 1;
	}
	
	/**
	 * Action codes stored in the ACTION slot; actionName maps each one to its display label.
	 */
	public interface Action {
		int PLAY       = 0;
		int NEXT       = 1;
		int PREV       = 2;
		int SHUFFLE    = 3;
		int VOL_UP     = 4;
		int VOL_DOWN   = 5;
		int STOP       = 6;
		int LAUNCH_APP = 7;
	}
	
	/**
	 * Binds each cursor row to one text line built from the labels for the row's key, press kind
	 * and action.
	 */
	class MapKeyAdapter extends SimpleCursorAdapter {
		private StringBuilder mStringBuilder = new StringBuilder();
		private final String format;
		private final String mapKeyavailable;
		
		MapKeyAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
			super (context, layout, cursor, from, to);
			// Stores column positions in the activity's fields, which also index mappedKeysList
			// rows; this works because loadMapping builds each row in col order, giving keyIdx 1,
			// clickIdx 2, actionIdx 3 and enabledIdx 4.
			getColumnIndices(cursor);
			// res must already be set; init does this before reloadList creates this adapter.
			format = res.getString(R.string.mapkey_format);
			mapKeyavailable = res.getString(R.string.mapkey_available);
		}
		
		private void getColumnIndices(Cursor cursor) {
			keyIdx      = cursor.getColumnIndexOrThrow(KEYS);
			clickIdx    = cursor.getColumnIndexOrThrow(TIMES);
			actionIdx   = cursor.getColumnIndexOrThrow(ACTION);
			enabledIdx  = cursor.getColumnIndexOrThrow(ENABLED);

		}
		
		class ViewHolder {
			TextView line1;
		}
		
		@Override
		public View newView(Context context, final Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			ViewHolder vh = new ViewHolder();
			vh.line1 = (TextView) v.findViewById(R.id.item);
			v.setTag(vh);
			return v;
		}
		
		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();
			
			int key      = cursor.getInt(keyIdx);
			int clicks   = cursor.getInt(clickIdx);
			int action   = cursor.getInt(actionIdx);
			
			// The builder is shared by every row, so it is emptied before each bind.
			mStringBuilder.delete(0, mStringBuilder.length());
			
			mStringBuilder.append(String.format(format, keyName.get(key), indexName.get(clicks), actionName.get(action)));
			// The six listed key codes get the plain line; any other mapped key, such as a volume
			// or menu button, also gets the mapkey_available text appended.
			switch (key) {
			    case KeyEvent.KEYCODE_MEDIA_STOP:
				case KeyEvent.KEYCODE_CAMERA:
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					break;
				default:
					mStringBuilder.append(mapKeyavailable);
			}
			vh.line1.setText(mStringBuilder);
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
		}
	}
	
	/**
	 * Static label tables filled by initHashMap on every init; repeated puts overwrite existing
	 * entries, so the tables hold only the entries listed there.
	 */
	public static HashMap<Integer, String> keyName    = new HashMap<Integer, String>(15); 
	public static HashMap<Integer, String> indexName  = new HashMap<Integer, String>(6);
    	public static HashMap<Integer, String> actionName = new HashMap<Integer, String>(7);  
    	
    	public static final String MAP_FILE = File.separator + "map2";
    	/**
    	 * Resolved once when the class loads; every read and write of the mapping uses this path.
    	 */
    	private final static String fname = SdCardHandler.getDataDir() + MAP_FILE;
    	
    	private static Logger log = Logger.getRootLogger();
    	private SimpleCursorAdapter adapter = null;
    	
    	/**
    	 * Millisecond delays read from outside this class; NEXT_DELAY is replaced by the spinner
    	 * choice, while LONG_PRESS_DELAY is not changed here.
    	 */
    	public static int LONG_PRESS_DELAY = 2000;
    	public static int NEXT_DELAY       = 1200;
    	
    	/**
    	 * One row per stored slot: [rowId, key, press index, action, enabled], in the same order
    	 * as col.
    	 */
    	public ArrayList<ArrayList<Integer>> mappedKeysList;
    	
  	private Cursor cursor          = null;
    	private ListView list          = null;
    	private JSONObject jsonObject  = null;
    	private Resources res;
    	private Toast toast = null;
    	private Topic helpTopic = Topic.ALBUM_BROWSER;
    	
    	/**
    	 * Cursor column names; their order in col fixes the column indices that MapKeyAdapter
    	 * picks up.
    	 */
    	private final String ID      = "_id";
    	private final String KEYS    = "KEYS";
    	private final String TIMES   = "TIMES";
    	private final String ACTION  = "ACTION";
    	private final String ENABLED = "ENABLED";
    	
    	private int actionIdx;
    	private int clickIdx;
    	private int enabledIdx;
    	private int keyIdx;
    	
    	private final int EDIT   = 0;
    	private final int DELETE = 1;
    	
    	private String [] col = new String [] {ID,
	    		KEYS,
	    		TIMES,
	    		ACTION,
	    		ENABLED};
    	
    	private final String DELAY_SELECTED = "delay_selected";
    	private String [] timeDelays         = null;
    	/**
    	 * Position in timeDelays; kept as a byte so it can go into the saved-state bundle.
    	 */
    	private byte delaySelected           = 0; 
    	private final int ACTION_CHOOSER     = 1;
    	/**
    	 * Key and press index of the mapping being edited; a prevClick of -1 means the next
    	 * chooser result adds a mapping instead of replacing one.
    	 */
    	private int prevClick                = -1;
    	private int prevKey                  = -1;
    	
    	private Activity activity;
    	
    	/**
    	 * Toggles a mapping's enabled flag in the checkable view, the row list and the JSON;
    	 * position matches mappedKeysList because the cursor is built from that list in order.
    	 */
    	protected OnItemClickListener itemClickListener = new OnItemClickListener () {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((Checkable) view).toggle();
			ArrayList <Integer> mapping = mappedKeysList.get(position);
			int click  = mapping.get(clickIdx);
			int action = mapping.get(actionIdx);
			int key    = mapping.get(keyIdx);
			int enabled;
			if (mapping.get(enabledIdx) == ENABLE) {
				enabled = DISABLE;
			}
			else {
				enabled = ENABLE;
			}
				
			if (jsonObject != null) {	
				try {
					JSONArray ja = jsonObject.getJSONArray(Integer.toString(key));
					JSONArray value = ja.getJSONArray(click);
					// The pair is nested inside jsonObject, so changing it in place changes what
					// onDestroy later writes to file.
					value.put(Index.ENABLED, enabled);
				}
				catch (Exception e) {
					log.error("MapKeys.itemClickListener:", e);
				}
			}
			// The row is set whatever the JSON outcome was; the next reloadList rebuilds every row
			// from jsonObject.
			mapping.set(enabledIdx, enabled);
		}
    	};
	
    	private OnItemSelectedListener spinnerListener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	delaySelected = (byte) position;
			// The chosen entry must parse as an integer, or parseInt throws.
			NEXT_DELAY    = Integer.parseInt(timeDelays[delaySelected]);
		}
		public void onNothingSelected(AdapterView<?> parent) {}
    	};
    	
	private OnClickListener btnListener = new OnClickListener() {
		public void onClick(View v) {
			final int id = v.getId();
			if(id == R.id.add) {
				// Clearing prevClick makes onActivityResult store the result as a new mapping
				// instead of replacing the one edited last.
				prevClick = -1;
				Intent intent = new Intent();
				intent.setClass(activity, MapKeyActionChooser.class);
				startActivityForResult(intent, ACTION_CHOOSER);
			}
			else if(id == R.id.done) {
				finish();
			}	
		}
	};
    	
    	/**
    	 * Keeps a reference to this activity for the listeners, which need it as a Context.
    	 */
    	public MapKeys () {
    		activity = this;
    	}
        
    	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The layout must be set before init, which looks up the list, buttons and spinner.
		setContentView(R.layout.mapkey);
		init(icicle);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		// Saves the delay position so a recreated activity restores it in place of the stored
		// preference.
		outcicle.putByte(DELAY_SELECTED, delaySelected);
		super.onSaveInstanceState(outcicle);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stores the delay choice so init can restore it on the next launch.
		AndroidUtil.setIntPref(activity, DELAY_SELECTED, delaySelected);
	}
	
	@Override
	protected void onDestroy () {
		// Toggles, deletes and chooser results reach the file only here; until then they exist
		// only in jsonObject.
		RendaDorPrefs.writeToFile(jsonObject, fname);
		MappedKeysIntentReceiver.reloadMapping();
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}
    	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case ACTION_CHOOSER:
				// A missing extra comes back as -1; the mapping is stored only when the key, press
				// count and action are all present.
				if (resultCode == RESULT_OK && intent != null) {
					int key    = intent.getIntExtra("key", -1);
					int clicks = intent.getIntExtra("clicks", -1);
					int action = intent.getIntExtra("action", -1);
					
					if (key != -1 && clicks != -1  && action != -1) {
						// Deleting the old slot before adding the new one means an edit that keeps
						// the same key and press kind ends with the new action, rather than having
						// it removed.
						if (prevClick != -1) {
							delete(prevKey, prevClick);
						}
						addJsonPair(key, clicks, action, ENABLE);
						reloadList();
						MappedKeysIntentReceiver.reloadMapping();
					}				
				}
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		menu.add(Menu.NONE, MusicUtils.Defs.HELP, Menu.NONE, R.string.help_default_title);
		return true;
	}

	public boolean onOptionsItemSelected (MenuItem item) {
		boolean rv = true;
		
		switch (item.getItemId()) {
			// Item id 18 shows the help topic; every other id goes to the superclass.
			case 18: // help menu item
				Help.show(this, helpTopic);
				break;
			default:
				rv = super.onOptionsItemSelected(item);		
		}    
		return rv;
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenuInfo menuInfoIn) {
		android.widget.AdapterView.AdapterContextMenuInfo mi = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfoIn;
		// Moves the shared cursor to the long-pressed row; onContextItemSelected then reads key,
		// press and action from wherever the cursor points.
		cursor.moveToPosition(mi.position);
		menu.add (Menu.NONE, EDIT           , Menu.NONE, "Edit"); 
		menu.add (Menu.NONE, DELETE         , Menu.NONE, "Delete"); 
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		int rc = item.getItemId();
		int key    = cursor.getInt(keyIdx);
		int click  = cursor.getInt(clickIdx);
		int action = cursor.getInt(actionIdx);
		
		switch (rc) {
			case DELETE:
				delete(key, click);
				reloadList();
				break;
					
			case EDIT:
				// Remembers the original slot so onActivityResult can delete it once the chooser
				// returns the edited mapping.
				prevClick = click;
				prevKey   = key;
				Intent intent = new Intent();
				intent.setClass(activity, MapKeyActionChooser.class);
				// The current values are sent under the same extra names that onActivityResult
				// reads back.
				intent.putExtra("key", key);
				intent.putExtra("clicks", click);
				intent.putExtra("action", action);
				startActivityForResult(intent, ACTION_CHOOSER);
				break;
		}
		return true;
	}
	
	private void init (Bundle icicle) {
		// The stored preference is the default, and a saved-state bundle overrides it.
		delaySelected = (byte) AndroidUtil.getIntPref(activity, DELAY_SELECTED, 0);
		if (icicle != null) {
			delaySelected = icicle.getByte(DELAY_SELECTED);
		}
		// res, toast and list must be ready before reloadList: the adapter constructor reads res,
		// loadMapping may show the toast, and reloadList sets check states on list.
		res           = getResources();
		toast         = Toast.makeText(this, "", Toast.LENGTH_LONG);
		list          = getListView();
		list.setOnItemClickListener(itemClickListener);
		list.setItemsCanFocus(false);
		// Multiple-choice mode lets each row's checked state mirror its enabled flag.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// The labels must exist before the adapter binds any row.
		initHashMap();
		reloadList();
		
		Button btn = (Button) findViewById(R.id.add);
		btn.setOnClickListener(btnListener);
		
		btn = (Button) findViewById(R.id.done);
		btn.setOnClickListener(btnListener);
		
		timeDelays = res.getStringArray(R.array.key_delay);

		Spinner keyDelayspinner = (Spinner) findViewById(R.id.key_delay);
		ArrayAdapter<String> delayAdapter = new ArrayAdapter<String> (activity, R.layout.header_spinner_item, timeDelays);
		delayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		keyDelayspinner.setAdapter(delayAdapter);
		keyDelayspinner.setOnItemSelectedListener(spinnerListener);
		keyDelayspinner.setSelection(delaySelected);
		// Also set here, so NEXT_DELAY matches the restored choice without waiting for the spinner
		// listener.
		NEXT_DELAY = Integer.parseInt(timeDelays[delaySelected]);
		registerForContextMenu(list);
	}
	
	/**
	 * Removes press slot remove from key array by copying every other slot into a new array at the
	 * same index. Example: for a key holding slots 1 and 3, removing 1 leaves only index 3, padded
	 * with nulls at 0 to 2, and the key is kept; removing a key's only slot leaves keyPresent
	 * false, and the key is dropped.
	 */
	private void delete(int array, int remove) {
		if (jsonObject != null) {
			try {
				JSONArray ja       = jsonObject.getJSONArray(Integer.toString(array));
				JSONArray editedja = new JSONArray();
				boolean keyPresent = false;
				
				// Slots past the array's end or holding null throw and are logged, so gaps are
				// skipped.
				for (int j = 0; j <= 3; j++) {
					try {
						JSONArray value = ja.getJSONArray(j);
						if (j != remove) {
							editedja.put(j, value);
							keyPresent = true;
						}
					}
					catch (Exception e) {
						log.error("MapKeys.delete: ", e);
					}
				}
				// The key is always removed and is added back only when another slot survived.
				jsonObject.remove(Integer.toString(array));
				if (keyPresent) {
				    	String name = Integer.toString(array);
					jsonObject.accumulate(name, editedja);
				}
			}
			catch (Exception e) {
				log.error("MapKeys.delete: ", e);
			}
		}
	}
	
	private void initHashMap() {
		keyName.put(KeyEvent.KEYCODE_VOLUME_DOWN, res.getString(R.string.volume_down));
		keyName.put(KeyEvent.KEYCODE_VOLUME_UP, res.getString(R.string.volume_up));
		keyName.put(KeyEvent.KEYCODE_CAMERA, res.getString(R.string.camera_button));
		keyName.put(KeyEvent.KEYCODE_HOME, res.getString(R.string.home_btn));
		keyName.put(KeyEvent.KEYCODE_MENU, res.getString(R.string.menu_btn));
		keyName.put(KeyEvent.KEYCODE_BACK, res.getString(R.string.back_btn));
		keyName.put(KeyEvent.KEYCODE_SEARCH, res.getString(R.string.search_btn));
		keyName.put(KeyEvent.KEYCODE_MEDIA_STOP, res.getString(R.string.media_stop));
		keyName.put(KeyEvent.KEYCODE_MEDIA_NEXT, res.getString(R.string.media_next));
		keyName.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, res.getString(R.string.media_prev));
		keyName.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, res.getString(R.string.media_play));
		
		actionName.put(Action.NEXT, res.getString(R.string.next_song));
		actionName.put(Action.PLAY, res.getString(R.string.playorpause));
		actionName.put(Action.PREV, res.getString(R.string.previous_song));
		actionName.put(Action.SHUFFLE, res.getString(R.string.shuffle));
		actionName.put(Action.VOL_UP, res.getString(R.string.volume_up));
		actionName.put(Action.VOL_DOWN, res.getString(R.string.volume_down));
		actionName.put(Action.STOP, res.getString(R.string.stop));
		actionName.put(Action.LAUNCH_APP, res.getString(R.string.launch));
		
		indexName.put(Index.SINGLE, res.getString(R.string.single_click));
		indexName.put(Index.DOUBLE, res.getString(R.string.double_click));
		indexName.put(Index.TRIPLE, res.getString(R.string.triple_click));
		indexName.put(Index.LONG  , res.getString(R.string.long_click));
	}
	
	/**
	 * Flattens jsonObject into mappedKeysList, numbering rows 0, 1, 2 and so on in visiting order.
	 * Returns false and shows a toast only when no JSON object could be obtained.
	 */
	private boolean loadMapping () {
		boolean rv = true;
		if (mappedKeysList == null) {
			mappedKeysList = new ArrayList <ArrayList<Integer>> ();
		}
		else {
		    	mappedKeysList.clear();
		}
		
		// On the first run the default mapping is used, and the flag is cleared so later runs read
		// the file.
		if (AndroidUtil.getBooleanPref(this, "add_default_mapping" , true)) {
			jsonObject = defaultMapping();
			AndroidUtil.setBooleanPref(this, "add_default_mapping" , false);
		}
		
		// Once jsonObject is set it is kept, so later calls rebuild rows from the object in memory
		// instead of rereading the file.
		if (jsonObject == null) {
			jsonObject = RendaDorPrefs.readFromFile(fname);
		}
		
		if (jsonObject != null) {
			try {
				JSONArray names = jsonObject.names();
				       int key = 0;
				int rowId      = 0;
				int rsize      = names.length();
				for (int i = 0; i < rsize; i++ ) {
					String name = names.getString(i);
					if (name != null) {
						try {
							JSONArray ja = jsonObject.getJSONArray(name);
							
							// Example: the default play/pause key yields four rows, j 0 to 3. The
							// default stop key, stored as [null, pair], yields one row for j 1;
							// its null slot and out-of-range slots throw and are skipped.
							for (int j = 0; j <= 3; j++) {
								try {
									JSONArray value  = ja.getJSONArray(j);
									int action       = value.getInt(Index.ACTION);
									int enabled      = value.getInt(Index.ENABLED);
									ArrayList<Integer> list = new ArrayList<Integer>();
									list.add(rowId++);
									key                    = Integer.parseInt(name);
									list.add(key);
									list.add(j);
									list.add(action);
									list.add(enabled);
									mappedKeysList.add(list);
								}
								catch (Exception e) {}
							}
						}
						catch (Exception e) {}
					}
				}
			}
			catch (Exception e) {}
		}
		else {
			rv = false;
			toast.setText(R.string.no_keys_mapped);
			toast.show();	
		}
		return rv;
	}
	
	/**
	 * Rebuilds the rows, replaces the cursor and brings the check marks back in line with each
	 * row's enabled flag.
	 */
	private void reloadList () {
		loadMapping();
		if (cursor != null) {
			cursor.close();
		}
		
		// Rows are added in list order, so cursor position i always matches mappedKeysList index
		// i.
		MatrixCursor rows = new MatrixCursor(col);
		for (ArrayList<Integer> row : mappedKeysList) {
			rows.addRow(row);
		}
		cursor = rows;
		// The adapter is created only once; its constructor sets the column indices used in the
		// loop below.
		if (adapter == null) {
			adapter = new MapKeyAdapter (this, R.layout.song_chooser_item, 
					cursor,
					new String [0],
					new int [0]);
			setListAdapter(adapter);
		}
		else {
			adapter.changeCursor(cursor);
		}
		
		if (cursor != null) {
			int cnt = cursor.getCount();
			for (int i = 0; i <cnt; i++) {
				ArrayList<Integer> mapping = mappedKeysList.get(i);
				if (mapping.get(enabledIdx) == ENABLE) {
					list.setItemChecked(i, true);
				}
				else {
					list.setItemChecked(i, false);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Stores [action, enabled] at slot clicks of the key's array. An existing slot is overwritten
	 * in place. If the key exists but the slot is missing, the new pair goes into the existing
	 * array, which is already inside jsonObject; for example, [null, [PLAY,1]] with clicks 3
	 * becomes [null, [PLAY,1], null, pair]. If the key is missing, ja stays null, so a new array
	 * is built and added under the key.
	 */
	private void addJsonPair (int array, int clicks, int action, int enabled) {
		JSONArray ja = null;
		
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		
		try {
			ja             = jsonObject.getJSONArray(Integer.toString(array));
			JSONArray value = ja.getJSONArray(clicks);
			value.put(Index.ACTION, action);
			value.put(Index.ENABLED, enabled);
		}
		catch (Exception e) {
			boolean accumulate = false;
			
			try {
				if (ja == null) {
					ja = new JSONArray();
					accumulate = true;
				}
				
				JSONArray value = new JSONArray();
				value.put(Index.ACTION, action);
				value.put(Index.ENABLED, enabled);
				ja.put(clicks, value);
				
				if (accumulate) {
					jsonObject.accumulate(Integer.toString(array), ja);
				}
			}
			catch (Exception e1) {}
		}
	}
	
	/**
	 * Builds the first-run mapping: the play/pause key gets all four press kinds (long stop,
	 * single play, double next, triple previous), while the stop, next and previous keys get only
	 * a single-press slot at index 1, leaving index 0 null. The result is also written to fname,
	 * and any exception returns null.
	 */
	public static JSONObject defaultMapping () {
		JSONObject json = null;
		try {
		    	json = new JSONObject ();
		    	String key;
			JSONArray value;
			JSONArray index;
			
			key     = Integer.toString(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			index = new JSONArray ();
			value = new JSONArray ();
			
			value.put(Index.ACTION, Action.STOP);;
			value.put(Index.ENABLED, ENABLE);
			index.put(Index.LONG, value);
			
			value = new JSONArray ();
			value.put(Index.ACTION, Action.PLAY);;
			value.put(Index.ENABLED, ENABLE);
			index.put(Index.SINGLE, value);
			
			value = new JSONArray ();
			value.put(Index.ACTION, Action.NEXT);;
			value.put(Index.ENABLED, ENABLE);
			index.put(Index.DOUBLE, value);
			
			value = new JSONArray ();
			value.put(Index.ACTION, Action.PREV);;
			value.put(Index.ENABLED, ENABLE);
			index.put(Index.TRIPLE, value);
			json.put(key, index);
			
			key     = Integer.toString(KeyEvent.KEYCODE_MEDIA_STOP);
			index = new JSONArray ();
			value = new JSONArray ();
			value.put(Index.ACTION, Action.STOP);;
			value.put(Index.ENABLED, ENABLE);
			index.put(Index.SINGLE, value);
			json.put(key, index);
			
			key     = Integer.toString(KeyEvent.KEYCODE_MEDIA_NEXT);
			index = new JSONArray ();
			value = new JSONArray ();
			value.put(Index.ACTION, Action.NEXT);;
			value.put(Index.ENABLED, ENABLE);
			index.put(Index.SINGLE, value);
			json.put(key, index);
			
			key     = Integer.toString(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			index = new JSONArray ();
			value = new JSONArray ();
			value.put(Index.ACTION, Action.PREV);;
			value.put(Index.ENABLED, ENABLE);
			index.put(Index.SINGLE, value);
			json.put(key, index);
			
			RendaDorPrefs.writeToFile(json, fname);
		}
		catch (Exception e) {
			json = null;
			log.error("defaultMapping: ", e);
		}
		return json;
	}
}
