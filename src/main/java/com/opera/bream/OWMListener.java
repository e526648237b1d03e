package com.opera.bream;

interface OWMListener {
	/**
	 * Receives the new width and height after a size change.
	 */
	public abstract void onSizeChanged(int width, int height);
}
