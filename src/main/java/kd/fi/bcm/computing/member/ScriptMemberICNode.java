/*
 * Represents an intercompany dimension member in business-rule scripts, overriding tree navigation
 * so results can depend on the scenario, year and period being computed. When isOpenVersion() is
 * true, base, children, descendant and parent call BizRuleUtil.validICByScope or validParent
 * through InvokeUtils with scope ids, and the three array methods keep their results in
 * ScriptCache under keys built from the operation name, the dimension number or dimStr, and the
 * member id. When it is false the inherited hierarchy is used. Overloads taking a dimStr let a
 * script override the scenario, year or period number, which MemberReader resolves to ids.
 * Membership tests such as isChild and isDescendant only delegate to the dimension.
 */
package kd.fi.bcm.computing.member;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.util.BizRuleUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * businessScript: 脚本端往来(IC)维度成员<br>
 *
 */
@KSObject
public class ScriptMemberICNode extends ScriptMember {

    /**
     * Members listed here never get the scope-checked parent: parent() and parent(String) return
     * the inherited parent for them even in an open version.
     */
    public static final Set<String> SPECIAL_IC = Collections
            .unmodifiableSet(Sets.newHashSet("InternalCompany", "ICTotal", "ICEntity", "ICOEntity", "ICNone"));


    public ScriptMemberICNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    @Override
    @KSMethod
    public ScriptMember[] base() {
        // Outside an open version the inherited base members are returned and nothing is cached.
        if (!isOpenVersion()) {
            return super.base();
        }
        // The key joins "base_", the dimension number and the member id; the scope pairs' p1
        // values go in as scenario, year and period ids, and 90 is what this method passes where
        // children() passes 20 and descendant() passes 40.
        return (ScriptMember[]) ScriptCache.getCacheOf(
                "base_" + getDimension().getNumber() + getId(),
                () -> InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",
                        new Object[]{this,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                                90}));
    }

    @KSMethod
    public ScriptMember[] base(String dimStr) {
        // The open-version check below reads the computing context's scope, not dimStr; when it
        // fails, dimStr is ignored and base() answers.
        Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
        if (!isOpenVersion()) {
            return base();
        }
        // Each of scenario, year and period is taken from the parsed dimStr when present, else
        // from the scope pair's p2 number; for example, if the parsed map holds only scenario and
        // year, the period is the context's period number.
        String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
        String yearNum = map.getOrDefault(PresetConstant.FY_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
        String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);

        // Keyed by dimStr rather than the dimension number, so each override string is cached
        // apart; the number-to-id lookups run inside the lambda together with the validICByScope
        // call.
        return (ScriptMember[]) ScriptCache.getCacheOf(
                "base_" + dimStr + getId(),
                () -> {
                    long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
                    long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
                    long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
                    return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",
                            new Object[]{this,
                                    scenario,
                                    year,
                                    period,
                                    90});
                });
    }

    @Override
    @KSMethod
    public ScriptMember[] children() {
        // Same pattern as base(), with the "children_" key prefix and 20 as the last argument.
        if (!isOpenVersion()) {
            return super.children();
        }
        return (ScriptMember[]) ScriptCache.getCacheOf(
                "children_" + getDimension().getNumber() + getId(),
                () -> InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",
                        new Object[]{this,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                                20}));
    }

    @KSMethod
    public ScriptMember[] children(String dimStr) {
        // Mirrors base(String), with the "children_" key prefix and 20.
        Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
        if (!isOpenVersion()) {
            return children();
        }
        String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
        String yearNum = map.getOrDefault(PresetConstant.FY_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
        String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);

        return (ScriptMember[]) ScriptCache.getCacheOf(
                "children_" + dimStr + getId(),
                () -> {
                    long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
                    long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
                    long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
                    return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",
                            new Object[]{this,
                                    scenario,
                                    year,
                                    period,
                                    20});
                });
    }

    /**
     * rule:
     * <p> a.A.isChild(b.B)
     * <p> 判断脚本端纬度成员是否是指定成员子成员 (注意只返回直接子成员，其它子成员孙字成员请用isDescendant(String))
     * @param memberNumber 成员编码
     * @return 是否为直接子成员
     */
    @Override
    @KSMethod
    public boolean isChild(String memberNumber) {
        // No version filtering here: the answer comes from the dimension even when children() is
        // scope-checked.
        return getDimension().isChild(getNumber(), memberNumber);
    }

    /**
     * rule:
     * <p> a.A.isChild(b.B, "c.c;d.d")
     * <p> 判断脚本端纬度成员是否是指定成员子成员 (注意只返回直接子成员，其它子成员孙字成员请用isDescendant(String))
     *
     * @param memberNumber 成员编码
     * @param dimStr 维度成员串；例如 A.A.isChild(B.B,"S.001;Y.2019")
     * @return 是否为直接子成员
     */
    @KSMethod
    public boolean isChild(String memberNumber, String dimStr) {
        return getDimension().isChild(getNumber(), memberNumber, dimStr);
    }

    /**
     * rule:
     * <p> a.A.isChild(b.B)
     * <p> 判断脚本端纬度成员是否是指定成员子成员 (注意只返回直接子成员，其它子成员孙字成员请用isDescendant(String))
     * @param scriptMember 脚本端纬度成员
     * @return 是否为直接子成员
     */
    @Override
    public boolean isChild(ScriptMember scriptMember) {
        // Only the other member's number is used, so this ends in the one-argument string form
        // without a dimStr.
        return isChild(scriptMember.getNumber());
    }

    @KSMethod
    public boolean isBase(String memberNumber, String dimStr) {
        // Only the dimStr form of isBase is declared in this class; the one-argument form is
        // inherited.
        return getDimension().isBase(getNumber(), memberNumber, dimStr);
    }

    @Override
    @KSMethod
    public ScriptMember[] descendant() {
        if (!isOpenVersion()) {
            return super.descendant();
        }
        // Same pattern as base(), with the "descendant_" key prefix and 40 as the last argument.
        return (ScriptMember[]) ScriptCache.getCacheOf(
                "descendant_" + getDimension().getNumber() + getId(),
                () -> InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",
                        new Object[]{this,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                                40}));
    }

    @KSMethod
    public ScriptMember[] descendant(String dimStr) {
        // Mirrors base(String), with the "descendant_" key prefix and 40.
        Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
        if (!isOpenVersion()) {
            return descendant();
        }
        String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
        String yearNum = map.getOrDefault(PresetConstant.FY_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
        String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
        return (ScriptMember[]) ScriptCache.getCacheOf(
                "descendant_" + dimStr + getId(),
                () -> {
                    long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
                    long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
                    long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
                    return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",
                            new Object[]{this,
                                    scenario,
                                    year,
                                    period,
                                    40});
                });
    }

    @Override
    @KSMethod
    public boolean isDescendant(String memberNumber) {
        // Like isChild, this and the other isDescendant and isHierarchy overloads delegate to the
        // dimension without version checks.
        return getDimension().isDescendant(getNumber(), memberNumber);
    }

    @KSMethod
    public boolean isDescendant(String memberNumber, String dimStr) {
        return getDimension().isDescendant(getNumber(), memberNumber, dimStr);
    }

    /**
     * rule:
     * <p> a.A.isDescendant(b.B)
     * <p> 判断脚本端纬度成员是否是指定成员的后代
     * @param scriptMember 脚本端纬度成员
     * @return 是否为后代成员
     */
    @Override
    @KSMethod
    public boolean isDescendant(ScriptMember scriptMember) {
        return isDescendant(scriptMember.getNumber());
    }

    @Override
    @KSMethod
    public ScriptMember[] hierarchy() {
        if (!isOpenVersion()) {
            return super.hierarchy();
        }
        // Open-version hierarchy is this member first, then the cached descendants;
        // ArrayUtils.addAll returns a new array, so the cached descendant array is left as it was.
        ScriptMember[] self = new ScriptMember[]{this};
        return ArrayUtils.addAll(self, descendant());
    }

    /**
     * rule:
     * <p> a.A.hierarchy('s.s')
     * <p> 获取成员的以及其子孙成员组成的新集合
     * @return 成员自身及其后代成员
     */
    @KSMethod
    public ScriptMember[] hierarchy(String dimStr) {
        // The closed-version path goes through hierarchy(), which checks the version again and
        // then returns super.hierarchy().
        if (!isOpenVersion()) {
            return hierarchy();
        }
        ScriptMember[] self = new ScriptMember[]{this};
        return ArrayUtils.addAll(self, descendant(dimStr));
    }

    @Override
    @KSMethod
    public boolean isHierarchy(String memberNumber) {
        return getDimension().isHierarchy(getNumber(), memberNumber);
    }

    @KSMethod
    public boolean isHierarchy(String memberNumber, String dimStr) {
        return getDimension().isHierarchy(getNumber(), memberNumber, dimStr);
    }

    /**
     * rule:
     * <p> a.A.isHierarchy(b.B)
     * <p> 判断脚本端纬度成员是否属于指定成员的层级(自身及后代)
     * @param scriptMember 脚本端纬度成员
     * @return 是否属于该层级
     */
    @Override
    public boolean isHierarchy(ScriptMember scriptMember) {
        return isHierarchy(scriptMember.getNumber());
    }

    @Override
    @KSMethod
    public ScriptMember parent() {
        // Example: "ICTotal" always takes super.parent(); any other number in an open version gets
        // validParent with the scope ids, and because nothing is cached here, every call runs it
        // again.
        if (!SPECIAL_IC.contains(getNumber()) && isOpenVersion()) {
            return (ScriptMember) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil",
                    "validParent",
                    new Object[] {
                            this,
                            getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                            getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                            getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    });
        }
        return super.parent();
    }

    @KSMethod
    public ScriptMember parent(String dimStr) {
        // Unlike the other dimStr methods, this lookup is not cached. Special members, as in
        // parent(), take the plain hierarchy.
        Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
        if (SPECIAL_IC.contains(getNumber()) || !isOpenVersion()) {
            return parent();
        }
        String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
        String yearNum = map.getOrDefault(PresetConstant.FY_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
        String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM, getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
        // The id lookups run directly on each call, using the dimStr numbers or the context's p2
        // fallbacks.
        long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
        long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
        long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
        return (ScriptMember) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil",
                "validParent",
                new Object[] {
                        this,
                        scenario,
                        year,
                        period,
                });
    }

    private boolean isOpenVersion() {
        // An open version needs a scope map holding scenario, year and period; if any is missing
        // the result is false without a helper call, so every override uses the inherited
        // hierarchy. Otherwise BizRuleUtil.isOpenVersion decides from the model number and the
        // three p1 ids, and it is asked again on every navigation call.
        boolean openVersion = false;
        if (getOutline().getComputingContext().getScopeItems() != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM) != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM) != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM) != null) {
            openVersion = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isOpenVersion",
                    new Object[]{getOutline().getModelNum(),
                            getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                            getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                            getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1
                    });
        }
        return openVersion;
    }

}
