// Stand-in for the host platform: evaluates the filter formulas FilterBuilder writes: comparisons "field cp 'value'"
// (cp one of = <> != > >= < <=) joined by AND / OR (AND first).
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.stub.Values;

public class FormulaEngine {

    private static final Pattern COMPARISON = Pattern.compile("\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<)\\s*'((?:[^']|'')*)'\\s*");

    private FormulaEngine() {
    }

    /** The field names the formula reads. */
    public static String[] extractVariables(String script) {
        Set<String> names = new LinkedHashSet<>();
        for (String part : split(script)) {
            names.add(comparison(part).group(1));
        }
        return names.toArray(new String[0]);
    }

    /**
     * Only comparisons joined by AND and OR are evaluated here, each against the params entry
     * named by its field, and the first OR group whose comparisons all hold gives TRUE; any other
     * part throws KDException, whereas the platform's engine evaluates general Excel-style
     * formulas.
     */
    public static Object execExcelFormula(String script, Map<String, Object> params) {
        for (String any : script.split("(?i)\\s+OR\\s+")) {
            boolean all = true;
            for (String part : any.split("(?i)\\s+AND\\s+")) {
                Matcher m = comparison(part);
                all &= holds(params.get(m.group(1)), m.group(2), m.group(3).replace("''", "'"));
            }
            if (all) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private static List<String> split(String script) {
        List<String> parts = new ArrayList<>();
        for (String any : script.split("(?i)\\s+OR\\s+")) {
            for (String part : any.split("(?i)\\s+AND\\s+")) {
                parts.add(part);
            }
        }
        return parts;
    }

    private static Matcher comparison(String part) {
        Matcher m = COMPARISON.matcher(part);
        if (!m.matches()) {
            throw new KDException("Not a comparison: " + part);
        }
        return m;
    }

    private static boolean holds(Object value, String cp, String expected) {
        String actual = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value == null ? "" : Values.text(value);
        int order;
        try {
            order = new BigDecimal(actual).compareTo(new BigDecimal(expected));
        } catch (NumberFormatException e) {
            order = actual.compareTo(expected);
        }
        switch (cp) {
            case "=":
                return order == 0;
            case "<>":
            case "!=":
                return order != 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            default:
                return order <= 0;
        }
    }
}
