/*
 * Filters are checked in memory against objects from DataStore, by reading each path's values from
 * the object. Nested filters are applied in the order they were added, with no precedence, so
 * a.or(b).and(c) reads as (a or b) and c.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform: a filter "field cp value", joined with others by and/or (read left to
 * right). The field is a dotted path; across an entry it matches when any row matches. Values compare
 * by meaning: objects by pk, enum constants by name, numbers numerically, booleans against true/false/"1"/"0", text by its text.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object matches; entry paths in bound use only the row bound to them. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = testOwn(obj, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, bound);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (property == null || "1".equals(property)) {
            return true;
        }
        List<Object> values = DataStore.pathValues(obj, property, bound);
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object fieldValue : values) {
            if (testValue(plain(fieldValue))) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(Object fieldValue) {
        switch (cp) {
            case "=":
                return same(fieldValue, value);
            case "!=":
            case "<>":
                return !same(fieldValue, value);
            case ">":
                return fieldValue != null && compare(fieldValue, plain(value)) > 0;
            case ">=":
                return fieldValue != null && compare(fieldValue, plain(value)) >= 0;
            case "<":
                return fieldValue != null && compare(fieldValue, plain(value)) < 0;
            case "<=":
                return fieldValue != null && compare(fieldValue, plain(value)) <= 0;
            case "in":
                return in(fieldValue);
            case "not in":
                return !in(fieldValue);
            case "like":
                return fieldValue != null && like(fieldValue.toString(), String.valueOf(plain(value)));
            case "is null":
                return isNull(fieldValue);
            case "is not null":
                return !isNull(fieldValue);
            default:
                throw new IllegalArgumentException("Unknown comparison: " + cp);
        }
    }

    private boolean in(Object fieldValue) {
        for (Object candidate : values(value)) {
            if (same(fieldValue, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static boolean isNull(Object value) {
        // Text made only of blanks also counts as null.
        return value == null || "".equals(value) || (value instanceof String && ((String) value).trim().isEmpty());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return DataStore.key(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DataStore.Ref) {
            return ((DataStore.Ref) value).getPk();
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static boolean same(Object fieldValue, Object filterValue) {
        Object a = plain(fieldValue);
        Object b = plain(filterValue);
        // An unset field here equals 0, false or empty text, so "= 0" also matches objects where
        // the field is missing, unlike SQL, where null equals nothing.
        if (a == null || b == null) {
            if (a == null && b == null) {
                return true;
            }
            // An unset field reads as its empty value: false, zero or no text.
            Object present = a == null ? b : a;
            if (present instanceof Boolean) {
                return !(Boolean) present;
            }
            if (present instanceof Number) {
                return number(present).signum() == 0;
            }
            return "".equals(present.toString()) || Boolean.FALSE.equals(bool(present));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x != null && x.equals(y);
        }
        return compare(a, b) == 0;
    }

    private static Boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return false;
        }
        return null;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Orders two values by meaning: numbers numerically, dates by time, the rest by their text. */
    public static int compare(Object x, Object y) {
        Object a = plain(x);
        Object b = plain(y);
        if (a == null || b == null) {
            // Null sorts before every value.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal m = number(a);
            BigDecimal n = number(b);
            if (m != null && n != null) {
                return m.compareTo(n);
            }
        }
        // Text compares by character code and is case-sensitive, so "B" sorts before "a".
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " AND " : " OR ").append(nest[1]);
        }
        return text.toString();
    }
}
