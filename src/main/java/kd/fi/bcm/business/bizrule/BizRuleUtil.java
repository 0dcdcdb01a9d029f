package kd.fi.bcm.business.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.member.ScriptMemberICNode;

/**
 * Organisation versions for rule scripts: in an open version an internal-company member counts only
 * where its organisation (the Entity member of the same number) is effective in the scope.
 */
public class BizRuleUtil {

    /**
     * Whether the model's organisation version switch (bcm_model.isorgversion) is on; it holds for every scope.
     */
    public static boolean isOpenVersion(String modelNum, long scenario, long year, long period) {
        return QueryServiceHelper.queryOne("bcm_model", "isorgversion", new QFilter("number", "=", modelNum).toArray()).getBoolean("isorgversion");
    }

    /**
     * child is a base member under parent in the InternalCompany tree and counts in the scope.
     */
    public static boolean isValidBase(String modelNum, long scenario, long year, long period, String child, String parent) {
        return MemberReader.isBase(modelNum, PresetConstant.INTERNALCOMPANY_DIM, child, parent) && counts(modelNum, scenario, year, period, child);
    }

    /**
     * child is a direct child of parent in the InternalCompany tree and counts in the scope.
     */
    public static boolean isValidChild(String modelNum, long scenario, long year, long period, String child, String parent) {
        return icNode(modelNum, parent).getChildren().stream().anyMatch(node -> node.getNumber().equals(child))
                && counts(modelNum, scenario, year, period, child);
    }

    /**
     * child is under parent in the InternalCompany tree and counts in the scope.
     */
    public static boolean isValidDescendant(String modelNum, long scenario, long year, long period, String child, String parent) {
        return icNode(modelNum, parent).getAllChildren(4).stream().anyMatch(node -> node.getNumber().equals(child))
                && counts(modelNum, scenario, year, period, child);
    }

    /**
     * child is parent itself or under it, and counts in the scope.
     */
    public static boolean isValidHierarchy(String modelNum, long scenario, long year, long period, String child, String parent) {
        return (child.equals(parent) || icNode(modelNum, parent).getAllChildren(4).stream().anyMatch(node -> node.getNumber().equals(child)))
                && counts(modelNum, scenario, year, period, child);
    }

    /**
     * Whether the organisation of that number counts in the scope (always, when the version is not open).
     */
    public static boolean isValidIC(String modelNum, long scenario, long year, long period, String number) {
        return counts(modelNum, scenario, year, period, number);
    }

    /**
     * The effective base (90), children (20) or descendants (40) of the member's plain tree node.
     */
    public static ScriptMember[] validICByScope(ScriptMemberICNode member, long scenario, long year, long period, int range) {
        IDNumberTreeNode node = member.getIDNumberTreeNode();
        List<IDNumberTreeNode> nodes = range == 20 ? node.getChildren() : node.getAllChildren(4);
        if (range == 90) {
            nodes = nodes.stream().filter(n -> n.getChildren().isEmpty()).collect(Collectors.toList());
        }
        Set<String> notEffective = notEffective(member.getOutline().getModelNum(), scenario, year, period,
                nodes.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList()));
        return nodes.stream().filter(n -> !notEffective.contains(n.getNumber()))
                .map(n -> ScriptMember.create(n.getNumber(), member.getDimension(), n.getId())).toArray(ScriptMember[]::new);
    }

    /**
     * The nearest ancestor of the member that is effective in the scope, or null.
     */
    public static ScriptMember validParent(ScriptMemberICNode member, long scenario, long year, long period) {
        List<IDNumberTreeNode> ancestors = new ArrayList<>();
        for (IDNumberTreeNode node = member.getIDNumberTreeNode().getParent(); node != null; node = node.getParent()) {
            ancestors.add(node);
        }
        Set<String> notEffective = notEffective(member.getOutline().getModelNum(), scenario, year, period,
                ancestors.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList()));
        return ancestors.stream().filter(n -> !notEffective.contains(n.getNumber())).findFirst()
                .map(n -> ScriptMember.create(n.getNumber(), member.getDimension(), n.getId())).orElse(null);
    }

    private static IDNumberTreeNode icNode(String modelNum, String number) {
        return MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number);
    }

    private static boolean counts(String modelNum, long scenario, long year, long period, String number) {
        return !isOpenVersion(modelNum, scenario, year, period)
                || notEffective(modelNum, scenario, year, period, Collections.singletonList(number)).isEmpty();
    }

    /**
     * The numbers among these whose organisation is not effective; a number with no organisation is effective.
     */
    private static Set<String> notEffective(String modelNum, long scenario, long year, long period, Collection<String> numbers) {
        long modelId = MemberReader.findModelIdByNum(modelNum);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        List<DynamicObject> orgs = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bcm_entitymembertree", "id, number", qf.toArray(), null)));
        Set<String> notEffective = orgs.stream().map(org -> org.getString("number")).collect(Collectors.toSet());
        EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, year, period, scenario);
        orgs.forEach(org -> notEffective.remove(org.getString("number")));
        return notEffective;
    }
}
