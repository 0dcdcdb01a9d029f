package kd.fi.bcm.computing;

import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.RuleHost;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.MemoryStore;

/**
 * Runs a rule script through the start on a fresh copy of the shipped data file.
 */
public class RuleRun {

    public static final String SCOPE = "Entity=A,Scenario=Actual,Year=FY2024,Period=M06";

    public OlapConnection olap;

    public RuleRun() {
        try {
            MemoryStore.load(Paths.get("example/demo-data.json"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        olap = RuleHost.openOlap();
    }

    /**
     * What the script prints, each print a line, run in the default scope without arguments.
     */
    public String run(String script) {
        return run(SCOPE, new HashMap<>(), script);
    }

    public String run(String scope, Map<String, Object> args, String script) {
        StringWriter out = new StringWriter();
        BizRuleRunner.run("M1", scope == null ? null : RuleHost.parse(scope), args, script, olap, out);
        return out.toString().trim();
    }
}
