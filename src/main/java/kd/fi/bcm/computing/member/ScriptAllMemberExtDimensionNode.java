/*
 * Exposes an extension data model to business-rule scripts as one script object. Reading a
 * property by field number returns that field's ScriptMemberExtDimensionNode, and the KSMethod
 * functions read, write, insert, delete and copy rows. Reads go to the per-field nodes. Writes go
 * by reflection to static methods of a helper class named by string. The group type picks the call
 * shapes: equity models take positional investor, investee and ratio-type arguments and must run
 * under the equity-only execute type, while other models take a field number plus an optional
 * XDMScopeInfo. insertRow builds up pending save commands, either one chained command or a list,
 * and save() flushes them.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptBuiltin;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ScriptAllMemberExtDimensionNode extends ScriptMember {

    /**
     * Map from field number to node, built once in the constructor and made unmodifiable.
     * Iteration follows the order of allNodes, and getColumns uses that order for its columns. If
     * a number repeats, the later node replaces the earlier one but keeps the first one's
     * position.
     */
    private final Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap;

    /**
     * Supplies the builtin args (executeType, paperTemplateNumber) and the model number for
     * short-number lookup. It is also passed to every helper call.
     */
    private final IOutline outline;

    private String datamodelNum;
    private Long datamodelId;
    /**
     * Read only by batchInsertRows, which forwards it to the helper.
     */
    private long extGroupId;

    /**
     * Pending command for non-equity inserts. Each helper insertRow call receives the previous
     * value and returns the next, so the chain starts as null and save() sets it back to null
     * after flushing.
     */
    private Object saveCommand;
    /**
     * Pending equity inserts. The list itself is handed to the helper's insertRow, which returns
     * nothing here, and save() later forwards the same list.
     */
    private List<Object> invSaveCommands = new ArrayList<>(10);
    /**
     * Resolved once from the group type index string. Every KSMethod branches on whether this is
     * EQUITY.
     */
    private ExtendDimGroupType groupType;

    public String getDatamodelNum() {
        return datamodelNum;
    }

    public void setDatamodelNum(String datamodelNum) {
        this.datamodelNum = datamodelNum;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(Long datamodelId) {
        this.datamodelId = datamodelId;
    }

    public ExtendDimGroupType getGroupType() {
        return groupType;
    }

    /**
     * Each member's number, dimension and id are copied into a new node bound to this model
     * number, so nodes never share the caller's ScriptMember objects.
     */
    public ScriptAllMemberExtDimensionNode(List<ScriptMember> allNodes, String datamodelNum, Long datamodelId, IOutline outline,
                                           long extGroupId, String groupType) {
        super(datamodelNum);
        Map<String, ScriptMemberExtDimensionNode> map = new LinkedHashMap<>(allNodes.size());
        for (ScriptMember node : allNodes) {
            map.put(node.getNumber(),
                    new ScriptMemberExtDimensionNode(node.getNumber(), node.getDimension(), Long.valueOf(node.getId()), datamodelNum));
        }
        // Made unmodifiable so that neither script calls nor helpers can change the set of fields
        // after construction.
        this.extDimensionNodeMap = MapUtils.unmodifiableMap(map);
        this.datamodelNum = datamodelNum;
        this.datamodelId = datamodelId;
        this.extGroupId = extGroupId;
        this.outline = outline;
        this.groupType = ExtendDimGroupType.getEnumByIndex(groupType);
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (StringUtils.isNotEmpty(propertyName) && extDimensionNodeMap.containsKey(propertyName)) {
            return extDimensionNodeMap.get(propertyName);
        } else {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("字段“%1$s”不属于拓展数据模型“%2$s”。", "ScriptMemberExtDimensionNode_1",
                            "fi-bcm-computing", new Object[0]), propertyName, this.datamodelNum));
        }
    }


    @KSMethod
    public String[] getColumns(){
        int count = 0;
        String[] strs;
        if (groupType != ExtendDimGroupType.EQUITY){
            //维度字段+常规字段
            QFilter dimFilter = new QFilter("extmodelid", "=", datamodelId);
            // Cached per thread under datamodelId, so repeated calls on one thread reuse the first
            // query result.
            DynamicObjectCollection dynamicObjects = ThreadCache.get(datamodelId, () -> QueryServiceHelper.query("bcm_extmodeldim", "dimension.number", new QFilter("extmodelid", "=", datamodelId).toArray(), "sequence"));
            strs = new String[extDimensionNodeMap.size() + dynamicObjects.size()];
            for (DynamicObject dyn : dynamicObjects) {
                strs[count] = dyn.getString("dimension.number");
                count++;
            }
        }else{
            //股比常规字段
            strs = new String[extDimensionNodeMap.size()];
        }
        for(Map.Entry<String, ScriptMemberExtDimensionNode> entry : extDimensionNodeMap.entrySet()){
            strs[count] = entry.getKey();
            count++;
        }
        return strs;
    }


    @KSMethod
    public Object getColValue(Object[] params) {
        paramsNotNull(params);
        if (groupType == ExtendDimGroupType.EQUITY ){
            checkInvestModelMethod("getColValue");
            if (params.length > 7){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "getColValue", 7);
            } else if (params.length < 4) {
                throw new BizRuleException(
                        ResManager.loadKDString("权益底稿模型的getColValue方法必须指定完整的参数，包括目标字段、投资单位、被投资单位和股比类型", "ScriptMemberExtDimensionNode_23",
                                "fi-bcm-computing", new Object[0]));
            }else if (!(params[0] instanceof String && params[1] instanceof  String && params[2] instanceof String && params[3] instanceof String)){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            boolean isDynamic = false;
            String ctxDimStr = "";
            String mergeOrg = "";
            // With five arguments the fifth is either a context string or the dynamic flag. With
            // six it is both, in that order. With seven, the seventh is the merge org.
            if (params.length == 5) {
                if (params[4] instanceof String){
                    ctxDimStr = (String)params[4];
                }else if(params[4] instanceof Boolean){
                    isDynamic = (boolean)params[4];
                }else{
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                }
            } else if (params.length == 6) {
                if (params[4] instanceof String && params[5] instanceof Boolean){
                    ctxDimStr = (String)params[4];
                    isDynamic = (boolean)params[5];
                }else{
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                }
            } else if (params.length == 7){
                if (params[4] instanceof String && params[5] instanceof Boolean && params[6] instanceof String){
                    ctxDimStr = (String)params[4];
                    isDynamic = (boolean)params[5];
                    mergeOrg = (String)params[6];
                }else{
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                }
            }

            // The context string is a comma-separated list of dim@member or dim.member entries.
            // The split limit of 2 keeps any later dots or @ signs inside the member. Example:
            // "Scenario@S1,Period.M01" gives {Scenario=S1, Period=M01}, with each key a full
            // dimension number.
            Map<String, String> dimMap = new HashMap<>();
            if (StringUtils.isNotEmpty(ctxDimStr)) {
                String[] dims = ctxDimStr.split(",");
                for (String dimStr : dims) {
                    String[] split = dimStr.split("[@.]", 2);
                    if (split.length < 2) {
                        throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                    }
                    String dim = split[0];
                    List<String> scopeDims = Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(),
                            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber());
                    // 兼容低代码使用短编码
                    Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
                    // A dimension is accepted if it is one of entity, year, period or scenario,
                    // either by full number or by a short number that maps to one of them. Any
                    // other dimension aborts the whole call.
                    if (!scopeDims.contains(dim) && !scopeDims.contains(shortNums.get(dim))) {
                        throw new BizRuleException(
                                ResManager.loadKDString("getColValue函数维度组合参数只能指定情景、财年、期间和组织。", "ScriptAllMemberExtDimensionNode_1",
                                        "fi-bcm-computing", new Object[0]));
                    }
                    // A short number is replaced by its full number, so the node always receives
                    // full dimension numbers when a mapping exists.
                    String key = shortNums.get(dim) == null ? dim: shortNums.get(dim);
                    dimMap.put(key, split[1]);
                }
            }
            ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(params[0].toString());
            if (node == null) {
                throw new BizRuleException(
                        ResManager.loadKDString("权益底稿模型的getColValue方法中指定了无效的拓展字段编码。", "ScriptMemberExtDimensionNode_25",
                                "fi-bcm-computing", new Object[0]));
            }
            // Investor, investee and ratio type are trimmed, so surrounding spaces in script
            // literals do not affect the lookup.
            return node.getColValue(datamodelNum, params[1].toString().trim(), params[2].toString().trim(), params[3].toString().trim(), isDynamic, dimMap, mergeOrg);
        }

        //非权益底稿模型： getColValue(字段编码，作用域)
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColValue");
        // With no scope argument, an empty XDMScopeInfo is used. The same default applies in
        // getColSum and getColSumSet.
        XDMScopeInfo xdmScopeInfo = params.length == 2 ? (XDMScopeInfo)params[1] : new XDMScopeInfo();
        return node.getColValue(datamodelNum, xdmScopeInfo);
    }

    @KSMethod
    public BigDecimal getColSum(Object[] params) {
        paramsNotNull(params);
        // The model-type check runs before the argument check, so equity models get the
        // "non-equity only" error whatever arguments they pass.
        checkNormalModelMethod("getColSum");
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColSum");
        XDMScopeInfo xdmScopeInfo = params.length == 2 ? (XDMScopeInfo)params[1] : new XDMScopeInfo();
        return node.getColSum(datamodelNum, xdmScopeInfo);
    }

    @KSMethod
    public ScriptObject getColSumSet(Object[] params) {
        paramsNotNull(params);
        checkNormalModelMethod("getColSumSet");
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColSumSet");
        XDMScopeInfo xdmScopeInfo = params.length == 2 ? (XDMScopeInfo)params[1] : new XDMScopeInfo();
        return node.getColSumSet(datamodelNum, xdmScopeInfo);
    }

    @KSMethod
    public XDMScopeInfo XDMScope(Object[] xdmScope) {
        checkNormalModelMethod("XDMScope");
        return XDMScopeInfo.create(datamodelId, datamodelNum, extDimensionNodeMap.keySet(), xdmScope);
    }

    @KSMethod
    public XDMScopeInfo XDMScope() {
        // The no-argument form passes null as the scope conditions.
        return XDMScope(null);
    }

    @KSMethod
    public void setColValue(Object[] params) {
        paramsNotNull(params);
        checkExecuteType("setColValue");
        if (groupType == ExtendDimGroupType.EQUITY){
            if (params.length >7){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "setColValue", 7);
            } else if (params.length < 5) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "setColValue", 5);
            }else if (!(params[1] instanceof String && params[2] instanceof  String && params[3] instanceof String && params[4] instanceof String)
                || (params.length >= 6 && (params[5] == null || (!"true".equalsIgnoreCase(params[5].toString()) && !"false".equalsIgnoreCase(params[5].toString()))))
                || (params.length == 7 && !(params[6] instanceof String)) ){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            // parseBoolean on toString treats Boolean.TRUE and "TRUE" alike. An omitted flag means
            // false, and an omitted merge org means an empty string.
            boolean isCustomed = params.length >= 6 ? Boolean.parseBoolean(params[5].toString()) : false;
            String mergeOrg = params.length == 7 ? (String)params[6] : "";
            Object[] methodParams = new Object[]{
                    this.outline, this.extDimensionNodeMap, this.datamodelNum, params[0], params[1].toString(), params[2].toString(), params[3].toString(), params[4].toString(), isCustomed, mergeOrg
            };
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "setColValue", methodParams);
        }else{
            if (params.length >3){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "setColValue", 3);
            } else if (params.length < 2) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "setColValue", 2);
            }
            Object number = params[1];
            // The field number must be a String. A third argument is accepted only when it is an
            // XDMScopeInfo, and anything else falls through to the parameter error.
            if ((number instanceof String && params.length == 3 && params[2] instanceof XDMScopeInfo)
                    || (number instanceof String && params.length == 2)) {
                XDMScopeInfo xdmScopeInfo = params.length == 3 ? (XDMScopeInfo)params[2] : new XDMScopeInfo();
                InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "setColValue", new Object[]{
                        outline, extDimensionNodeMap, datamodelNum,
                        params[0], params[1].toString(),
                        xdmScopeInfo});
            } else {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
        }
    }

    @KSMethod
    public void insertRow(Object[] params) {
        paramsNotNull(params);
        checkExecuteType("insertRow");
        if (groupType == ExtendDimGroupType.EQUITY){
            //insertRow(投资单位编码,被投资单位编码,股比类型,[字段编码],[值], [是否直接通过rpc更新], [合营合并主体编码])
            if (params.length >7){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "insertRow", 7);
            } else if (params.length < 5) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "insertRow", 5);
            }else if (!(params[0] instanceof String && params[1] instanceof  String && params[2] instanceof String && params[3] instanceof String)
             || (!(params[4] instanceof Object[]) && params[3].toString().contains(","))
             || (params.length >= 6 && (params[5] == null || (!"true".equalsIgnoreCase(params[5].toString()) && !"false".equalsIgnoreCase(params[5].toString()))))
             || (params.length == 7 && !(params[6] instanceof String)) ){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            boolean isCustomed = params.length >= 6 ? Boolean.parseBoolean(params[5].toString()) : false;
            String mergeOrg = params.length == 7 ? (String)params[6] : "";
            Object[] methodParams = new Object[]{
                    this.outline, this.datamodelNum, invSaveCommands, params[0], params[1], params[2], params[3],
                    params[4].getClass().isArray() ? params[4] : new Object[]{params[4]},
                    isCustomed, mergeOrg
            };
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "insertRow", methodParams);
        }else{
            //非权益函数insertRow(Object[])  或者  insertRow(字段编码，Object[])
            boolean isAllArray = true;
            boolean isAllNotArray = true;
            for (Object param : params) {
                if (!(param instanceof Object[])) {
                    isAllArray = false;
                } else {
                    isAllNotArray = false;
                }
            }
            // This path needs a comma in the column string. A single column name such as ("a",
            // [1]) fits no path and ends in the parameter error.
            if (params.length == 2 && (params[0] instanceof String) && params[0].toString().contains(",")
                && (params[1] instanceof Object[])) {
                String colNumbers = params[0].toString();
                // The first element decides the shape: a nested array is read as many rows,
                // otherwise params[1] is one row. Each helper call chains onto saveCommand.
                if (((Object[])params[1])[0] instanceof Object[]) {
                    for (Object param : (Object[])params[1]) {
                        saveCommand = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                "insertRow", new Object[]{outline, datamodelNum, saveCommand, colNumbers, param});
                    }
                }
                else {
                    saveCommand = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                            "insertRow", new Object[]{outline, datamodelNum, saveCommand, colNumbers, params[1]});
                }

            }else if((isAllArray || isAllNotArray)){
                // The implicit column list is AuditTrail followed by every field number from the
                // helper, so row values line up against that order.
                String colNumbers = new StringJoiner(",").add("AuditTrail").add(
                        (CharSequence)InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                "getExtModelAllFieldNumStr", new Object[]{datamodelId})).toString();
                // All-array arguments give one row each: ([x,1],[y,2]) inserts two rows.
                // All-scalar arguments form one row: (x,1). Mixed arguments are rejected. With no
                // arguments both flags stay true, and the all-array loop inserts nothing.
                if (isAllArray) {
                    //每个参数是一行数据
                    for (Object param : params) {
                        saveCommand = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                "insertRow", new Object[]{outline, datamodelNum, saveCommand, colNumbers, param});
                    }
                }
                else {
                    //全部参数组成一行数据
                    saveCommand = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                            "insertRow", new Object[]{outline, datamodelNum, saveCommand, colNumbers, params});
                }

            }else {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
        }
    }

    @KSMethod
    public void save() {
        if (this.saveCommand != null) {
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "save", new Object[]{outline, saveCommand});
            this.saveCommand = null;
        }

        if (!CollectionUtils.isEmpty(this.invSaveCommands)
                || outline.getBuiltin().getArgs().get("paperTemplateNumber") != null) {
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "save", new Object[]{outline, invSaveCommands});
        }

    }

    @KSMethod
    public void batchInsertRows(int count, String colNumbers, Object[] values) {
          // Forwarded unchanged, with no parameter or execute-type checks. The count goes last in
          // the helper's argument array.
          InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                "batchInsertRows", new Object[]{outline, datamodelNum, datamodelId, extGroupId, colNumbers, values, count});
    }


    @KSMethod
    public void delRows(Object[] params) {
        // The execute-type check runs before any argument check, in both branches.
        checkExecuteType("delRows");
        if (groupType == ExtendDimGroupType.EQUITY){
            //delRows(投资单位编码,被投资单位编码,股比类型)
            paramsNotNull(params);
            if (params.length >5){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "delRows", 5);
            } else if (params.length < 3) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "delRows", 3);
            }else if (!(params[0] instanceof String && params[1] instanceof  String && params[2] instanceof String)
                    || (params.length >= 4 && (params[3] == null || (!"true".equalsIgnoreCase(params[3].toString()) && !"false".equalsIgnoreCase(params[3].toString()))))
                    || (params.length == 5 && !(params[4] instanceof String)) ){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            boolean isCustomed = params.length >= 4 ? Boolean.parseBoolean(params[3].toString()) : false;
            String mergeOrg = params.length == 5 ? (String)params[4] : "";
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "delRows", new Object[]{outline, datamodelNum, params[0], params[1], params[2], isCustomed, mergeOrg});
        }else{
            //非权益底稿全数据模型都支持xdmScope
            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            // For non-equity models, null params mean the default empty scope. Otherwise exactly
            // one XDMScopeInfo is accepted.
            if (params != null) {
                if (params.length > 1) {
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "delRows", 1);
                }

                if (!(params[0] instanceof XDMScopeInfo)) {
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                }
                xdmScopeInfo = (XDMScopeInfo)params[0];
            }
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "delRows", new Object[]{outline, datamodelNum, xdmScopeInfo});
        }
    }

    @KSMethod
    public void delRows() {
        // Passes an explicit empty scope, which takes the same path as null params for non-equity
        // models.
        delRows(new Object[]{new XDMScopeInfo()});
    }

    @KSMethod
    public void copy(String tarATCode, String ctxDimStr) {
        // Only non-equity models are supported. The current pending insert command is passed to
        // the helper, and the field is not reassigned here.
        if (groupType == ExtendDimGroupType.EQUITY){
            throw new BizRuleException(
                    ResManager.loadKDString("拓展数据模型的copy函数暂不支持权益类拓展数据模型。", "ScriptMemberExtDimensionNode_27",
                            "fi-bcm-computing", new Object[0]));
        }
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "copy", new Object[]{outline, datamodelNum, tarATCode, ctxDimStr, saveCommand});
    }



    @Override
    public String toString(){
        // Built from getColumns, so for non-equity models it also triggers the thread-cached
        // dimension query.
        return Arrays.toString(this.getColumns());
    }

    private void checkInvestModelMethod(String methodName) {
        if (this.groupType != ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(ResManager.loadKDString("该方法仅适用于权益底稿数据模型。", "ScriptMemberExtDimensionNode_22",
                    "fi-bcm-computing", new Object[0]));
        }
        ScriptBuiltin builtin = (ScriptBuiltin)this.outline.getBuiltin();
        Object executeTypeValue = builtin.getArgs().get("executeType");
        // Compared by identity, so only the enum constant itself stored in the builtin args passes
        // the check.
        if (executeTypeValue != BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(String.format(
                    ResManager.loadKDString("权益底稿模型的%s方法只能定义在执行类型是'仅权益底稿'的业务规则中",
                            "ScriptMemberExtDimensionNode_24", "fi-bcm-computing", new Object[0]),
                    methodName));
        }
    }

    private void checkNormalModelMethod(String methodName) {
        // Used by the non-equity-only functions: getColSum, getColSumSet and XDMScope.
        if (this.groupType == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(
                    ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing", new Object[0]),
                    methodName));
        }
    }

    private void paramsNotNull(Object[] params) {
        // Only null is rejected here. Argument counts are checked by each caller.
        if (params == null) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
    }

    private ScriptMemberExtDimensionNode checkNumAndScope(Object[] params, String methodName) {
        // The count is checked before the shape, so three or more arguments report paramOverLimit.
        // The accepted shapes are (String) and (String, XDMScopeInfo), and the result is the node
        // for that field number.
        if (params.length >2){
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), methodName, 2);
        }
        Object number = params[0];
        if (!((number instanceof String && params.length == 2 && params[1] instanceof XDMScopeInfo) || (number instanceof String && params.length == 1))) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(number);
        if (node == null) {
            throw new BizRuleException(String.format(
                    ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptMemberExtDimensionNode_4", "fi-bcm-computing", new Object[0]),
                    number));
        } else {
            return node;
        }
    }

    private void checkExecuteType(String methodName) {
        // Each rule is tied to one kind of model. Non-equity models are forbidden under
        // EQUITY_ONLY, and equity models are allowed only under it. Example: an equity model with
        // no executeType arg fails the second test.
        Object executeTypeValue = this.outline.getBuiltin().getArgs().get("executeType");
        if (this.groupType != ExtendDimGroupType.EQUITY && executeTypeValue == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(String.format(
                    ResManager.loadKDString("非权益底稿模型的%s方法不能定义在执行类型是'仅权益底稿'的业务规则中", "ScriptMemberExtDimensionNode_29",
                            "fi-bcm-computing", new Object[0]),
                    methodName));
        } else if (this.groupType == ExtendDimGroupType.EQUITY && executeTypeValue != BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(String.format(
                    ResManager.loadKDString("权益底稿模型的%s方法只能定义在执行类型是'仅权益底稿'的业务规则中", "ScriptMemberExtDimensionNode_24",
                            "fi-bcm-computing", new Object[0]),
                    methodName));
        }
    }
}
