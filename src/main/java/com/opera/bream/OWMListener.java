package com.opera.bream;

interface OWMListener {
	/**
	 * Receives a widget manager event and the widget id it concerns; 0 concerns every listener.
	 */
	public abstract void onWidgetEvent(int event, int widgetId);
}
