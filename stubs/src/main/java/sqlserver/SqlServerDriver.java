/*
 * Stand-in for SQL Server and its JDBC driver, which can't be had here: takes jdbc:sqlserver: URLs
 * and answers each query in-process through Query, with no socket. Only the JDBC members that
 * pridanex.db.MsSql calls are served.
 */
package sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new SqlServerDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) {
        // Any jdbc:sqlserver: URL connects here, with host, database and credentials ignored,
        // where the real driver must log in to a server.
        return acceptsURL(url) ? connection() : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return null != url && url.startsWith("jdbc:sqlserver:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static Connection connection() {
        boolean[] closed = {false};
        return proxy(Connection.class, (p, m, a) -> {
            if (closed[0] && !m.getName().equals("isValid") && !m.getName().equals("close")) throw new SQLException("The connection is closed.");
            switch (m.getName()) {
                case "isValid": return !closed[0];
                case "close": closed[0] = true; return null;
                case "getMetaData": return proxy(DatabaseMetaData.class, (p2, m2, a2) -> m2.getName().equals("getDatabaseProductName") ? "Microsoft SQL Server" : unsupported(m2));
                case "createStatement": return statement(Statement.class, null);
                case "prepareStatement": return statement(PreparedStatement.class, (String) a[0]);
                default: return unsupported(m);
            }
        });
    }

    private static Object statement(Class<? extends Statement> type, String sql) {
        Map<Integer, String> parameters = new HashMap<>();
        return proxy(type, (p, m, a) -> {
            switch (m.getName()) {
                case "setString": parameters.put((Integer) a[0], (String) a[1]); return null;
                case "executeQuery": return resultSet(new Query(null == a ? sql : (String) a[0], parameters).execute());
                // Closing leaves the statement usable here, unlike the real driver, which throws
                // on a closed statement.
                case "close": return null;
                default: return unsupported(m);
            }
        });
    }

    private static ResultSet resultSet(Map<String, Object> row) {
        boolean[] before = {true};
        return proxy(ResultSet.class, (p, m, a) -> {
            if (m.getName().equals("next")) {
                boolean ret = before[0];
                before[0] = false;
                return ret;
            }
            if (m.getName().equals("close")) return null;
            // Columns are found only by label, so an index such as getString(1) becomes the name
            // "1" and fails here, while JDBC drivers also read columns by index.
            if (!row.containsKey(a[0].toString().toLowerCase())) throw new SQLException("Invalid column name '" + a[0] + "'.");
            Object value = row.get(a[0].toString().toLowerCase());
            switch (m.getName()) {
                case "getBoolean": return (Boolean) value;
                case "getString": return value.toString();
                case "getDouble": return ((Number) value).doubleValue();
                default: return unsupported(m);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object unsupported(Method method) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(method.getName() + " is not supported here.");
    }
}
