/*
 * Callbacks through which a data cursor reports empty results, finished fetches, extension starts
 * and errors.
 */
package com.rendador.data;

public interface DataCursorListener {
	public void onNoResults(GenericDataCursor ilc);
	public void onFetchComplete(GenericDataCursor ilc, int pos);
	public void onStartExtend(GenericDataCursor ilc, int pos);
	public void onError(GenericDataCursor ilc, int error_code);
}
