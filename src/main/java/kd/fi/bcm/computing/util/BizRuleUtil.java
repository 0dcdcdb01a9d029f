package kd.fi.bcm.computing.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Helpers of the rule scripts' arguments.
 */
public class BizRuleUtil {

    /**
     * "S.001;Y.2019" → full dimension number → member number; a short dimension number is mapped
     * to the full one. Null or empty gives an empty map.
     */
    public static Map<String, String> parseICDimStr(String modelNum, String dimStr) {
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isEmpty(dimStr)) {
            return map;
        }
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        for (String item : dimStr.split(";")) {
            String[] split = item.trim().split("\\.", 2);
            if (split.length == 2) {
                map.put(shortNums.getOrDefault(split[0], split[0]), split[1]);
            }
        }
        return map;
    }
}
