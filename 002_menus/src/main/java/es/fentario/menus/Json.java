/*
 * Reads JSON text into Map, List, String, Long, Double, Boolean or null with a recursive descent
 * parser that walks one string with a shared cursor i, and writes strings back with quote. parse
 * makes a parser and calls value, which skips whitespace, looks at the next character and hands
 * off to object, array, string, word or number. Each of these starts with i on its first character
 * and leaves i just past what it read. The accessors obj, arr, str and lng check the type of a
 * parsed value and throw IllegalArgumentException naming the field otherwise.
 */
package es.fentario.menus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON mínimo, sin librerías externas: lo que leen el manifest y el estado.
 *
 * <p>{@link #parse} da {@code Map}, {@code List}, {@code String}, {@code Long}
 * (números enteros), {@code Double} (el resto de los números), {@code Boolean}
 * o {@code null}. Una entrada mal formada lanza IllegalArgumentException.
 */
final class Json {
    /**
     * Follows JSON's number grammar: there is no plus sign, no leading zero before other digits,
     * and a dot needs digits after it. Group 1 is the fraction and group 2 the exponent, so "-12"
     * gives a Long and "1e3" a Double. For "01", lookingAt matches only "0", and parse then fails
     * on the "1" left over as trailing data.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final String s;
    /**
     * Index of the next unread character; every reader moves it forward, and bad reports it as the
     * error position.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        // After the top value only whitespace may remain, so {"a":1} x is refused here instead of
        // quietly dropping the x.
        if (p.i != text.length()) throw p.bad("trailing data");
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v, String what) {
        if (v instanceof Map) return (Map<String, Object>) v;
        throw new IllegalArgumentException(what + " is not an object");
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object v, String what) {
        if (v instanceof List) return (List<Object>) v;
        throw new IllegalArgumentException(what + " is not an array");
    }

    static String str(Object v, String what) {
        if (v instanceof String s) return s;
        throw new IllegalArgumentException(what + " is not a string");
    }

    /** Solo números enteros. */
    static long lng(Object v, String what) {
        if (v instanceof Long n) return n;
        throw new IllegalArgumentException(what + " is not a whole number");
    }

    /** Agrega {@code v} como string JSON, que {@link #parse} lee de vuelta igual. */
    static void quote(StringBuilder out, String v) {
        out.append('"');
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    private Object value() {
        ws();
        // Empty or all-space input ends here.
        if (i >= s.length()) throw bad("unexpected end");
        return switch (s.charAt(i)) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> word("true", Boolean.TRUE);
            case 'f' -> word("false", Boolean.FALSE);
            case 'n' -> word("null", null);
            // Any other character, such as the a of an unquoted key, goes to number, which fails
            // with unexpected token when NUMBER does not match.
            default -> number();
        };
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        if (eat('}')) return m;
        // A trailing comma, as in {"a":1,}, loops back here and fails at the key check because '}'
        // is not '"'.
        do {
            ws();
            if (i >= s.length() || s.charAt(i) != '"') throw bad("expected a key");
            String key = string();
            if (!eat(':')) throw bad("expected ':'");
            // For a repeated key, put keeps the key's first position in the LinkedHashMap but
            // stores the later value.
            m.put(key, value());
        } while (eat(','));
        if (!eat('}')) throw bad("expected ',' or '}'");
        return m;
    }

    private List<Object> array() {
        List<Object> a = new ArrayList<>();
        i++;
        if (eat(']')) return a;
        do {
            // A trailing comma, as in [1,], makes value() meet ']' and fail in number; "[1 2]"
            // fails below because neither ',' nor ']' follows the 1.
            a.add(value());
        } while (eat(','));
        if (!eat(']')) throw bad("expected ',' or ']'");
        return a;
    }

    private String string() {
        var out = new StringBuilder();
        i++;
        while (true) {
            if (i >= s.length()) throw bad("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return out.toString();
            // Raw characters below 0x20 are refused, as JSON requires them escaped.
            if (c < 0x20) throw bad("control character in string");
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (i >= s.length()) throw bad("unterminated string");
            char e = s.charAt(i++);
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (i + 4 > s.length()) throw bad("bad \\u escape");
                    try {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw bad("bad \\u escape");
                    }
                    i += 4;
                }
                default -> throw bad("bad escape");
            }
        }
    }

    private Object word(String w, Object v) {
        // Only the full word is accepted, so "tru" fails here.
        if (!s.startsWith(w, i)) throw bad("unexpected token");
        i += w.length();
        return v;
    }

    private Object number() {
        Matcher m = NUMBER.matcher(s).region(i, s.length());
        if (!m.lookingAt()) throw bad("unexpected token");
        i = m.end();
        // Un entero fuera de rango lanza NumberFormatException, que es IllegalArgumentException.
        if (m.group(1) == null && m.group(2) == null) return Long.parseLong(m.group());
        return Double.parseDouble(m.group());
    }

    /** Salta los espacios y consume {@code c} si es lo que sigue. */
    private boolean eat(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    /**
     * Only space, tab, CR and LF count as whitespace, the four that JSON allows.
     */
    private void ws() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    }

    /**
     * Returns the exception, so callers write throw bad(...) and the compiler sees that branch
     * end.
     */
    private IllegalArgumentException bad(String why) {
        return new IllegalArgumentException("bad JSON at " + i + ": " + why);
    }
}
