/*
 * Shows the nodes of the device whose serial number arrives in the SNR extra, and opens a chosen
 * node in KnotenViewerActivity. Each onResume or reload starts a NodeListRequest. Its result comes
 * back through onLoadResult, which stores the parallel ids, names and devices arrays in nodeData
 * and rebuilds the list. If loading fails before any data has arrived, a single default row is
 * shown instead. A tap maps the row position back into those arrays, resolves the node type from
 * the device string and passes serial, node id and type on.
 */
package ta.cmi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import adapters.NodeListAdapter;
import app.base.NetworkActivity;
import data.NodeType;
import data.NodeTypes;
import requests.NodeListRequest;

import ta.cmi.R;

public class KnotenListActivity extends NetworkActivity {

	/**
	 * Last loaded list. It stays null until the first result arrives, which is how onLoadFailed
	 * tells a first failure from a later one.
	 */
	private NodeListRequest.NodeList nodeData;
	private NodeListAdapter adapter;
	private ListView listView;
	private String serialNr;
	private String nodeName;


	private class ItemClickListener implements AdapterView.OnItemClickListener {
	
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			
			String nodeId = nodeData.ids[position];
			// The position indexes ids and devices alike, so rows must be built in array order, as
			// showNodes does.
			NodeType nodeTypeData = NodeTypes.forDevice(nodeData.devices[position]);
			openNode(nodeId, nodeTypeData.type);
		}
	}

	private final ItemClickListener itemClickListener = new ItemClickListener();
			
	private void showNodes() {
		
		ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
		
		
		// ids, names and devices are read with the same index, so they are expected to have equal
		// length.
		for (int i = 0; i < nodeData.ids.length; i++) {
			HashMap<String,String> item = new HashMap<String,String>();
			
			item.put("BEZ",    nodeData.names[i]);
			item.put("KNOTEN", nodeData.ids[i]);
			item.put("DEVICE", nodeData.devices[i]);

			items.add(item);
		}
        
		adapter = new NodeListAdapter(this, items);
	
		// Posting defers setAdapter to a later pass of the current thread's message loop, after
		// this callback returns.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				listView.setAdapter(adapter);
			}
		});

		listView.setOnItemClickListener(itemClickListener);
	}
	
	private void showDefaultNode() {
		
		ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
		
		HashMap<String,String> item = new HashMap<String,String>();
		
		NodeType nodeTypeData = NodeTypes.defaultType;
		
		item.put("BEZ",    nodeTypeData.name);
		// Fixed node id 0, labelled with the default type name in both text fields.
		item.put("KNOTEN", "0");
		item.put("DEVICE", nodeTypeData.name);
		
		items.add(item);
		
		adapter = new NodeListAdapter(this, items);
		
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				listView.setAdapter(adapter);
			}
		});
	}

	
	private void openNode(String nodeId, int nodeType) {
		
		// -1: no access to this node
		if (nodeType == -1) {
			Toast.makeText(getBaseContext(), getString(R.string.error_knoten_kein_zugriff), Toast.LENGTH_SHORT).show();
		}
		else {
			// Baue den Intent
			Intent intent = new Intent(this, KnotenViewerActivity.class);
			// These extra keys must match the ones KnotenViewerActivity.onCreate reads.
			intent.putExtra("SNR", serialNr);
			intent.putExtra("KNOTEN", nodeId);
    		intent.putExtra("TYPE", nodeType);
    		startActivity(intent);
		}
	}

	@Override
	protected void onLoadFailed(Message msg) {
		if (nodeData == null)
			showDefaultNode();
	}

	@Override
	protected void onLoadResult(Message msg) {
		nodeData = (NodeListRequest.NodeList) msg.obj;
		showNodes();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xyzlist);

		listView = findViewById(R.id.lv_xyzlist);

		Intent intent = getIntent();
		serialNr = intent.getStringExtra("SNR");
		nodeName = intent.getStringExtra("BEZ");
		
		if (nodeName != null && !nodeName.isEmpty()) {
			getSupportActionBar().setTitle(nodeName);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.list_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.search);
		searchItem.setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onReload(MenuItem item) {

		startLoad(new NodeListRequest(handler, serialNr));
	}

	@Override
	protected void onResume() {
		super.onResume();

		startLoad(new NodeListRequest(handler, serialNr));
	}

}
