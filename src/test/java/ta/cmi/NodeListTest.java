/*
 * Follows a controller from the list to its CAN-bus node list and into the node viewer. It checks
 * which page each device type loads, how the viewer reacts to page load and refresh, and what
 * happens when the node list fails to load or the controller is forbidden.
 */
package ta.cmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ta.cmi.activities.CMIListActivity;
import ta.cmi.activities.KnotenListActivity;
import ta.cmi.activities.KnotenViewerActivity;

public class NodeListTest extends PortalTest {

    static KnotenListActivity openNodeList(Intent intent) throws Exception {
        KnotenListActivity nodes = Robolectric.buildActivity(KnotenListActivity.class, intent).setup().get();
        final ListView listView = nodes.findViewById(R.id.lv_xyzlist);
        // The forbidden case finishes the activity without ever setting an adapter, so finishing
        // also ends the wait.
        waitFor(() -> listView.getAdapter() != null || nodes.isFinishing());
        return nodes;
    }

    static String row(ListView listView, int position) {
        return texts(listView.getAdapter().getView(position, null, listView));
    }

    /** Clicks that row and starts the node viewer it opens. */
    static KnotenViewerActivity openNode(KnotenListActivity nodes, int position) {
        ListView listView = nodes.findViewById(R.id.lv_xyzlist);
        // The row serves as both position and id; Robolectric only records the started intent, so
        // it is passed to a newly built KnotenViewerActivity.
        listView.performItemClick(null, position, position);
        Intent intent = shadowOf(nodes).getNextStartedActivity();
        return Robolectric.buildActivity(KnotenViewerActivity.class, intent).setup().get();
    }

    /** Pulls the viewer down as the user does to refresh it. */
    static void pullToRefresh(android.app.Activity viewer) throws Exception {
        // The listener is private inside SwipeRefreshLayout, so reflection reaches it and
        // onRefresh is called directly instead of simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(viewer.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    @Test
    public void canBusButtonListsTheNodesAndOpensEachByType() throws Exception {
        CMIListActivity list = ListTest.openList();
        ListView controllers = list.findViewById(R.id.lv_xyzlist);
        // Row 0's CAN-bus button carries that controller's NodeTag; its click starts the node
        // list, titled with the controller's name.
        controllers.getAdapter().getView(0, null, controllers).findViewById(R.id.bt_node_canbus).performClick();
        KnotenListActivity nodes = openNodeList(shadowOf(list).getNextStartedActivity());
        assertEquals("Heizung", nodes.getSupportActionBar().getTitle());
        ListView listView = nodes.findViewById(R.id.lv_xyzlist);
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Kessel\n1\nUVR1611\n", row(listView, 0));

        // Row 0's UVR1611 is type 1 and loads the menupage viewer; row 1 loads menupagex, the type
        // 2 page.
        WebView webView = openNode(nodes, 0).findViewById(R.id.wv_cmiviewer);
        assertEquals("https://cmi-1001.portal.example/webi/menupage.cgi?page=01005800", shadowOf(webView).getLastLoadedUrl());

        KnotenViewerActivity viewer = openNode(nodes, 1);
        webView = viewer.findViewById(R.id.wv_cmiviewer);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://cmi-1001.portal.example/webi/menupagex.cgi?nodex2=0c#0c005800", url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page callbacks are called by hand; after onPageFinished the client loads a
        // javascript: URL that appends a style to the head, and the WebView is visible.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:$('head').append('<style>"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        pullToRefresh(viewer);
        // A pull to refresh calls the page's reloadit function rather than loading the URL again.
        assertEquals("javascript:reloadit();", shadowOf(webView).getLastLoadedUrl());

        listView.performItemClick(null, 2, 2);
        // Row 2 opens nothing: the click shows the no-access toast and no intent is recorded.
        assertEquals(nodes.getString(R.string.error_knoten_kein_zugriff), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nodes).getNextStartedActivity());
    }

    @Test
    public void failedFirstLoadShowsTheDefaultRowAndForeignControllerIsForbidden() throws Exception {
        login("demo", "geheim", true);
        KnotenListActivity nodes = openNodeList(new Intent().putExtra("SNR", "CMI-9999"));
        ListView listView = nodes.findViewById(R.id.lv_xyzlist);
        // When the first load for CMI-9999 fails, the list still shows one row built from
        // NodeTypes.defaultType with node number 0, alongside a connection-error toast.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("CAN-Bus\n0\nCAN-Bus\n", row(listView, 0));
        assertEquals(nodes.getString(R.string.error_connection_error), ShadowToast.getTextOfLatestToast());

        // The portal refuses CMI-2002, so the node list closes at once with the forbidden toast.
        nodes = openNodeList(new Intent().putExtra("SNR", "CMI-2002"));
        assertTrue(nodes.isFinishing());
        assertEquals(nodes.getString(R.string.error_knoten_forbidden), ShadowToast.getTextOfLatestToast());
    }
}
