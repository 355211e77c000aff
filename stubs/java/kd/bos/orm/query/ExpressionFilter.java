// Stand-in for the platform's filter written as an expression (QFilter.of): "a.b=true and c > ( d - e )",
// "1=-1"; comparisons, and, or, parentheses, + and -, numbers, true/false, 'text' and ? parameters,
// evaluated in memory over a bill and one row of one of its entries.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ExpressionFilter extends QFilter {
    private static final Pattern TOKEN = Pattern.compile("\\s*(>=|<=|<>|!=|[=<>()+\\-?]|'[^']*'|[0-9]+(?:\\.[0-9]+)?|[A-Za-z_][\\w.]*)");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    ExpressionFilter(String expression, Object[] params) {
        super(null, "expr", null);
        this.params = params;
        Matcher matcher = TOKEN.matcher(expression);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!expression.substring(end).isBlank()) {
            throw new IllegalArgumentException("过滤条件无法解析：" + expression);
        }
    }

    @Override
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>(super.getProperties());
        tokens.stream().filter(ExpressionFilter::isField).forEach(properties::add);
        return properties;
    }

    private static boolean isField(String token) {
        return Character.isLetter(token.charAt(0)) && !List.of("and", "or", "true", "false", "null").contains(token.toLowerCase());
    }

    @Override
    protected boolean testSelf(Function<String, Object> values) {
        pos = 0;
        param = 0;
        return Boolean.TRUE.equals(or(values));
    }

    private Object or(Function<String, Object> values) {
        Object result = and(values);
        while (accept("or")) {
            Object next = and(values);
            result = Boolean.TRUE.equals(result) || Boolean.TRUE.equals(next);
        }
        return result;
    }

    private Object and(Function<String, Object> values) {
        Object result = comparison(values);
        while (accept("and")) {
            Object next = comparison(values);
            result = Boolean.TRUE.equals(result) && Boolean.TRUE.equals(next);
        }
        return result;
    }

    private Object comparison(Function<String, Object> values) {
        Object left = sum(values);
        String cp = pos < tokens.size() ? tokens.get(pos) : "";
        switch (cp) {
            case "=": pos++; return same(left, sum(values));
            case "!=":
            case "<>": pos++; return !same(left, sum(values));
            case ">": pos++; return compare(left, sum(values)) > 0;
            case ">=": pos++; return compare(left, sum(values)) >= 0;
            case "<": pos++; return compare(left, sum(values)) < 0;
            case "<=": pos++; return compare(left, sum(values)) <= 0;
            default: return left;
        }
    }

    private Object sum(Function<String, Object> values) {
        Object result = primary(values);
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            boolean plus = "+".equals(tokens.get(pos++));
            BigDecimal next = number(primary(values));
            result = plus ? number(result).add(next) : number(result).subtract(next);
        }
        return result;
    }

    private Object primary(Function<String, Object> values) {
        String token = tokens.get(pos++);
        if ("(".equals(token)) {
            Object inner = or(values);
            accept(")");
            return inner;
        }
        if ("-".equals(token)) {
            return number(primary(values)).negate();
        }
        if ("?".equals(token)) {
            return params[param++];
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(token.charAt(0))) {
            return new BigDecimal(token);
        }
        switch (token.toLowerCase()) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default: return values.apply(token);
        }
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    /**
     * Null and empty text count as zero, so in "c > ( d - e )" a null d makes the right side -e;
     * in SQL, arithmetic with NULL gives NULL and the comparison is never true.
     */
    private static BigDecimal number(Object value) {
        return value == null || "".equals(value) ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(canonical(value));
    }
}
