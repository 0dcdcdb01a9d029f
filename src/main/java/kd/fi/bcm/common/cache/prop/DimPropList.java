/*
 * Lists the properties defined on one dimension: it queries bcm_definedproperty by dimension id,
 * sorted by number, and keeps number → name in that order.
 */
package kd.fi.bcm.common.cache.prop;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The properties defined on a dimension.
 */
public class DimPropList {

    /**
     * A repeated number keeps its first position and the name read last.
     */
    private final Map<String, String> fieldNameMap = new LinkedHashMap<>();

    public static DimPropList getDimPropList(Long dimensionId) {
        DimPropList list = new DimPropList();
        for (DynamicObject prop : QueryServiceHelper.query("bcm_definedproperty", "number,name",
                new QFilter("dimension", "=", dimensionId).toArray(), "number")) {
            list.fieldNameMap.put(prop.getString("number"), prop.getString("name"));
        }
        return list;
    }

    /**
     * Property number → name.
     */
    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }
}
