package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * The running rule's view of its model.
 */
public interface IOutline {

    String getModelNum();

    ComputingContext getComputingContext();

    /**
     * The member of that number in the dimension, or null.
     */
    OutlineNode getAggNode(String dimNum, String memberNum);

    /**
     * The ext field of that number in the model's extended data models, or null.
     */
    ExtOutlineNode getExtAggNode(String extNumber, String modelNum);

    ScriptBuiltin getBuiltin();
}
