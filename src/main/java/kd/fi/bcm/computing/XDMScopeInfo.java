/*
 * Builds the row filter of an extended data model from the scopes a script passes. It checks each
 * filter item's name against the model's fields and dimensions and turns every item into an
 * XDMDimensionFilterItem.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * A row filter of an extended data model.
 */
public class XDMScopeInfo extends ScopeInfo {

    public XDMScopeInfo() {
        this(new ArrayList<>());
    }

    public XDMScopeInfo(List<XDMDimensionFilterItem> filterItems) {
        super(filterItems);
    }

    /**
     * Merges the filter items of the given scopes (null gives none); a dimension's plain item
     * becomes an "in" item. An item that names neither a field nor a dimension of the model is refused.
     */
    public static XDMScopeInfo create(Long datamodelId, String datamodelNum, Set<String> fieldNums, Object[] xdmScope) {
        List<XDMDimensionFilterItem> items = new ArrayList<>();
        // A null scope gives an empty filter and makes no query.
        if (xdmScope == null) {
            return new XDMScopeInfo(items);
        }
        List<String> dimNums = new ArrayList<>();
        // The ext model's dimension numbers are loaded once per call, before any scope is checked.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_extmodeldim", "dimension.number", new QFilter("extmodelid", "=", datamodelId).toArray())) {
            dimNums.add(dim.getString("dimension.number"));
        }
        for (Object scope : xdmScope) {
            // Any argument that is not a ScopeInfo, null included, is refused.
            if (!(scope instanceof ScopeInfo)) {
                throw new BizRuleException(ResManager.loadKDString("XDMScope的参数须为维度或拓展字段的范围。", "XDMScopeInfo_0", "fi-bcm-computing"));
            }
            for (DimensionFilterItem item : ((ScopeInfo) scope).getFilterItems()) {
                // A name must be a field number or a dimension number of the model; otherwise
                // create throws and no filter is returned.
                if (!fieldNums.contains(item.getName()) && !dimNums.contains(item.getName())) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("“%1$s”不是拓展数据模型“%2$s”的字段或维度。", "XDMScopeInfo_1", "fi-bcm-computing"), item.getName(), datamodelNum));
                }
                // XDM items keep their own condition and are reused as they are.
                if (item instanceof XDMDimensionFilterItem) {
                    items.add((XDMDimensionFilterItem) item);
                } else {
                    // A plain dimension item, such as one from Entity.in(...), becomes an "in"
                    // item with the same name, and its values are added to the new item's own
                    // list.
                    XDMDimensionFilterItem xdmItem = new XDMDimensionFilterItem();
                    xdmItem.setName(item.getName());
                    xdmItem.setCondition("in");
                    xdmItem.getValues().addAll(item.getValues());
                    items.add(xdmItem);
                }
            }
        }
        return new XDMScopeInfo(items);
    }
}
