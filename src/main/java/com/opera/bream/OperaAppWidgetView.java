/*
 * Represents one home-screen widget instance and keeps it updated from the native widget manager.
 * attach registers the view as a listener. requestUpdate binds it to the dockable widget id
 * recorded by OperaWidgetManager, starting, claiming and sizing that widget on first use, and then
 * requests icon data. onWidgetEvent answers the replies: it paints a ready icon into a bitmap and
 * pushes it through AppWidgetManager, or falls back to the static icon.
 */
package com.opera.bream;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class OperaAppWidgetView implements OWMListener {
  private String packageName;
  private int widgetId;
  /**
   * Id of the dockable widget this view is bound to. A value of 0 means unbound.
   */
  private int connId;
  private int layoutId;
  private AppWidgetManager appWidgetManager;
  private OperaWidgetManager widgetManager;

  public OperaAppWidgetView( int appWidgetId, String packageName, AppWidgetManager appWidgetManager ) {
    widgetId = appWidgetId;
    connId = 0;
    this.packageName = packageName;
    layoutId = com.opera.browser_demo_orient_and_device.R.layout.appwidget_initial;
    this.appWidgetManager = appWidgetManager;
    widgetManager = null;
  }
  
  /**
   * Requires a prior attach, since widgetManager is null until then.
   */
  public final void detach() {
    widgetManager.removeListener( this );
  }
  
  public final void attach( OperaWidgetManager wm ) {
    assert this.widgetManager == null;
    widgetManager = wm;
    widgetManager.addListener( this );
  }
  
  public final void requestUpdate() {
    if( widgetManager != null ) {
      if( connId == 0 ) {
        // Stays unbound until eventWidgetInfo has recorded a positive dockable id.
        if( OperaWidgetManager.dockableWidgetId <= 0 ) return;
        connId = OperaWidgetManager.dockableWidgetId;
        widgetManager.startWidget( connId );
        widgetManager.claimOwnership( connId );
        widgetManager.setWidgetSize( connId );
      }    
      widgetManager.requestIconData( connId );
    }
  }
  
  public final void claimOwnership() {
    if( widgetManager != null ) {
      widgetManager.claimOwnership( connId );
    }
  }

  @Override
  public final void onWidgetEvent( int msg, int arg ) {
          
    // Events with a nonzero arg bind an unbound view. Once the view is bound, an event for another
    // widget (connId 7, arg 9) returns early. Events with arg 0, such as connection closed, pass
    // through.
    if( connId == 0 && arg != 0 ) requestUpdate(); // start dockable widget
    else
    // ignore foreign events
    if( arg != 0 && arg != connId ) return;
    else
    if( msg == OperaWidgetManager.connectionClosedEvent ) {
      connId = 0;
    } else 
    // widget status changed
    if( msg == OperaWidgetManager.iconDataEvent ||
          msg == OperaWidgetManager.staticIconDataEvent ) {
      int errorCode = widgetManager.getIconDataStatus( connId );
      // Status 2 means the icon can be painted. getIconDataStatus returns 0 while the connection
      // is closed, so nothing happens then.
      if( errorCode == 2 ) {
        // Create some RemoteViews
        RemoteViews views = new RemoteViews( packageName, layoutId );
        // 50 by 50 matches the size set through setWidgetSize.
        final Bitmap bmp = Bitmap.createBitmap( 50, 50, Bitmap.Config.ARGB_8888 );
        if( widgetManager.paintIconToBitmap( connId, bmp ) ) {      
          // setup image from bmp
          views.setImageViewBitmap( com.opera.browser_demo_orient_and_device.R.id.appwidget_image, bmp );
          this.appWidgetManager.updateAppWidget( widgetId, views );
        }
      } else {
        // request the static icon
        if( errorCode != 0 && msg == OperaWidgetManager.iconDataEvent )
          widgetManager.requestStaticIconData( connId );
      }
    } else 
    if( msg == OperaWidgetManager.iconChangedEvent ) {
      widgetManager.requestIconData(connId);
    }
  }
}
