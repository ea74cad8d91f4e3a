/*
 * Holds three fixed integer dimension resource identifiers as constants.
 */
package app.resources.ids;

public final class DimenIds {
    public static final int firstDimenId = 2131165274;
    public static final int secondDimenId = 2131165275;
    public static final int thirdDimenId = 2131165276;
}
