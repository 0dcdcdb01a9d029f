package kd.fi.bcm.computing;

import kd.bos.olap.dataSources.DimensionFilterItem;

/**
 * One field filter of an XDM row scope: in, like, &gt;, &lt;, is null or is not null.
 */
public class XDMDimensionFilterItem extends DimensionFilterItem {

    private String condition;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
