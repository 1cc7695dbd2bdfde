/*
 * An ArrayAdapter of strings whose rows hold OnOffButtons and which keeps at most one of them on.
 * Each position's row and button are built once and cached, and all buttons share one ButtonGroup
 * so that they measure to a common size. A button click calls onButtonPerformClick, which switches
 * every cached button off, turns the clicked one on and reports its position to the
 * SelectedPositionListener.
 */
package com.rendador.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnOffButtonListAdapter extends ArrayAdapter<String> {

	/**
	 * -1 means nothing is selected.
	 */
	protected int selectedPosition = -1;
	protected int textViewResourceId = 0;
	protected ArrayList<OnOffButton> buttons = new ArrayList<OnOffButton>();
	protected ArrayList<View> views = new ArrayList<View>();
	protected OnOffButton.ButtonGroup buttonGroup = new OnOffButton.ButtonGroup();
	protected SelectedPositionListener listener;

	public OnOffButtonListAdapter(Context context,
			int resource, int textViewResourceId, List<String> objects,
			SelectedPositionListener listener) {
		super(context, resource, textViewResourceId, objects);
		this.textViewResourceId = textViewResourceId;
		this.listener = listener;
	}

	public OnOffButtonListAdapter(Context context, int textViewResourceId,
			List<String> objects, SelectedPositionListener listener) {
		super(context, textViewResourceId, objects);
		this.textViewResourceId = textViewResourceId;
		this.listener = listener;
	}

	/**
	 * convertView is ignored: a position beyond the cache builds a new row, and later calls return
	 * the cached row and only sync its on state. ArrayList.add(position, ...) throws if position
	 * skips past the cache size, so positions must first be requested in order from 0. A row
	 * without an OnOffButton is not cached and is rebuilt on each call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View ret;
		if (position >= views.size()) {
			ret = super.getView(position, null, parent);
			OnOffButton btn = null;
			if (ret instanceof OnOffButton) {
				btn = (OnOffButton) ret;
			} else {
				if (this.textViewResourceId > 0) {
					btn = (OnOffButton) ret.findViewById(this.textViewResourceId);					
				}
			}
			if (btn != null) {
				btn.setListAdapter(this);
				btn.setListPosition(position);
				btn.setButtonGroup(buttonGroup);
				buttons.add(position, btn);
				views.add(position, ret);
				btn.setOn(position == selectedPosition);
			}
			
		} else {
			ret = views.get(position);
			OnOffButton btn = buttons.get(position);
			btn.setOn(position == selectedPosition);
		}
		return ret;
	}

	/**
	 * listener must be non-null, or this throws after the buttons have already been updated.
	 */
	protected void onButtonPerformClick(OnOffButton btn) {

		selectedPosition = btn.getListPosition();
		for (OnOffButton b : buttons) {
			b.setOn(false);
		}
		btn.setOn(true);
		listener.positionClicked(selectedPosition);
	}

	
	public int getSelectedPosition(){
		return selectedPosition;
	}
	
	/**
	 * Only stored; buttons pick up the new selection the next time getView is called for them.
	 */
	public void setSelectedPosition(int position){
		selectedPosition = position;
	}
	
	public int getWidth() {
		return buttonGroup.getWidth();
	}

	public interface SelectedPositionListener {
		public void positionClicked(int position);
	}

	public OnOffButton.ButtonGroup getButtonGroup() {
		return buttonGroup;
	}

	/**
	 * With a parent, the caches are cleared and every row is rebuilt, so that all buttons join the
	 * new group; with null, only rows built later use it.
	 */
	public void setButtonGroup(OnOffButton.ButtonGroup buttonGroup, ViewGroup parent) {
		this.buttonGroup = buttonGroup;
		if (parent!=null){
			views.clear();
			buttons.clear();
			int count = getCount();
			for (int i = 0; i < count; i++) {
				getView(i, null, parent);
			}
		}
	}

}
