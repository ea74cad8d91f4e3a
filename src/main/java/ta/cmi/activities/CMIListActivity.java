/*
 * Lists the nodes fetched by ListLoadTask and opens them in the viewer. Every onResume and the
 * reload menu item start a new load through NetworkActivity's handler. onLoadResult stores the
 * ListResult, and showResults turns nodes and extraNodes into maps keyed BEZ and SNR for a fresh
 * NodeAdapter. The search text is kept in searchText and reapplied to each new adapter. A tap
 * opens CMIViewerActivity by SNR; a long press starts an action mode whose home-screen item runs
 * ShortcutTask, and shortcutHandler then shows CreateShortcutDialog with or without an IP.
 */
package ta.cmi.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import adapters.NodeAdapter;
import app.base.NetworkActivity;
import app.http.ResultHandler;
import app.settings.CreateShortcutDialog;
import tasks.ListLoadTask;
import tasks.ShortcutTask;
import app.util.FileLogger;

import ta.cmi.R;

public class CMIListActivity extends NetworkActivity implements SearchView.OnQueryTextListener {

    /**
     * A separate handler from the inherited one, so shortcut lookups show no spinner and call none
     * of the load hooks.
     */
    private final ResultHandler shortcutHandler = new ResultHandler() {
        @Override
        protected void onUnauthorized(Message msg) {
            goToLogin();
        }

        @Override
        protected void onSuccess(Message msg) {
            Bundle data = msg.getData();
            CreateShortcutDialog shortcutDialog = new CreateShortcutDialog();
            shortcutDialog.setPendingShortcut(data.getString("IP"), data.getString("SNR"), data.getString("NAME"));
            shortcutDialog.setCancelable(false);
            shortcutDialog.show(getSupportFragmentManager(), "CreateShortcutDialogFragment");

        }

        @Override
        protected void onFailure(Message msg) {
            CreateShortcutDialog webOnlyShortcutDialog = new CreateShortcutDialog();
            Bundle data = msg.getData();
            webOnlyShortcutDialog.setPendingShortcut(null, data.getString("SNR"),  data.getString("NAME"));
            webOnlyShortcutDialog.setCancelable(false);
            webOnlyShortcutDialog.show(getSupportFragmentManager(), "CreateWebOnlyShortcutDialogFragment");
        }
    };

    private final ItemClickListener itemClickListener = new ItemClickListener();
    private final ItemLongClickListener itemLongClickListener = new ItemLongClickListener();
    private final ActionCallback actionCallback = new ActionCallback();
    private ListView listView;
    private boolean autoOpen = true;
    /**
     * Kept across reloads so the filter survives each rebuilt adapter.
     */
    private String searchText = "";
    /**
     * Non-null while the contextual bar is open; the long-click listener uses it to avoid starting
     * a second one.
     */
    private ActionMode actionMode;
    private ListLoadTask.ListResult result;
    private NodeAdapter adapter;

    private void openViewer(String snr) {
        Intent intent = new Intent(this, CMIViewerActivity.class);
        intent.putExtra("SNR", snr);
        startActivity(intent);
    }

    /**
     * BEZ falls back to the id when bez is empty, so {"id":"X1","bez":""} gives BEZ "X1" and SNR
     * "X1". An entry missing either key throws before add, so it is skipped without a partial map.
     */
    private ArrayList<HashMap<String, String>> parseNodes(JSONArray nodes) {
        ArrayList<HashMap<String, String>> knotenList = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++) {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("BEZ", nodes.getJSONObject(i).getString("bez").equals("") ?
                        nodes.getJSONObject(i).getString("id") : nodes.getJSONObject(i).getString("bez"));
                map.put("SNR", nodes.getJSONObject(i).getString("id"));
                knotenList.add(map);
            } catch (JSONException e) {
            }
        }
        return knotenList;
    }

    /**
     * A null text, or no adapter yet because no result has arrived, does nothing. If filtering
     * throws, the stored text is cleared so it is not reapplied.
     */
    private void applyFilter(String s) {
        if (s != null && adapter != null) {
            try {
                adapter.getFilter().filter(s);
            } catch (Exception e) {
                searchText = "";
            }
        }
    }

    private void openSchema(String snr, String bezeichnung) {
        openViewer(snr);
    }

    private void showResults() {
        // Entries from nodes come first, then extraNodes; either array may be absent.
        final ArrayList<HashMap<String, String>> knotenList = new ArrayList<>();
        if (result.nodes != null) {
            knotenList.addAll(parseNodes(result.nodes));
        }
        if (result.extraNodes != null) {
            knotenList.addAll(parseNodes(result.extraNodes));
        }

        autoOpen = false;
        if (knotenList.size() == 1 && autoOpen) {
            autoOpen = false;
            HashMap<String, String> nodeInfo = knotenList.get(0);
            openSchema(nodeInfo.get("SNR"), nodeInfo.get("BEZ"));
        } else {
            // A new adapter is built on every result and the saved search text is filtered before
            // the adapter is attached.
            findViewById(R.id.lv_xyzlist).setVisibility(ListView.VISIBLE);
            adapter = new NodeAdapter(this, knotenList);
            applyFilter(searchText);
            // A Handler created without a looper binds to the current thread's looper, so
            // setAdapter runs on a later pass of the main loop.
            Handler displayerHandler = new Handler();
            displayerHandler.post(new Runnable() {
                public void run() {
                    listView.setAdapter(adapter);
                }
            });
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
        }
    }

    private void openNodeList(String snr, String bez) {
        Intent intent = new Intent(this, KnotenListActivity.class);
        intent.putExtra("BEZ", bez);
        intent.putExtra("SNR", snr);
        startActivity(intent);
    }

    @Override
    protected void onLoadResult(Message msg) {
        // Assumes ListLoadTask delivers a ListResult in msg.obj; any other object throws
        // ClassCastException.
        result = (ListLoadTask.ListResult)msg.obj;
        showResults();
    }

    @Override
    protected void goToLogin() {
        super.goToLogin();
        findViewById(R.id.lv_xyzlist).setVisibility(ListView.INVISIBLE);
    }

    public void onButtonShowCanBus(View v) {
        // The row's buttons carry a NodeTag; this button opens KnotenListActivity with the node's
        // SNR and name.
        NodeAdapter.NodeTag tag = (NodeAdapter.NodeTag)v.getTag();
        openNodeList(tag.snr, tag.name);
    }

    public void onButtonShowSchema(View v) {
        NodeAdapter.NodeTag tag = (NodeAdapter.NodeTag)v.getTag();
        openViewer(tag.snr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xyzlist);
        listView = findViewById(R.id.lv_xyzlist);
        // The list stays hidden until the first result arrives.
        findViewById(R.id.lv_xyzlist).setVisibility(ListView.INVISIBLE);
        FileLogger.init(this, SettingActivity.isDebugActive(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_menu, menu);
        SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
        // Submitting is disabled and onQueryTextSubmit returns false, so filtering happens only as
        // the text changes.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // A null text is stored as "", which applyFilter passes on to clear the filter.
        searchText = s == null ? "" : s;
        applyFilter(searchText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onReload(MenuItem item) {
        startLoad(new ListLoadTask(handler));
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLoad(new ListLoadTask(handler));
    }

    private class ActionCallback implements ActionMode.Callback {

        @SuppressWarnings("unchecked")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Reads the row that the long click checked; the cast assumes NodeAdapter items are
            // these maps.
            HashMap<String, String> node = (HashMap<String, String>) listView.getItemAtPosition(listView.getCheckedItemPosition());
            if (item.getItemId() == R.id.menu_homescreen) {
                new ShortcutTask(shortcutHandler, node.get("SNR"), node.get("BEZ")).execute();
            }
            // Finishing the mode after any item triggers onDestroyActionMode, which restores
            // normal clicks.
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cmilist_context_menu, menu);
            // Row taps are disabled while the bar is open, so a tap cannot open the viewer;
            // onDestroyActionMode reattaches the listener.
            listView.setOnItemClickListener(null);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            listView.setItemChecked(listView.getCheckedItemPosition(), false);
            listView.setOnItemClickListener(itemClickListener);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            HashMap<String, String> node = (HashMap<String, String>)listView.getItemAtPosition(position);
            openSchema(node.get("SNR"), node.get("BEZ"));
        }
    }

    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
            // The row is checked first so ActionCallback can find it through
            // getCheckedItemPosition; if a mode is already open, only the checked row moves.
            listView.setItemChecked(position, true);
            if (actionMode != null) {
                return true;
            }
            actionMode = startActionMode(actionCallback);
            return true;
        }
    }

}
