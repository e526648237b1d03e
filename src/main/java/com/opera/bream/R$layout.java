package com.opera.bream;

/**
 * Empty; widget code reads layouts from com.opera.browser_demo_orient_and_device.R.
 */
public final class R$layout {}
