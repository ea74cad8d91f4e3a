/*
 * Holds three fixed integer constants and nothing else; the class is final.
 */
package ta.cmi.ids;

// Resource identifiers.
public final class ResourceIds {

    public static final int idFirst = 2130968625;
    public static final int idSecond = 2130968864;
    public static final int idThird = 2130968993;

}
