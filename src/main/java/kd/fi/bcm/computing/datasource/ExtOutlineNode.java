package kd.fi.bcm.computing.datasource;

/**
 * An ext field found in the outline: its bcm_structofextend record's id and number.
 */
public class ExtOutlineNode extends OutlineNode {

    public ExtOutlineNode(long id, String number) {
        super(id, number);
    }
}
