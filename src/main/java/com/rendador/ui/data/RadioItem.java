/*
 * A radio station entry that wraps a Station and persists it with the base fields, as a nested
 * JSON object and appended to the parcel. Items built from only an id and name have no Station
 * until play or getDescription creates one from the item. Art comes from the station's image list,
 * or failing that its logo URL. Playback goes through the station and shows a toast when it fails.
 */
package com.rendador.ui.data;

import android.app.Activity;
import android.os.Parcel;
import android.widget.Toast;

import com.rendador.basic.R;
import com.rendador.music.AlbumArtHandler;
import com.rendador.radio.Station;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioItem extends Item {
	private static final String KEY_STATION = "station";
	
	private Station station;
		
	public RadioItem(long id, String name) {
		super(id, name, 0L, "");
	}
	
	public RadioItem(JSONObject json) throws JSONException {
		super(json);

		// The station's id and name replace those read from the base keys. A missing station key
		// throws JSONException.
		station = new Station(json.getJSONObject(KEY_STATION));
		id = station.getId();
		name = station.getName();
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
        json.put(KEY_STATION, station.toJSON());		
		return json;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Written after the base fields, matching the read order in the Parcel constructor.
		station.writeToParcel(parcel, flags);
	}
	
	protected RadioItem(Parcel parcel) {
		super(parcel);
		station = new Station(parcel);
	}

	public RadioItem(Station s) {
		this(s.getId(), s.getName());
		station = s;
	}
		
	@Override
	public AlbumArtHandler.ArtRequest getArtRequest(int index, int size) {
		// An image array is preferred over the logo. With neither, no art request is made.
		String []urls = station.getImages();
		if (urls != null) {
			return new AlbumArtHandler.ArtRequest(AlbumArtHandler.ArtType.RADIO, id, urls, size, index, true);
		}
		else {
			String url = station.getLogo();
			if (url != null) {
				return new AlbumArtHandler.ArtRequest(index, url);
			}
		}
		
		return null;
	}

	@Override
	public int getProgressText() {
		return R.string.connecting;
	}

	@Override
	public void play(Activity activity, ItemListener listener) {
		if (station==null)
			station = new Station(this);
		final ItemListener fl  = listener;
		final Activity fact = activity;
		station.play(activity, new Station.StationListener() {
			@Override
			public void onResult(boolean success, boolean dataValid) {
				if (!success)
					Toast.makeText(fact, R.string.radio_off_air, Toast.LENGTH_LONG).show();
				if (fl !=null)
					fl.onResult(success);
			}
		});
	}

	@Override
	public ItemType getType() {
		return ItemType.RADIO;
	}

	@Override
	public String getDescription() {
		if (station==null)
			station = new Station(this);
		return station.getDescription();
	}
	
	public Station getStation() {
		return station;
	}
}
