/*
 * Stand-in for SQL Server's query processor: evaluates the T-SQL that pridanex.db.MsSql sends,
 * SELECT expr AS name [, expr AS name] [;], on Spatial instances.
 */
package sqlserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Query {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|\\w+|::|[-(),./>;?])");

    private final List<String> tokens = new ArrayList<>();
    private final Map<Integer, String> parameters;
    private int next = 0;
    private int parameter = 0;

    Query(String sql, Map<Integer, String> parameters) throws SQLException {
        Matcher matcher = TOKEN.matcher(sql);
        int end = 0;
        while (matcher.lookingAt()) {
            tokens.add(matcher.group(1));
            end = matcher.end();
            matcher.region(end, sql.length());
        }
        if (!sql.substring(end).isBlank()) throw new SQLException("Incorrect syntax near '" + sql.substring(end).trim() + "'.");
        this.parameters = parameters;
    }

    /** The one row of the query, its values by lower-case column name. */
    Map<String, Object> execute() throws SQLException {
        Map<String, Object> row = new LinkedHashMap<>();
        try {
            expect("SELECT");
            do {
                Object value = expression();
                expect("AS");
                row.put(name().toLowerCase(), value);
            } while (accept(","));
            accept(";");
            // Only a SELECT list of aliased expressions parses here, with no FROM, WHERE or
            // further statement, whereas SQL Server accepts far more.
            if (next < tokens.size()) throw new SQLException("Incorrect syntax near '" + tokens.get(next) + "'.");
        } catch (RuntimeException ex) {
            throw new SQLException(ex.toString(), ex);
        }
        return row;
    }

    private Object expression() throws SQLException {
        Object value = primary();
        while (accept("/")) value = ((Number) value).doubleValue() / ((Number) primary()).doubleValue();
        return value;
    }

    private Object primary() throws SQLException {
        Object value;
        if (accept("(")) {
            value = expression();
            expect(")");
        } else if (accept("-")) {
            value = -((Number) primary()).doubleValue();
        } else if (Character.isDigit(peek().charAt(0))) {
            // Every numeric literal becomes a Double here, where SQL Server types 5 as int and 5.0
            // as decimal.
            value = Double.valueOf(tokens.get(next++));
        } else if (accept("CASE")) {
            expect("WHEN");
            Object test = expression();
            expect(">");
            Object limit = expression();
            expect("THEN");
            Object then = expression();
            expect("ELSE");
            Object otherwise = expression();
            expect("END");
            value = ((Number) test).doubleValue() > ((Number) limit).doubleValue() ? then : otherwise;
        } else {
            String type = name();
            // The only names known here are the two spatial types' STGeomFromText; no column,
            // variable or other function is known.
            if (!type.equalsIgnoreCase("geometry") && !type.equalsIgnoreCase("geography")) throw new SQLException("Unknown type or column '" + type + "'.");
            expect("::");
            expect("STGeomFromText");
            expect("(");
            String text = accept("?") ? parameters.get(++parameter) : literal();
            expect(",");
            int srid = ((Number) expression()).intValue();
            expect(")");
            value = new Spatial(text, srid, type.equalsIgnoreCase("geography"));
        }
        while (accept(".")) {
            String method = name();
            Object argument = null;
            if (accept("(") && !accept(")")) {
                argument = expression();
                expect(")");
            }
            if (!(value instanceof Spatial)) throw new SQLException("Cannot call '" + method + "' on a value that is not spatial.");
            value = ((Spatial) value).call(method, argument);
        }
        return value;
    }

    private String peek() throws SQLException {
        if (next >= tokens.size()) throw new SQLException("Incorrect syntax near the end of the query.");
        return tokens.get(next);
    }

    private boolean accept(String token) {
        boolean ret = next < tokens.size() && tokens.get(next).equalsIgnoreCase(token);
        if (ret) next++;
        return ret;
    }

    private void expect(String token) throws SQLException {
        if (!accept(token)) throw new SQLException("Incorrect syntax near '" + (next < tokens.size() ? tokens.get(next) : "") + "', expected '" + token + "'.");
    }

    private String name() throws SQLException {
        String token = peek();
        if (!Character.isLetter(token.charAt(0))) throw new SQLException("Incorrect syntax near '" + token + "'.");
        next++;
        return token;
    }

    private String literal() throws SQLException {
        String token = peek();
        if (!token.startsWith("'")) throw new SQLException("Incorrect syntax near '" + token + "', expected a string.");
        next++;
        return token.substring(1, token.length() - 1).replace("''", "'");
    }
}
