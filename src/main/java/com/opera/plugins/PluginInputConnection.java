package com.opera.plugins;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

/**
 * Connects the soft keyboard to one plugin with little logic: committed text and key events are
 * forwarded to the plugin, every editing, selection and composing request is acknowledged with
 * success but changes nothing, and text queries return empty results.
 */
class PluginInputConnection implements InputConnection {

    private long m_pluginId = 0;

    PluginInputConnection(long pluginId) {
        m_pluginId = pluginId;
    }

    /**
     * Called when the owning text input switches plugins, so later input goes to the new id.
     */
    public final void setPluginId(long pluginId) {
        m_pluginId = pluginId;
    }

    @Override
    public boolean beginBatchEdit() {
        return true;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        return true;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Each UTF-16 char is sent separately, so "ab" gives two events and a surrogate pair also
        // gives two; newCursorPosition is ignored.
        for (int i = 0; i < text.length(); i++) {
            PluginCoreNative.handlePluginCharacterEvent(m_pluginId, text.charAt(i));
        }
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        // Deletion requests report success without reaching the plugin.
        return true;
    }

    @Override
    public boolean endBatchEdit() {
        return true;
    }

    @Override
    public boolean finishComposingText() {
        return true;
    }

    /**
     * Zero requests no automatic capitalisation.
     */
    @Override
    public int getCursorCapsMode(int reqModes) {
        return 0;
    }

    /**
     * An empty ExtractedText is returned rather than null, matching the empty text reported around
     * the cursor.
     */
    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return new ExtractedText();
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        return "";
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        return "";
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return true;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        return true;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return true;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return true;
    }

    /**
     * The plugin manager's result is returned, telling the keyboard whether the key was taken.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        return OperaPluginManager.getInstance(null).handleDirectKeyEventByPlugin(m_pluginId, event);
    }

    /**
     * Composing text is never forwarded, so a word reaches the plugin only when the keyboard
     * commits it.
     */
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return true;
    }

    @Override
    public boolean setSelection(int start, int end) {
        return true;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return "";
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return true;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return true;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return true;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return true;
    }

    /**
     * Null asks the framework to use its default handler.
     */
    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    public void closeConnection() {
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        return true;
    }
}
