/*
 * Sets up and runs one business rule script on a model. It clears ThreadCache, resolves each scope
 * entry to its member id, collects the model's ext field numbers and builds one Outline that every
 * script object shares. Bindings map each dimension number in dseq order, each ext field number
 * and XDM to a ScriptDimension. ScriptEngine.run then executes the script with those bindings and
 * writes to out.
 */
package kd.fi.bcm.computing;

import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptEngine;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.datasource.ComputingContext;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * Runs a business rule's script on one model: one object per dimension, one per ext field and
 * the XDM object, over an outline that holds the rule's scope and arguments.
 */
public class BizRuleRunner {

    public static final String XDM = "XDM";

    /**
     * @param scope dimension number → member number of the rule's scope, or null for none
     * @param args  the rule's arguments, such as executeType
     */
    public static void run(String modelNum, Map<String, String> scope, Map<String, Object> args, String script,
                           OlapConnection olapConnection, Writer out) {
        // Drops member trees and properties cached by earlier work on this thread, so this run
        // reads current data.
        ThreadCache.clear();
        // Stays null when no scope is given, so the context gets null rather than an empty map.
        Map<String, Pair<Long, String>> scopeItems = null;
        if (scope != null) {
            scopeItems = new HashMap<>();
            for (Map.Entry<String, String> item : scope.entrySet()) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, item.getKey(), item.getValue());
                // An unknown scope member stops the run before any script object is built.
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s中找不到成员: %2$s，请确认该维度成员是否存在。", "ScriptDimension_0", "fi-bcm-computing"), item.getKey(), item.getValue()));
                }
                // Each scope entry becomes a pair of member id and member number.
                scopeItems.put(item.getKey(), new Pair<>(node.getId(), item.getValue()));
            }
        }
        // An unknown model gives 0, so the queries below find no ext fields and no dimensions.
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        // Keeps the query order and drops repeated field numbers.
        Set<String> extendNumbers = new LinkedHashSet<>();
        for (DynamicObject field : QueryServiceHelper.query("bcm_structofextend", "number", new QFilter("model", "=", modelId).toArray())) {
            extendNumbers.add(field.getString("number"));
        }
        Outline outline = new Outline(modelNum, new ComputingContext(scopeItems, extendNumbers), new ScriptBuiltin(args));
        Map<String, Object> bindings = new LinkedHashMap<>();
        for (DynamicObject dimension : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray(), "dseq")) {
            bindings.put(dimension.getString("number"), ScriptDimension.create(dimension.getString("number"), olapConnection, outline));
        }
        for (String extendNumber : extendNumbers) {
            // Ext fields are bound after dimensions and XDM last; a put with a key that is already
            // there replaces the earlier object.
            bindings.put(extendNumber, ScriptDimension.create(extendNumber, olapConnection, outline, true, false));
        }
        // Created like the ext field objects except for the last flag passed to create.
        bindings.put(XDM, ScriptDimension.create(XDM, olapConnection, outline, true, true));
        ScriptEngine.run(script, bindings, out);
    }
}
