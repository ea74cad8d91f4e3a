/*
 * Builds each row of the controller list from a map holding BEZ and SNR. SimpleAdapter puts BEZ
 * into tv_node_bez, then getView tags both of the row's buttons with one NodeTag of that row's
 * serial number and name, so the buttons' click handlers can tell which controller was pressed.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ta.cmi.R;

/**
 * One row a controller: its BEZ and the CAN-bus and schema buttons, each tagged with the row's
 * NodeTag. The filter keeps the rows whose BEZ has a word starting with the search text.
 */
public class NodeAdapter extends SimpleAdapter {

    /**
     * Immutable pair of a row's SNR and BEZ; either one is null when the row's map lacks that key.
     */
    public static class NodeTag {
        public final String snr;
        public final String name;

        NodeTag(String snr, String name) {
            this.snr = snr;
            this.name = name;
        }
    }

    public NodeAdapter(Context context, ArrayList<HashMap<String, String>> nodes) {
        super(context, nodes, R.layout.list_item_node, new String[]{"BEZ"}, new int[]{R.id.tv_node_bez});
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        HashMap<String, String> node = (HashMap<String, String>) getItem(position);
        NodeTag tag = new NodeTag(node.get("SNR"), node.get("BEZ"));
        view.findViewById(R.id.bt_node_canbus).setTag(tag);
        view.findViewById(R.id.bt_node_schema).setTag(tag);
        return view;
    }
}
