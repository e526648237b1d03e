/*
 * Shows or hides the soft keyboard for a plugin's text input on the thread that runs it, reaching
 * the input method service through the manager's context. Showing binds the input to the plugin
 * id, makes it visible and focusable, and focuses it. Hiding closes the keyboard for the input's
 * window and then makes the input invisible, so it keeps its layout space.
 */
package com.opera.plugins;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted by displayVirtualKeyboard and run on the text input's handler thread.
 */
class VirtualKeyboardTask implements Runnable {
      private OperaPluginManager manager;
      private boolean visible;
      private OperaPluginTextInput input;
      /**
       * Read only when showing, where it is handed to setPluginId.
       */
      private long pluginId;

      VirtualKeyboardTask(OperaPluginManager manager, boolean visible, OperaPluginTextInput input, long pluginId) {
         this.manager = manager;
         this.visible = visible;
         this.input = input;
         this.pluginId = pluginId;
      }

      @Override
      public void run() {
         InputMethodManager imm = (InputMethodManager)this.manager.context.getSystemService(Context.INPUT_METHOD_SERVICE);
         if(this.visible) {
            // The plugin id and focus are set before showSoftInput, because the input method
            // attaches to the focused view.
            this.input.setPluginId(this.pluginId);
            this.input.setVisibility(View.VISIBLE);
            this.input.setFocusable(true);
            this.input.setFocusableInTouchMode(true);
            this.input.requestFocus();
            imm.showSoftInput(this.input, 0);
         } else {
            imm.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
            this.input.setVisibility(View.INVISIBLE);
         }

      }
   }
