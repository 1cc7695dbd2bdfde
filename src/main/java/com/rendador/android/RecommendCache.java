/*
 * Declares one no-argument method, clearCache, for implementing classes to define.
 */
package com.rendador.android;

public interface RecommendCache {
	
	public void clearCache();
}
