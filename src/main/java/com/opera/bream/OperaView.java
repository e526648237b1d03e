/*
 * Contract for the main view: paint requests, size, context and message handling.
 */
package com.opera.bream;

import android.content.Context;

import com.opera.common.MessageHandler;

public interface OperaView extends MessageHandler {
    void requestPaint();
    int getViewWidth();
    int getViewHeight();
    Context getContext();
}
