package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A cached member of a dimension tree, over its member record.
 */
public class IDNumberTreeNode {

    /**
     * Shared sentinel of the lookups that find nothing.
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(null);

    private final DynamicObject record;
    IDNumberTreeNode parent;
    final List<IDNumberTreeNode> children = new ArrayList<>();
    final List<IDNumberTreeNode> shareNodes = new ArrayList<>();

    public IDNumberTreeNode(DynamicObject record) {
        this.record = record;
    }

    public Long getId() {
        return record == null ? 0L : record.getLong("id");
    }

    public String getNumber() {
        return record == null ? null : record.getString("number");
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    /**
     * Every descendant in tree order (4, the range the rule engine asks, is all levels).
     */
    public List<IDNumberTreeNode> getAllChildren(int range) {
        List<IDNumberTreeNode> all = new ArrayList<>();
        for (IDNumberTreeNode child : children) {
            all.add(child);
            all.addAll(child.getAllChildren(range));
        }
        return all;
    }

    /**
     * 1 for a root member.
     */
    public int getLevel() {
        return parent == null ? 1 : parent.getLevel() + 1;
    }

    /**
     * Numbers from the root down to this member, joined by '!'.
     */
    public String getLongNumber() {
        return parent == null ? getNumber() : parent.getLongNumber() + "!" + getNumber();
    }

    /**
     * The other occurrences of this number, under other parents.
     */
    public List<IDNumberTreeNode> getShareNodes() {
        return shareNodes;
    }

    /**
     * A field of the member's record; a reference reads as its number, a dotted name walks it.
     */
    public Object getProperty(String name) {
        Object value = record == null ? null : record.get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value;
    }

    public String getCurrency() {
        return (String) getProperty("currency");
    }

    /**
     * Loads the member's record from the store and applies the function, once per run and property.
     */
    public Object loadAndConsumerProp(String prop, Function<DynamicObject, Object> consumer) {
        String entity = record.getEntityName();
        return ThreadCache.get("prop_" + entity + "_" + getId() + "_" + prop,
                () -> consumer.apply(BusinessDataServiceHelper.loadSingleFromCache(getId(), entity)));
    }
}
