/* Stand-in for the host platform (not the real one): a filter on records, evaluated in memory. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** This filter and the ones joined to it with and(...). */
    public List<QFilter> chain() {
        List<QFilter> all = new ArrayList<>();
        all.add(this);
        for (QFilter f : ands) {
            all.addAll(f.chain());
        }
        return all;
    }

    public boolean test(DynamicObject obj) {
        for (QFilter f : chain()) {
            if (!f.matchesOwn(obj)) {
                return false;
            }
        }
        return true;
    }

    /** Only this filter's own condition; through an entry it is enough that one row matches. */
    public boolean matchesOwn(Object obj) {
        return matches(obj, property.split("\\."), 0);
    }

    private boolean matches(Object cur, String[] path, int i) {
        if (cur instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) cur).stream().anyMatch(row -> matches(row, path, i));
        }
        if (i == path.length) {
            return compare(cur);
        }
        return matches(cur instanceof DynamicObject ? ((DynamicObject) cur).get(path[i]) : null, path, i + 1);
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            // Only =, != and in are evaluated in this stub; the host's QFilter also takes other
            // compare operators such as > , < and like.
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
        return values.stream().anyMatch(v -> same(actual, v));
    }

    /** Loose equality: true equals "1", ids of any integer type, a reference equals its id. */
    static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        if (x instanceof Date || y instanceof Date) {
            return x.equals(y);
        }
        return x.toString().equals(y.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? "1" : "0";
        }
        return v == null ? null : v instanceof Date ? v : v.toString();
    }
}
