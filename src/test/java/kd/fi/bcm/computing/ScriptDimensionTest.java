/*
 * Checks the dimension and member objects that rule scripts see, run through RuleRun on the demo
 * data. It covers lookup by code, long number or call, scopes from in, tree checks, navigation and
 * properties. It also covers the change log, aggregation into the OLAP cube and the audit logging
 * of script calls. Most results are read from printed text, and agg results from rule.olap cells
 * after the run. In the Entity tree A sits under both P (id 103) and Q (id 106), B under P and C
 * under Q.
 */
package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;

class ScriptDimensionTest {

    private final RuleRun rule = new RuleRun();

    @Test
    void membersAreReachedByCodeLongNumberAndCall() {
        // A bare code gives A's first occurrence, 103. A long number picks the occurrence, with or
        // without the leading '!'.
        assertEquals("A 103 103 106 B Entity 7",
                rule.run("print(Entity.A, Entity['A'].getId(), Entity['!Root!P!A'].getId(), Entity['Root!Q!A'].getId(),"
                        + " Entity('B'), Entity.number, Entity.members.length)"));
        // An unknown code throws at access. A long number that skips a level fails analysis, and
        // the message shows the dimension-prefixed path.
        assertThrows(UnsupportedOperationException.class, () -> rule.run("Entity.ZZ"));
        ScriptAnalyzeException e = assertThrows(ScriptAnalyzeException.class, () -> rule.run("Entity['!Root!A']"));
        assertTrue(e.getMessage().contains("Entity!Root!A"));
    }

    @Test
    void inBuildsScopesOfTrimmedAndNumericCodes() {
        // Codes are trimmed and the empty one is dropped. Numbers print without trailing zeros:
        // 100.00 gives 100 and 1.50 gives 1.5.
        assertEquals("Account [A1, A2]\n[100, 1.5]",
                rule.run("var item = Account.in('A1', ' A2 ', '').getFilterItems().get(0); print(item.getName(), item.getValues());"
                        + "print(Account.in(100.00, 1.50).getFilterItems().get(0).getValues())"));
    }

    @Test
    void memberPicksTheOccurrenceOfTheScheme() {
        // The scheme picks the occurrence: CS2 gives Q's A (106), and the unknown CS9 falls back
        // to 103. Account gives null for A1 under CS1.
        assertEquals("106 103 103 true", rule.run("print(Entity.member('A', 'CS2').getId(), Entity.member('A', 'CS1').getId(),"
                + " Entity.member('A', 'CS9').getId(), Account.member('A1', 'CS1') == null)"));
    }

    @Test
    void treeChecksOnDimensionAndMember() {
        // isBase needs a leaf, so P fails, and isChild sees only direct children. isHierarchy
        // includes the member itself, even the unknown Z; isChild with an unknown parent throws
        // instead.
        assertEquals("true false true false true false true true false true",
                rule.run("print(Entity.hasMember('A'), Entity.hasMember('Z'), Entity.isBase('A', 'Root'), Entity.isBase('P', 'Root'),"
                        + " Entity.isChild('A', 'P'), Entity.isChild('A', 'Root'), Entity.isDescendant('A', 'Root'), Entity.isHierarchy('P', 'P'),"
                        + " Entity.isHierarchy('Root', 'P'), Entity.isHierarchy('Z', 'Z'))"));
        // Member methods accept a code or a member object. A descendant check is not reflexive,
        // and Q is not in P's hierarchy.
        assertEquals("true true true false true false",
                rule.run("print(Entity.A.isChild('P'), Entity.A.isChild(Entity.Q), Entity.A.isDescendant(Entity.Root), Entity.P.isDescendant('A'),"
                        + " Entity.A.isHierarchy(Entity.A), Entity.Q.isHierarchy('P'))"));
        assertThrows(ScriptAnalyzeException.class, () -> rule.run("Entity.isChild('A', 'Z')"));
    }

    @Test
    void memberNavigation() {
        // A appears once per occurrence. Descendants are listed depth first, and hierarchy starts
        // with the member itself. The dimension root has no parent, and Q's A reports Q.
        assertEquals("[A, B, A, C] [P, Q] [P, A, B, Q, A, C] [Root, P, A, B, Q, A, C] P null [] Q",
                rule.run("print(Entity.Root.base(), Entity.Root.children(), Entity.Root.descendant(), Entity.Root.hierarchy(),"
                        + " Entity.A.parent(), Entity.Entity.parent(), Entity.A.children(), Entity['Root!Q!A'].parent())"));
    }

    @Test
    void withinAndProperties() {
        // A value no member has gives an empty list, and Entity, which has no properties, gives
        // null.
        assertEquals("[A1, A2] [100] [] [AccType:科目类型] null",
                rule.run("print(Account.within('AccType', 'Asset'), Account.within('AccType', 'Liability'), Account.within('AccType', 'X'),"
                        + " Account.properties(), Entity.properties())"));
    }

    @Test
    void entityMemberProperties() {
        // cslNum and the virtual entity differ per occurrence of A: CS1 and P_B versus CS2 and
        // Q_A.
        assertEquals("CNY USD CNY P null CS1 CS2 P_B Q_A",
                rule.run("print(Entity.B.PC == 'CNY' ? 'CNY' : 'x', Entity.B.EC, Entity.A.EC, Entity.A.controlOrg, Entity.B.controlOrg,"
                        + " Entity.A.cslNum, Entity['Root!Q!A'].cslNum, Entity.B.getVirtualEntity(), Entity['Root!Q!A'].getVirtualEntity())"));
        assertEquals("true false true false", rule.run(null, new HashMap<>(),
                "print(Entity.A.IsIC, Entity.C.IsIC, Entity.A.isDependent, Entity.B.isDependent)"));
    }

    @Test
    void parentsAndCommonParent() {
        assertEquals("[Q, P] [Q] [P] P Root Root null",
                rule.run("print(Entity.A.parents(), Entity.A.parents('CS2'), Entity.B.parents('CS1'), Entity.A.commonParent('B'),"
                        + " Entity.A.commonParent(Entity.C), Entity.B.commonParent('Q'), Entity.A.commonParent('Z'))"));
        // An unknown scheme in parents throws a NullPointerException whose message starts with
        // "parents".
        NullPointerException e = assertThrows(NullPointerException.class, () -> rule.run("Entity.A.parents('CS9')"));
        assertTrue(e.getMessage().startsWith("parents"));
    }

    @Test
    void ctLogListsTheChangesUpToADate() {
        // Entry keys read regardless of case. With a date only the entries started by then are
        // left: the one from 2020.
        assertEquals("2 New 2020-01-01 Change 2025-06-30\n[{\"CTCode\":\"New\",\"EndDate\":\"\",\"StartDate\":\"2020-01-01\"}]",
                rule.run("var all = Entity.A.ctLog(); print(all.length, all[0].CTCode, all[0].startDate, all[1]['ctcode'], all[1].EndDate);"
                        + " print(Entity.A.ctLog('2024-06-30'))"));
        // An impossible calendar date is refused instead of rolled over.
        assertThrows(BizRuleException.class, () -> rule.run("Entity.A.ctLog('2024-02-30')"));
    }

    @Test
    void aggRollsUpInsideTheScope() {
        // Only A and B are inside the Entity filter, so TA of C stays empty.
        rule.run("Account.agg(Entity.in('A', 'B'), 'TA')");
        assertEquals(new BigDecimal(150), rule.olap.getCellValue(cell("A", "TA")));
        assertEquals(new BigDecimal(50), rule.olap.getCellValue(cell("B", "TA")));
        assertNull(rule.olap.getCellValue(cell("C", "TA")));
        rule.run("Entity.agg(Account.in('A1'), 'P', 'Q')");
        assertEquals(new BigDecimal(130), rule.olap.getCellValue(cell("P", "A1")));
        assertEquals(new BigDecimal(107), rule.olap.getCellValue(cell("Q", "A1")));
    }

    @Test
    void scriptCallsOnDimensionsAreAudited() {
        List<String> events = new ArrayList<>();
        Logger logger = Logger.getLogger(AuditLogHelper.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                events.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            // Two calls run, but only the dimension's isChild makes an event; the member's
            // parent() adds none. The handler is removed in finally so later tests do not feed
            // this list.
            rule.run("Entity.isChild('A', 'P'); Entity.A.parent()");
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("ScriptDimension[Entity].isChild"));
    }

    /**
     * The cell uses FY2024/M06 to match RuleRun.SCOPE.
     */
    private static Map<String, String> cell(String entity, String account) {
        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", entity);
        cell.put("Account", account);
        cell.put("Year", "FY2024");
        cell.put("Period", "M06");
        return cell;
    }
}
