/*
 * Immutable id and number of an outline member; ExtOutlineNode reuses it for ext fields.
 */
package kd.fi.bcm.computing.datasource;

/**
 * A member found in the outline.
 */
public class OutlineNode {

    private final long id;
    private final String number;

    public OutlineNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
