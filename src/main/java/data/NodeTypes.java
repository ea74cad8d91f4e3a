/*
 * Maps a device key to its NodeType. A known key gives a shared instance, e.g. "CAN-I/O44" gives
 * the name "CAN-I/O 44" with type 1; any other key gives a fresh instance named after the key with
 * type -1, and a null key gives a null name.
 */
package data;

import java.util.HashMap;

/**
 * The viewer type of each CAN-bus device that the app has a page for.
 */
public class NodeTypes {

    public static final NodeType defaultType = new NodeType("CAN-Bus", 1);

    private static final HashMap<String, NodeType> types = new HashMap<String, NodeType>();

    static {
        types.put("UVR1611", new NodeType("UVR1611", 1));
        types.put("CAN-I/O44", new NodeType("CAN-I/O 44", 1));
        types.put("UVR16x2", new NodeType("UVR16x2", 2));
        types.put("RSM610", new NodeType("RSM610", 2));
        types.put("CAN-I/O45", new NodeType("CAN-I/O 45", 2));
    }

    public static NodeType forDevice(String device) {
        NodeType nodeType = types.get(device);
        return nodeType != null ? nodeType : new NodeType(device, -1);
    }
}
