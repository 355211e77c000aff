// Stand-in for the platform's query filter, evaluated in memory over a bill and one row of one of its entries.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** {"and" or "or", QFilter}, applied in order */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** a filter written as an expression, such as "materialentry.qty > 0 and billstatus = ?" */
    public static QFilter of(String expression, Object... params) {
        return new ExpressionFilter(expression, params);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** the properties this filter reads, its nested filters' included */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        if (property != null) {
            properties.add(property);
        }
        nests.forEach(nest -> properties.addAll(((QFilter) nest[1]).getProperties()));
        return properties;
    }

    public boolean test(Function<String, Object> values) {
        boolean result = testSelf(values);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    protected boolean testSelf(Function<String, Object> values) {
        Object actual = values.apply(property);
        switch (cp) {
            case "=": return same(actual, value);
            case "!=":
            case "<>": return !same(actual, value);
            case "in": return items().stream().anyMatch(item -> same(actual, item));
            case "not in": return items().stream().noneMatch(item -> same(actual, item));
            case "is null": return actual == null || "".equals(actual);
            case "is not null": return actual != null && !"".equals(actual);
            // % becomes .* and _ becomes ., and every other pattern character keeps its
            // regular-expression meaning (a '.' matches any character), whereas SQL LIKE treats
            // all characters except % and _ literally.
            case "like": return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case ">": return compare(actual, value) > 0;
            case ">=": return compare(actual, value) >= 0;
            case "<": return compare(actual, value) < 0;
            case "<=": return compare(actual, value) <= 0;
            default: throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return List.of(value);
    }

    /** one canonical text for a value: a bill as its id, a number without trailing zeros */
    static String canonical(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }

    static boolean same(Object actual, Object expected) {
        String a = canonical(actual);
        String b = canonical(expected);
        if (a != null && b != null && !a.equals(b) && a.matches("-?[0-9.]+") && b.matches("-?[0-9.]+")) {
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object actual, Object expected) {
        // Null sorts below every value, so "qty < 5" holds for a null qty and "qty > 5" does not;
        // in SQL a comparison with NULL is never true, so such a row is left out.
        if (actual == null || expected == null) {
            return actual == expected ? 0 : actual == null ? -1 : 1;
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        String a = canonical(actual);
        String b = canonical(expected);
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return ((Comparable) a).compareTo(b);
        }
    }
}
