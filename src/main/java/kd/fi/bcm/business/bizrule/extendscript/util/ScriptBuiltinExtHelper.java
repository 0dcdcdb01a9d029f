package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * Rows of the extended data models (XDM), as the script objects reach them by name.
 * <p>A row is a {@value #ROW_ENTITY} record: "extmodel" (the model's id), one member number per
 * dimension of the model keyed by dimension number, and the field values keyed by field number
 * (numbers as numbers, dates as yyyy-MM-dd text). Equity rows also hold "investorg",
 * "investedorg", "sharetype" and "mergeorg" (empty when none).
 * <p>A row is in the rule's scope when its members equal the scope members of the model's
 * dimensions that the scope names. The isCustomed/isDynamic flags change nothing here: the store
 * is read and written directly.
 */
public class ScriptBuiltinExtHelper {

    public static final String ROW_ENTITY = "bcm_xdmrow";

    private static final String AUDIT_TRAIL = "AuditTrail";

    /**
     * The model's field list entries; each entry's "extfield" is a bcm_structofextend record.
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        return new ArrayList<>(extmodel.getDynamicObjectCollection("entryentity"));
    }

    /**
     * The field numbers of the model, joined by commas in field list order.
     */
    public static String getExtModelAllFieldNumStr(Long datamodelId) {
        return String.join(",", ExtModel.byId(datamodelId).fields.keySet());
    }

    /**
     * The field's values of the rows in scope that pass the filter.
     */
    public static Object[] getColValue(IOutline outline, long fieldId, String fieldNum, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        ExtModel model = ExtModel.of(outline, datamodelNum);
        return queryRows(model, scopeMembers(outline, model), xdmScopeInfo).stream().map(row -> row.get(fieldNum)).toArray();
    }

    /**
     * The field's value in the equity row of that key (null when none); dimMap overrides scope members.
     */
    public static Object getColValue(IOutline outline, long fieldId, String fieldNum, String datamodelNum, String investOrg,
                                     String investedOrg, String shareType, boolean isDynamic, Map<String, String> dimMap, String mergeOrg) {
        ExtModel model = ExtModel.of(outline, datamodelNum);
        Map<String, String> members = scopeMembers(outline, model);
        for (String dim : model.dims) {
            if (dimMap.containsKey(dim)) {
                members.put(dim, dimMap.get(dim));
            }
        }
        DynamicObject row = QueryServiceHelper.queryOne(ROW_ENTITY, fieldNum,
                equityFilter(model, members, investOrg, investedOrg, shareType, mergeOrg).toArray());
        return row == null ? null : row.get(fieldNum);
    }

    /**
     * The sum of the field's values of the rows in scope that pass the filter.
     */
    public static BigDecimal getColSum(IOutline outline, String fieldNum, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : getColValue(outline, 0L, fieldNum, datamodelNum, xdmScopeInfo)) {
            if (value != null) {
                sum = sum.add(new BigDecimal(value.toString()));
            }
        }
        return sum;
    }

    /**
     * The field's sums keyed by the rows' members of the model's dimensions that the scope does not
     * name, in dimension sequence, joined by "|" (e.g. "EntityInput").
     */
    public static ScriptObject getColSumSet(IOutline outline, String fieldNum, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        ExtModel model = ExtModel.of(outline, datamodelNum);
        Map<String, String> members = scopeMembers(outline, model);
        List<String> others = model.dims.stream().filter(dim -> !members.containsKey(dim)).collect(Collectors.toList());
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : queryRows(model, members, xdmScopeInfo)) {
            String key = others.stream().map(row::getString).collect(Collectors.joining("|"));
            Object value = row.get(fieldNum);
            sums.merge(key, value == null ? BigDecimal.ZERO : new BigDecimal(value.toString()), BigDecimal::add);
        }
        return new ColSumSet(sums);
    }

    /**
     * Sets the field on the rows in scope that pass the filter, and saves them.
     */
    public static void setColValue(IOutline outline, Map<String, ?> extDimensionNodeMap, String datamodelNum, Object value,
                                   String fieldNum, XDMScopeInfo xdmScopeInfo) {
        checkField(extDimensionNodeMap, fieldNum, datamodelNum);
        ExtModel model = ExtModel.of(outline, datamodelNum);
        List<DynamicObject> rows = queryRows(model, scopeMembers(outline, model), xdmScopeInfo);
        rows.forEach(row -> row.set(fieldNum, stored(model.fields.get(fieldNum), value)));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Sets the field on the equity rows of that key in scope, and saves them.
     */
    public static void setColValue(IOutline outline, Map<String, ?> extDimensionNodeMap, String datamodelNum, Object value,
                                   String fieldNum, String investOrg, String investedOrg, String shareType,
                                   boolean isCustomed, String mergeOrg) {
        checkField(extDimensionNodeMap, fieldNum, datamodelNum);
        ExtModel model = ExtModel.of(outline, datamodelNum);
        DynamicObject[] rows = BusinessDataServiceHelper.load(ROW_ENTITY, fieldNum,
                equityFilter(model, scopeMembers(outline, model), investOrg, investedOrg, shareType, mergeOrg).toArray(), null);
        Arrays.stream(rows).forEach(row -> row.set(fieldNum, stored(model.fields.get(fieldNum), value)));
        SaveServiceHelper.save(rows);
    }

    /**
     * Adds one row to the pending command (a new one when null) and returns it: the values fill the
     * columns in order (missing trailing values stay empty), the scope fills the other dimensions.
     */
    public static XdmSaveCommand insertRow(IOutline outline, String datamodelNum, XdmSaveCommand saveCommand,
                                           String colNumbers, Object[] values) {
        XdmSaveCommand command = saveCommand == null ? new XdmSaveCommand() : saveCommand;
        command.rows.add(newRow(outline, ExtModel.of(outline, datamodelNum), colNumbers.split(","), values));
        return command;
    }

    /**
     * Adds a pending equity command: the fields (comma list) of the row of that key take the values.
     */
    public static void insertRow(IOutline outline, String datamodelNum, List<Object> invSaveCommands, String investOrg,
                                 String investedOrg, String shareType, String fieldNums, Object[] values,
                                 boolean isCustomed, String mergeOrg) {
        Map<String, Object> fieldValues = new LinkedHashMap<>();
        String[] fields = fieldNums.split(",");
        for (int i = 0; i < fields.length && i < values.length; i++) {
            fieldValues.put(fields[i].trim(), values[i]);
        }
        invSaveCommands.add(new EquityCommand(datamodelNum, investOrg, investedOrg, shareType, mergeOrg, fieldValues));
    }

    /**
     * Writes the pending rows.
     */
    public static void save(IOutline outline, XdmSaveCommand saveCommand) {
        SaveServiceHelper.save(saveCommand.rows.toArray(new DynamicObject[0]));
    }

    /**
     * Writes the pending equity commands into the row of their key in scope (a new row when none)
     * and empties the list.
     */
    public static void save(IOutline outline, List<Object> invSaveCommands) {
        for (Object item : invSaveCommands) {
            EquityCommand command = (EquityCommand) item;
            ExtModel model = ExtModel.of(outline, command.datamodelNum);
            Map<String, String> members = scopeMembers(outline, model);
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(ROW_ENTITY, "id",
                    equityFilter(model, members, command.investOrg, command.investedOrg, command.shareType, command.mergeOrg).toArray());
            if (row == null) {
                row = newRow(outline, model, new String[0], new Object[0]);
                row.set("investorg", command.investOrg);
                row.set("investedorg", command.investedOrg);
                row.set("sharetype", command.shareType);
                row.set("mergeorg", command.mergeOrg);
            }
            for (Map.Entry<String, Object> value : command.values.entrySet()) {
                row.set(value.getKey(), stored(model.fields.get(value.getKey()), value.getValue()));
            }
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        invSaveCommands.clear();
    }

    /**
     * Writes the first count rows of values at once; values holds one array per row, its values
     * filling the columns in order, the scope filling the other dimensions.
     */
    public static void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId,
                                       String colNumbers, Object[] values, int count) {
        ExtModel model = ExtModel.byId(datamodelId);
        DynamicObject[] rows = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            rows[i] = newRow(outline, model, colNumbers.split(","), (Object[]) values[i]);
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Deletes the rows in scope that pass the filter.
     */
    public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        ExtModel model = ExtModel.of(outline, datamodelNum);
        List<Object> ids = queryRows(model, scopeMembers(outline, model), xdmScopeInfo).stream()
                .map(row -> row.get("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete(ROW_ENTITY, new QFilter("id", "in", ids).toArray());
    }

    /**
     * Deletes the equity rows of that key in scope.
     */
    public static void delRows(IOutline outline, String datamodelNum, String investOrg, String investedOrg, String shareType,
                               boolean isCustomed, String mergeOrg) {
        ExtModel model = ExtModel.of(outline, datamodelNum);
        DeleteServiceHelper.delete(ROW_ENTITY,
                equityFilter(model, scopeMembers(outline, model), investOrg, investedOrg, shareType, mergeOrg).toArray());
    }

    /**
     * Copies at once the rows of the source members into the scope's members under the target
     * AuditTrail member. The source members are the scope's, overridden by the context
     * ("Year@FY2023,Entity@B", or dim.member, short dimension numbers allowed) for the model's
     * dimensions. Pending rows of insertRow are not part of the source.
     */
    public static void copy(IOutline outline, String datamodelNum, String tarATCode, String ctxDimStr, XdmSaveCommand saveCommand) {
        ExtModel model = ExtModel.of(outline, datamodelNum);
        Map<String, String> target = scopeMembers(outline, model);
        Map<String, String> source = new LinkedHashMap<>(target);
        if (StringUtils.isNotEmpty(ctxDimStr)) {
            Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
            for (String item : ctxDimStr.split(",")) {
                String[] split = item.trim().split("[@.]", 2);
                String dim = shortNums.getOrDefault(split[0], split[0]);
                if (model.dims.contains(dim)) {
                    source.put(dim, split[1]);
                }
            }
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : queryRows(model, source, new XDMScopeInfo())) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ROW_ENTITY);
            row.getValues().forEach(copy::set);
            copy.set("id", 0L);
            target.forEach(copy::set);
            copy.set(AUDIT_TRAIL, tarATCode);
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    private static void checkField(Map<String, ?> extDimensionNodeMap, String fieldNum, String datamodelNum) {
        if (!extDimensionNodeMap.containsKey(fieldNum)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段“%1$s”不属于拓展数据模型“%2$s”。",
                    "ScriptMemberExtDimensionNode_1", "fi-bcm-computing"), fieldNum, datamodelNum));
        }
    }

    /**
     * The rule's scope members of the model's dimensions that the scope names.
     */
    private static Map<String, String> scopeMembers(IOutline outline, ExtModel model) {
        Map<String, String> members = new LinkedHashMap<>();
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        for (String dim : model.dims) {
            if (scopeItems != null && scopeItems.containsKey(dim)) {
                members.put(dim, scopeItems.get(dim).p2);
            }
        }
        return members;
    }

    private static QFilter rowFilter(ExtModel model, Map<String, String> members) {
        QFilter filter = new QFilter("extmodel", "=", model.id);
        members.forEach((dim, member) -> filter.and(new QFilter(dim, "=", member)));
        return filter;
    }

    private static QFilter equityFilter(ExtModel model, Map<String, String> members, String investOrg, String investedOrg,
                                        String shareType, String mergeOrg) {
        return rowFilter(model, members).and(new QFilter("investorg", "=", investOrg))
                .and(new QFilter("investedorg", "=", investedOrg)).and(new QFilter("sharetype", "=", shareType))
                .and(StringUtils.isEmpty(mergeOrg) ? new QFilter("mergeorg", "is null", null) : new QFilter("mergeorg", "=", mergeOrg));
    }

    /**
     * The rows of those members that pass every item of the scope; a like item passes on any of its values.
     */
    private static List<DynamicObject> queryRows(ExtModel model, Map<String, String> members, XDMScopeInfo xdmScopeInfo) {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(ROW_ENTITY, "*", rowFilter(model, members).toArray(), "id")));
        for (DimensionFilterItem item : xdmScopeInfo.getFilterItems()) {
            String condition = ((XDMDimensionFilterItem) item).getCondition();
            List<Object> values = item.getValues().stream().map(v -> "like".equals(condition) ? v : typed(model.fields.get(item.getName()), v))
                    .collect(Collectors.toList());
            List<QFilter> filters = new ArrayList<>();
            if ("like".equals(condition)) {
                values.forEach(v -> filters.add(new QFilter(item.getName(), "like", v)));
            } else {
                filters.add(new QFilter(item.getName(), condition, "in".equals(condition) ? values : values.isEmpty() ? null : values.get(0)));
            }
            rows.removeIf(row -> filters.stream().noneMatch(filter -> filter.test(row)));
        }
        return rows;
    }

    /**
     * A filter value as the field compares it: a number field's as a number, a date field's as a date.
     */
    private static Object typed(String fieldmapped, Object value) {
        if (fieldmapped != null && fieldmapped.contains("numberext") && !(value instanceof Number)) {
            return new BigDecimal(value.toString());
        }
        if (fieldmapped != null && fieldmapped.contains("dateext") && !(value instanceof Date)) {
            return DateTimeUtils.trans2DateFilter4BizRule(value.toString());
        }
        return value;
    }

    /**
     * A value as a row holds it: a number field's as a number, any other as text.
     */
    private static Object stored(String fieldmapped, Object value) {
        if (value == null) {
            return null;
        }
        return fieldmapped != null && fieldmapped.contains("numberext") ? new BigDecimal(value.toString()) : value.toString();
    }

    private static DynamicObject newRow(IOutline outline, ExtModel model, String[] columns, Object[] values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ROW_ENTITY);
        row.set("extmodel", model.id);
        scopeMembers(outline, model).forEach(row::set);
        for (int i = 0; i < columns.length && i < values.length; i++) {
            String column = columns[i].trim();
            row.set(column, stored(model.fields.get(column), values[i]));
        }
        return row;
    }

    /**
     * Rows that insertRow collected and save() writes.
     */
    public static class XdmSaveCommand {

        private final List<DynamicObject> rows = new ArrayList<>();
    }

    /**
     * A pending write of field values into the equity row of one key.
     */
    private static final class EquityCommand {

        private final String datamodelNum;
        private final String investOrg;
        private final String investedOrg;
        private final String shareType;
        private final String mergeOrg;
        private final Map<String, Object> values;

        private EquityCommand(String datamodelNum, String investOrg, String investedOrg, String shareType, String mergeOrg,
                              Map<String, Object> values) {
            this.datamodelNum = datamodelNum;
            this.investOrg = investOrg;
            this.investedOrg = investedOrg;
            this.shareType = shareType;
            this.mergeOrg = mergeOrg;
            this.values = values;
        }
    }

    /**
     * Sums by key, as getColSumSet gives them; a key without rows gives 0.
     */
    public static class ColSumSet implements ScriptObject {

        private final Map<String, BigDecimal> sums;

        public ColSumSet(Map<String, BigDecimal> sums) {
            this.sums = sums;
        }

        @Override
        public Object __getUndefinedProperty(String key) {
            return sums.getOrDefault(key, BigDecimal.ZERO);
        }

        @Override
        public String toString() {
            return sums.toString();
        }
    }

    /**
     * One extended data model: its id, dimension numbers in sequence, and fields (number to fieldmapped).
     */
    private static final class ExtModel {

        private final long id;
        private final List<String> dims = new ArrayList<>();
        private final Map<String, String> fields = new LinkedHashMap<>();

        private ExtModel(DynamicObject record) {
            id = record.getLong("id");
            for (DynamicObject dim : QueryServiceHelper.query("bcm_extmodeldim", "dimension.number",
                    new QFilter("extmodelid", "=", id).toArray(), "sequence")) {
                dims.add(dim.getString("dimension.number"));
            }
            for (DynamicObject entry : getExtNodeListById(record)) {
                fields.put(entry.getString("extfield.number"), entry.getString("extfield.fieldmapped"));
            }
        }

        private static ExtModel of(IOutline outline, String datamodelNum) {
            QFilter filter = new QFilter("model", "=", MemberReader.findModelIdByNum(outline.getModelNum()))
                    .and(new QFilter("number", "=", datamodelNum));
            return new ExtModel(BusinessDataServiceHelper.loadSingleFromCache("bcm_extendsmodel", "id,number", filter.toArray()));
        }

        private static ExtModel byId(long datamodelId) {
            return new ExtModel(BusinessDataServiceHelper.loadSingleFromCache(datamodelId, "bcm_extendsmodel"));
        }
    }
}
