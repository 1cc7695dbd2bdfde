/*
 * Runs the equalizer screen and also holds process-wide equalizer state, as statics, that playback
 * code uses through set and reset even when the screen is not shown. initLocked reads a JSON prefs
 * file from the SD card data directory into a preset list: five built-in presets, an optional
 * custom global preset just after them, then this track's album and song presets, which live in
 * MD5-keyed maps and are spliced onto the list's end by setSpecificPresets. Slider and spinner
 * callbacks edit the current preset, push gain and band values to the bound playback service, and
 * schedule a delayed save. A Handler then polls the service for clipping every half second. The
 * shared statics are read and written under the Equalizer class lock, and the service reference is
 * guarded by svcLock.
 */
package com.rendador.music;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.RendaDorApp;
import com.rendador.ServiceListener;
import com.rendador.android.AndroidUtil;
import com.rendador.android.DeviceInfo;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;
import com.rendador.util.LowPriThread;
import com.rendador.util.RendaDorPrefs;
import com.rendador.widget.OKPrompt;
import com.rendador.widget.PromptDialog;
import com.rendador.widget.Slider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for editing the equalizer
 */
public class Equalizer extends RendaDorActivity {

	private static final Logger log = Logger.getRootLogger();
	private static final boolean DEBUG_Q = false;

	/**
	 * Appended to SdCardHandler.getDataDir() to form the prefs path, the same way in initLocked
	 * and in savePrefs.
	 */
	private static final String PREFS_FILE = File.separator + "eq";
	/**
	 * Top-level JSON keys of the prefs file; initLocked throws away a whole file whose vers value
	 * is below MIN_PREFS_VERSION.
	 */
	private static final String PREFS_VERS = "vers";
	private static final String PREFS_BANDS = "bands";
	private static final String PREFS_RANGE = "range";
	private static final String PREFS_SMOOTHING = "smoothing";
	private static final String PREFS_GLOBAL_PRESET_POS = "globalPreset";
	private static final String PREFS_PRESETS = "presets";

	/**
	 * Keys inside each saved preset object; the band arrays are stored under keys built from
	 * "vals" plus the band count, so vals3, vals5 and vals10.
	 */
	private static final String PREFS_PRESET_NAME = "name";
	private static final String PREFS_PRESET_SONG = "song";
	private static final String PREFS_PRESET_ALBUM = "album";
	private static final String PREFS_PRESET_GAIN = "gain";
	private static final String PREFS_PRESET_VALS = "vals";

	/**
	 * Index into presets, where position 0 holds FLAT.
	 */
	private static final int DEFAULT_GLOBAL_PRESET = 0;
	/**
	 * Selectable slider ranges in dB; DEFAULT_RANGE 1 picks ±6 dB, giving eqToSlider = 120 / 6 =
	 * 20 slider steps per dB.
	 */
	private static final int[] supportedRanges = { 3, 6, 12 };
	private static final int DEFAULT_RANGE = 1;
	/**
	 * Band slider position 0 stands for 0 dB.
	 */
	private static final int DEFAULT_SLIDER = 0;

	/**
	 * Smoothing levels are also indices into EQConfig.smoothingBands and positions in the
	 * smoothing spinner.
	 */
	private static final int DEFAULT_SMOOTHING = 0;
	private static final int SMOOTHING_OFF = 0;
	private static final int SMOOTHING_NARROW = 1;
	private static final int SMOOTHING_WIDE = 2;

	/**
	 * Applied only in setPlayerEQ, to the copy sent to the service; the preset keeps the unsnapped
	 * value, so 0.3 is stored but sent as 0.
	 */
	private static final float EQ_FUDGE = 0.4f;					// send values within +-0.4 as 0
	private static final float GAIN_FUDGE_MIN = 0.9f;				// snap gain 0.9 - 1.1 to 1.0
	private static final float GAIN_FUDGE_MAX = 1.1f;
	private static final float GAIN_FUDGE = 0.1f;
	private static final float DEFAULT_GAIN = 1.0f;

	/**
	 * Gain slider runs from 0 to 200 because gain is multiplied by GAIN_TO_SLIDER; a gain of 1.0
	 * sits at position 100.
	 */
	private static final float MIN_GAIN = 0.0f;
	private static final float MAX_GAIN = 2.0f;
	private static final float GAIN_TO_SLIDER = 100f;
	/**
	 * Band sliders span -120..120 whatever the range; the dB scale comes from eqToSlider, so at
	 * ±12 dB each step is 0.1 dB.
	 */
	private static final int MAX_SLIDER = 120;

	/**
	 * Written into every save; initLocked resets prefs whose version is below MIN_PREFS_VERSION.
	 */
	private static final int PREFS_VERSION = 2;
	private static final int MIN_PREFS_VERSION = 2;

	/**
	 * After a gain or EQ change the first clipping check runs 200 ms later, then the handler
	 * reschedules itself every 500 ms.
	 */
	private static final int CHECK_ERROR_INTERVAL = 500;
	private static final int FIRST_CHECK_ERROR_INTERVAL = 200;

	/**
	 * Message codes handled by handler; each is cleared with removeMessages before it is reposted,
	 * so at most one of each is pending.
	 */
	private static final int MSG_CHECK_ERROR = 1;
	private static final int MSG_SAVE_PREFS = 2;

	private static final int PREFS_SAVE_DELAY = 10 * 1000;				// save prefs 10 seconds after changes

	/**
	 * applyPreset and setApply rely on these matching the label order built in initApplyTo.
	 */
	private static final int APPLY_ALL = 0;							// apply preset to all songs
	private static final int APPLY_ALBUM = 1;							// apply preset to album
	private static final int APPLY_SONG = 2;							// apply preset to song

	/**
	 * Set to defaultPresets.length by initLocked; index numDefaultPresets in presets is the slot
	 * for the custom global preset when one exists.
	 */
	private static int numDefaultPresets;							// number of default presets

	//
	// Default presets
	//

	private enum DefaultPreset {
		/**
		 * Each entry holds a string resource id for its name, a gain, and one band array per
		 * supportedConfigs entry in the same order (3, 5, 10 bands), so Preset.getVals can index
		 * them by curConfigPos. The boost presets pair their dB lifts with a gain of 0.5.
		 */
		FLAT(R.string.preset_flat, 1.0f,
				new float[][] { { 0.0f, 0.0f, 0.0f },				// 3-band
						{ 0.0f, 0.0f, 0.0f, 0.0f, 0.0f },			// 5-band
						{ 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f } }			// 10-band
		),

		BASS_BOOST(R.string.preset_bass_boost, 0.5f,
				new float[][] { { 4.5f, 0.0f, 0.0f },
						{ 4.0f, 2.3f, 0.0f, 0.0f, 0.0f },
						{ 3.5f, 2.5f, 1.75f, 0.75f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f } }			// bump bass
		),

		MID_BOOST(R.string.preset_mid_boost, 0.5f,
				new float[][] { { 0.0f, 4.5f, 0.0f },
						{ 0.0f, 1.0f, 4.0f, 1.0f, 0.0f },
						{ 0.0f, 0.0f, 0.0f, 1.5f, 3.0f, 3.0f, 1.5f, 0.0f, 0.0f, 0.0f } }			// bump mid
		),

		TREBLE_BOOST(R.string.preset_treble_boost, 0.5f,
				new float[][] { { 0.0f, 0.0f, 4.5f },
						{ 0.0f, 0.0f, 0.0f, 2.3f, 4.0f },
						{ 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.75f, 1.75f, 2.5f, 3.5f } }			// bump treble
		),

		BASS_TREBLE_BOOST(R.string.preset_bass_treble_boost, 0.5f,
				new float[][] { { 2.5f, 0.0f, 2.5f },
						{ 2.5f, 0.5f, 0.0f, 0.5f, 2.5f },
						{ 2.5f, 2.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 2.0f, 2.5f } }			// bump bass & treble
		);

		DefaultPreset(int name, float gain, float[][] vals) {
			this.name = name;
			this.gain = gain;
			this.vals = vals;
		}

		private int name;
		private float gain;
		private float[][] vals;
	}

	/**
	 * One band layout: centre frequencies sent to the player with q, per-band slider labels, and
	 * how many neighbouring bands each smoothing level reaches on either side.
	 */
	public static class EQConfig {
		public EQConfig(float[] cfs, String[] labels, float q, int[] smoothingBands) {
			// The band count is taken from cfs, so labels must have the same length; addEQSliders
			// reads labels[i] for every band.
			this.bands = cfs.length;
			this.cfs = cfs;
			this.labels = labels;
			this.q = q;
			this.smoothingBands = smoothingBands;
		}
		int bands;
		float[] cfs;
		String[] labels;
		float q;
		int[] smoothingBands;
	}

	//
	// Supported configurations
	//

	private static final EQConfig supportedConfigs[] = {
		new EQConfig(							//  3-band
				new float[] { 125.0f, 1000.0f, 8000.0f },
				new String[] { null, null, null },			// filled in from resources
				0.152f,
				new int[] { 0, 1, 1 }				// smoothing bands: off, narrow, wide
		),

		new EQConfig(							//  5-band
				new float[] { 47.0f, 188.0f, 750.0f, 3000.0f, 12000.0f },
				new String[] { "47", "188", "750", "3k", "12k" },
				0.2199f,
				new int[] { 0, 1, 2 }				// smoothing bands: off, narrow, wide
		),

		new EQConfig(							// 10-band
				new float[] { 31.0f, 62.0f, 125.0f, 250.0f, 500.0f, 1000.0f, 2000.0f, 4000.0f, 8000.0f, 16000.0f },
				new String[] { "31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k" },
				0.5107f,
				new int[] { 0, 2, 4 }				// smoothing bands: off, narrow, wide
		)
	};

	/**
	 * These statics outlive any activity instance and are shared with playback callers of set and
	 * reset; they are accessed under the Equalizer class lock.
	 */
	private static boolean inited; 							// true if current preset inited
	/**
	 * Fallback used by set() when no album or song preset matches; initLocked limits it to
	 * 0..numDefaultPresets, and setCurPreset moves it only when a global preset is selected.
	 */
	private static int globalPresetPos;						// global preset position in presets
	private static Preset curPreset;							// current preset
	private static int curPresetPos;							// current preset position in presets list
	private static EQConfig curConfig;							// current band configuration
	private static int curConfigPos;							// current band configuration position in supportedConfigs
	private static int curRange;								// current range config position
	private static int smoothing;								// smoothing value

	/**
	 * Used by reset to push a zeroed EQ to a player without changing the current preset.
	 */
	private static Preset flatPreset;						// flat preset (used to reset equalizer)

	/**
	 * Order is: default presets, then the custom global preset if present, then at most one album
	 * and one song preset for the current track.
	 */
	private static ArrayList<Preset> presets;				// presets, first numDefaultPresets are standard presets
	/**
	 * Band-count cap from the device class; the bands spinner offers only configurations up to it.
	 */
	private static int maxBands;								// maximum band configuration allowed
	/**
	 * set() checks this, along with the calling thread, to decide whether to update the screen
	 * through instance or to talk to the player directly.
	 */
	private static boolean visible;							// true if this activity is visible

	//
	// HashMaps of presets by album
	//

	private static HashMap<String, Preset> presetsByAlbum;

	//
	// HashMaps of presets by song
	//

	private static HashMap<String, Preset> presetsBySong;

	//
	// Customize these per device
	//

	private static final int[] deviceDefaultBands = {
			supportedConfigs[0].bands, 						// small
			supportedConfigs[2].bands, 						// medium
			supportedConfigs[2].bands 						// large
	};

	/**
	 * Indexed by DeviceInfo.getDeviceClass, clamped to the last entry: a small device defaults to
	 * 3 bands and may use up to 5, the others default to and cap at 10.
	 */
	private static final int[] deviceMaxBands = {
			supportedConfigs[1].bands, 						// small
			supportedConfigs[2].bands, 						// medium
			supportedConfigs[2].bands 						// large
	};

	/**
	 * This order fixes the positions of the default presets in the list, and so the meaning of a
	 * saved global preset position; FLAT at 0 matches DEFAULT_GLOBAL_PRESET.
	 */
	private static final DefaultPreset[] defaultPresets = {
			DefaultPreset.FLAT,
			DefaultPreset.BASS_BOOST,
			DefaultPreset.MID_BOOST,
			DefaultPreset.TREBLE_BOOST,
			DefaultPreset.BASS_TREBLE_BOOST
	};

	private boolean enabled;									// true if EQ is enabled
	private View controls1;									// extra controls row 1 - change with more1
	private View controls2;									// extra controls row 2 - change with more2
	private View more1;										// click for more controls
	private View more2;										// click for more controls
	private IcsSpinner presetList;									// preset list
	private IcsSpinner applyList;									// apply list

	private IcsSpinner smoothingList;
	private IcsSpinner bandsList;
	private IcsSpinner rangeList;
	private IcsSpinner qList;
	private ArrayAdapter<String> presetAdapter;				// preset adapter
	private View[] controls;									// all controls,used to enable/disable
	/**
	 * The APPLY_* value shown in the apply spinner; the spinner listener compares new positions
	 * against it to spot real changes.
	 */
	private int apply;										// apply target: all songs, album or song
	private CheckBox enabledBox; 								// enabled checkbox
	private ViewGroup sliderGroup;							// slider group
	private Slider gainSlider;									// gain slider
	private Slider[] sliders;									// EQ sliders
	/**
	 * At ±6 dB this is 20, so a 2.5 dB value sits at slider position 50.
	 */
	private float eqToSlider;									// convert EQ value to slider value
	/**
	 * Read from the service on connect; the value 11 makes initApplyTo build two apply labels
	 * instead of three.
	 */
	private int selectionKey;									// media selection type
	/**
	 * Makes the disabled-touch prompt appear at most once per activity instance.
	 */
	private boolean notifiedDisabled;							// true if notified user disabled
	/**
	 * Last clipping state shown, so setError swaps drawables only when the state changes.
	 */
	private boolean error;										// true if clipped output
	private boolean showClippingPrompt;						// true if should show clipping prompt
	private Resources res;

	/**
	 * Guards svc, which the connection callbacks, onStop and the UI callbacks all read or replace.
	 */
	private Object svcLock = new Object();
	/**
	 * Latest created activity; set() and unsupportedFile() reach the screen through it when
	 * visible.
	 */
	private static Equalizer instance;

	/** The music playback service */
	private IRendadorPlaybackService svc = null;
	/**
	 * When the playback service binds, the selection key is recorded (0 if the call throws) and
	 * the apply list is rebuilt, since its labels depend on that key.
	 */
	private ServiceListener svcListener = new ServiceListener() {

		public void onServiceConnected(IRendadorPlaybackService sis) {
			synchronized (svcLock) {
				svc = sis;
				try {
					selectionKey = svc.getSelectionKey();
				} catch (Exception e) {
					selectionKey = 0;
				}
			}
			initApplyTo();
		}

		public void onServiceDisconnected() {
			synchronized (svcLock) {
				svc = null;
			}
		}
	};

	/**
	 * Makes sure the static state is loaded, closing the screen if it cannot be, then builds every
	 * control from that state and draws the current preset. All of it runs under the class lock,
	 * so a concurrent set() cannot change presets or curConfig midway.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		instance = this;

		if (icicle == null) {
			getIntent();
		}

		//
		// In case we're called before RendaDor is running, init here
		//

		synchronized (Equalizer.class) {
			if (!inited) {
				initLocked();
				// initLocked leaves inited false when the SD card is not mounted, and the screen
				// closes instead of running without presets.
				if (!inited) {
					log.error("Equalizer.onCreate: not inited, volume = " + SdCardHandler.getVolume() + ", mounted = "
							+ SdCardHandler.isMounted());
					finish();
					return;
				}
			}

			// The 3-band labels come from string resources and are filled in by the first instance
			// created; later instances find them non-null and skip this.
			if (supportedConfigs[0].labels[0] == null) {
				supportedConfigs[0].labels[0] = getString(R.string.label_bass);
				supportedConfigs[0].labels[1] = getString(R.string.label_mid);
				supportedConfigs[0].labels[2] = getString(R.string.label_treble);
			}

			setContentView(R.layout.equalizer);

			res = getResources();

			controls1 = findViewById(R.id.controls1);
			controls2 = findViewById(R.id.controls2);
			more1 = findViewById(R.id.more1);
			more2 = findViewById(R.id.more2);

			more1.setOnClickListener(btnListener);
			more2.setOnClickListener(btnListener);

			CheckBox enabledBox = (CheckBox) findViewById(R.id.enabled);
			enabledBox.setOnClickListener(btnListener);
			this.enabledBox = enabledBox;

			//
			// Gain slider
			//

			View ctl = findViewById(R.id.gain);
			Slider slider = (Slider) ctl.findViewById(R.id.slider);
			slider.setOnPositionChangedListener(sliderListener);
			slider.setOnDisabledTouchListener(disabledSliderListener);
			// Gain 0.0..2.0 maps to slider positions 0..200.
			slider.setMin((int) (MIN_GAIN * (GAIN_TO_SLIDER)));
			slider.setMax((int) (MAX_GAIN * (GAIN_TO_SLIDER)));
			Drawable dwbl;
			// enabled still has its default false in a new instance; onStart reads the saved flag
			// and redraws the knobs through setEnabled.
			if (enabled) {
				dwbl = res.getDrawable(R.drawable.eq_slider_knob_on);
			} else {
				dwbl = res.getDrawable(R.drawable.eq_slider_knob_off);
			}
			slider.setKnob(dwbl);
			this.gainSlider = slider;
			TextView lbl = (TextView) ctl.findViewById(R.id.label);
			lbl.setText(getString(R.string.label_gain));

			//
			// Bands list
			//

			IcsSpinner bands = (IcsSpinner) findViewById(R.id.bands);

			int i, n;
			
			int len = supportedConfigs.length;
			ArrayList<Integer> configs = new ArrayList<Integer>(len);
			// Lists band counts in supportedConfigs order until one exceeds maxBands; because the
			// configs ascend, a spinner position equals a supportedConfigs index, which the bands
			// listener depends on. With maxBands 5 the list is [3, 5].
			for (n = maxBands, i = 0; i < len; i++) {
				EQConfig cfg = supportedConfigs[i];
				if (cfg.bands > n) {
					break;
				}
				configs.add(Integer.valueOf(cfg.bands));
			}

			ArrayAdapter<Integer> configAdapter = new ArrayAdapter<Integer>(this, RendaDorR.layout.header_spinner_item, configs);
			configAdapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);

			bands.setAdapter(configAdapter);
			// curConfigPos is valid here because initLocked picked a band count no larger than
			// maxBands.
			bands.setSelection(curConfigPos);
			bands.setOnItemSelectedListener(spinnerListener);
			this.bandsList = bands;

			//
			// Apply list
			//

			this.applyList = (IcsSpinner) findViewById(R.id.apply);

			//
			// Smoothing list
			//
			
			IcsSpinner smooth = (IcsSpinner) findViewById(R.id.smoothing);
			// Labels follow the SMOOTHING_* order, so a spinner position is the smoothing value
			// itself.
			String[] smoothingLabels = new String[3];
			smoothingLabels[0] = getString(R.string.smoothing_off);
			smoothingLabels[1] = getString(R.string.smoothing_narrow);
			smoothingLabels[2] = getString(R.string.smoothing_wide);
			ArrayAdapter<String> smoothAdapter = new ArrayAdapter<String>(this, RendaDorR.layout.header_spinner_item, smoothingLabels);
			smoothAdapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);
			smooth.setAdapter(smoothAdapter);
			smooth.setSelection(smoothing);
			smooth.setOnItemSelectedListener(spinnerListener);
			this.smoothingList = smooth;

			//
			// Range list
			//

			IcsSpinner range = (IcsSpinner) findViewById(R.id.range);
			len = supportedRanges.length;
			String[] rangeLabels = new String[len];

			for (i = 0; i < len; i++) {
				// Builds labels such as "± 6dB", one per supportedRanges entry, so a position
				// equals curRange.
				rangeLabels[i] = "\u00B1 " + supportedRanges[i] + "dB";
			}

			ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(this, RendaDorR.layout.header_spinner_item, rangeLabels);
			rangeAdapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);

			range.setAdapter(rangeAdapter);
			range.setSelection(curRange);
			range.setOnItemSelectedListener(spinnerListener);
			this.rangeList = range;

			//
			// Preset list
			//

			IcsSpinner presetList = (IcsSpinner) findViewById(R.id.presets);
			// Must be assigned before initPresetAdapter, which attaches the new adapter to this
			// spinner.
			this.presetList = presetList;
			initPresetAdapter();
			presetList.setOnItemSelectedListener(spinnerListener);

			//
			// Initialize controls, used to enable/disable.
			//

			controls = new View[] { presetList, applyList, smoothingList, bandsList, rangeList };

			//
			// Get ratio of slider to eq value
			//

			eqToSlider = (float) MAX_SLIDER / (float) supportedRanges[curRange];

			//
			// Initialize EQ sliders
			//

			sliderGroup = (ViewGroup) findViewById(R.id.sliders);
			// addEQSliders needs sliderGroup, curConfig and res already set; setSliders then needs
			// the sliders it creates and eqToSlider.
			addEQSliders();
			setSliders(curPreset);
		}

		// The clipping dialog is shown only while this pref is true; setError clears it after the
		// first showing.
		showClippingPrompt = AndroidUtil.getBooleanPref(null, "clippingPrompt", true);
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	/**
	 * Rebuilds the apply spinner and resets it to APPLY_ALL: two labels for selection key 11,
	 * otherwise three matching APPLY_ALL, APPLY_ALBUM and APPLY_SONG.
	 */
	private void initApplyTo() {
		IcsSpinner applyList = this.applyList;
		String[] applyLabels;
		
		// selection key 11: stations
		if (selectionKey == 11) {
			applyLabels = new String[] { getString(R.string.apply_all_stations), getString(R.string.apply_station) };
		} else {
			applyLabels = new String[] { getString(R.string.apply_all_songs), getString(R.string.apply_album),
					getString(R.string.apply_song) };
		}
		
		ArrayAdapter<String> applyAdapter = new ArrayAdapter<String>(this, RendaDorR.layout.header_spinner_item, applyLabels);
		applyAdapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);
		applyList.setAdapter(applyAdapter);
		// apply is reset with the spinner so the listener, attached last, sees no change at
		// position 0 and does not call applyPreset.
		applyList.setSelection(APPLY_ALL);
		this.apply = APPLY_ALL;
		applyList.setOnItemSelectedListener(spinnerListener);
	}

	/**
	 * Rebuilds the preset names from the static list. The first call creates the adapter and
	 * attaches it; later calls refill it in place so the spinner keeps the same adapter. Positions
	 * can shift, so callers set the spinner selection afterwards.
	 */
	private void initPresetAdapter() {
		int i, n = presets.size();
		ArrayList<String> presetNames = new ArrayList<String>(n);
		for (i = 0; i < n; i++) {
			presetNames.add(presets.get(i).name);
		}
		ArrayAdapter<String> adapter = presetAdapter;
		if (adapter == null) {
			adapter = new ArrayAdapter<String>(this, RendaDorR.layout.header_spinner_item, presetNames);
			adapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);
			this.presetAdapter = adapter;
			presetList.setAdapter(adapter);
		} else {
			adapter.clear();
			for (String item : presetNames) {
				adapter.add(item);
			}
		}
	}

	/**
	 * Replaces every child of sliderGroup except the first with one slider per band of curConfig,
	 * each tagged with its band index so the slider listener can hand it to updateEQ. New sliders
	 * start at 0 dB until setSliders or setPreset positions them.
	 */
	private void addEQSliders() {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup sliderGroup = this.sliderGroup;
		int i, n;
		n = sliderGroup.getChildCount();
		// The first child is left in place; only the band sliders from an earlier call are
		// removed.
		if (n > 1) {
			sliderGroup.removeViews(1, n - 1);
		}

		int bands = curConfig.bands;
		Slider[] sliders = new Slider[bands];
		this.sliders = sliders;

		Drawable dwbl;
		if (enabled) {
			dwbl = res.getDrawable(R.drawable.eq_slider_knob_on);
		} else {
			dwbl = res.getDrawable(R.drawable.eq_slider_knob_off);
		}

		String[] labels = curConfig.labels;
		for (i = 0; i < bands; i++) {
			View ctl = inflater.inflate(R.layout.eq_slider, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 17.0f);
			lp.weight = 1f;
			ctl.setLayoutParams(lp);
			Slider slider = (Slider) ctl.findViewById(R.id.slider);
			// Band sliders all share the fixed ±120 step span; changing the range rescales values
			// through eqToSlider instead.
			slider.setMin(-MAX_SLIDER);
			slider.setMax(MAX_SLIDER);
			slider.setPosition(DEFAULT_SLIDER);
			slider.setKnob(dwbl);
			slider.setOnPositionChangedListener(sliderListener);
			slider.setOnDisabledTouchListener(disabledSliderListener);
			// The tag carries the band index, unboxed in onPositionChanged for updateEQ.
			slider.setTag(Integer.valueOf(i));
			sliders[i] = slider;
			TextView lbl = (TextView) ctl.findViewById(R.id.label);
			lbl.setText(labels[i]);
			sliderGroup.addView(ctl);
		}
	}

	/**
	 * Swaps knob drawables and enables or disables every band slider, the gain slider and the
	 * spinners in controls; the caller updates the enabled field itself.
	 */
	private void setEnabled(boolean enabled) {
		Drawable dwbl;
		if (enabled) {
			dwbl = res.getDrawable(R.drawable.eq_slider_knob_on);
		} else {
			dwbl = res.getDrawable(R.drawable.eq_slider_knob_off);
		}

		for (Slider slider : sliders) {
			slider.setKnob(dwbl);
			slider.setEnabled(enabled);
		}

		Slider slider = gainSlider;
		slider.setKnob(dwbl);
		slider.setEnabled(enabled);

		for (View ctl : controls) {
			ctl.setEnabled(enabled);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MusicUtils.makeStandardMenu(this, menu, true, false, true);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MusicUtils.checkNowPlayingMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (MusicUtils.handleStandardMenu(item, this, Help.Topic.EQUALIZER))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, and the checkbox, knob drawables and enabled field are all synced
		// from it.
		boolean enabled = AndroidUtil.getBooleanPref(this, "enable_eq", false);
		enabledBox.setChecked(enabled);
		setEnabled(enabled);
		this.enabled = enabled;

		// Set before setCurrent, so set() and the slider listener treat the screen as live.
		visible = true;

		// Registering the listener leads to onServiceConnected, which fills in svc and rebuilds
		// the apply list.
		MusicUtils.addListener(svcListener);

		//
		// If we weren't visible we miss track changes, so reconcile here
		//

		setCurrent();

		//
		// Show tips
		//

		if (AndroidUtil.getBooleanPref(null, "tipEq", true)) {
			// The pref is cleared before the dialog is shown, so the tip appears only once.
			AndroidUtil.setBooleanPref(null, "tipEq", false);
			OKPrompt.show(this, R.string.tip_title, R.string.tip_eq, android.R.drawable.ic_dialog_info);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// From here on, set() calls that pass a player go straight to the player instead of the
		// screen.
		visible = false;

		// Drops pending clipping checks and the delayed save; the save is done right away below.
		handler.removeCallbacksAndMessages(null);

		savePrefs();

		synchronized (svcLock) {
			MusicUtils.removeListener(svcListener);
			svc = null;
		}

	}

	//
	// Set current presets based on album, song
	//
	// Here we add in the presets associated with the current album and
	// song to the end of the normal presets.
	//

	private static void setSpecificPresets(String name, String path) {
		// Trims presets back to the defaults, plus the custom global if it is the current global,
		// then appends this track's album preset and then its song preset if they exist. Keys are
		// MD5 hashes of the album name and path, the same form applyPreset stores.
		synchronized (Equalizer.class) {

			//
			// Clear old specific presets
			//

			int first = numDefaultPresets;
			// When the global preset is a custom one at numDefaultPresets it is kept; e.g. with
			// five defaults and globalPresetPos 5, removal starts at index 6. Otherwise removal
			// starts at 5.
			if (globalPresetPos >= first) {
				first++;
			}

			int num = presets.size() - first;
			while (num-- > 0) {
				presets.remove(first);
			}

			//
			// Add the album and song specific presets back in any
			//

			if (name != null) {
				String key = AndroidUtil.getMd5Hash(name);
				Preset preset = presetsByAlbum.get(key);
				if (preset != null) {
					presets.add(preset);
				}
			}

			if (path != null) {
				String key = AndroidUtil.getMd5Hash(path);
				Preset preset = presetsBySong.get(key);
				if (preset != null) {
					presets.add(preset);
				}
			}
		}
	}

	//
	// Set current preset
	//

	private static void setCurPreset(int pos, Preset preset) {
		// Only global presets move globalPresetPos, so picking an album or song preset leaves the
		// fallback used by set() unchanged.
		curPreset = preset;
		curPresetPos = pos;
		if (preset.isGlobal()) {
			globalPresetPos = pos;
		}
	}

	/**
	 * The position comes from indexOf, which gives -1 if the preset is not in presets.
	 */
	private static void setCurPreset(Preset preset) {
		setCurPreset(presets.indexOf(preset), preset);
	}

	//
	// Make the preset current and update player and ui
	//

	private static void changePreset(Equalizer eq, Preset preset, int pos) {
		// Updates the static current preset first, because setPreset and setApply read curConfig
		// and the preset kind for the player, sliders and apply spinner.
		setCurPreset(pos, preset);
		eq.setPreset(preset);
		eq.setApply(preset);
	}

	//
	// Set player preset directly on the given player
	//

	private static void setPlayerPreset(AudioPlayer player, Preset preset, boolean setCur) {
		// Talks to the AudioPlayer directly instead of the service, reinitialising its filters for
		// curConfig before setting gain and band values; used when the screen is not involved.
		if (setCur) {
			setCurPreset(preset);

		}
		EQConfig cfg = curConfig;
		player.initEQ(cfg.cfs, cfg.q);
		player.setGain(preset.gain);
		player.setEQ(preset.getVals());
	}

	//
	// Set preset on player and UI
	//

	private void setPreset(Preset preset) {
		// The player is updated only while the equalizer is enabled; the sliders are redrawn
		// either way.
		if (enabled) {
			initPlayerEQ(curConfig);
			setPlayerGain(preset.gain);
			setPlayerEQ(preset.getVals());
		}

		setSliders(preset);
	}

	//
	// Init player EQ
	//

	private void initPlayerEQ(EQConfig cfg) {
		synchronized (svcLock) {
			if (svc != null) {
				try {
					svc.initEQ(cfg.cfs, cfg.q);
				} catch (RemoteException e) {
					log.error("Equalizer.initPlayerEQ:", e);
				}
			}
		}
	}

	//
	// Set player EQ
	//

	private void setPlayerEQ(float[] vals) {
		// Sends a snapped copy so the stored values stay exact; e.g. [0.3, -1.2] goes out as [0,
		// -1.2]. A successful send restarts the clipping poll 200 ms out.
		int i, len = vals.length;
		float[] adjvals = new float[len];

		for (i = 0; i < len; i++) {
			float val = vals[i];
			if (val <= EQ_FUDGE && val >= -EQ_FUDGE) {
				val = 0.0f;
			}
			adjvals[i] = val;
		}

		synchronized (svcLock) {
			if (svc != null) {
				try {
					svc.setEQ(adjvals);
					// Since each MSG_CHECK_ERROR reposts itself, clearing it first keeps a single
					// polling chain.
					handler.removeMessages(MSG_CHECK_ERROR);
					handler.sendMessageDelayed(Message.obtain(handler, MSG_CHECK_ERROR), FIRST_CHECK_ERROR_INTERVAL);
				} catch (RemoteException e) {
					log.error("Equalizer.setPlayerEQ:", e);
				}
			}
		}
	}

	//
	// Set player gain
	//

	private void setPlayerGain(float gain) {
		// Like setPlayerEQ, a successful send restarts the clipping poll so the new gain is
		// checked soon.
		synchronized (svcLock) {
			if (svc != null) {
				try {
					svc.setGain(gain);
					handler.removeMessages(MSG_CHECK_ERROR);
					handler.sendMessageDelayed(Message.obtain(handler, MSG_CHECK_ERROR), FIRST_CHECK_ERROR_INTERVAL);
				} catch (RemoteException e) {
					log.error("Equalizer.setGain:", e);
				}
			}
		}
	}

	//
	// EQ listener
	//

	private Slider.OnPositionChangedListener sliderListener = new Slider.OnPositionChangedListener() {
		public void onPositionChangeCompleted() {
		}

		// Ignored while the screen is not visible. Editing a default preset first clones it into
		// the custom global slot, so the default itself is not changed. Then the gain or the
		// tagged band is updated and pushed to the service, and a save is scheduled.
		public void onPositionChanged(Slider slider, int oldPos, int newPos, int index) {
			if (visible) {
				synchronized (Equalizer.class) {
					if (curPresetPos < numDefaultPresets) {
						newGlobalPreset();
					}
					if (slider == gainSlider) {
						// Position 95 gives 0.95, which snaps to 1.0; position 120 gives 1.2,
						// which is kept.
						float gain = gainSlider.getPosition() / GAIN_TO_SLIDER;
						if (gain >= GAIN_FUDGE_MIN && gain <= GAIN_FUDGE_MAX) {
							gain = 1.0f;
						}
						curPreset.gain = gain;
						setPlayerGain(gain);
					} else {
						// updateEQ may move neighbouring bands too, so the whole array is sent
						// afterwards.
						updateEQ((Integer) slider.getTag(), oldPos, newPos);
						setPlayerEQ(curPreset.getVals());
					}
					schedulePrefsSave();
				}
			}
		}
	};

	private Slider.OnDisabledTouchListener disabledSliderListener = new Slider.OnDisabledTouchListener() {
		public void onTouched(Slider slider) {
			notifyDisabled();
		}
	};

	/**
	 * Converts dB to slider steps with eqToSlider: 3.5 dB at ±6 dB gives 70, and gain 0.5 gives
	 * position 50.
	 */
	private void setSliders(Preset preset) {
		float[] vals = preset.getVals();
		int i, n = vals.length;
		for (i = 0; i < n; i++) {
			sliders[i].setPosition(Math.round(vals[i] * eqToSlider));
		}
		gainSlider.setPosition(Math.round(preset.gain * GAIN_TO_SLIDER));
	}

	/**
	 * Stores the new band value and, if smoothing is on, ramps up to smoothingBands[smoothing]
	 * neighbours on each side linearly toward it, moving their sliders too. The caller pushes the
	 * full array to the service afterwards.
	 */
	private void updateEQ(int pos, int oldPos, int newPos) {
		Preset preset = curPreset;
		float[] vals = preset.getVals();

		//
		// Set the EQ value at [pos]
		//

		float val = newPos / eqToSlider;
		// Slider position 40 at ±6 dB gives 2.0 dB.
		vals[pos] = val;

		//
		// If smoothing enabled, interpolate EQ values around [pos]
		//

		if (smoothing != SMOOTHING_OFF) {
			// With 10 bands, narrow reaches 2 bands on each side and wide reaches 4; with 3 bands
			// both levels reach 1.
			int sbands = curConfig.smoothingBands[smoothing];

			//
			// Interpolate changes in EQ values for the nearest bands below and above
			// the new value. The range of bands affected is determined by the current
			// smoothing value.
			//

			//
			// For bands before [pos]...
			//

			if (pos > 0) {
				// The ramp starts from the old value of the farthest affected band, and the bands
				// between it and pos are overwritten. With sbands 2, pos 3, val 3 and vals[1] at
				// 0, incr = 3/3 = 1, so vals[1] becomes 1 and vals[2] becomes 2.
				int lowbands = pos;
				if (lowbands > sbands) {
					lowbands = sbands;
				}
				int lowpos = pos - lowbands;
				float old = vals[lowpos];
				float incr = (val - old) / (lowbands + 1);
				old += incr;
				vals[lowpos] = old;
				sliders[lowpos].setPosition(Math.round(old * eqToSlider));
				while (++lowpos < pos) {
					old += incr;
					vals[lowpos] = old;
					sliders[lowpos].setPosition(Math.round(old * eqToSlider));
				}
			}

			//
			// For bands after [pos]
			//

			int uppos = vals.length - pos - 1;
			// uppos first counts the bands above pos, then becomes the farthest affected index,
			// and the loop walks back toward pos. With 10 bands, pos 8 and sbands 2, only band 9
			// is affected, and it moves halfway to val.
			if (uppos > 0) {
				int highbands = uppos;
				if (highbands > sbands) {
					highbands = sbands;
				}
				uppos = pos + highbands;
				float old = vals[uppos];
				float incr = (val - old) / (highbands + 1);
				do {
					old += incr;
					vals[uppos] = old;
					sliders[uppos].setPosition(Math.round(old * eqToSlider));
				} while (--uppos > pos);
			}
		}
	}

	//
	// Apply list setting
	//

	protected void setApply(Preset preset) {
		// Maps a preset's kind to its apply position and moves the spinner only on a change; the
		// listener then sees pos equal to apply and does not call applyPreset.
		int newapply;
		if (preset.isGlobal()) {
			newapply = APPLY_ALL;
		} else if (preset.isAlbum()) {
			newapply = APPLY_ALBUM;
		} else {
			newapply = APPLY_SONG;
		}
		if (apply != newapply) {
			apply = newapply;
			applyList.setSelection(apply);
		}
	}

	//
	// newGlobalPreset - make new application-wide preset when values change
	//

	private void newGlobalPreset() {
		// Replaces any custom global already at numDefaultPresets with a copy of the current
		// preset under the all-songs custom name. setCurPreset then makes the copy both current
		// and global.
		int pos = numDefaultPresets;
		if (presets.size() > pos) {
			Preset preset = presets.get(pos);
			if (preset.isGlobal()) {
				presets.remove(pos);
			}
		}

		String name = getString(R.string.custom_all_songs);
		Preset preset = curPreset.copy(name);
		presets.add(pos, preset);
		// The list changed, so the adapter is refilled before the spinner is pointed at the new
		// slot.
		initPresetAdapter();
		setCurPreset(preset);
		presetList.setSelection(pos);
	}

	//
	// applyPreset - apply current settings to all songs, album or song
	//

	private boolean applyPreset(int apply) {

		// Returns false only when the album or song details could not be read from the service,
		// and the listener then puts the spinner back.
		int globalPos = numDefaultPresets;
		boolean curIsCustom = curPresetPos >= globalPos;

		if (apply == APPLY_ALL) {

			//
			// Apply all - the current custom preset becomes the global preset.
			//
			// The global custom preset must always be just after the default presets.
			//

			if (curIsCustom) {
				// A custom album or song preset gives up its map entry and its keys, then moves to
				// numDefaultPresets, taking the place of any custom global already there.
				Preset preset = curPreset;

				//
				// Remove old presets
				//

				preset.name = getString(R.string.custom_all_songs);
				if (preset.isSong()) {
					presetsBySong.remove(preset.song);
				} else if (preset.isAlbum()) {
					presetsByAlbum.remove(preset.album);
				} else {
					log.error("Equalizer.applyPreset: cur preset is global: " + curPreset);
				}
				preset.setGlobal();

				//
				// Remove all other global presets after default presets
				//

				if (globalPresetPos >= globalPos) {
					// A globalPresetPos at or past numDefaultPresets means a custom global holds
					// that slot, and it is dropped before the current preset moves in.
					presets.remove(globalPos);
				}
				if (presets.indexOf(preset) != globalPos) {
					presets.remove(preset);
					presets.add(globalPos, preset);
				}
				initPresetAdapter();
				setCurPreset(preset);
				presetList.setSelection(curPresetPos);
			} else {
				log.error("Equalizer.applyPreset: cur preset is default: " + curPreset);
			}
		} else {

			//
			// Apply album or song, depending on value of [apply]
			//

			String name = null;
			String albumName = null;
			String songName = null;
			Preset preset = null;

			synchronized (svcLock) {
				if (svc != null) {
					try {
						String rawArtist = svc.getArtistName();
						boolean checkAlbumResult;
						String artist = MusicUtils.checkUnknown(rawArtist, 1);
						// Compared by reference: true when checkUnknown handed back a different
						// object than the raw artist. Such names later get an id suffix, so two
						// unknown albums or songs don't share a name.
						checkAlbumResult = artist != rawArtist;
						String songFile = svc.getPathname();
						// Song presets are keyed by the MD5 of the track path, which is the same
						// key set() looks up.
						songName = AndroidUtil.getMd5Hash(songFile);
						if (apply == APPLY_ALBUM) {
							//
							// Preset name is artist and album name.
							// If unknown artist or album name, distinguish with album id
							//
							String rawAlbum = svc.getAlbumName();
							
							// For selection key 11 the album name is used as is, with the station
							// prefix.
							if (selectionKey == 11) {
								name = getString(R.string.station_prefix) + rawAlbum;
							} else {
								String rawAlbumName = MusicUtils.checkUnknown(rawAlbum, 2);
								checkAlbumResult = checkAlbumResult || rawAlbumName != rawAlbum;
								name = getString(R.string.album_prefix) + artist + " - " + rawAlbumName;
								if (checkAlbumResult) {
									name += "-" + svc.getArtistAlbumId();
								}
							}
							
							//
							// Get existing album specific preset
							//

							albumName = AndroidUtil.getMd5Hash(svc.getArtistAlbum());
							// Keyed by the MD5 of the service's artist-album string, matching the
							// key set() builds from MusicUtils.getCurrentArtistAlbum.
							preset = presetsByAlbum.get(albumName);

							//
							// Remove any existing song specific presets
							//

							Preset oldPreset = presetsBySong.remove(songName);
							// An album preset replaces any song preset for this track, so that
							// song entry leaves both the map and the list. Clearing songName then
							// stores the new preset as album-only.
							if (oldPreset != null) {
								presets.remove(oldPreset);
							}
							songName = null;
						} else {
							String trackName = svc.getTrackName();
							// A missing track name, or an unknown artist or album, falls back to a
							// name built from the audio id.
							if (trackName == null || checkAlbumResult) {
								trackName = getString(R.string.unknown_song_name) + " - " + svc.getAudioId();
							}
							name = getString(R.string.song_prefix) + artist + " - " + trackName;

							//
							// Get existing song specific preset
							//

							preset = presetsBySong.get(songName);
						}
					} catch (RemoteException e) {
						log.error("Equalizer.applyPreset:", e);
					}
				}

				//
				// Add or modify preset
				//

				if (name != null) {
					// The spinner listener already holds this lock, so taking it again here is
					// reentrant.
					synchronized (Equalizer.class) {
						// A new preset copies the current values and gain, goes to the end of the
						// list and into the matching map. An existing one keeps its identity and
						// takes the current name, gain and values.
						if (preset == null) {
							preset = curPreset.copy(name);
							preset.album = albumName;
							preset.song = songName;
							presets.add(preset);
							if (apply == APPLY_ALBUM) {
								presetsByAlbum.put(albumName, preset);
							} else {
								presetsBySong.put(songName, preset);
							}
						} else {
							preset.name = name;
							preset.gain = curPreset.gain;
							// The existing preset takes its own copy of curPreset's value arrays.
							// It becomes curPreset just below.
							preset.vals = curPreset.copy(null).vals;
						}
						// The list changed, so the adapter is refilled, and the spinner is then
						// pointed at the preset's position.
						initPresetAdapter();
						setCurPreset(preset);
						presetList.setSelection(curPresetPos);
					}
				} else {
					return false;
				}
			}
		}

		return true;
	}

	//
	// EQ callbacks
	//

	private IcsAdapterView.OnItemSelectedListener spinnerListener = new IcsAdapterView.OnItemSelectedListener() {
		// Dispatches by spinner, and each branch acts only when the selection differs from the
		// stored state. This also absorbs the callbacks caused by the code's own setSelection
		// calls.
		public void onItemSelected(IcsAdapterView<?> parent, View v, int pos, long id) {

			synchronized (Equalizer.class) {
				boolean changed = false;
				if (parent == presetList) {
					if (curPresetPos != pos) {
						Preset preset = presets.get(pos);
						changePreset(Equalizer.this, preset, pos);
						changed = true;
					}
				} else if (parent == bandsList) {
					// Every preset already holds values for all configurations, so after curConfig
					// changes, getVals returns the arrays for the new band count and setPreset
					// reinitialises the player.
					if (curConfigPos != pos) {
						curConfigPos = pos;
						curConfig = supportedConfigs[pos];
						addEQSliders();
						setPreset(curPreset);
						changed = true;
					}
				} else if (parent == applyList) {
					int newpos = pos;
					if (newpos != apply) {
						// If the preset could not be applied, the spinner goes back to the
						// previous target and apply stays unchanged.
						if (applyPreset(newpos)) {
							apply = newpos;
							changed = true;
						} else {
							applyList.setSelection(apply);
						}
					}
				} else if (parent == smoothingList) {
					if (smoothing != pos) {
						smoothing = pos;
						changed = true;
					}
				} else if (parent == rangeList) {
					// Only the display scale changes, and the stored dB values stay; 3 dB sits at
					// slider 60 at ±6 dB and at 30 at ±12 dB.
					if (curRange != pos) {
						curRange = pos;
						eqToSlider = (float) MAX_SLIDER / (float) supportedRanges[curRange];
						setSliders(curPreset);
						changed = true;
					}
				} else if (parent == qList) {
					curConfig.q = (Float) qList.getSelectedItem();
					addEQSliders();
					setPreset(curPreset);
				}
				// Only changes that affect saved state schedule a save.
				if (changed) {
					schedulePrefsSave();
				}
			}
		}

		public void onNothingSelected(IcsAdapterView<?> parent) {
		}
	};

	/**
	 * The enable checkbox updates the controls and writes its pref at once. The two more buttons
	 * swap which row of extra controls is visible.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == enabledBox) {
				boolean isenabled = enabledBox.isChecked();
				setEnabled(isenabled);
				enabled = isenabled;
				AndroidUtil.setBooleanPref(null, "enable_eq", isenabled);
			} else if (v == more1) {
				controls1.setVisibility(View.GONE);
				controls2.setVisibility(View.VISIBLE);
			} else if (v == more2) {
				controls1.setVisibility(View.VISIBLE);
				controls2.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Shows the dialog once per activity instance, on the first touch of a disabled slider.
	 */
	private void notifyDisabled() {
		if (!notifiedDisabled) {
			notifiedDisabled = true;
			OKPrompt.show(this, R.string.eq_disabled_title, R.string.eq_disabled_message, android.R.drawable.ic_dialog_info);
		}
	}

	//
	// Save prefs
	//

	private void schedulePrefsSave() {
		// Each change pushes the save 10 s further out, so a burst of edits leads to one write.
		handler.removeMessages(MSG_SAVE_PREFS);
		handler.sendMessageDelayed(Message.obtain(handler, MSG_SAVE_PREFS), PREFS_SAVE_DELAY);
	}

	// Show a drawable for error
	private void setError(boolean set) {
		// Acts only on a change of state. Entering the error state shows the error knob and
		// background and, while the clippingPrompt pref is still true, a dialog shown once.
		// Leaving it restores the on knob and clears the background.
		if (set != error) {
			error = set;
			int id;
			Drawable bkgd = null;
			if (set) {
				id = R.drawable.eq_slider_knob_error;
				bkgd = res.getDrawable(R.drawable.eq_slider_bkgd_error);

				// Put the clipping prompt up only once
				if (showClippingPrompt) {
					showClippingPrompt = false;
					AndroidUtil.setBooleanPref(null, "clippingPrompt", false);
					OKPrompt.show(this, R.string.clipping_title, R.string.clipping_message, android.R.drawable.ic_dialog_alert);
				}
			} else {
				id = R.drawable.eq_slider_knob_on;
			}
			Drawable dwbl = res.getDrawable(id);
			for (Slider slider : sliders) {
				slider.setKnob(dwbl);
				slider.setBackgroundProgress(bkgd);
			}
			gainSlider.setKnob(dwbl);
			gainSlider.setBackgroundProgress(bkgd);
		}
	}

	//
	// Check for clipping, save prefs
	//

	private Handler handler = new Handler() {
		// Created with the activity, so it runs on the thread the activity was built on.
		// MSG_CHECK_ERROR reads the service's clip flag, updates the error look and reposts itself
		// every 500 ms, also while svc is null, until onStop clears the queue. MSG_SAVE_PREFS
		// writes on a low-priority thread, and savePrefs takes the class lock itself.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CHECK_ERROR:
					boolean set = false;
					synchronized (svcLock) {
						if (svc != null) {
							try {
								if (svc.getClipped() != 0) {
									set = true;
								}
								// Clearing the flag means the next poll reports only clipping that
								// happened since this one.
								if (set) {
									svc.resetClipped();
								}
								setError(set);
							} catch (RemoteException e) {
								log.error("Equalizer.handleMessage:", e);
							}
						}
					}
					handler.sendMessageDelayed(Message.obtain(handler, MSG_CHECK_ERROR), CHECK_ERROR_INTERVAL);
					break;
				case MSG_SAVE_PREFS:
					new LowPriThread() {
						public void run() {
							savePrefs();
						}
					}.start();
					break;
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Any pending delayed save is dropped and done right away instead.
		handler.removeMessages(MSG_SAVE_PREFS);
		savePrefs();
		super.onSaveInstanceState(bundle);
	}

	private static void dumpConfig(String msg) {
	}

	//
	// Init and save equalizer prefs
	//

	/**
	 * Do some basic initialization irrespective of whether this is visible. Equalizer onCreate will init again if still needed
	 */
	public static void init() {
		// Entry point for code that runs without the screen, such as playback startup; it takes
		// the class lock that initLocked expects.
		synchronized (Equalizer.class) {
			initLocked();
		}
	}
	/**
	 * Loads all static state from the prefs file, using defaults for missing or out-of-range
	 * values. If the SD card is not mounted it only clears inited. A missing file or a saved
	 * preset that fails to load makes it rewrite the file.
	 */
	private static void initLocked() {
		
		inited = false;
		
		if (SdCardHandler.isMounted()) {
			String fname = SdCardHandler.getDataDir() + PREFS_FILE;
			JSONObject jprefs = RendaDorPrefs.readFromFile(fname);
			int vers = 0;
			boolean save = false;

			// Missing file gives version 0, which the check below turns into an empty JSON object,
			// so every opt call returns its default.
			if (jprefs == null) {

				//
				// No saved prefs yet - write out defaults
				//

				vers = 0;
				save = true;
			} else {
				vers = jprefs.optInt(PREFS_VERS, 0);
			}

			// Prefs older than MIN_PREFS_VERSION are dropped entirely, and their presets with
			// them.
			if (vers < MIN_PREFS_VERSION) {

				//
				// The prefs are an old format, don't try to deal, just reset
				//

				jprefs = new JSONObject();
			}

			// Device classes past the table's end use the last entry.
			int dclass = DeviceInfo.getDeviceClass();
			int maxclass = deviceDefaultBands.length;
			if (dclass >= maxclass) {
				dclass = maxclass - 1;
			}
			int maxdefault = deviceDefaultBands[dclass];
			int maxbands = deviceMaxBands[dclass];
			maxBands = maxbands;

			// A saved band count above the device cap falls back to the device default; e.g. a
			// small device reading 10 uses 3.
			int bands = jprefs.optInt(PREFS_BANDS, maxdefault);
			if (bands < 0 || bands > maxbands) {
				bands = maxdefault;
			}
			int i, n;
			for (n = supportedConfigs.length, i = 0; i < n; i++) {
				EQConfig cfg = supportedConfigs[i];
				if (cfg.bands == bands) {
					curConfig = cfg;
					curConfigPos = i;
					break;
				}
			}

			curRange = jprefs.optInt(PREFS_RANGE, DEFAULT_RANGE);
			if (curRange < 0 || curRange >= supportedRanges.length) {
				curRange = DEFAULT_RANGE;
			}

			smoothing = jprefs.optInt(PREFS_SMOOTHING, DEFAULT_SMOOTHING);
			if (smoothing < SMOOTHING_OFF || smoothing > SMOOTHING_WIDE) {
				smoothing = DEFAULT_SMOOTHING;
			}

			Context ctx = RendaDorApp.getInstance();
			// Position of the global preset saved by savePrefs from globalPresetPos.
			int curpos = jprefs.optInt(PREFS_GLOBAL_PRESET_POS, DEFAULT_GLOBAL_PRESET);
			JSONArray jpresets = jprefs.optJSONArray(PREFS_PRESETS);
			int plen = (jpresets == null) ? 0 : jpresets.length();
			numDefaultPresets = defaultPresets.length;
			int len = numDefaultPresets + plen;
			ArrayList<Preset> presets = new ArrayList<Preset>(len);
			HashMap<String, Preset> presetsByAlbum = new HashMap<String, Preset>();
			HashMap<String, Preset> presetsBySong = new HashMap<String, Preset>();

			//
			// Position of global preset - must be default or custom
			//

			if (curpos < 0 || curpos > numDefaultPresets) {
				curpos = DEFAULT_GLOBAL_PRESET;
			}

			Preset preset;
			curPreset = null;

			//
			// Add default presets
			//

			for (i = 0; i < numDefaultPresets; i++) {
				DefaultPreset p = defaultPresets[i];
				String name = ctx.getString(p.name);
				preset = new Preset(name, p.gain, p.vals);
				presets.add(preset);
				if (i == curpos) {
					curPreset = preset;
				}

				//
				// Save the flat preset for reset
				//

				if (p == DefaultPreset.FLAT) {
					flatPreset = preset;
				}
			}

			//
			// True if the global preset is the custom one
			//

			boolean customGlobal = (curpos == numDefaultPresets);

			//
			// Add presets parsed from disk
			//

			for (i = 0; i < plen; i++) {
				// savePrefs writes the custom global first, so a global preset is expected at
				// index 0. Album and song presets go into the maps under their stored hash keys. A
				// preset that throws is logged and skipped.
				try {
					preset = new Preset(jpresets.getJSONObject(i));
					if (preset.isGlobal()) {
						presets.add(preset);
						if (customGlobal) {
							// If the saved position names the custom slot but the first saved
							// preset is not global, the current preset falls back to FLAT.
							if (i == 0) {
								curPreset = preset;
							} else {
								log.error("Equalizer.init: missing custom global: " + preset);
								curpos = 0;
								curPreset = presets.get(0);
							}
						}
					} else if (preset.isAlbum()) {
						presetsByAlbum.put(preset.album, preset);
					} else if (preset.isSong()) {
						presetsBySong.put(preset.song, preset);
					} else {
						log.error("Equalizer.init: invalid preset: " + preset);
					}
				} catch (Exception e) {
					log.error("Equalizer.init:", e);
				}
			}

			// Compares loaded presets with expected ones; e.g. 5 defaults and 3 saved give 8
			// expected, and 7 loaded means one was skipped or shared a map key.
			int totlen = presets.size() + presetsByAlbum.size() + presetsBySong.size();
			if (totlen != len) {

				//
				// At least one saved preset could not be loaded
				//

				if (curpos >= presets.size()) {
					curpos = 0;
					curPreset = presets.get(0);
				}
				save = true;
			}

			Equalizer.presets = presets;
			Equalizer.presetsByAlbum = presetsByAlbum;
			Equalizer.presetsBySong = presetsBySong;

			curPresetPos = curpos;
			globalPresetPos = curpos;
			// Covers the case where nothing above chose a current preset.
			if (curPreset == null) {
				curPreset = presets.get(0);
			}
			inited = true;

			//
			// If we discovered a problem, resave
			//

			if (save) {
				// Rewrites the file in the current format, without the presets that failed to
				// load.
				savePrefs();
			}
		}
	}

	/**
	 * Writes all settings under the class lock, then the custom global if one sits at
	 * numDefaultPresets, then every album and song preset from the maps, not just those spliced
	 * into the list. Default presets are not written. Returns the writer's result, or false on any
	 * exception.
	 */
	private static boolean savePrefs() {
		synchronized (Equalizer.class) {
			boolean ret = false;
			try {
				JSONObject jprefs = new JSONObject();
				jprefs.put(PREFS_VERS, PREFS_VERSION);
				jprefs.put(PREFS_BANDS, curConfig.bands);
				jprefs.put(PREFS_RANGE, curRange);
				jprefs.put(PREFS_SMOOTHING, smoothing);
				jprefs.put(PREFS_GLOBAL_PRESET_POS, globalPresetPos);

				JSONArray jpresets = new JSONArray();
				int pos = numDefaultPresets;
				if (presets.size() > pos) {

					//
					// Custom global preset is the first one after the defaults
					//

					Preset preset = presets.get(pos);
					// The slot after the defaults is saved only when it holds a global preset, so
					// a song or album preset sitting there is not written twice.
					if (preset.isGlobal()) {
						JSONObject json = preset.toJSONObject();
						if (json != null) {
							jpresets.put(json);
						}
					}
				}

				//
				// Albums and songs
				//

				for (Preset preset : presetsByAlbum.values()) {
					JSONObject json = preset.toJSONObject();
					if (json != null) {
						jpresets.put(json);
					}
				}

				for (Preset preset : presetsBySong.values()) {
					JSONObject json = preset.toJSONObject();
					if (json != null) {
						jpresets.put(json);
					}
				}

				jprefs.put(PREFS_PRESETS, jpresets);

				String fname = SdCardHandler.getDataDir() + PREFS_FILE;
				ret = RendaDorPrefs.writeToFile(jprefs, fname);
			} catch (Exception e) {
				log.error("Equalizer.savePrefs:", e);
			}
			return ret;
		}
	}

	//
	// Preset class
	//

	private static class Preset {
		/**
		 * song and album hold MD5 keys, and a preset with neither is global. vals holds one array
		 * per supportedConfigs entry, so switching the band count never loses values.
		 */
		private String name;
		private String song;
		private String album;
		private float gain;
		private float[][] vals;

		public Preset(String name, float gain, float[][] vals) {
			this.name = name;
			this.gain = gain;
			this.vals = vals;
		}

		/**
		 * Every failure surfaces as IllegalArgumentException, which initLocked catches and logs
		 * per preset. Arrays vals3, vals5 and vals10 must be present, each of exactly that length.
		 */
		public Preset(JSONObject json) {
			try {
				name = json.getString(PREFS_PRESET_NAME);
				// A missing song or album key reads as null, so a preset saved without them loads
				// as global.
				song = json.optString(PREFS_PRESET_SONG, null);
				album = json.optString(PREFS_PRESET_ALBUM, null);
				double d = json.getDouble(PREFS_PRESET_GAIN);
				if (d == Double.NaN) {
					throw new IllegalArgumentException("Bad preset object: <" + json + ">: gain is NaN");
				}
				gain = (float) d;
				int slen = supportedConfigs.length;
				vals = new float[slen][];
				for (int s = 0; s < slen; s++) {
					int bands = supportedConfigs[s].bands;
					float[] cfvals = new float[bands];

					JSONArray jarr = json.getJSONArray("vals" + bands);
					int alen = jarr.length();
					if (alen != bands) {
						throw new IllegalArgumentException("Bad preset object: <" + json + ">: alen = " + alen + ", bands = "
								+ bands);
					}
					for (int i = 0; i < bands; i++) {
						d = jarr.optDouble(i);
						if (d == Double.NaN) {
							throw new IllegalArgumentException("Bad preset object: <" + json + ">: NaN at [" + s + "][" + i + "]");
						}
						cfvals[i] = (float) d;
					}
					vals[s] = cfvals;
				}
			} catch (Exception e) {
				if (e instanceof IllegalArgumentException) {
					throw (IllegalArgumentException) e;
				} else {
					throw new IllegalArgumentException("Bad preset object: <" + json + ">: " + e.getMessage(), e);
				}
			}
		}

		/**
		 * Mirrors the JSON constructor. org.json's put removes a key when given null, so a global
		 * preset is written without song or album keys. It returns null on a JSONException, and
		 * savePrefs then skips the preset.
		 */
		public JSONObject toJSONObject() {
			JSONObject json = new JSONObject();
			try {
				json.put(PREFS_PRESET_NAME, name);
				json.put(PREFS_PRESET_SONG, song);
				json.put(PREFS_PRESET_ALBUM, album);
				json.put(PREFS_PRESET_GAIN, gain);
				int slen = supportedConfigs.length;
				for (int i = 0; i < slen; i++) {
					JSONArray jarr = new JSONArray();
					for (float cfval : vals[i]) {
						jarr.put(cfval);
					}
					json.put("vals" + supportedConfigs[i].bands, jarr);
				}
				return json;
			} catch (JSONException e) {
				log.error("Equalizer.Preset.toJSONObject:", e);
				return null;
			}
		}

		/**
		 * @param name
		 *            Name for the new preset. If null name of old preset is duplicated.
		 */
		public Preset copy(String name) {
			// Deep-copies each band array, so edits to the copy never reach the source; this is
			// how default presets stay untouched.
			float[][] oldvals = vals;
			int i, slen = oldvals.length;
			float[][] newvals = new float[slen][];
			for (i = 0; i < slen; i++) {
				float[] cfvals = oldvals[i];
				int vlen = cfvals.length;
				float[] newcfvals = new float[vlen];
				System.arraycopy(cfvals, 0, newcfvals, 0, vlen);
				newvals[i] = newcfvals;
			}
			String newname = name == null ? new String(this.name) : name;
			return new Preset(newname, gain, newvals);
		}

		/**
		 * Depends on the static curConfigPos, so the same preset returns a different array after
		 * the bands spinner changes.
		 */
		public float[] getVals() {
			return vals[curConfigPos];
		}

		public void setGlobal() {
			this.song = null;
			this.album = null;
		}

		/**
		 * Global means neither an album nor a song key; setGlobal clears both to turn a specific
		 * preset into one.
		 */
		public boolean isGlobal() {
			return this.song == null && this.album == null;
		}

		public boolean isAlbum() {
			return this.album != null;
		}

		public boolean isSong() {
			return this.song != null;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder("name = ").append(name).append(", song = ").append(song).append(", album = ")
					.append(album).append(", gain = ").append(gain).append(", vals = {");
			for (float[] cfvals : vals) {
				sb.append(cfvals == null ? "{null}" : Arrays.toString(cfvals));
			}
			sb.append("}");
			return sb.toString();
		}
	}

	//
	// Setting the equalizer on the player
	//

	/**
	 * Set equalizer based on the current song and album, updating the UI.
	 */
	private static void setCurrent() {
		// Passes no player, so set() updates the screen through instance when called on the main
		// thread.
		String path = MusicUtils.getPathname();
		String name = MusicUtils.getCurrentArtistAlbum();
		set(null, path, name);
	}

	/**
	 * Set equalizer per current selection
	 * 
	 * @param player
	 *            AudioPlayer object to set directly when the UI isn't updated
	 * @param path
	 *            Current song path
	 * @param name
	 *            Current album name
	 */

	public static void set(AudioPlayer player, String path, String name) {
		// Picks the song preset first, then the album preset, then the global one. It then pushes
		// that preset straight to the given player, or drives the visible screen through instance.
		// The player path is taken when the screen is hidden and a player was passed, or when
		// called off the main thread.
		synchronized (Equalizer.class) {
			if (!inited) {
				initLocked();
				if (!inited) {
					log.error("Equalizer.set: not inited, volume = " + SdCardHandler.getVolume() + ", mounted = "
							+ SdCardHandler.isMounted());
					return;
				}
			}

			// Splicing comes before the lookup so that, on the screen path, indexOf finds the
			// chosen preset in the list.
			setSpecificPresets(name, path);

			Preset preset = null;
			if (path != null) {
				String key = AndroidUtil.getMd5Hash(path);
				preset = presetsBySong.get(key);
			}
			if (preset == null && name != null) {
				String key = AndroidUtil.getMd5Hash(name);
				preset = presetsByAlbum.get(key);
			}
			if (preset == null) {
				preset = presets.get(globalPresetPos);
			}

			// Off the main thread the screen cannot be touched, so only the player is set.
			if ((!visible && player != null) || !AndroidUtil.onMainThread()) {

				//
				// We aren't visible or we're not on the UI thread, just set preset, ignore UI
				//

				setPlayerPreset(player, preset, true);
			} else {

				//
				// We're visible, also update UI
				//

				instance.initPresetAdapter();
				// The adapter is refilled first because setSpecificPresets may have changed the
				// list, then the preset is made current and selected.
				changePreset(instance, preset, presets.indexOf(preset));
				instance.presetList.setSelection(curPresetPos);
			}
		}
	}

	/**
	 * Pushes FLAT to the player without making it current, so the stored current preset and
	 * globalPresetPos are left as they were.
	 */
	public static void reset(AudioPlayer player) {
		setPlayerPreset(player, flatPreset, false);
	}

	/**
	 * Show a dialog when an unsupported file is received; dismissing it closes the activity
	 */
	public static void unsupportedFile() {
		// Acts only while the screen is visible. The dialog is built on the UI thread, and its
		// button cancels and closes the activity.
		synchronized (Equalizer.class) {
			if (visible) {
				final Equalizer activity = instance;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						PromptDialog pd = PromptDialog.createDialog(activity, -1, R.string.eq_not_supported, R.string.ok,
								new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								activity.setResult(RESULT_CANCELED);
								activity.finish();
							}
						});
						pd.show();
					}
				});
			}
		}
	}
}
