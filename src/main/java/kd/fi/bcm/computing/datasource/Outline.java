/*
 * Answers outline lookups for one model. Dimension members come from MemberReader by number, and
 * ext fields come from a query on bcm_structofextend. Each result is wrapped as an OutlineNode or
 * ExtOutlineNode, and a lookup that finds nothing gives null. The model number, context and
 * builtin are fixed at construction.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * The outline of one model, as the rule runs on it.
 */
public class Outline implements IOutline {

    private final String modelNum;
    private final ComputingContext computingContext;
    private final ScriptBuiltin builtin;

    public Outline(String modelNum, ComputingContext computingContext, ScriptBuiltin builtin) {
        this.modelNum = modelNum;
        this.computingContext = computingContext;
        this.builtin = builtin;
    }

    @Override
    public String getModelNum() {
        return modelNum;
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    @Override
    public OutlineNode getAggNode(String dimNum, String memberNum) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, memberNum);
        // MemberReader signals absence with the NotFoundTreeNode instance, compared by identity,
        // and this turns it into the null that IOutline promises.
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : new OutlineNode(node.getId(), node.getNumber());
    }

    @Override
    public ExtOutlineNode getExtAggNode(String extNumber, String modelNum) {
        // This filters on the modelNum argument, not the field. The ext field's number and its
        // model's number must both match.
        DynamicObject field = QueryServiceHelper.queryOne("bcm_structofextend", "id,number",
                new QFilter("number", "=", extNumber).and(new QFilter("model.number", "=", modelNum)).toArray());
        // A query with no match gives null, which passes through as a null result.
        return field == null ? null : new ExtOutlineNode(field.getLong("id"), field.getString("number"));
    }

    @Override
    public ScriptBuiltin getBuiltin() {
        return builtin;
    }
}
