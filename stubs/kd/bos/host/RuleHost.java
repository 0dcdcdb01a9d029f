/*
 * Stand-in for the host platform's part of a rule run: it loads the data file into the in-memory
 * store, opens the OLAP stand-in on the same data, and runs a rule file through the start.
 */
package kd.bos.host;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.MemoryStore;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.BizRuleRunner;

public class RuleHost {

    /**
     * Arguments: data file, rule file, model number, scope as "Entity=A,Year=FY2024", then the
     * rule's arguments as name=value (executeType=EQUITY_ONLY gives that execute type). After the run,
     * prints each cube cell whose value the run set or changed.
     */
    public static void main(String[] args) throws Exception {
        MemoryStore.load(Paths.get(args[0]));
        String script = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        Map<String, Object> ruleArgs = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] arg = args[i].split("=", 2);
            ruleArgs.put(arg[0], "executeType".equals(arg[0]) ? BizRuleExecuteTypeEnum.valueOf(arg[1]) : arg[1]);
        }
        PrintWriter out = new PrintWriter(System.out, true);
        OlapConnection olap = openOlap();
        Map<Map<String, String>, BigDecimal> before = olap.getCells();
        BizRuleRunner.run(args[2], parse(args[3]), ruleArgs, script, olap, out);
        olap.getCells().entrySet().stream()
                .filter(e -> before.get(e.getKey()) == null || before.get(e.getKey()).compareTo(e.getValue()) != 0)
                .map(e -> new TreeMap<>(e.getKey()) + " " + e.getValue()).sorted().forEach(out::println);
        out.flush();
    }

    public static Map<String, String> parse(String scope) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : scope.split(",")) {
            String[] pair = item.trim().split("=", 2);
            map.put(pair[0], pair[1]);
        }
        return map;
    }

    /**
     * A cube whose outline is every member tree of the store and whose cells are its olap_cell records.
     */
    public static OlapConnection openOlap() {
        OlapConnection olap = new OlapConnection();
        for (String entity : MemoryStore.entities()) {
            if (entity.endsWith("membertree")) {
                for (DynamicObject member : MemoryStore.rows(entity)) {
                    DynamicObject parent = MemoryStore.find(entity, member.getLong("parent"));
                    olap.setParent(member.getString("dimension.number"), member.getString("number"), parent == null ? null : parent.getString("number"));
                }
            }
        }
        for (DynamicObject cell : MemoryStore.rows("olap_cell")) {
            Map<String, String> members = new HashMap<>();
            cell.getValues().forEach((dim, member) -> members.put(dim, member.toString()));
            members.remove("id");
            members.remove("value");
            olap.setCellValue(members, new BigDecimal(cell.getString("value")));
        }
        return olap;
    }
}
