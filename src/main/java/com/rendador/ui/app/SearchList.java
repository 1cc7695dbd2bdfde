/*
 * Contract for a filterable list screen: resource ids for its views, filtered cursor loading, list
 * rebuild and a busy flag.
 */
package com.rendador.ui.app;

public interface SearchList {
	public int getContentRes();
	public int getProgressTextRes();
	public int getProgressRes();
	public int getSearchAreaRes();
	public int getSearchTextRes();
	public int getClearRes();
	public void getCursor(String filter);
	public void initList();
	public boolean isBusy();
}
