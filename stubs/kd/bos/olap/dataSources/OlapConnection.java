/*
 * Stand-in for the OLAP server connection: a small in-memory cube with its own member outline.
 */
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OlapConnection {

    /** Dimension number -> member number -> its parent member numbers (several for a shared member, none for a root). */
    private final Map<String, Map<String, Set<String>>> outline = new LinkedHashMap<>();

    /** Cell (dimension number -> member number) -> value. */
    private final Map<Map<String, String>, BigDecimal> cells = new HashMap<>();

    public OlapConnection() {
    }

    /**
     * Adds a parent to a member of a dimension; a member keeps every parent it is given, a null parent adds none.
     */
    public void setParent(String dimension, String member, String parent) {
        Set<String> parents = outline.computeIfAbsent(dimension, d -> new HashMap<>()).computeIfAbsent(member, m -> new HashSet<>());
        if (parent != null) {
            parents.add(parent);
        }
    }

    /**
     * A copy of every cell with its value.
     */
    public Map<Map<String, String>, BigDecimal> getCells() {
        return new HashMap<>(cells);
    }

    public void setCellValue(Map<String, String> cell, BigDecimal value) {
        cells.put(new HashMap<>(cell), value);
    }

    /**
     * The value of the cell, or null if the cell has none.
     */
    public BigDecimal getCellValue(Map<String, String> cell) {
        return cells.get(cell);
    }

    /**
     * For each member, writes into its cells the sums of its base members' cells that pass the
     * scope, grouped by the other dimensions.
     */
    public void aggregate(List<DimensionFilterItem> scope, List<String> members) {
        for (String member : members) {
            String dimension = outline.entrySet().stream()
                    .filter(e -> e.getValue().containsKey(member) || e.getValue().values().stream().anyMatch(p -> p.contains(member)))
                    .map(Map.Entry::getKey).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No dimension has the member " + member));
            Set<String> baseMembers = new HashSet<>();
            addBaseMembers(outline.get(dimension), member, baseMembers);
            Map<Map<String, String>, BigDecimal> sums = new HashMap<>();
            cells.forEach((cell, value) -> {
                if (value != null && baseMembers.contains(cell.get(dimension)) && inScope(cell, dimension, scope)) {
                    Map<String, String> target = new HashMap<>(cell);
                    target.put(dimension, member);
                    sums.merge(target, value, BigDecimal::add);
                }
            });
            cells.putAll(sums);
        }
    }

    /** Adds the leaves under the member through every parent they have, or the member itself if it is a leaf. */
    private static void addBaseMembers(Map<String, Set<String>> parents, String member, Set<String> baseMembers) {
        boolean leaf = true;
        for (Map.Entry<String, Set<String>> entry : parents.entrySet()) {
            if (entry.getValue().contains(member)) {
                leaf = false;
                addBaseMembers(parents, entry.getKey(), baseMembers);
            }
        }
        if (leaf) {
            baseMembers.add(member);
        }
    }

    /** Whether the cell passes every filter item on a dimension other than the aggregated one. */
    private static boolean inScope(Map<String, String> cell, String dimension, List<DimensionFilterItem> scope) {
        return scope.stream().allMatch(item -> dimension.equals(item.getName())
                || item.getValues().stream().anyMatch(v -> String.valueOf(v).equals(cell.get(item.getName()))));
    }
}
