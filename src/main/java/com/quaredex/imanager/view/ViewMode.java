package com.quaredex.imanager.view;

/**
 * How a screen opens an object: Open for editing, View for reading only. Added to the model as
 * "viewMode".
 */
public enum ViewMode {
	/**
	 * name() and valueOf use these names, so renaming a constant changes both.
	 */
	Open, View
}
