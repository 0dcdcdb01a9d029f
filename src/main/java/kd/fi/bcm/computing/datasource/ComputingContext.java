package kd.fi.bcm.computing.datasource;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * The running rule's scope: each scope dimension's member as (id, number), and the ext field
 * numbers that act as dimensions.
 */
public class ComputingContext {

    private final Map<String, Pair<Long, String>> scopeItems;
    private final Set<String> extendNumbers;

    public ComputingContext(Map<String, Pair<Long, String>> scopeItems, Set<String> extendNumbers) {
        this.scopeItems = scopeItems;
        this.extendNumbers = extendNumbers;
    }

    public Set<String> getExtendNumbers() {
        return extendNumbers;
    }

    /**
     * Dimension number → (member id, member number); null when the rule runs without a scope.
     */
    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }

    public Pair<Long, String> getDimMemberPairOnCommParam(String dimNum) {
        return scopeItems == null ? null : scopeItems.get(dimNum);
    }
}
