/*
 * Turns a model's member records into one tree of IDNumberTreeNode per dimension and answers
 * lookups by number, long number and id from those trees. trees loads every record of one member
 * entity for the model in dseq order, links each child to its parent, groups the records by
 * dimension number and indexes each group. The result is kept in ThreadCache under entity and
 * model, so later calls reuse it until that cache is cleared. tree picks the member entity from
 * the dimension number and then that dimension's tree. Member lookups that find nothing return the
 * shared NotFoundTreeNode instead of null, and the model and dimension id lookups return 0.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Reads models, dimensions and member trees from the store, each tree built once per run.
 */
public class MemberReader {

    /**
     * One dimension's tree: main nodes by number, the other occurrences, and every node by long
     * number (also without the dimension's root) and by id.
     */
    private static class DimTree {
        /**
         * Number → first occurrence met in dseq order; insertion order keeps that order.
         */
        final Map<String, IDNumberTreeNode> byNumber = new LinkedHashMap<>();
        /**
         * Number → occurrences after the first, in load order; a number met only once has no
         * entry.
         */
        final Map<String, List<IDNumberTreeNode>> shareByNumber = new HashMap<>();
        /**
         * Long number → node, with a second key that drops the leading segment when that segment
         * equals the dimension number.
         */
        final Map<String, IDNumberTreeNode> byLongNumber = new HashMap<>();
        /**
         * Id → node for every occurrence, shared ones included, since each record has its own id.
         */
        final Map<Long, IDNumberTreeNode> byId = new HashMap<>();
        /**
         * First holds only the root nodes, then is rebuilt as each root followed by its
         * descendants, depth first.
         */
        final List<IDNumberTreeNode> treeOrder = new ArrayList<>();
    }

    public static Long findModelIdByNum(String modelNum) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", modelNum).toArray());
        // 0 when no model has that number, so callers get a usable id instead of null.
        return model == null ? 0L : model.getLong("id");
    }

    public static Long getDimensionIdByNum(Long modelId, String dimNum) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimNum));
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", filter.toArray());
        // 0 when the model has no dimension of that number.
        return dimension == null ? 0L : dimension.getLong("id");
    }

    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dimension : QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new QFilter("model.number", "=", modelNum).toArray())) {
            // When two dimensions have the same short number, the one read last is kept.
            map.put(dimension.getString("shortnumber"), dimension.getString("number"));
        }
        return map;
    }

    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        // Only main occurrences are found here; an unknown number or dimension gives
        // NotFoundTreeNode, never null.
        return tree(modelNum, dimNum).byNumber.getOrDefault(number, IDNumberTreeNode.NotFoundTreeNode);
    }

    /**
     * A long number may name the dimension's root member first, or start below it.
     */
    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
        // Example: if the root member is numbered Entity in dimension Entity, member B under A is
        // stored as both Entity!A!B and A!B.
        return tree(modelNum, dimNum).byLongNumber.getOrDefault(longNumber, IDNumberTreeNode.NotFoundTreeNode);
    }

    /**
     * The member of that id in the member entity's trees, a shared occurrence included.
     */
    public static IDNumberTreeNode findMemberById(String entityNum, String modelNum, long id) {
        // Returns the match from the first tree that holds the id; NotFoundTreeNode when no tree
        // of that entity and model does.
        for (DimTree tree : trees(entityNum, modelNum).values()) {
            if (tree.byId.containsKey(id)) {
                return tree.byId.get(id);
            }
        }
        return IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * Each member of the dimension once, in tree order.
     */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNum) {
        DimTree tree = tree(modelNum, dimNum);
        // Keeps a node only if it is the main occurrence of its number, so a member shared under
        // two parents appears once, where it was first loaded.
        return tree.treeOrder.stream().filter(node -> tree.byNumber.get(node.getNumber()) == node).collect(Collectors.toList());
    }

    public static boolean isExistMember(String modelNum, String dimNum, String number) {
        // True for any number that has a main node, whether or not it also has shared occurrences.
        return tree(modelNum, dimNum).byNumber.containsKey(number);
    }

    /**
     * Whether child is a base (leaf) member under parent.
     */
    public static boolean isBase(String modelNum, String dimNum, String child, String parent) {
        // Walks every descendant of parent's main node, and child must appear there with no
        // children; an unknown parent is NotFoundTreeNode, which has no children, so the answer is
        // false.
        return findMemberByNumber(modelNum, dimNum, parent).getAllChildren(4).stream()
                .anyMatch(node -> node.getNumber().equals(child) && node.getChildren().isEmpty());
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.SCENE_DIM, number);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.FY_DIM, number);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.PERIOD_DIM, number);
    }

    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.ENTITY_DIM, number);
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNum, long id) {
        // Entity members are searched only in the trees of the Entity member entity.
        return findMemberById(DimEntityNumEnum.ENTITY.getEntityNum(), modelNum, id);
    }

    /**
     * Dimension number → member number → main node, for the dimensions of a member entity.
     */
    public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String entityNum, String modelNum) {
        Map<String, Map<String, IDNumberTreeNode>> map = new HashMap<>();
        // The inner maps are the cached trees' own maps, not copies, so writing to them changes
        // later lookups.
        trees(entityNum, modelNum).forEach((dimNum, tree) -> map.put(dimNum, tree.byNumber));
        return map;
    }

    /**
     * Dimension number → member number → its other occurrences, for the dimensions of a member entity.
     */
    public static Map<String, Map<String, List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(String entityNum, String modelNum) {
        Map<String, Map<String, List<IDNumberTreeNode>>> map = new HashMap<>();
        // Same sharing as above: these are the cached shareByNumber maps themselves.
        trees(entityNum, modelNum).forEach((dimNum, tree) -> map.put(dimNum, tree.shareByNumber));
        return map;
    }

    private static DimTree tree(String modelNum, String dimNum) {
        // Dimension numbers not in DimEntityNumEnum are read from the user-defined member entity;
        // a dimension with no records there gets an empty tree, so every lookup in it returns
        // NotFoundTreeNode.
        return trees(DimEntityNumEnum.getEntityNumByNumber(dimNum), modelNum).getOrDefault(dimNum, new DimTree());
    }

    /**
     * Builds the trees of a member entity's records: the first record of a number is its main
     * node, a later one of the same number a shared occurrence under another parent.
     */
    private static Map<String, DimTree> trees(String entityNum, String modelNum) {
        // The key combines entity and model, so each pair is loaded once per cache lifetime;
        // BizRuleRunner.run clears ThreadCache before a run.
        return ThreadCache.get("MemberReader_" + entityNum + "_" + modelNum, () -> {
            Map<String, DimTree> trees = new HashMap<>();
            Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>();
            // dseq order decides which occurrence of a number becomes the main node.
            DynamicObject[] records = BusinessDataServiceHelper.load(entityNum, "id,number,parent,dimension.number",
                    new QFilter("model.number", "=", modelNum).toArray(), "dseq");
            // Every node is made before any is linked, so a child loaded before its parent still
            // finds it.
            for (DynamicObject record : records) {
                nodes.put(record.getLong("id"), new IDNumberTreeNode(record));
            }
            for (DynamicObject record : records) {
                IDNumberTreeNode node = nodes.get(record.getLong("id"));
                // A parent id that matches no loaded record makes this node a root.
                IDNumberTreeNode parent = nodes.get(record.getLong("parent"));
                // One entity can hold several dimensions, so its records are split by their
                // dimension number.
                DimTree tree = trees.computeIfAbsent(record.getString("dimension.number"), k -> new DimTree());
                if (parent == null) {
                    tree.treeOrder.add(node);
                } else {
                    node.parent = parent;
                    parent.children.add(node);
                }
                // putIfAbsent returns the earlier node when the number is already taken, and this
                // later record is then a shared occurrence.
                if (tree.byNumber.putIfAbsent(node.getNumber(), node) != null) {
                    tree.shareByNumber.computeIfAbsent(node.getNumber(), k -> new ArrayList<>()).add(node);
                }
            }
            for (Map.Entry<String, DimTree> entry : trees.entrySet()) {
                DimTree tree = entry.getValue();
                // The roots are copied before clearing, because the list is refilled from them.
                List<IDNumberTreeNode> roots = new ArrayList<>(tree.treeOrder);
                tree.treeOrder.clear();
                for (IDNumberTreeNode root : roots) {
                    tree.treeOrder.add(root);
                    tree.treeOrder.addAll(root.getAllChildren(4));
                }
                for (IDNumberTreeNode node : tree.treeOrder) {
                    String longNumber = node.getLongNumber();
                    tree.byId.put(node.getId(), node);
                    tree.byLongNumber.put(longNumber, node);
                    // Example: in dimension Entity, long number Entity!A!B also gets key A!B;
                    // putIfAbsent never replaces a key that is already there, and a full long
                    // number put later overwrites a stripped key.
                    if (longNumber.startsWith(entry.getKey() + "!")) {
                        tree.byLongNumber.putIfAbsent(longNumber.substring(entry.getKey().length() + 1), node);
                    }
                    // Builds the other occurrences: the later occurrences plus the main node,
                    // minus this node itself. For main node M with later S1 and S2 this leaves S1,
                    // S2; for S1 it leaves S2, M.
                    node.shareNodes.addAll(tree.shareByNumber.getOrDefault(node.getNumber(), new ArrayList<>()));
                    node.shareNodes.add(tree.byNumber.get(node.getNumber()));
                    node.shareNodes.remove(node);
                }
            }
            return trees;
        });
    }
}
