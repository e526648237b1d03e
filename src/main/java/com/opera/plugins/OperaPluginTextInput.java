package com.opera.plugins;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Lets the soft keyboard type into a plugin from an off-screen editor: it claims to be a text
 * editor, hands the IME one PluginInputConnection for the current plugin id, and forwards raw key
 * events to the plugin.
 */
public class OperaPluginTextInput extends EditText {

    private long m_pluginId = 0;
    private PluginInputConnection inputConnection = null;

    OperaPluginTextInput(Context context) {
        super(context);
    }

    public final void setPluginId(long pluginId) {
        m_pluginId = pluginId;
        // An existing connection is retargeted so later IME text reaches the new plugin.
        if (inputConnection != null)
            inputConnection.setPluginId(pluginId);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (inputConnection == null)
            inputConnection = new PluginInputConnection(m_pluginId);

        return inputConnection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The plugin's result is ignored; the default editor handling still runs and the key
        // always counts as consumed.
        OperaPluginManager.getInstance(null).handleDirectKeyEventByPlugin(m_pluginId, event);
        super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        OperaPluginManager.getInstance(null).handleDirectKeyEventByPlugin(m_pluginId, event);
        super.onKeyUp(keyCode, event);
        return true;
    }
}
