/*
 * Wraps one native widget-manager connection. The constructor opens the connection, and a positive
 * id registers the manager in the static managers list and requests the widget list. The static
 * event methods, called with a connection id, look the manager up in that list and either request
 * widget info, record the dockable widget id, or pass events to listeners such as
 * OperaAppWidgetView. A static displayed flag blocks ownership claims and toggles activation of
 * the first listed manager. Request methods do nothing once close has set the id to 0.
 */
package com.opera.bream;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class OperaWidgetManager {
  private int connId;
  /**
   * Holds OWMListener objects and is guarded by this object's monitor.
   */
  private List listeners;
  
  /* Event types */
  public static int connectionClosedEvent =  1;
  /**
   * These codes are compared against the msg argument in OperaAppWidgetView.onWidgetEvent.
   */
  public static int iconDataEvent         =  2;
  public static int staticIconDataEvent   =  3;
  public static int iconChangedEvent      =  4;

  /* Listeners notification */
  public final synchronized void addListener( OWMListener listener ) {
    listeners.add( listener );
  }
  public final synchronized void removeListener( OWMListener listener ) {
    listeners.remove( listener );
  }
  private void notifyListeners( int msg, int arg ) {
    // The snapshot lets callbacks add or remove listeners without disturbing the iteration, and
    // callbacks run outside the lock.
    List listeners = new LinkedList();
    synchronized( this ) {
      for( Iterator it = this.listeners.iterator(); it.hasNext(); )
        listeners.add( it.next() );
    }
    for( Iterator it = listeners.iterator(); it.hasNext(); )
      ((OWMListener)it.next()).onWidgetEvent( msg, arg );
  }
  
  /* Native interface */
  private native int  native_open();
  private native void native_close( int con );
  private native void native_requestwidgetlist( int con );
  private native void native_requestwidgetinfo( int con, int wid );
  private native void native_requesticondata( int con, int wid );
  private native void native_requeststaticicondata( int con, int wid );
  private native int  native_iconDataStatus( int con, int wid );
  private native boolean native_paintIconToBitmap( int con, int wid, Bitmap pixels );
  private native void native_activateWM( int con );
  private native void native_deactivateWM( int con );
  private native void native_setWidgetSize( int con, int wid, int x, int y );
  private native void native_startWidget( int con, int wid );
  private native void native_claimOwnership( int con, int wid );
  
  /* EVENT_WIDGETLIST, event handler: start fetching the Opera widgets */
  public static void eventWidgetList(int con, int widgets[]) {
    /* no widgets in Opera ? don't try to open connections then */
    if (widgets.length <= 0 || widgets[0] > 0) {
        // Skipped only when the list is non-empty and the first id is 0 or negative. An empty list
        // passes, but the loop then does nothing.
        OperaWidgetManager owm = managerByConnId( con );
        for(int i = 0; i < widgets.length; i++) {
          if( owm != null ) owm.native_requestwidgetinfo( con, widgets[i]);
        }
    }
  }
  
  /* EVENT_WIDGETINFO, event handler: fetch information for dockable widget  */
  public static int dockableWidgetId = 0;
  /**
   * Only a dockable widget with a non-null name is recorded, and the last one reported wins. The
   * remaining arguments are not used.
   */
  public static void eventWidgetInfo(int con, int widget, String name, 
      String description, String auname, String auorg, String auemail, 
      boolean dockable, boolean deletable) {
    if (name != null) {
      if (dockable)
        OperaWidgetManager.dockableWidgetId = widget;
    }
  }
  
  public static void eventConnectionClosed(int con) {
    OperaWidgetManager owm = managerByConnId( con );
    if( owm != null ) {
      // The id is set to 0 before close, so close only removes the manager from the list and skips
      // native_close. Listeners then get arg 0, which unbinds every view.
      owm.connId = 0;
      owm.close();
      owm.notifyListeners( connectionClosedEvent, 0 );
    }
  }
  public static void eventIconChanged(int con, int arg ) {  
    OperaWidgetManager owm = managerByConnId( con );
    if( owm != null ) 
      owm.notifyListeners( iconChangedEvent, arg );
  }
  public static void eventIconData(int con, int arg ) {  
    OperaWidgetManager owm = managerByConnId( con );
    if( owm != null ) 
      owm.notifyListeners( iconDataEvent, arg );
  }
  public static void eventStaticIconData(int con, int arg ) {  
    OperaWidgetManager owm = managerByConnId( con );
    if( owm != null ) 
      owm.notifyListeners( staticIconDataEvent, arg );
  }
  
  /* static information: visibility status */
  private static boolean displayed = false;
  /* static information: opened managers */
  private static List managers = new LinkedList();

  /* MWM activate/deactivate */  
  public static void widgetManagerDisplayed() { 
    displayed = true;
    // Only the first registered manager is activated or deactivated.
    if( managers.isEmpty() == false ) {
      OperaWidgetManager owm = (OperaWidgetManager)managers.get(0);
      if( owm.isOpen() )
        owm.native_activateWM( owm.connId );
    }
  }
  
  public static void widgetManagerHidden() { 
     displayed = false; 
     if( managers.isEmpty() == false ) {
       OperaWidgetManager owm = (OperaWidgetManager)managers.get(0);
       if( owm.isOpen() )
         owm.native_deactivateWM( owm.connId );
       // claim widget ownership again
       OperaAppWidget.UpdateService.claimWidgetOwnership();
     }
  }
  
  // static helper for getting manager by connection id
  public static OperaWidgetManager managerByConnId( int con ) {
    // Linear search. Managers whose open failed are never in the list, and closed ones have been
    // removed.
    for( Iterator it = managers.iterator(); it.hasNext(); ) {
      OperaWidgetManager owm = (OperaWidgetManager)it.next();
      if( owm.connId == con )
        return owm;
    }
    return null;
  }
  
  /* Construction & open */
  public OperaWidgetManager() {
    connId = 0;
    listeners = new LinkedList();
    // If native_open returns 0 or less, the manager stays unregistered and closed.
    // UpdateService.onStart retries through open().
    open();
  }
  public final synchronized void open() {
    if( !isOpen() ) {
      connId = native_open();
      if( connId > 0 ) {
        managers.add( this );
        native_requestwidgetlist( connId );
      }
    }      
  }
  
  /* Destruction & closing */
  public final void close() {
    // Runs even when already closed, so close can follow eventConnectionClosed.
    managers.remove( this ); // remove us from list anyway
    if( isOpen() ) {
      int swapId = connId;
      connId = 0;            // set to 0 immediately in order to isOpen() return false
      native_close( swapId );
    }
  }

  /* whether widget opened and usable */
  public final boolean isOpen() {
    return connId > 0;
  }
  
  /* request/fetch dockable icon */
  public final boolean requestIconData( int widgetid ) {
    if( !isOpen() )
      return false;
    native_requesticondata( connId, widgetid );
    return true;
  }
  
  /* request/fetch static icon */
  public final boolean requestStaticIconData( int widgetid ) {
    if( !isOpen() )
      return false;
    native_requeststaticicondata( connId, widgetid );
    return true;
  }
  
  /* check status of icon */
  public final int getIconDataStatus( int widgetid ) {
    // Returns 0 when closed, which OperaAppWidgetView treats as no data to paint or retry.
    if( !isOpen() )
      return 0;
    return native_iconDataStatus( connId, widgetid );
  }
  
  /* paint icon to bitmap */
  public final boolean paintIconToBitmap( int widgetid, Bitmap pixels ) {
    if( !isOpen() )
      return false;
    return native_paintIconToBitmap( connId, widgetid, pixels );    
  }

  /* set widget size */
  public final boolean setWidgetSize( int widgetid ) {
    if( !isOpen() )
      return false;
    // 50 by 50 matches the bitmap OperaAppWidgetView paints into.
    native_setWidgetSize( connId, widgetid, 50, 50 );
    return true;
  }
  
  /* start widget */
  public final boolean startWidget( int widgetid ) {
    if( !isOpen() )
      return false;
    native_startWidget( connId, widgetid );
    return true;
  }
  
  /* claim ownership while the widget manager is hidden */
  public final void claimOwnership( int widgetid ) {
    // Claims are skipped while the widget manager is displayed, and widgetManagerHidden triggers
    // them again.
    if( displayed || !isOpen() )
      return;
    native_claimOwnership( connId, widgetid );
  }
}
