/*
 * Drives the XDM script object through RuleRun on the demo data. It checks printed results, error
 * texts and the bcm_xdmrow rows left in MemoryStore. Lease, model 1020, is read and changed
 * through XDMScope filters built from ext-field objects such as Amount and Contract. Equity, model
 * 1021, is addressed by positional keys such as 'A', 'B', 'Common', an optional year and a merge
 * org, and only when executeType is EQUITY_ONLY. JUnit makes a new instance per test, so each test
 * gets its own RuleRun and a fresh copy of the data file.
 */
package kd.fi.bcm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.RuleRun;

/**
 * Extended data models through the start: the Lease model (ordinary) and the Equity model.
 */
class XdmTest {

    private static final long LEASE = 1020L;
    private static final long EQUITY = 1021L;
    /**
     * Run arguments that unlock the Equity methods; the other tests pass an empty map.
     */
    private static final Map<String, Object> EQUITY_ONLY = Map.of("executeType", BizRuleExecuteTypeEnum.EQUITY_ONLY);

    private final RuleRun run = new RuleRun();

    /** The model's rows in the store by id, each as its fields' values joined by "/". */
    private static List<String> rows(long model, String... fields) {
        // Rows are sorted by id, so seeded rows come first in file order and then inserted ones.
        // The expected lists show unset values as "null".
        return MemoryStore.rows("bcm_xdmrow").stream().filter(row -> row.getLong("extmodel") == model)
                .sorted(Comparator.comparingLong(row -> row.getLong("id")))
                .map(row -> Arrays.stream(fields).map(row::getString).collect(Collectors.joining("/")))
                .collect(Collectors.toList());
    }

    private String error(Map<String, Object> args, String script) {
        // The script runs in the default FY2024/M06 scope for entity A. The message is returned,
        // and the test fails if nothing is thrown.
        return assertThrows(RuntimeException.class, () -> run.run(RuleRun.SCOPE, args, script)).getMessage();
    }

    @Test
    void modelObjectAndItsErrors() {
        // Printing a model prints its columns: dimension columns first, then its ext fields.
        assertEquals("[Entity, Year, Period, AuditTrail, Contract, Amount, SignDate]\n"
                        + "[Entity, Year, Period, AuditTrail, Contract, Amount, SignDate]\n[Ratio, Method]",
                run.run("print(XDM.Lease.getColumns()); print(XDM.Lease); print(XDM.Equity.getColumns());"));
        assertEquals("Nope不是有效的拓展数据模型编码。", error(Map.of(), "XDM.Nope"));
        assertEquals("字段“Nope”不属于拓展数据模型“Lease”。", error(Map.of(), "XDM.Lease.Nope"));
    }

    @Test
    void extFieldFiltersPickRows() {
        // The in-scope Lease rows are C-001 (Amount 100, EntityInput), C-002 (50, EntityInput) and
        // X-003 (20, ManualAdj, no SignDate). Several XDMScope conditions are ANDed, and several
        // values of one like or in are ORed. Amount.in(100, '20.0') matches X-003 by number, not
        // by text. The unpadded date '2024-3-1' still matches a row.
        assertEquals("[C-001]\n[C-002]\n[C-002]\n[X-003]\n[C-001, X-003]\n[C-002, X-003]\n[C-001, X-003]\n[C-001, C-002]\n[X-003]",
                run.run("var m = XDM.Lease;\n"
                        + "function c(s) { print(m.getColValue('Contract', s)); }\n"
                        + "c(m.XDMScope(Amount.greaterThan(60)));\n"
                        + "c(m.XDMScope(Amount.lessThan(60), SignDate.isNotEmpty()));\n"
                        + "c(m.XDMScope(SignDate.greaterThan('2024-04-01')));\n"
                        + "c(m.XDMScope(SignDate.isEmpty()));\n"
                        + "c(m.XDMScope(Contract.like('%1', 'X%')));\n"
                        + "c(m.XDMScope(Contract.in('C-002', 'X-003')));\n"
                        + "c(m.XDMScope(Amount.in(100, '20.0')));\n"
                        + "c(m.XDMScope(SignDate.in('2024-3-1', '2024-05-20')));\n"
                        + "c(m.XDMScope(AuditTrail.in('ManualAdj')));"));
    }

    @Test
    void filtersOnTextFieldOrPlainDimensionAreRefused() {
        // Comparison filters are refused on text fields and on dimensions without ext fields. like
        // on Entity fails in the script engine, which has no such function.
        assertEquals("Contract字段不可用来比较", error(Map.of(), "Contract.greaterThan('a')"));
        assertEquals("非拓展维度不存在greaterThan方法。", error(Map.of(), "Entity.greaterThan('a')"));
        assertEquals("非拓展维度不存在lessThan方法。", error(Map.of(), "Entity.lessThan('a')"));
        assertEquals("Cannot find function like in object Entity.", error(Map.of(), "Entity.like('a')"));
        assertEquals("非拓展维度不存在isEmpty方法。", error(Map.of(), "Entity.isEmpty()"));
        assertEquals("非拓展维度不存在isNotEmpty方法。", error(Map.of(), "Entity.isNotEmpty()"));
    }

    @Test
    void extFieldProps() {
        // Property values come from the ext field records in the demo data.
        assertEquals("1 true true avg false 0", run.run("var m = XDM.Lease;\n"
                + "print(m.Amount.grouptype, m.Amount.isCon, m.Amount.isElim, m.Amount.exchangeRate, m.SignDate.isCon, m.SignDate.exchangeRate);"));
    }

    @Test
    void readsColumnsInScope() {
        // Without a scope every in-scope row counts: 100 + 50 + 20 = 170. The sum set groups by
        // AuditTrail (EntityInput 100 + 50 = 150, ManualAdj 20), and an unknown key reads 0.
        assertEquals("[C-001, C-002, X-003]\n170\n{EntityInput=150, ManualAdj=20} 150 0\n[100]",
                run.run("var m = XDM.Lease;\n"
                        + "print(m.getColValue('Contract'));\n"
                        + "print(m.getColSum('Amount', m.XDMScope()));\n"
                        + "var set = m.getColSumSet('Amount'); print(set, set.EntityInput, set['Nope']);\n"
                        + "print(m.getColValue('Amount', m.XDMScope(Contract.in('C-001'))));"));
        // A filter must name a column of this model: Ratio belongs to Equity, and Scenario is not
        // among Lease's dimensions.
        assertEquals("“Ratio”不是拓展数据模型“Lease”的字段或维度。", error(Map.of(), "XDM.Lease.XDMScope(Ratio.in('1'))"));
        assertEquals("“Scenario”不是拓展数据模型“Lease”的字段或维度。", error(Map.of(), "XDM.Lease.XDMScope(Scenario.in('Actual'))"));
    }

    @Test
    void setColValueWritesMatchingRows() {
        // The first call changes C-002 only. The second, with no scope, dates every in-scope row,
        // while C-004 and C-005 outside the scope keep their dates.
        run.run("XDM.Lease.setColValue(5.5, 'Amount', XDM.Lease.XDMScope(Contract.in('C-002')));\n"
                + "XDM.Lease.setColValue('2024-12-31', 'SignDate');");
        assertEquals(List.of("C-001/100/2024-12-31", "C-002/5.5/2024-12-31", "X-003/20/2024-12-31", "C-004/7/2024-01-15",
                "C-005/30/2023-02-01"), rows(LEASE, "Contract", "Amount", "SignDate"));
    }

    @Test
    void insertRowInEachFormThenSave() {
        // The forms are plain values, then several arrays, one per row, in column order. After
        // that come a column list with one array, and a column list with an array of rows. Values
        // left out stay empty. The count stays 3 because new rows are not read back before save.
        assertEquals("3", run.run("var m = XDM.Lease;\n"
                + "m.insertRow('ManualAdj', 'N-1', 1.5, '2024-06-01');\n"
                + "m.insertRow(['ManualAdj', 'N-2', 2.5], ['EntityInput', 'N-3']);\n"
                + "m.insertRow('Contract,AuditTrail', ['N-4', 'ManualAdj']);\n"
                + "m.insertRow('AuditTrail,Contract', [['ManualAdj', 'N-5'], ['ManualAdj', 'N-6']]);\n"
                + "print(m.getColValue('Contract').length); m.save();"));
        // Indexes 5 to 10 are the six new rows after the five seeded ones. Entity, Year and Period
        // are filled from the scope.
        assertEquals(List.of("A/FY2024/M06/ManualAdj/N-1/1.5/2024-06-01", "A/FY2024/M06/ManualAdj/N-2/2.5/null",
                        "A/FY2024/M06/EntityInput/N-3/null/null", "A/FY2024/M06/ManualAdj/N-4/null/null",
                        "A/FY2024/M06/ManualAdj/N-5/null/null", "A/FY2024/M06/ManualAdj/N-6/null/null"),
                rows(LEASE, "Entity", "Year", "Period", "AuditTrail", "Contract", "Amount", "SignDate").subList(5, 11));
    }

    @Test
    void batchInsertRowsWritesCountRows() {
        // Only the first count (2) of the three given rows are written, without a save call. That
        // gives 5 + 2 = 7 rows.
        run.run("XDM.Lease.batchInsertRows(2, 'AuditTrail,Contract,Amount', [['ManualAdj', 'B-1', 1.5], ['ManualAdj', 'B-2', 2.5], ['ManualAdj', 'B-3', 3]]);");
        assertEquals(List.of("A/M06/ManualAdj/B-1/1.5", "A/M06/ManualAdj/B-2/2.5"),
                rows(LEASE, "Entity", "Period", "AuditTrail", "Contract", "Amount").subList(5, 7));
        assertEquals(7, rows(LEASE, "id").size());
    }

    @Test
    void delRowsDeletesMatchingRows() {
        // Only C-001 and C-002 match in scope; C-004 and C-005 sit outside it. The call without a
        // scope then removes the remaining in-scope row, X-003.
        run.run("XDM.Lease.delRows(XDM.Lease.XDMScope(Contract.like('C%')));");
        assertEquals(List.of("X-003", "C-004", "C-005"), rows(LEASE, "Contract"));
        run.run("XDM.Lease.delRows();");
        assertEquals(List.of("C-004", "C-005"), rows(LEASE, "Contract"));
    }

    @Test
    void copyCopiesSourceRowsToTargetAuditTrail() {
        // The FY2023 row C-005 stays in place, and a copy appears in the run's year with
        // AuditTrail ManualAdj.
        run.run("XDM.Lease.copy('ManualAdj', 'Y@FY2023');");
        assertEquals(List.of("A/FY2023/EntityInput/C-005/30", "A/FY2024/ManualAdj/C-005/30"),
                rows(LEASE, "Entity", "Year", "AuditTrail", "Contract", "Amount").subList(4, 6));
    }

    @Test
    void equityModelReadsByKey() {
        // The year may be written 'Year@FY2023' or 'Y.FY2023', and an empty text means the run's
        // year. The seventh argument picks a merge org. A key without a row gives null.
        assertEquals("0.6 0.5 0.5 0.6 成本法 null null", run.run(RuleRun.SCOPE, EQUITY_ONLY, "var q = XDM.Equity;\n"
                + "print(q.getColValue('Ratio', 'A', 'B', 'Common'), q.getColValue('Ratio', 'A', 'B', 'Common', 'Year@FY2023'),\n"
                + "  q.getColValue('Ratio', 'A', 'B', 'Common', 'Y.FY2023', true), q.getColValue('Ratio', 'A', 'B', 'Common', false),\n"
                + "  q.getColValue('Method', 'A', 'B', 'Common', '', false, 'P'), q.getColValue('Ratio', 'A', 'C', 'Common'),\n"
                + "  q.getColValue('Ratio', 'A', 'B', 'Common', 'Y@FY2023', false, 'P'));"));
    }

    @Test
    void equityModelWritesByKey() {
        // 0.7 and 0.65 update the existing rows without and with merge org P. insertRow on an
        // existing key fills Method instead of adding a row. The C row inserted and saved is then
        // updated to 0.35.
        run.run(RuleRun.SCOPE, EQUITY_ONLY, "var q = XDM.Equity;\n"
                + "q.setColValue(0.7, 'Ratio', 'A', 'B', 'Common');\n"
                + "q.setColValue(0.65, 'Ratio', 'A', 'B', 'Common', false, 'P');\n"
                + "q.insertRow('A', 'C', 'Common', 'Ratio,Method', [0.3, '成本法']);\n"
                + "q.insertRow('A', 'B', 'Common', 'Method', '成本法');\n"
                + "q.save(); q.setColValue(0.35, 'Ratio', 'A', 'C', 'Common'); q.save();");
        assertEquals(List.of("FY2024/B/null/0.7/成本法", "FY2023/B/null/0.5/权益法", "FY2024/B/P/0.65/成本法", "FY2024/C//0.35/成本法"),
                rows(EQUITY, "Year", "investedorg", "mergeorg", "Ratio", "Method"));
        // The default delRows hits only the run's year without merge org. FY2023 and the P row
        // survive.
        run.run(RuleRun.SCOPE, EQUITY_ONLY, "XDM.Equity.delRows('A', 'B', 'Common'); XDM.Equity.delRows('A', 'C', 'Common', 'true', '');");
        assertEquals(List.of("FY2023/B/null", "FY2024/B/P"), rows(EQUITY, "Year", "investedorg", "mergeorg"));
    }

    @Test
    void equityModelErrors() {
        // Each Equity method needs EQUITY_ONLY. Argument counts are bounded at 7 for getColValue
        // and 5 for setColValue, an argument of the wrong type is refused, and copy is refused for
        // Equity.
        assertEquals("权益底稿模型的getColValue方法只能定义在执行类型是'仅权益底稿'的业务规则中",
                error(Map.of(), "XDM.Equity.getColValue('Ratio', 'A', 'B', 'Common')"));
        assertEquals("权益底稿模型的insertRow方法只能定义在执行类型是'仅权益底稿'的业务规则中",
                error(Map.of(), "XDM.Equity.insertRow('A', 'B', 'Common', 'Ratio', 1)"));
        assertEquals("getColValue函数的参数个数不能多于7个。",
                error(EQUITY_ONLY, "XDM.Equity.getColValue('Ratio', 'A', 'B', 'C', '', false, 'P', 'X')"));
        assertEquals("setColValue函数的参数个数不能少于5个。", error(EQUITY_ONLY, "XDM.Equity.setColValue(1, 'Ratio', 'A', 'B')"));
        assertEquals("函数参数错误，请检查参数个数与类型。", error(EQUITY_ONLY, "XDM.Equity.delRows('A', 'B', 1)"));
        assertEquals("函数参数错误，请检查参数个数与类型。", error(EQUITY_ONLY, "XDM.Equity.insertRow('A', 'B', 'Common', 'Ratio', 1, 'yes', 'P')"));
        assertEquals("函数参数错误，请检查参数个数与类型。", error(EQUITY_ONLY, "XDM.Equity.setColValue(1, 'Ratio', 'A', 'B', 'Common', 'yes', 'P')"));
        assertEquals("字段“Nope”不属于拓展数据模型“Equity”。", error(EQUITY_ONLY, "XDM.Equity.setColValue(1, 'Nope', 'A', 'B', 'C')"));
        assertEquals("拓展数据模型的copy函数暂不支持权益类拓展数据模型。", error(EQUITY_ONLY, "XDM.Equity.copy('ManualAdj', '')"));
    }
}
