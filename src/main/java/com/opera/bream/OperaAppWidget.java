/*
 * Connects the home-screen widget framework to a background service that owns the native
 * widget-manager connection. The provider callbacks do no native work themselves. onUpdate creates
 * a view for each new widget id, stores it in the static widgetViews map and queues the id in
 * pendingAdds. onDeleted queues ids in pendingRemovals. Both then start UpdateService, whose
 * onStart drains the two queues while holding the pendingAdds monitor, attaches or detaches views,
 * and asks every view to refresh.
 */
package com.opera.bream;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class OperaAppWidget extends AppWidgetProvider {

  @Override
  public void onDeleted( Context context, int[] appWidgetIds ) {
    for( int i = 0; i < appWidgetIds.length; i++ ) 
      synchronized( UpdateService.pendingAdds ) {
        UpdateService.pendingRemovals.add( new Integer( appWidgetIds[i] ) );
      }
    // The update service detaches the queued views.
    context.startService( new Intent( context, UpdateService.class ) );
  }

  @Override
  public void onReceive( Context context, Intent intent ) {
    // A deletion broadcast carries one id in EXTRA_APPWIDGET_ID and is routed to onDeleted here.
    // An invalid id is dropped, and every other action goes to the base dispatcher.
    if( AppWidgetManager.ACTION_APPWIDGET_DELETED.equals( intent.getAction() ) ) {
        final int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 
                                                    AppWidgetManager.INVALID_APPWIDGET_ID );
        if( appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ) {
            this.onDeleted( context, new int[] { appWidgetId } );
        }
    }
    else {
        super.onReceive( context, intent );
    }
  }


  @Override
  public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
    for( int i = 0; i < appWidgetIds.length; i++ ) 
      if( !UpdateService.widgetViews.containsKey( new Integer( appWidgetIds[i] ) ) ) {
        OperaAppWidgetView widget = new OperaAppWidgetView( appWidgetIds[i], context.getPackageName(),
                                                            appWidgetManager );
        UpdateService.widgetViews.put( new Integer( appWidgetIds[i] ), widget );        
        
        synchronized( UpdateService.pendingAdds ) {
          UpdateService.pendingAdds.add( new Integer( appWidgetIds[i] ) );
        }         
      }

    // The service is started even when no id was new, so onStart still refreshes every existing
    // view.
    context.startService( new Intent( context, UpdateService.class ) );
  }

  public static class UpdateService extends Service {

    /**
     * Keys are Integer widget ids and values are OperaAppWidgetView. The synchronized wrapper
     * guards single calls but not the iteration in onStart.
     */
    public static Map      widgetViews = Collections.synchronizedMap( new HashMap() );
    public static LinkedList     pendingAdds = new LinkedList();
    public static LinkedList     pendingRemovals = new LinkedList();

    /**
     * Created in onCreate and closed and cleared in onDestroy.
     */
    private OperaWidgetManager widgetManager = null;

    /**
     * Called by OperaWidgetManager.widgetManagerHidden so that every view re-claims its dockable
     * widget.
     */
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
      // When the connection is closed, nothing is drained and no view refreshes. The queued ids
      // wait for a later start that finds the connection open.
      if (widgetManager.isOpen()) {
        synchronized(pendingAdds) {
          // Adds are drained before removals, so an id queued for both in the same batch is
          // attached and then detached.
          while (!pendingAdds.isEmpty())  {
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

        try {
        // Each view binds to the dockable widget if needed and requests fresh icon data.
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
}
