/*
 * Exposes one model dimension to JavaScript rules run on Rhino. Scripts reach members by dot or
 * bracket lookup, or by calling the object with one argument, and get ScriptMember objects
 * resolved from the member cache or the outline. Resolved members are memoised in one map shared
 * by element, property and extended-field lookups. The KSMethod methods build filter scopes (in,
 * like, and comparisons on extended fields), run aggregation over the OLAP connection, and test
 * parent and child relations. For the internal-company dimension, when a version is open, a true
 * relation result is checked again through a business-layer utility loaded by reflection, using
 * scene, year and period from the computing context or from a dimension string.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.ExtOutlineNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.util.BizRuleUtil;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * Implementing Callable lets a script invoke the dimension object itself with one argument, which
 * call routes to bracket lookup.
 */
@KSObject
public class ScriptDimension extends ScriptNode implements Callable {


    /**
     * Not final: setOlapConnection can swap it, and only agg reads it, at call time.
     */
    private OlapConnection olapConnection;
    private final IOutline outline;
    /**
     * Boxed and left null by the three-argument constructor; the lookups test them with
     * Boolean.TRUE.equals, so null behaves as false.
     */
    private Boolean isExtDimension;
    private Boolean isXdmFunction;

    /**
     * Plain dimension: both extension flags stay null.
     */
    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * Used for extended dimensions; isXdmFunction only matters when isExtDimension is true, as
     * __getUndefinedProperty shows.
     */
    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline, Boolean isExtDimension, Boolean isXdmFunction) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.isExtDimension = isExtDimension;
        this.isXdmFunction = isXdmFunction;
    }


    /**
     * Builds a plain instance and returns what AuditLogHelper.proxyWithAuditEvent produces from
     * it, cast back to ScriptDimension. The Class array and argument array describe the
     * three-argument constructor, so they must be kept in step with its signature.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline) {
        ScriptDimension dimension = new ScriptDimension(number, olapConnection, outline);
        return (ScriptDimension)
                AuditLogHelper.proxyWithAuditEvent(dimension,
                        new Class[]{String.class, OlapConnection.class, IOutline.class},
                        new Object[]{number, olapConnection, outline});
    }

    /**
     * The Class array names Boolean.class to match the five-argument constructor, whose flags are
     * boxed; the primitive flags given here are autoboxed into the argument array.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline, boolean isExtDimension, boolean isXdmFunction) {
        ScriptDimension dimension = new ScriptDimension(number, olapConnection, outline, isExtDimension, isXdmFunction);
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(dimension,
                new Class[]{String.class, OlapConnection.class, IOutline.class, Boolean.class, Boolean.class},
                new Object[]{number, olapConnection, outline, isExtDimension, isXdmFunction});
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public void setOlapConnection(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    /**
     * Backs every model-number lookup and computing-context read in this class.
     */
    @Override
    public IOutline getOutline() {
        return outline;
    }

    /**
     * Hands out the live cache, so a caller's changes are seen by later lookups.
     */
    public Map<String, ScriptMember> getMap() {
        return map;
    }

    /**
     * Keyed by the text the script used, not by member number: "!P!C", a property name, and the
     * dimension number (from getScriptExtMember) all land here. A member can therefore sit under
     * several keys.
     */
    private final Map<String, ScriptMember> map = new HashMap<>();

    /**
     * get a dimension member through brackets
     *
     * @param element obtained field; a value containing '!' is resolved as a long number, others as a property
     * @return scriptMember object
     */
    public Object __getUndefinedElement(Object element) {
        // A null element can't be a key and goes straight to the UnsupportedOperationException
        // below.
        if (element != null) {
            String eleStr = element.toString();

            // A cache hit is returned whatever form the key had, so an entry stored earlier by
            // property lookup also answers bracket lookup.
            ScriptMember member = map.get(eleStr);
            if (member == null) {

                // A leading '!' is relative to this dimension. With number "ENT", "!P!C" becomes
                // "ENT!P!C"; text such as "ENT!P!C" with '!' elsewhere is used unchanged.
                int firstExclamationMark = eleStr.indexOf('!');
                if (firstExclamationMark >= 0) {
                    String longNumber;
                    if (firstExclamationMark == 0) {
                        longNumber = number + eleStr;
                    } else {
                        longNumber = eleStr;
                    }

                    String modelNum = outline.getModelNum();
                    IDNumberTreeNode node = MemberReader.findMemberByLongNumber(modelNum, number, longNumber);
                    // The not-found case is a shared sentinel node, compared by identity.
                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s中找不到成员: %2$s，请确认该维度成员是否存在。", "ScriptDimension_0", "fi-bcm-computing", new Object[0]), number, longNumber));
                    }
                    // Stored under the text as written (eleStr), so the same spelling skips the
                    // member-tree search next time.
                    member = ScriptMember.create(node.getNumber(), this, node.getId());
                    map.put(eleStr, member);
                    return member;
                } else {
                    // Text without '!' goes to property lookup, which does its own caching and
                    // failure handling.
                    return __getUndefinedProperty(eleStr);
                }
            }

            return member;
        } else {
            throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, element));
        }
    }

    /**
     * get a dimension member through dot
     *
     * @param propertyName field name
     * @return scriptMember object
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        // Null or blank names skip every branch and reach the exception at the end.
        if (propertyName != null && !propertyName.trim().isEmpty()) {
            // "number" and "members" are tested before the cache and the outline, so they hide any
            // member whose number is one of these words.
            if ("number".equals(propertyName)) {
                return this.number;
            }

            // Built fresh on each access and never cached; the result is a plain Object array so
            // scripts can iterate it.
            if ("members".equals(propertyName)) {
                String modelNum = outline.getModelNum();
                Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(number, modelNum);
                ArrayList<ScriptMember> members = new ArrayList<>();
                for (IDNumberTreeNode node : nodes) {
                    members.add(ScriptMember.create(node.getNumber(), this, node.getId()));
                }
                return members.toArray();
            }

            // Same cache as bracket lookup, checked only after the two reserved words.
            ScriptMember member = map.get(propertyName);
            if (member != null) {
                return member;
            }
            OutlineNode memberNode = null;
            // Extended dimensions never set memberNode, so they return from one of the branches
            // inside or fall through to the exception.
            if (Boolean.TRUE.equals(this.isExtDimension)) {
                // The XDM form treats the property name as an extended-model number. It builds a
                // new node of all its fields on each access and caches nothing.
                if (Boolean.TRUE.equals(this.isXdmFunction)) {
                    ArrayList<ScriptMember> members = new ArrayList<>(10);
                    // The extended model is matched by the current model's id plus the requested
                    // number; with no match the script gets a wrapped ScriptAnalyzeException.
                    QFilter qf = new QFilter("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum()));
                    qf.and(new QFilter("number", "=", propertyName));
                    DynamicObject extmodel = BusinessDataServiceHelper.loadSingleFromCache("bcm_extendsmodel"
                            , "id,number,extendsgroup.number,extendsgroup.id,extendsgroup.grouptype", qf.toArray());
                    if (extmodel == null) {
                        throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("%s不是有效的拓展数据模型编码。", "ExtendDimisionUtil_0", "fi-bcm-computing", new Object[0]), propertyName)));
                    }
                    // Looked up by class and method name through reflection, so renaming either in
                    // the business module breaks this only at run time.
                    List<DynamicObject> extObjectList = (List<DynamicObject>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getExtNodeListById", new Object[]{extmodel});
                    for (DynamicObject dyo : extObjectList) {
                        members.add(ScriptMember.extCreate(dyo.getString("extfield.number"), this, dyo.getLong("extfield.id"), extmodel.getString("number")));
                    }
                    // Carries the member list together with the extended model's id, its group id
                    // and group type, all read from the row loaded above.
                    return new ScriptAllMemberExtDimensionNode(members,
                            propertyName, extmodel.getLong("id"), outline, extmodel.getLong("extendsgroup.id"), extmodel.getString("extendsgroup.grouptype"));
                }
                // Without the XDM flag the name is taken as one extended field. When the outline
                // has none, the lookup falls past memberNode (still null) to the exception.
                ExtOutlineNode extOutlineNode = outline.getExtAggNode(propertyName, outline.getModelNum());
                if (extOutlineNode != null) {
                    member = ScriptMember.extCreate(extOutlineNode.getNumber(), this, extOutlineNode.getId());
                    map.put(propertyName, member);
                    return member;
                }
            } else {
                // Plain dimensions resolve the name as an aggregation node of this dimension in
                // the outline.
                memberNode = outline.getAggNode(number, propertyName);
            }
            if (memberNode != null) {
                member = ScriptMember.create(memberNode.getNumber(), this, memberNode.getId());
                map.put(propertyName, member);
                return member;
            }
        }
        // Reached for blank names and for names that no branch resolved.
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName));
    }

    /**
     * Dimensions listed in the context's extend numbers delegate to the extended field cached
     * under the dimension number. Any other dimension yields one DimensionFilterItem named after
     * the dimension that holds the values as given, with no trimming or de-duplication.
     */
    @KSMethod
    public ScopeInfo In(String... memberNames) {
        // This extended check comes before the null test, so a null array on an extended dimension
        // is passed on to the extended node.
        if (this.outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).in(memberNames);
            } else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing", new Object[0])));
            }
        }
        DimensionFilterItem filterItem = new DimensionFilterItem();
        filterItem.setName(number);
        // Guards only against a null array; null entries inside it are copied into the filter
        // values.
        if (memberNames == null)
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("当前维度字段%s为空，请检查。", "ScriptDimension_9", "fi-bcm-computing", new Object[0]), number)));
        filterItem.getValues().addAll(Arrays.asList(memberNames));
        List<DimensionFilterItem> list = new ArrayList<>();
        list.add(filterItem);
        return new ScopeInfo(list);
    }

    /**
     * Resolves the dimension number itself as an extended field and caches it under that number,
     * the same key space as property lookup. It returns null when the outline has no such field,
     * which callers turn into an error.
     */
    private ScriptMember getScriptExtMember() {
        ScriptMember member = map.get(this.number);
        if (member == null) {
            ExtOutlineNode extOutlineNode = outline.getExtAggNode(this.number, outline.getModelNum());
            if (extOutlineNode != null) {
                member = ScriptMember.extCreate(extOutlineNode.getNumber(), this, extOutlineNode.getId());
                map.put(this.number, member);
                return member;
            }
        }
        return member;
    }

    /**
     * Cleans the input before In. For example {"A", "", " B "} gives {"A", "B"}: entries that
     * StringUtils.isNotEmpty rejects are dropped, then the rest are trimmed. A null array fails in
     * Arrays.stream before In's own null check.
     */
    @KSMethod
    public ScopeInfo in(String... memberNames) {
        List<String> list = Arrays.stream(memberNames).filter(StringUtils::isNotEmpty).map(String::trim).collect(Collectors.toList());
        return In(list.toArray(new String[0]));
    }

    /**
     * Only for extended dimensions. The parameter hides the field, so this.number is the dimension
     * and number is the compared value, passed on with the ">" operator.
     */
    @KSMethod
    public XDMScopeInfo greaterThan(String number) {
        if (this.outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getCompareCondition(number, ">");
            } else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing", new Object[0])));
            }
        }
        throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("非拓展维度不存在greaterThan方法。", "ScriptDimension_4", "fi-bcm-computing", new Object[0])));
    }

    /**
     * Same rule as greaterThan, with the "<" operator.
     */
    @KSMethod
    public XDMScopeInfo lessThan(String number) {
        if (this.outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getCompareCondition(number, "<");
            } else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing", new Object[0])));
            }
        }
        throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("非拓展维度不存在lessThan方法。", "ScriptDimension_5", "fi-bcm-computing", new Object[0])));
    }

    /**
     * Unlike the comparison methods, both errors here are BizRuleException thrown directly rather
     * than a WrappedException.
     */
    @KSMethod
    public XDMScopeInfo isEmpty() {
        if (this.outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getEmptyOrNotEmptyCondition("is null");
            } else {
                throw new BizRuleException(ResManager.loadKDString("当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing", new Object[0]));
            }
        }
        throw new BizRuleException(ResManager.loadKDString("非拓展维度不存在isEmpty方法。", "ScriptDimension_10", "fi-bcm-computing", new Object[0]));
    }

    /**
     * Mirror of isEmpty that passes "is not null" to the extended node.
     */
    @KSMethod
    public XDMScopeInfo isNotEmpty() {
        if (this.outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getEmptyOrNotEmptyCondition("is not null");
            } else {
                throw new BizRuleException(ResManager.loadKDString("当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing", new Object[0]));
            }
        }
        throw new BizRuleException(ResManager.loadKDString("非拓展维度不存在isNotEmpty方法。", "ScriptDimension_11", "fi-bcm-computing", new Object[0]));
    }


    /**
     * Converts script values to text before In, without the empty-filtering and trimming of the
     * String overload. A BigDecimal is normalised: 1.50 becomes "1.5" and 100.00 becomes "100",
     * since toPlainString undoes stripTrailingZeros' exponent form.
     */
    @KSMethod
    public ScopeInfo in(Object[] memberNames) {
        String[] strs = new String[memberNames.length];
        int count = 0;
        for (final Object obj : memberNames) {
            if (obj instanceof BigDecimal) {
                strs[count] = ((BigDecimal) obj).stripTrailingZeros().toPlainString();
            } else {
                // Any other value uses toString, so a null entry throws NullPointerException.
                strs[count] = obj.toString();
            }
            count++;
        }
        return In(strs);
    }

    /**
     * Extended dimensions only; for others the message mimics a script engine's missing-function
     * error and is not loaded through ResManager.
     */
    @KSMethod
    public ScopeInfo like(String... memberName) {
        if (this.outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = this.getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).like(memberName);
            } else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing", new Object[0])));
            }
        }
        throw new WrappedException(new ScriptAnalyzeException(String.format("Cannot find function like in object %s.", this.number)));
    }

    /**
     * 根据传入的组织编码和合并方案编码获取指定的组织
     *
     * @param memberName 组织编码
     * @param cslNum     合并方案编码
     */
    @KSMethod
    public ScriptMember member(String memberName, String cslNum) {
        // Only the entity dimension is handled; any other dimension, or a member number that isn't
        // found, returns null rather than failing.
        if (DimEntityNumEnum.ENTITY.getNumber().equals(number)) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), memberName);
            if (entityNode != IDNumberTreeNode.NotFoundTreeNode) {
                // The main node wins when its cslscheme equals cslNum or when it has no shared
                // copies; otherwise a shared copy under that scheme is looked for.
                if (entityNode.getProperty("cslscheme").equals(cslNum) || entityNode.getShareNodes().isEmpty()) {
                    return ScriptMember.create(memberName, this, entityNode.getId());
                } else {
                    List<IDNumberTreeNode> shareNodes = entityNode.getShareNodes();
                    List<IDNumberTreeNode> nodes = new ArrayList<>(10);
                    for (IDNumberTreeNode shareNode : shareNodes) {
                        if (shareNode.getProperty("cslscheme").equals(cslNum)) {
                            nodes.add(shareNode);
                        }
                    }
                    // The member number is always memberName; only the id differs. With no
                    // matching copy the main node's id is used, and with one match that copy's id.
                    if (nodes.isEmpty()) {
                        return ScriptMember.create(memberName, this, entityNode.getId());
                    } else if (nodes.size() == 1) {
                        return ScriptMember.create(memberName, this, nodes.get(0).getId());
                    } else {
                        // Several matching copies: sorting by ascending level takes the
                        // shallowest. Copies at levels 3 and 2 give the id of the level-2 copy.
                        nodes.sort(Comparator.comparingInt(IDNumberTreeNode::getLevel));
                        return ScriptMember.create(memberName, this, nodes.get(0).getId());
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds a new ScriptAgg on each call from the current connection, so setOlapConnection
     * affects later calls only.
     */
    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        ScriptAgg scriptAgg = new ScriptAgg(olapConnection);
        scriptAgg.agg(scopeInfo, memberNames);
    }

    /**
     * The parameter hides the field; this.getNumber() is the dimension searched and number the
     * member looked for.
     */
    @KSMethod
    public boolean hasMember(String number) {
        return MemberReader.isExistMember(this.outline.getModelNum(), this.getNumber(), number);
    }

    /**
     * A structural false is final. A structural true is replaced by isValidBase only when
     * isOpenVersion holds, fed with the p1 values of the scene, year and period scope items.
     */
    @KSMethod
    public boolean isBase(String child, String parent) {
        boolean isBase = MemberReader.isBase(outline.getModelNum(), this.getNumber(), child, parent);
        if (isBase && isOpenVersion()) {
            Object[] params = new Object[]{getOutline().getModelNum(),
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    child,
                    parent};
            isBase = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidBase", params);
        }
        return isBase;
    }

    /**
     * Like the two-argument form, except that scene, year and period come from dimStr parsed by
     * BizRuleUtil.parseICDimStr. A key missing from dimStr falls back to the p2 value of that
     * scope item, and each number is turned into a member id before the reflective call.
     */
    @KSMethod
    public boolean isBase(String child, String parent, String dimStr) {
        boolean isBase = MemberReader.isBase(outline.getModelNum(), this.getNumber(), child, parent);
        if (isBase && isOpenVersion()) {
            Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
            String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
            String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
            String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
            // These lookups have no not-found check here; the ids passed on come from whatever
            // MemberReader returns for each number.
            long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
            long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
            long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
            Object[] params = new Object[]{getOutline().getModelNum(),
                    scenario,
                    year,
                    period,
                    child,
                    parent};
            isBase = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidBase", params);
        }
        return isBase;
    }

    /**
     * The parent must exist (findMemberByNumber throws otherwise). The child is only compared by
     * number against the parent's direct children and is not checked to exist.
     */
    @KSMethod
    public boolean isChild(String child, String parent) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isChild = node.getChildren().stream().anyMatch(c -> c.getNumber().equals(child));
        if (isChild && isOpenVersion()) {
            Object[] params = new Object[]{getOutline().getModelNum(),
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    child, parent};
            isChild = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidChild", params);
        }
        return isChild;
    }

    /**
     * Same structure as isChild(child, parent), with the version context taken from dimStr as in
     * the three-argument isBase.
     */
    @KSMethod
    public boolean isChild(String child, String parent, String dimStr) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isChild = node.getChildren().stream().anyMatch(c -> c.getNumber().equals(child));
        if (isChild && isOpenVersion()) {
            Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
            String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
            String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
            String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
            long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
            long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
            long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
            Object[] params = new Object[]{getOutline().getModelNum(),
                    scenario,
                    year,
                    period,
                    child,
                    parent};
            isChild = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidChild", params);
        }
        return isChild;
    }

    /**
     * Matches the child against the node set getAllChildren(4) returns for the parent, then
     * applies the same open-version recheck as isChild, calling isValidDescendant.
     */
    @KSMethod
    public boolean isDescendant(String child, String parent) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isDescendant = node.getAllChildren(4).stream().anyMatch(c -> c.getNumber().equals(child));
        if (isDescendant && isOpenVersion()) {
            Object[] params = new Object[]{getOutline().getModelNum(),
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    child, parent};
            isDescendant = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidDescendant", params);
        }
        return isDescendant;
    }

    /**
     * Three-argument form of isDescendant; dimStr overrides scene, year and period for the
     * recheck, in the same way as isBase.
     */
    @KSMethod
    public boolean isDescendant(String child, String parent, String dimStr) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isDescendant = node.getAllChildren(4).stream().anyMatch(c -> c.getNumber().equals(child));
        if (isDescendant && isOpenVersion()) {
            Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
            String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
            String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
            String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
            long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
            long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
            long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
            Object[] params = new Object[]{getOutline().getModelNum(), scenario, year, period, child, parent};
            isDescendant = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidDescendant", params);
        }
        return isDescendant;
    }

    /**
     * Delegates the property match to ScriptBuiltinHelper.getRefPropertyMembers and wraps each
     * node, keeping the returned order. An empty list yields an empty array.
     */
    @KSMethod
    public ScriptMember[] within(String key, String... values) {
        List<IDNumberTreeNode> numbers = ScriptBuiltinHelper.getRefPropertyMembers(outline.getModelNum(), number, key, values);
        ScriptMember[] scriptMembers = new ScriptMember[numbers.size()];
        IntStream.range(0, numbers.size()).forEach(index -> {
            IDNumberTreeNode node = numbers.get(index);
            scriptMembers[index] = (ScriptMember.create(node.getNumber(), this, node.getId()));
        });
        return scriptMembers;
    }

    /**
     * Looks up the dimension id through the model id, then the dimension's property list, and
     * returns one "key:value" string per entry in fieldNameMap. An entry ("code", "Label") becomes
     * "code:Label"; order follows the map's iteration.
     */
    @KSMethod
    public String[] properties() {
        Long dimensionId = MemberReader.getDimensionIdByNum(MemberReader.findModelIdByNum(this.getOutline().getModelNum()), this.number);
        DimPropList dimPropList = DimPropList.getDimPropList(dimensionId);
        Map<String, String> fieldNameMap = dimPropList.getFieldNameMap();
        //无属性时返回null
        if (fieldNameMap.size() == 0) {
            return null;
        }
        String[] res = new String[fieldNameMap.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : fieldNameMap.entrySet()) {
            //返回格式为：编号:名称
            res[index] = entry.getKey() + ":" + entry.getValue();
            index++;
        }
        return res;
    }

    /**
     * 层级校验
     * Script：ent("000003").isHierarchy("121212","0012")
     *
     * @param child  子节点编码
     * @param parent 父节点编码
     * @return 判断child是否为parent本身或其下级；true 是；false 否。
     */
    @KSMethod
    public boolean isHierarchy(String child, String parent) {
        // When child equals parent the result is true without any lookup, so a missing parent is
        // not reported in that case. Otherwise isDescendant throws for an unknown parent and
        // already applies its own open-version recheck.
        boolean isHierarchy = child.equals(parent) || isDescendant(child, parent);
        if (isHierarchy) {
            // Unlike isOpenVersion, this only tests that the scope items exist: the scene, year
            // and period entries must be present, because their p1 is read directly.
            if (getNumber().equals(PresetConstant.INTERNALCOMPANY_DIM) && getOutline().getComputingContext().getScopeItems() != null) {
                Object[] params = new Object[]{getOutline().getModelNum(),
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                        child, parent};
                // Replaces the result whenever the dimension is the internal-company one, whether
                // or not a version is open.
                isHierarchy = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidHierarchy", params);
            }
        }
        return isHierarchy;
    }

    /**
     * 周期层级校验
     * Script：ent("000003").isHierarchy("121212","0012")
     *
     * @param child  子节点编码
     * @param parent 父节点编码
     * @return 判断child是否为parent本身或其下级；true 是；false 否。
     */
    @KSMethod
    public boolean isHierarchy(String child, String parent, String dimStr) {
        // The descendant part passes dimStr too, so its version check reads the same scope as the
        // isValidHierarchy call below.
        boolean isHierarchy = child.equals(parent) || isDescendant(child, parent, dimStr);
        // Same guard as the two-argument form; the dimStr values fall back to each scope item's p2
        // and are turned into ids, as in isBase with dimStr.
        if (isHierarchy) {
            if (getNumber().equals(PresetConstant.INTERNALCOMPANY_DIM) && getOutline().getComputingContext().getScopeItems() != null) {
                Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
                String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
                String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
                String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
                long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
                long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
                long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
                Object[] params = new Object[]{getOutline().getModelNum(),
                        scenario,
                        year,
                        period,
                        child, parent};
                isHierarchy = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidHierarchy", params);
            }
        }
        return isHierarchy;
    }

    /**
     * Not a KSMethod. It and the two methods below accept only the entity dimension and test
     * membership against the entity node's valid lists.
     */
    public boolean isValidBase(String child, String parent) {
        return checkValid("base", child, parent);
    }

    public boolean isValidChild(String child, String parent) {
        return checkValid("child", child, parent);
    }

    public boolean isValidDescendant(String child, String parent) {
        return checkValid("descent", child, parent);
    }

    /**
     * Linear search by member number; an empty array gives false.
     */
    private boolean checkNumberInMembers(String child, ScriptMember[] scriptMembers) {
        for (final ScriptMember scriptMember : scriptMembers) {
            if (child.equals(scriptMember.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据编码校验
     * transent = ent("ENTITY")。isValidBase("003","0002")
     */
    private boolean checkValid(String method, String child, String parent) {
        // Runs before the member lookup, so a wrong dimension is reported before a missing parent.
        // Only the three method keys used above are known; any other key returns false.
        checkSupportDim();
        //校验传入编码是否存在，
        IDNumberTreeNode node = findMemberByNumber(parent);
        // Builds the entity node directly from the found tree node, without going through the
        // member cache.
        ScriptMemberEntityNode scriptMemberEntityNode = new ScriptMemberEntityNode(node.getNumber(), this, node.getId());
        switch (method) {
            case "child":
                return checkNumberInMembers(child, scriptMemberEntityNode.validChildren());
            case "base":
                return checkNumberInMembers(child, scriptMemberEntityNode.validBase());
            case "descent":
                return checkNumberInMembers(child, scriptMemberEntityNode.validDescendant());
            default:
                return false;
        }
    }

    /**
     * A plain RuntimeException, not a WrappedException around ScriptAnalyzeException like the
     * other script errors.
     */
    private void checkSupportDim() {
        if (!getNumber().equals(PresetConstant.ENTITY_DIM)) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("此函数不支持“%s维度”，只支持“组织维度”。", "ScriptDimension_8", "fi-bcm-computing", new Object[0]), getNumber()));
        }
    }


    /**
     * The parameter hides the field: the dimension is this.getNumber() and number is the member.
     * It never returns the not-found sentinel; it throws instead.
     */
    private IDNumberTreeNode findMemberByNumber(String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), this.getNumber(), number);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员。", "ScriptDimension_6", "fi-bcm-computing", new Object[0]), this.getNumber(), number)));
        }
        return node;
    }

    /**
     * Returns Boolean.TRUE or throws; it never returns false.
     */
    private Boolean checkMemberInDimension(String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), this.getNumber(), number);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员。", "ScriptDimension_6", "fi-bcm-computing", new Object[0]), this.getNumber(), number)));
        }
        return Boolean.TRUE;
    }

    /**
     * False unless this is the internal-company dimension and the scene, year and period scope
     * items are all present. Only then is BizRuleUtil.isOpenVersion called by reflection with
     * their p1 values.
     */
    private boolean isOpenVersion() {
        boolean openVersion = false;
        if (this.getNumber().equals(PresetConstant.INTERNALCOMPANY_DIM) && getOutline().getComputingContext().getScopeItems() != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM) != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM) != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM) != null) {
            Object[] params = new Object[]{getOutline().getModelNum(),
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1};
            openVersion = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isOpenVersion", params);
        }
        return openVersion;
    }

    @Override
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (args != null && args.length == 1) {
            return this.__getUndefinedElement(args[0]);
        }
        return null;
    }

}
