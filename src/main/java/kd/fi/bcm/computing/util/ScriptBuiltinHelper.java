package kd.fi.bcm.computing.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Member lookups of the rule scripts.
 */
public class ScriptBuiltinHelper {

    /**
     * Members of the dimension whose property key has one of the values, in tree order.
     */
    public static List<IDNumberTreeNode> getRefPropertyMembers(String modelNum, String dimNum, String key, String... values) {
        List<String> valueList = Arrays.asList(values);
        return MemberReader.getAllNodeByDimNum(dimNum, modelNum).stream()
                .filter(node -> node.getProperty(key) != null && valueList.contains(node.getProperty(key).toString()))
                .collect(Collectors.toList());
    }
}
