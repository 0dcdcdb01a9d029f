/*
 * Runs scripts through RuleRun on the demo data to check how organisation versions change the
 * answers of Entity and InternalCompany. The default scope is FY2024/M06. The FY2023 scope, or the
 * 'Y.FY2023;P.M03' dimension argument, moves a check to a time when B still belongs and A is still
 * under Q. versionsOn sets the model's isorgversion flag, which the InternalCompany and IsIC tests
 * need. The Entity valid* methods give versioned answers even without that flag.
 */
package kd.fi.bcm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.fi.bcm.computing.RuleRun;

/**
 * Organisation versions and cancelled merges through the start: B is disposed on 2024-04-01, A is
 * not merged under Q in Actual/FY2024/M06.
 */
class OrgVersionTest {

    /**
     * In this earlier period P's valid children are both A and B.
     */
    private static final String FY2023 = "Entity=A,Scenario=Actual,Year=FY2023,Period=M03";

    private static RuleRun versionsOn() {
        RuleRun run = new RuleRun();
        // The RuleRun constructor reloads the store, so the flag must be set after construction.
        // It lasts only for that run's copy.
        MemoryStore.rows("bcm_model").get(0).set("isorgversion", true);
        return run;
    }

    @Test
    void entityValidListsKeepEffectiveMergedMembers() {
        String out = new RuleRun().run("print(Entity.P.validChildren(), Entity.Q.validChildren(), Entity.Q.validBase(), Entity.Entity.validChildren());"
                + "var d = Entity.Root.validDescendant(), n = [];"
                + "for (var i = 0; i < d.length; i++) n.push(String(d[i].getNumber()));"
                + "print(n.sort().join(','));");
        // Q keeps only C because A's merge under Q is cancelled, and B is disposed. The sorted
        // descendants list A once: A remains only under P.
        assertEquals("[A] [C] [C] [Root]\nA,C,P,Q", out);
        assertEquals("[A, B]", new RuleRun().run(FY2023, new HashMap<>(), "print(Entity.P.validChildren());"));
    }

    @Test
    void entityIsValidChecksAndOtherDimensions() {
        RuleRun run = new RuleRun();
        // isValidChild('A','Q') is false through the cancelled merge, and isValidBase('B','P') is
        // false because B is disposed.
        assertEquals("false true false true",
                run.run("print(Entity.isValidChild('A', 'Q'), Entity.isValidBase('A', 'P'), Entity.isValidBase('B', 'P'), Entity.isValidDescendant('A', 'Root'));"));
        // The valid checks exist for Entity only. The Account call fails with a message naming the
        // Account dimension.
        RuntimeException e = assertThrows(RuntimeException.class, () -> run.run("Account.isValidChild('A1', 'TA');"));
        assertTrue(e.getMessage().contains("Account维度"), e.getMessage());
    }

    @Test
    void internalCompanyMembersInOpenVersion() {
        String dim = "'Y.FY2023;P.M03'";
        String out = versionsOn().run("var E = InternalCompany.ICEntity, B = InternalCompany.B;"
                + "print(E.base(), E.children(), E.descendant(), E.hierarchy(), B.parent());"
                + "print(E.base(" + dim + "), E.children(" + dim + "), E.descendant(" + dim + "), E.hierarchy(" + dim + "), B.parent(" + dim + "));");
        // Without the argument B is left out of ICEntity's members. With FY2023/M03 it returns,
        // while B.parent() answers ICEntity both times.
        assertEquals("[A] [A] [A] [ICEntity, A] ICEntity\n[A, B] [A, B] [A, B] [ICEntity, A, B] ICEntity", out);
    }

    @Test
    void internalCompanyChecksInOpenVersion() {
        String dim = "'Y.FY2023;P.M03'";
        String out = versionsOn().run("var I = InternalCompany, B = I.B;"
                + "print(I.isChild('B', 'ICEntity'), I.isBase('B', 'ICEntity'), I.isDescendant('B', 'InternalCompany'), I.isHierarchy('B', 'ICEntity'), I.isChild('A', 'ICEntity'));"
                + "print(I.isChild('B', 'ICEntity', " + dim + "), I.isBase('B', 'ICEntity', " + dim + "), I.isDescendant('B', 'InternalCompany', " + dim + "), I.isHierarchy('B', 'ICEntity', " + dim + "));"
                + "print(B.isChild('ICEntity'), B.isDescendant('ICEntity'), B.isHierarchy('ICEntity'));"
                + "print(B.isChild('ICEntity', " + dim + "), B.isBase('ICEntity', " + dim + "), B.isDescendant('ICEntity', " + dim + "), B.isHierarchy('ICEntity', " + dim + "));");
        // Line by line: the dimension checks on B fail today while A is still a child; with the
        // FY2023 argument they pass. B's own checks follow the same pattern.
        assertEquals("false false false false true\ntrue true true true\nfalse false false\ntrue true true true", out);
    }

    @Test
    void versionsOffAnswerThePlainTree() {
        // Without versionsOn even the FY2024/M06 argument gives the plain tree, and B still counts
        // as IsIC.
        String out = new RuleRun().run("var E = InternalCompany.ICEntity;"
                + "print(E.children(), E.base('Y.FY2024;P.M06'), InternalCompany.isChild('B', 'ICEntity'), InternalCompany.isHierarchy('B', 'ICEntity'), InternalCompany.B.parent(), Entity.B.IsIC);");
        assertEquals("[A, B] [A, B] true true ICEntity true", out);
    }

    @Test
    void isICInScopeOnlyForEffectiveInternalOrgs() {
        RuleRun run = versionsOn();
        // With versions on only A is IsIC in FY2024. B turns back to true in the FY2023 scope, and
        // C stays false.
        assertEquals("true false false", run.run("print(Entity.A.IsIC, Entity.B.IsIC, Entity.C.IsIC);"));
        assertEquals("true", run.run(FY2023, new HashMap<>(), "print(Entity.B.IsIC);"));
    }
}
