package com.raltalix.view;

/**
 * Stand-in for the push SDK's dialog types (the SDK is not served).
 */
public enum DialogType {
	none
}
