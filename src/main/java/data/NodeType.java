/*
 * Immutable pair of the name shown for a CAN-bus device and its viewer type.
 */
package data;

/**
 * A CAN-bus device's display name and the viewer type: 1 = menupage, 2 = menupagex, -1 = no page.
 */
public class NodeType {
    public final String name;
    public final int type;

    public NodeType(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
