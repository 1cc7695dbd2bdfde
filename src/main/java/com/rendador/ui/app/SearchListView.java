/*
 * An abstract view that builds a searchable list screen from layout and view ids supplied by a
 * subclass. init inflates the layout and hands it to a SearchListManager, which supplies the
 * ListView, sets up search and asks for the first cursor. The manager calls back through the
 * SearchList interface, and getCursor(filter) stores the subclass's cursor in listCursor. Every
 * other method uses listMgr or list, so init must run before any of them.
 */
package com.rendador.ui.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.log4j.Logger;

abstract public class SearchListView extends View implements SearchList, AdapterView.OnItemClickListener {
	private static final Logger log = Logger.getRootLogger();

	protected Activity activity;
	protected View root;
	protected ListView list;
	protected SearchListManager listMgr;

	protected Cursor listCursor;

	public SearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchListView(Context context) {
		super(context);
	}

	public void init(Activity activity, String initialFilter) {
		this.activity = activity;
		// The layout is inflated without a parent, and getRoot exposes it so the caller can place
		// it.
		root = activity.getLayoutInflater().inflate(this.getContentRes(), null);

		// The manager gets this view as its SearchList and finds the list inside root, so root
		// must be inflated first.
		listMgr = new SearchListManager(activity, this, root);
		list = listMgr.getList();
		// Registering here means subclasses handle taps through onItemClick.
		list.setOnItemClickListener(this);

		listMgr.initSearch();

		// A null filter leaves the manager's default filter in place, so the search starts
		// unfiltered.
		if (initialFilter != null)
			listMgr.setFilter(initialFilter);

		listMgr.getCursor();
	}

	public View getRoot() {
		return root;
	}

	//////////////////////////////////////////////
	//// Passthroughs from manager to self
	//////////////////////////////////////////////

	public void onSaveInstanceState(final Bundle outState) {
		listMgr.onSaveInstanceState(outState);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return listMgr.onKeyDown(keyCode, event);
	}

	protected void initSearch() {
		listMgr.initSearch();
	}

	public void getCursor() {
		listMgr.getCursor();
	}

	//////////////////////////////////////////////
	//// SearchList interface
	//////////////////////////////////////////////

	public void getCursor(String filter) {
		// This replaces the stored cursor with the one the subclass builds for this filter.
		listCursor = getListCursor(filter);
	}

	abstract protected Cursor getListCursor(String filter);
	abstract public void initList();
	abstract public int getContentRes();
	abstract public int getSearchTextRes();
	abstract public int getClearRes();
	abstract public int getProgressRes();
	abstract public int getProgressTextRes();
	abstract public int getRootRes();

	protected void setListAdapter(final ListAdapter adapter) {
		list.setAdapter(adapter);
	}

	public View getListView() {
		return list;
	}

	/**
	 * This always reports not busy; subclasses can override it.
	 */
	public boolean isBusy() {
		return false;
	}

}
