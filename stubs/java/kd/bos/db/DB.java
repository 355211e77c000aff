// Stand-in for the platform's database layer: runs the given SQL on H2 through JDBC. Every route goes to the one
// database named by the data file's setting "dbUrl"; a new database gets the schema of db/schema.sql and the
// statements of the setting "dbSeed". Where the platform's SQL dialect differs from H2's, the SQL is translated.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.stub.Store;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();
    /** the platform accepts "insert <table>", H2 wants "insert into <table>" */
    private static final Pattern INSERT_WITHOUT_INTO = Pattern.compile("^(\\s*insert)\\s+(?!into\\s)", Pattern.CASE_INSENSITIVE);

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData columns = result.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    values.put(columns.getColumnLabel(i), result.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(INSERT_WITHOUT_INTO.matcher(sql).replaceFirst("$1 into "));
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized Connection connection() throws SQLException {
        String url = (String) Store.get().settings().get("dbUrl");
        if (url == null) {
            throw new IllegalStateException("数据文件的settings没有dbUrl（H2数据库的地址）");
        }
        Connection connection = CONNECTIONS.get(url);
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(url, "sa", "");
            try (Statement statement = connection.createStatement()) {
                ResultSet tables = statement.executeQuery("select count(*) from information_schema.tables where table_schema = 'PUBLIC'");
                tables.next();
                boolean created = tables.getLong(1) == 0;
                // The platform's DB works on databases that already exist, but this stub builds
                // its own: the schema script runs on every new connection, and the seed statements
                // run only when the PUBLIC schema had no tables before that script, so a database
                // that already has tables is never seeded again.
                statement.execute("runscript from 'classpath:db/schema.sql'");
                if (created) {
                    for (String seed : (List<String>) Store.get().settings().getOrDefault("dbSeed", List.of())) {
                        statement.execute(seed);
                    }
                }
            }
            CONNECTIONS.put(url, connection);
        }
        return connection;
    }
}
