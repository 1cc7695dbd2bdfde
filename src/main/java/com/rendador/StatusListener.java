package com.rendador;

import com.rendador.external.android.LibraryStatus;

/**
* Notified of library status updates.
*/
public interface StatusListener {
	/**
	 * stat is null when the library was already loaded at registration.
	 */
	public void onStatusUpdate(LibraryStatus stat, boolean libLoaded);
}
