/*
 * Declares an init hook and a call reporting an error against a file.
 */
package org.apache.log4j;

public interface ErrorAppender {
	void init();
	void logError(String file, String error);
}
