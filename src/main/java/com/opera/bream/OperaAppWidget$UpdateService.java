package com.opera.bream;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Service that applies queued widget adds and removals to one shared widget manager and then asks
 * every view to refresh.
 */
public class OperaAppWidget$UpdateService extends Service {

  /**
   * Keyed by Integer widget id and filled by the provider before the service attaches each view.
   */
  public static Map      widgetViews = Collections.synchronizedMap( new HashMap() );
  public static LinkedList     pendingAdds = new LinkedList();
  public static LinkedList     pendingRemovals = new LinkedList();

  private OperaWidgetManager widgetManager = null;

  public static void claimWidgetOwnership() {
    for (Object o : widgetViews.values()) 
      ((OperaAppWidgetView)o).claimOwnership();
  }

  @Override
  public IBinder onBind( Intent intent ) {
    return null;
  }

  @Override
  public void onCreate() {
    if (widgetManager == null)
      widgetManager = new OperaWidgetManager();
  }

  @Override
  public void onDestroy() {
    widgetManager.close();
    widgetManager = null;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // While the manager is closed, a start only reopens it; queued changes wait for a later start.
    if (widgetManager.isOpen()) {
      synchronized(pendingAdds) {
        while (!pendingAdds.isEmpty())  {
          // Adds are drained before removals, so an id added and deleted in one batch is attached
          // and then detached.
          int id = (Integer)pendingAdds.remove(0);
          ((OperaAppWidgetView)widgetViews.get(id)).attach(widgetManager);
        }
        
        while (!pendingRemovals.isEmpty()) {
          int id = (Integer)pendingRemovals.remove(0);
          OperaAppWidgetView widget = (OperaAppWidgetView)widgetViews.get(id);
          widgetViews.remove(id);
          // An id deleted twice, or unknown after a restart, has no view left to detach.
          if (widget != null)
            widget.detach();
        }
      }
      
      // If the view set changes during the loop, this refresh simply ends early.
      try {
      for (Iterator it = widgetViews.values().iterator(); it.hasNext();) {
        ((OperaAppWidgetView)it.next()).requestUpdate();
      }					
      } catch(ConcurrentModificationException e) {
        // the set of views changed while iterating
      }					    
    } else {
      widgetManager.open();
    }
  }
}
