package com.opera.bream;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * App widget provider that queues added and deleted widget ids for the update service and starts
 * that service to apply them.
 */
public class OperaAppWidget extends AppWidgetProvider {

  @Override
  public void onDeleted( Context context, int[] appWidgetIds ) {
    for( int i = 0; i < appWidgetIds.length; i++ ) 
      synchronized( OperaAppWidget$UpdateService.pendingAdds ) {
        OperaAppWidget$UpdateService.pendingRemovals.add( new Integer( appWidgetIds[i] ) );
      }
    // The update service detaches the queued views.
    context.startService( new Intent( context, OperaAppWidget$UpdateService.class ) );
  }

  @Override
  public void onReceive( Context context, Intent intent ) {
    // A deletion broadcast without a valid widget id is dropped here; every other action goes
    // through the base class dispatch.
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
      if( !OperaAppWidget$UpdateService.widgetViews.containsKey( new Integer( appWidgetIds[i] ) ) ) {
        OperaAppWidgetView widget = new OperaAppWidgetView( appWidgetIds[i], context.getPackageName(),
                                                            appWidgetManager );
        OperaAppWidget$UpdateService.widgetViews.put( new Integer( appWidgetIds[i] ), widget );        
        
        synchronized( OperaAppWidget$UpdateService.pendingAdds ) {
          OperaAppWidget$UpdateService.pendingAdds.add( new Integer( appWidgetIds[i] ) );
        }         
      }

    // Started on every update, even with no new ids, so all existing views are refreshed.
    context.startService( new Intent( context, OperaAppWidget$UpdateService.class ) );
  }
}
