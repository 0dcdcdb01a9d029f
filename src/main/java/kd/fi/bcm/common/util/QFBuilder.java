/*
 * Gathers QFilter conditions in the order they are added: the constructor adds the first, add
 * appends more and returns the builder for chaining, and toArray gives them to queries.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters that all must hold.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder(String field, String cp, Object value) {
        add(field, cp, value);
    }

    public QFBuilder add(String field, String cp, Object value) {
        filters.add(new QFilter(field, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
