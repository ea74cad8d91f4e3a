/*
 * Binds each CAN-bus node map to list_item_knoten, the three keys filling the three text views in
 * the same order; a missing key leaves its view empty.
 */
package adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ta.cmi.R;

/**
 * One row a CAN-bus node: BEZ, KNOTEN and DEVICE.
 */
public class NodeListAdapter extends SimpleAdapter {

    public NodeListAdapter(Context context, ArrayList<HashMap<String, String>> nodes) {
        super(context, nodes, R.layout.list_item_knoten, new String[]{"BEZ", "KNOTEN", "DEVICE"},
                new int[]{R.id.tv_knoten_bez, R.id.tv_knoten_nr, R.id.tv_knoten_device});
    }
}
