/*
 * An activity for editing social filter criteria: gender, shared, now-playing, an age range and a
 * group scope. The chosen criteria are cached in a static SocialCriteria and persisted to shared
 * preferences. On a fresh start onCreate seeds the controls from that static cache, so getCriteria
 * (or a helper that calls it) must have run first. The click and slider listeners keep the
 * all-ages and everyone buttons in step with the other controls. OK rebuilds the criteria from the
 * controls and persists them only when they differ from the cache.
 */
package com.rendador.social;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;
import com.rendador.widget.OnOffButton;
import com.rendador.widget.OnOffButtonListAdapter;
import com.rendador.widget.Slider;

import java.util.ArrayList;

public class CriteriaSelector extends DialogActivity {

	public static final String BUNDLE_EVERYONE = "everyone";

	public static final String BUNDLE_TITLE = "title";

	public static final String INTENT_EVERYONE_ID = "intentEveryoneId";

	public static final String INTENT_TITLE_ID = "intentTitleId";

	public static final String INTENT_SHOW_NOW_PLAYING = "intentShowNowPlaying";

	private static final Logger log = Logger.getRootLogger();

	private static final int MIN_AGE = 0;

	private static final int MAX_AGE = 80;

	private static final String BUNDLE_KEY = "SocialCriteriaKey";

	/**
	 * Process-wide cache shared by every instance and by the static helpers. It is null until
	 * getCriteria loads it, and saveCriteria replaces it when OK commits a change.
	 */
	private static SocialCriteria socialCriteria;

	private Resources res;

	private View container;

	private TextView titleView;

	private Button okBtn;

	private Button cancelBtn;

	private OnOffButton maleBtn;

	private OnOffButton femaleBtn;

	private OnOffButton sharedBtn;

	private View nowPlayingBar;

	private OnOffButton nowPlayingBtn;

	private OnOffButton scopeSelectionBtn;

	private OnOffButton allAgeBtn;

	private OnOffButton everyoneBtn;

	private Slider ageSlider;

	private View dropContainer;

	private ListView scopeSelectionList;

	private boolean showNowPlaying;

	private SocialCriteria initialCriteria;

	private CriteriaGroup criteriaGroup;

	private OnOffButtonListAdapter scopeListAdapter;

	private final OnOffButtonListAdapter.SelectedPositionListener scopeListClickListener = new OnOffButtonListAdapter.SelectedPositionListener() {

		@Override
		public void positionClicked(int position) {
			// The list position maps straight to an ordinal because onCreate adds the rows in
			// CriteriaGroup.values() order.
			criteriaGroup = CriteriaGroup.getItemFromOrdinal(position);
			scopeSelectionBtn.setText(criteriaGroup.getResourceId());
			hideScopeSelectionList();
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.equals(maleBtn)) {
				// When toggle returns false, the other gender button is forced on, so the two
				// buttons never end up both off.
				if (!maleBtn.toggle()) {
					femaleBtn.setOn(true);
				}
				// Every branch that changes a filter recomputes both summary buttons, so they
				// always reflect the current controls.
				allAgeBtn.setOn(isAllAges());
				everyoneBtn.setOn(isEveryoneOnTheMap());
			} else if (view.equals(femaleBtn)) {
				if (!femaleBtn.toggle()) {
					maleBtn.setOn(true);
				}
				allAgeBtn.setOn(isAllAges());
				everyoneBtn.setOn(isEveryoneOnTheMap());
			} else if (view.equals(sharedBtn)) {
				sharedBtn.toggle();
				allAgeBtn.setOn(isAllAges());
				everyoneBtn.setOn(isEveryoneOnTheMap());
			} else if (view.equals(nowPlayingBtn)) {
				nowPlayingBtn.toggle();
				allAgeBtn.setOn(isAllAges());
				everyoneBtn.setOn(isEveryoneOnTheMap());
			} else if (view.equals(scopeSelectionBtn)) {
				// Disabling the scope button while the drop list is open stops a second tap from
				// reopening it. hideScopeSelectionList re-enables it.
				dropContainer.forceLayout();
				scopeSelectionBtn.setEnabled(false);
				scopeSelectionBtn.forceLayout();
				dropContainer.setVisibility(View.VISIBLE);
				allAgeBtn.setOn(isAllAges());
				everyoneBtn.setOn(isEveryoneOnTheMap());
				container.requestLayout();

			} else if (view.equals(allAgeBtn)) {
				// Resets the slider to the full 0..80 range, which is exactly the state isAllAges
				// tests for.
				ageSlider.setPosition(MIN_AGE);
				ageSlider.setPosition2(MAX_AGE);
				allAgeBtn.setOn(true);
				everyoneBtn.setOn(isEveryoneOnTheMap());
			} else if (view.equals(everyoneBtn)) {
				// Sets every control that isEveryoneOnTheMap reads to its unfiltered value.
				// Now-playing is left unchanged because that check ignores it.
				maleBtn.setOn(true);
				femaleBtn.setOn(true);
				sharedBtn.setOn(false);
				criteriaGroup = CriteriaGroup.ANY;
				scopeSelectionBtn.setText(criteriaGroup.getResourceId());
				ageSlider.setPosition(MIN_AGE);
				ageSlider.setPosition2(MAX_AGE);
				allAgeBtn.setOn(true);
				everyoneBtn.setOn(true);
			} else if (view.equals(okBtn)) {
				// The criteria are saved before the result is set, so the caller sees the updated
				// cache once it gets RESULT_OK.
				saveCriteria();
				setResult(RESULT_OK);
				finish();
			} else if (view.equals(cancelBtn)) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	/**
	 * Recomputes the summary buttons both during a drag and when the drag ends, so all-ages
	 * switches off as soon as a handle leaves either end.
	 */
	private Slider.OnPositionChangedListener sliderListener = new Slider.OnPositionChangedListener() {

		@Override
		public void onPositionChanged(Slider c, int newPosition,
				int newPosition2, int whichHandleMoved) {

			allAgeBtn.setOn(isAllAges());
			everyoneBtn.setOn(isEveryoneOnTheMap());
		}

		@Override
		public void onPositionChangeCompleted() {
			allAgeBtn.setOn(isAllAges());
			everyoneBtn.setOn(isEveryoneOnTheMap());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.criteria);

		res = getResources();

		container = findViewById(R.id.criteria_selector);
		titleView = (TextView) findViewById(R.id.criteria_title);
		okBtn = (Button) findViewById(R.id.rightButton);
		okBtn.setOnClickListener(clickListener);

		cancelBtn = (Button) findViewById(R.id.leftButton);
		cancelBtn.setOnClickListener(clickListener);

		maleBtn = (OnOffButton) findViewById(R.id.male_btn);
		maleBtn.setOnClickListener(clickListener);
		femaleBtn = (OnOffButton) findViewById(R.id.female_btn);
		femaleBtn.setOnClickListener(clickListener);
		sharedBtn = (OnOffButton) findViewById(R.id.shared_btn);
		sharedBtn.setOnClickListener(clickListener);
		nowPlayingBar = findViewById(R.id.now_playing_bar);
		nowPlayingBtn = (OnOffButton) findViewById(R.id.now_playing_btn);
		nowPlayingBtn.setOnClickListener(clickListener);
		scopeSelectionBtn = (OnOffButton) findViewById(R.id.socialUI_scope_selection_btn);
		scopeSelectionBtn.setOnClickListener(clickListener);
		scopeSelectionBtn.setOn(true);
		dropContainer = findViewById(R.id.socialUI_criteria_drop_container);
		scopeSelectionList = (ListView) findViewById(R.id.socialUI_criteria_scope_list);
		allAgeBtn = (OnOffButton) findViewById(R.id.all_ages_btn);
		allAgeBtn.setOnClickListener(clickListener);
		everyoneBtn = (OnOffButton) findViewById(R.id.everyone_btn);
		everyoneBtn.setOnClickListener(clickListener);
		ageSlider = (Slider) findViewById(R.id.age_slider);
		ageSlider.setOnPositionChangedListener(sliderListener);
		ageSlider.setMax(MAX_AGE);
		ageSlider.setMin(MIN_AGE);

		Intent intent = getIntent();
		if (intent != null) {
			// An id of 0, the default when the extra is absent, leaves the label from the layout
			// in place.
			int titleID = intent.getIntExtra(INTENT_TITLE_ID, 0);
			if (titleID > 0) {
				titleView.setText(titleID);
			}
			int everyoneID = intent.getIntExtra(INTENT_EVERYONE_ID, 0);
			if (everyoneID > 0) {
				everyoneBtn.setText(everyoneID);
			}

			showNowPlaying = intent
					.getBooleanExtra(INTENT_SHOW_NOW_PLAYING, false);
		} else if (savedInstanceState != null) {
			everyoneBtn.setText(savedInstanceState.getString(BUNDLE_EVERYONE));
			titleView.setText(savedInstanceState.getString(BUNDLE_TITLE));
			showNowPlaying = savedInstanceState.getBoolean(
					INTENT_SHOW_NOW_PLAYING, false);
		}

		if (nowPlayingBar != null) {
			nowPlayingBar.setVisibility(showNowPlaying ? View.VISIBLE
					: View.GONE);
		}
		nowPlayingBtn.setVisibility(showNowPlaying ? View.VISIBLE : View.GONE);

		// A fresh start reads the static cache. A restore reads the parcel that
		// onSaveInstanceState stored under BUNDLE_KEY, so edits not yet confirmed with OK survive
		// the restart.
		if (savedInstanceState == null) {
			initialCriteria = socialCriteria;
		} else {
			initialCriteria = (SocialCriteria) savedInstanceState
					.getParcelable(BUNDLE_KEY);
		}

		criteriaGroup = initialCriteria.group;
		scopeSelectionBtn.setText(criteriaGroup.getResourceId());
		scopeListAdapter = new OnOffButtonListAdapter(this,
				R.layout.on_off_button_list_item, new ArrayList<String>(),
				scopeListClickListener);
		// Rows are added in ordinal order, so a row's position equals its group's ordinal. The
		// current group's row is marked selected.
		for (CriteriaGroup cg : CriteriaGroup.values()) {
			scopeListAdapter.add(res.getString(cg.getResourceId()));
			if (criteriaGroup == cg) {
				scopeListAdapter.setSelectedPosition(cg.ordinal());
				scopeSelectionBtn.setText(cg.getResourceId());
			}
		}
		scopeSelectionList.setAdapter(scopeListAdapter);

		// The group and the slider positions must be set before isAllAges and isEveryoneOnTheMap
		// run, since both read them.
		sharedBtn.setOn(initialCriteria.shared);
		nowPlayingBtn.setOn(initialCriteria.nowPlaying);
		maleBtn.setOn(initialCriteria.male);
		femaleBtn.setOn(initialCriteria.female);
		ageSlider.setPosition(initialCriteria.startAge);
		ageSlider.setPosition2(initialCriteria.endAge);
		allAgeBtn.setOn(isAllAges());
		everyoneBtn.setOn(isEveryoneOnTheMap());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(INTENT_SHOW_NOW_PLAYING, showNowPlaying);
		// Saves the current state of the controls, not initialCriteria, so unconfirmed edits are
		// kept.
		outState.putParcelable(BUNDLE_KEY, criteriaFromUIState());
		outState.putString(BUNDLE_TITLE, titleView.getText().toString());
		outState.putString(BUNDLE_EVERYONE, everyoneBtn.getText().toString());
	}

	/**
	 * Undoes what opening the list did: it re-enables the scope button, hides the drop container
	 * and refreshes the summary buttons.
	 */
	private void hideScopeSelectionList() {
		scopeSelectionBtn.setEnabled(true);
		dropContainer.setVisibility(View.GONE);
		scopeSelectionBtn.requestLayout();
		allAgeBtn.setOn(isAllAges());
		everyoneBtn.setOn(isEveryoneOnTheMap());
		container.requestLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean rval = false;
		// Back while the scope list is showing only closes the list, and the key is consumed.
		// Every other key goes to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& (dropContainer.getVisibility() == View.VISIBLE)) {
				hideScopeSelectionList();
				rval = true;
			} else {
				rval = super.onKeyDown(keyCode, event);
			}
		} else {
			rval = super.onKeyDown(keyCode, event);
		}
		return rval;
	}

	/**
	 * True when nothing is filtered out: both genders on, shared off, the age range 0..80 and
	 * group ANY. For example, male on, female on and ages 18..80 gives false.
	 */
	public boolean isEveryoneOnTheMap() {
		return maleBtn.isOn() && femaleBtn.isOn() && !sharedBtn.isOn()
				&& isAllAges() && criteriaGroup == CriteriaGroup.ANY;
	}

	public boolean isAllAges() {
		return (ageSlider.getPosition() == MIN_AGE)
				&& (ageSlider.getPosition2() == MAX_AGE);
	}

	private void saveCriteria() {
		SocialCriteria crit = criteriaFromUIState();
		// If the cache is null, equals returns false, so the criteria are written. Otherwise the
		// preferences are touched only on a real change.
		if (! crit.equals(socialCriteria)) {
			socialCriteria = crit;
			SharedPreferences.Editor ed = AndroidUtil.getPrefsEditor();
			ed.putBoolean("critShared", crit.shared);
			ed.putBoolean("nowPlaying", crit.nowPlaying);
			ed.putBoolean("critMale", crit.male);
			ed.putBoolean("critFemale", crit.female);
			ed.putInt("critStartAge", crit.startAge);
			ed.putInt("critEndAge", crit.endAge);
			// The group is stored by enum name, and getCriteria parses it back with valueOf. The
			// key names here must match those read in getCriteria.
			ed.putString("critGroup", crit.group.name());
			ed.commit();
		}
	}

	private SocialCriteria criteriaFromUIState() {
		SocialCriteria crit = new SocialCriteria();
		crit.shared = sharedBtn.isOn();
		crit.nowPlaying = nowPlayingBtn.isOn();
		crit.male = maleBtn.isOn();
		crit.female = femaleBtn.isOn();
		crit.startAge = ageSlider.getPosition();
		crit.endAge = ageSlider.getPosition2();
		crit.group = criteriaGroup;
		return crit;
	}

	/**
	 * Loads the criteria lazily, once per process. The defaults describe an unfiltered state: both
	 * genders on, shared and now-playing off, ages 0..80 and group ANY. An unknown stored group
	 * name falls back to ANY.
	 */
	public static SocialCriteria getCriteria() {
		if (socialCriteria == null) {
			socialCriteria = new SocialCriteria();
			SharedPreferences prefs = AndroidUtil.getPrefs();
			socialCriteria.shared = prefs.getBoolean("critShared", false);
			socialCriteria.nowPlaying = prefs.getBoolean("nowPlaying", false);
			socialCriteria.male = prefs.getBoolean("critMale", true);
			socialCriteria.female = prefs.getBoolean("critFemale", true);
			socialCriteria.startAge = prefs.getInt("critStartAge", MIN_AGE);
			socialCriteria.endAge = prefs.getInt("critEndAge", MAX_AGE);
			String groupStr = prefs.getString("critGroup",
					CriteriaGroup.ANY.name());
			try {
				socialCriteria.group = CriteriaGroup.valueOf(groupStr);
			} catch (Exception e) {
				socialCriteria.group = CriteriaGroup.ANY;
			}
		}
		return socialCriteria;
	}

	public static void saveToBundle(Bundle b) {
		// Goes through getCriteria, so the bundle always holds a loaded criteria object.
		b.putParcelable(BUNDLE_KEY, getCriteria());
	}

	public static boolean savedSocialCriteriaMatchesCurrent(Bundle b) {
		// A bundle with no stored criteria counts as a match. Otherwise the stored criteria are
		// compared with the static field directly, which may still be null.
		SocialCriteria crit = (SocialCriteria) b.getParcelable(BUNDLE_KEY);
		return crit == null || crit.equals(socialCriteria);
	}

	public static boolean isFilteringActive() {
		return getCriteria().isFilteringActive();
	}

	public static boolean isNowPlaying() {
		return getCriteria().nowPlaying;
	}

	/**
	 * Copies field by field, so changes to the result, such as toggleNowPlaying, do not affect the
	 * cached criteria.
	 */
	public static SocialCriteria copyCurrentCriteria() {
		SocialCriteria rval = new SocialCriteria();
		SocialCriteria current = getCriteria();
		rval.shared = current.shared;
		rval.male = current.male;
		rval.female = current.female;
		rval.nowPlaying = current.nowPlaying;
		rval.startAge = current.startAge;
		rval.endAge = current.endAge;
		rval.group = current.group;
		return rval;
	}

	public enum CriteriaGroup {
		ANY(R.string.any), 
		FRIENDS(R.string.friends), 
		EXTENDED(R.string.extended), 
		FOLLOWERS(R.string.followers), 
		FOLLOWING(R.string.following);

		private int resid;

		private CriteriaGroup(int resid) {
			this.resid = resid;
		}

		protected int getResourceId() {
			return resid;
		}

		/**
		 * An ordinal outside 0..4 throws ArrayIndexOutOfBoundsException.
		 */
		protected static CriteriaGroup getItemFromOrdinal(int ordinal) {
			return values()[ordinal];
		}

	}

	public static class SocialCriteria implements Parcelable {
		private boolean shared;

		private boolean male;

		private boolean female;

		private boolean nowPlaying;

		private int startAge;

		private int endAge;

		private CriteriaGroup group;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in the Parcel constructor. Booleans are
			// written as 1 or 0, and the group as its ordinal, so reordering the enum changes how
			// earlier parcels are read back.
			dest.writeInt(shared ? 1 : 0);
			dest.writeInt(male ? 1 : 0);
			dest.writeInt(female ? 1 : 0);
			dest.writeInt(nowPlaying ? 1 : 0);
			dest.writeInt(startAge);
			dest.writeInt(endAge);
			dest.writeInt(group.ordinal());
		}

		private SocialCriteria() {
		}

		private SocialCriteria(Parcel source) {
			shared = source.readInt() == 1;
			male = source.readInt() == 1;
			female = source.readInt() == 1;
			nowPlaying = source.readInt() == 1;
			startAge = source.readInt();
			endAge = source.readInt();
			group = CriteriaGroup.values()[source.readInt()];
		}

		public static final Parcelable.Creator<SocialCriteria> CREATOR = new Parcelable.Creator<SocialCriteria>() {
			public SocialCriteria createFromParcel(Parcel source) {
				return new SocialCriteria(source);
			}

			public SocialCriteria[] newArray(int size) {
				return new SocialCriteria[size];
			}
		};

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			boolean rval = true;
			// Object.equals is identity, so the same instance gives true. Any other SocialCriteria
			// is compared field by field, and a non-SocialCriteria or null gives false.
			if (!super.equals(o)) {
				if (o instanceof SocialCriteria) {
					SocialCriteria other = (SocialCriteria) o;
					rval = (this.shared == other.shared)
							&& (this.nowPlaying == other.nowPlaying)
							&& (this.male == other.male)
							&& (this.female == other.female)
							&& (this.startAge == other.startAge)
							&& (this.endAge == other.endAge)
							&& (this.group == other.group);

				} else {
					rval = false;
				}
			}
			return rval;
		}

		private boolean isFilteringActive() {
			// True when any setting narrows the results. For example, male only gives !(true &&
			// false), which is true. Now-playing is not considered.
			return !(male && female) || shared || startAge != MIN_AGE
					|| endAge != MAX_AGE
					|| (group != CriteriaGroup.ANY);
		}

		public void toggleNowPlaying() {
			nowPlaying = !nowPlaying;
		}

		/**
		 * Accessors to make params.
		 */
		public boolean getSharedParam() {
			return shared;
		}

		public String getGenderParam() {
			// Gives "B" for both genders, "M" or "F" for one, and "" when neither is on.
			return (male && female) ? "B" : male ? "M" : (female ? "F" : "");
		}

		public String getGroupParam() {
			String rval = null;
			switch (group) {
			case ANY:
				rval = "all";
				break;
			case FRIENDS:
				rval = "friends";
				break;
			case EXTENDED:
				rval = "extended";
				break;
			case FOLLOWERS:
				rval = "followers";
				break;
			case FOLLOWING:
				// The FOLLOWING group is sent as "followees".
				rval = "followees";
				break;
			default:
				rval = "all";
				break;
			}
			return rval;
		}

		public String getNowPlayingParam() {
			return null;
		}

		int getStartAgeParam() {
			// A start age at or below 0 is sent as 0. In the same way, getEndAgeParam sends 0 for
			// any end at or above 80. The full range 0..80 therefore gives 0 and 0, while 18..80
			// gives 18 and 0.
			return (startAge <= MIN_AGE ? 0 : startAge);
		}

		int getEndAgeParam() {
			return (endAge >= MAX_AGE ? 0 : endAge);
		}
	}
}
