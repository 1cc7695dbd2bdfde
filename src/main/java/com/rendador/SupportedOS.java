package com.rendador;

/**
 * Lists supported Operating Systems
 */
public enum SupportedOS {
	/**
	 * Declaration order fixes each constant's ordinal value.
	 */
	Windows,	// Windows
	OSX,		// Mac OSX
	Linux,		// Linux
	Android;	// Android
}
