/*
 * Exercises the home-screen widget flow under Robolectric by playing three roles through helpers.
 * update binds a widget id and sends the update broadcast. broadcast hands each intent to the
 * receiver and drains every resulting service start into one UpdateService controller. dockable
 * feeds the engine events that list a dockable widget. Assertions read the engine's recorded
 * calls, and connection() parses the newest requestWidgetList call, so it only works after an
 * update has opened a connection. reset clears the static call log, the shared widgetViews map and
 * dockableWidgetId before each test, because those statics would otherwise carry over between
 * tests.
 */
package com.opera.bream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.opera.browser_demo_orient_and_device.R;
import com.opera.stubs.Engine;
import com.opera.stubs.ShadowOperaWidgetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Created by the first drained start and reused for every later start in the same test, then
     * destroyed in stop.
     */
    private ServiceController<OperaAppWidget.UpdateService> service;
    /**
     * The startId counter is incremented before each startCommand, so ids begin at 1 and never
     * repeat within a test.
     */
    private int starts = 0;

    @Before
    public void reset() {
        Engine.reset();
        OperaAppWidget.UpdateService.widgetViews.clear();
        OperaWidgetManager.dockableWidgetId = 0;
    }

    @After
    public void stop() {
        // Still null when no broadcast in the test ever started the service.
        if (service != null)
            service.destroy();
    }

    /** The launcher's part: a widget bound to the provider, then its update broadcast. */
    private void update(int id) {
        // Binding comes first so the manager holds the id for OperaAppWidget before the receiver
        // handles the update for it.
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, OperaAppWidget.class));
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
    }

    /** The system's part: the manifest's receiver gets the broadcast, then the service it started runs. */
    private void broadcast(Intent intent) {
        new OperaAppWidget().onReceive(app, intent.setClass(app, OperaAppWidget.class));
        // getNextStartedService removes the head of the queue on each call, so the loop also runs
        // starts queued while the service handles an earlier one, and ends when none are left.
        while (shadowOf(app).getNextStartedService() != null) {
            if (service == null)
                service = Robolectric.buildService(OperaAppWidget.UpdateService.class).create();
            service.startCommand(0, ++starts);
        }
    }

    /** The engine's part: it lists a dockable widget on the connection. */
    private static void dockable(int connection, int widget) {
        // Sends the list naming the id and then that id's details, with the name "Clock" and both
        // trailing flags true.
        OperaWidgetManager.eventWidgetList(connection, new int[] { widget });
        OperaWidgetManager.eventWidgetInfo(connection, widget, "Clock", "", "", "", "", true, true);
    }

    private int iconColour(int id) {
        // getViewFor applies the last views sent for the id; (25, 25) lies inside the 50 by 50
        // size asserted through setWidgetSize.
        ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(25, 25);
    }

    private static int connection() {
        // The last entry is the newest connection, and the id is the second space-separated token
        // of the recorded call.
        String open = Engine.calls("requestWidgetList").get(Engine.calls("requestWidgetList").size() - 1);
        return Integer.parseInt(open.split(" ")[1]);
    }

    @Test
    public void anAddedWidgetShowsTheDockableWidgetsIcon() {
        // The first update only opens a connection, which shows up as a requestWidgetList call.
        update(42);
        int con = connection();
        assertTrue(Engine.calls("startWidget").isEmpty()); // no dockable widget yet
        dockable(con, 7);
        // With a dockable widget now listed, the same update starts it, claims it, sizes it to 50
        // by 50 and asks for its icon.
        update(42);
        assertTrue(Engine.heard("startWidget " + con + " 7"));
        assertTrue(Engine.heard("claimOwnership " + con + " 7"));
        assertTrue(Engine.heard("setWidgetSize " + con + " 7 50 50"));
        assertTrue(Engine.heard("requestIconData " + con + " 7"));

        // Icon data that arrives is drawn into the widget in the colour ShadowOperaWidgetManager
        // supplies.
        OperaWidgetManager.eventIconData(con, 7);
        assertEquals(ShadowOperaWidgetManager.ICON_COLOUR, iconColour(42));

        ShadowOperaWidgetManager.requested.clear(); // the engine no longer has the icon ready
        OperaWidgetManager.eventIconData(con, 7);
        assertTrue(Engine.heard("requestStaticIconData " + con + " 7"));
        // An icon-changed event asks for icon data again, so two requests are recorded in all.
        OperaWidgetManager.eventIconChanged(con, 7);
        assertEquals(2, Engine.calls("requestIconData " + con + " 7").size());
    }

    @Test
    public void aDeletedWidgetIsDetached() {
        update(43);
        int con = connection();
        // Without EXTRA_APPWIDGET_ID the delete cannot name a widget, so the view stays.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED));
        assertTrue(OperaAppWidget.UpdateService.widgetViews.containsKey(43)); // no valid id: dropped
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 43));
        assertFalse(OperaAppWidget.UpdateService.widgetViews.containsKey(43));
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 43)); // again: no view left
        dockable(con, 8);
        // Once the view is gone, neither the listing nor the icon data leads to a startWidget
        // call.
        OperaWidgetManager.eventIconData(con, 8); // no view listens any more
        assertTrue(Engine.calls("startWidget").isEmpty());
    }

    @Test
    public void aClosedConnectionRestartsAndTheWidgetManagerTakesOwnership() {
        update(44);
        dockable(connection(), 9);
        update(44);
        int first = connection();
        // Closing the first connection leaves the widget without one until the next update.
        OperaWidgetManager.eventConnectionClosed(first);
        update(44); // reopens the connection
        int second = connection();
        assertTrue(second != first);
        // The update on the new connection starts the same dockable widget there.
        update(44);
        assertTrue(Engine.heard("startWidget " + second + " 9"));

        // While the widget manager is displayed, updates must not claim ownership; hiding it
        // claims once more, which brings the count to 2.
        OperaWidgetManager.widgetManagerDisplayed();
        assertTrue(Engine.heard("activateWM " + second));
        update(44);
        assertEquals(1, Engine.calls("claimOwnership " + second).size()); // not while displayed
        OperaWidgetManager.widgetManagerHidden();
        assertTrue(Engine.heard("deactivateWM " + second));
        assertEquals(2, Engine.calls("claimOwnership " + second).size());
    }
}
