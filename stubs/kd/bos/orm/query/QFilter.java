/*
 * Stand-in for the host platform's ORM query filter: a condition tree that the in-memory store
 * evaluates on each record.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    /**
     * Operators: =, !=, in, like (% and _), &gt;, &lt;, &gt;=, &lt;=, is null, is not null.
     */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the record passes this filter and every filter joined to it.
     */
    public boolean test(DynamicObject record) {
        if (!compare(record.get(property))) {
            return false;
        }
        return ands.stream().allMatch(f -> f.test(record));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    private boolean compare(Object field) {
        if (field instanceof DynamicObject) {
            field = ((DynamicObject) field).get("id");
        }
        switch (cp) {
            case "is null":
                return field == null || field.toString().isEmpty();
            case "is not null":
                return !(field == null || field.toString().isEmpty());
            case "=":
                return same(field, value);
            case "!=":
            case "<>":
                return !same(field, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                for (Object v : values) {
                    if (same(field, v)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return field != null && field.toString().matches(likePattern(value.toString()));
            default:
                if (field == null || value == null) {
                    return false;
                }
                int result = compareValues(field, value);
                return cp.equals(">") ? result > 0 : cp.equals("<") ? result < 0 : cp.equals(">=") ? result >= 0 : result <= 0;
        }
    }

    /**
     * Equality as the ORM sees it: numbers by value, a missing field as false or 0.
     */
    private static boolean same(Object field, Object value) {
        if (field == null) {
            return value == null || Boolean.FALSE.equals(value) || value instanceof Number && ((Number) value).doubleValue() == 0;
        }
        if (value == null) {
            return false;
        }
        if (field instanceof Number && value instanceof Number || field instanceof Date || value instanceof Date) {
            return compareValues(field, value) == 0;
        }
        return Objects.equals(field.toString(), value.toString());
    }

    /**
     * Orders two values as the database does: dates as dates, numbers by value, else as text.
     */
    public static int compareValues(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static String likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }
}
