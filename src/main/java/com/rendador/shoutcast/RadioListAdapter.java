/*
 * Backs the station list. Each row shows one Station's name, description, genre, listener count,
 * media type and bitrate. Each row also carries its Station as the view tag, so
 * RadioListActivity.onListItemClick can read it back. The list is held by reference, so later
 * changes to it show up in getCount and getItem.
 */
package com.rendador.shoutcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rendador.basic.R;

import java.util.List;

public class RadioListAdapter extends BaseAdapter{

	private List<Station>stations;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Both arguments are required; if either is null, the constructor throws
	 * IllegalArgumentException.
	 */
	public RadioListAdapter(Context context, List<Station> stations){
		if(context== null || stations ==null){
			throw new IllegalArgumentException("context and stations passed to RadioListAdapter can not be null");
		}
		this.context = context;
		this.stations = stations;
		this.inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getCount() {
		return stations.size();
	}

	@Override
	public Object getItem(int position) {
		return stations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so an item's id changes if the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused as they are; only a missing row is inflated, and it is inflated
		// without a parent.
		if(view == null){
			view =  inflater.inflate(R.layout.shoutcast_list_item, null);
		}
		
		TextView name = (TextView)view.findViewById(R.id.station_name);
		TextView ctView = (TextView)view.findViewById(R.id.ct);
		TextView genre = (TextView)view.findViewById(R.id.genre);
		TextView lcView = (TextView)view.findViewById(R.id.lc);
		TextView mediaTypeView = (TextView)view.findViewById(R.id.mediaType);
		TextView bitrate = (TextView)view.findViewById(R.id.bitrate);
		
		Station station = (Station)getItem(position);
		name.setText(station.getName());
		ctView.setText(station.getDescription());
		genre.setText(station.getGenre());
		// No separator is added to these labels: 120 listeners renders as "120listeners", and a
		// bitrate of 128 gives "128kbps".
		lcView.setText(String.valueOf(station.getListenerCount()) +"listeners");
		mediaTypeView.setText(station.getMediaType());
		bitrate.setText(String.valueOf(station.getBitRate()) +"kbps");
		view.setTag(station);
		return view;
	}
}
