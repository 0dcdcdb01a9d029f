package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;

/**
 * A dimension filter scope, as Entity.in(...) returns it: one filter item per dimension.
 */
public class ScopeInfo {

    private final List<DimensionFilterItem> filterItems;

    public ScopeInfo(List<? extends DimensionFilterItem> filterItems) {
        this.filterItems = new ArrayList<>(filterItems);
    }

    public List<DimensionFilterItem> getFilterItems() {
        return filterItems;
    }
}
