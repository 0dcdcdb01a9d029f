/*
 * Stand-in for the OLAP server client's dimension filter: one dimension and the members it keeps.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {

    private String name;
    private final List<Object> values = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getValues() {
        return values;
    }
}
