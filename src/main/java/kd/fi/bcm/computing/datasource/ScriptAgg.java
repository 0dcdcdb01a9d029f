package kd.fi.bcm.computing.datasource;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * Rolls dimension members up in the OLAP cube.
 */
public class ScriptAgg {

    private final OlapConnection olapConnection;

    public ScriptAgg(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    /**
     * Aggregates the named members inside the scope's filter items; a null scope means no filter.
     */
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        olapConnection.aggregate(scopeInfo == null ? Collections.emptyList() : scopeInfo.getFilterItems(),
                Arrays.asList(memberNames));
    }
}
