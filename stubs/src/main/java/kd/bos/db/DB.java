// Stand-in for the host platform: runs the code's own SQL on the store's database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;
import kd.bos.stub.Store;

public class DB {

    private DB() {
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = Store.conn().prepareStatement(sql.trim().replaceAll(";$", ""));
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** The next id for a row of that table; the store's ids are unique across tables. */
    public static long genLongId(String table) {
        return Store.newId();
    }

    /** Ids unique across the store, as many as asked. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The algoKey and route arguments are ignored in this stub; every query runs on the store's
     * one connection, whereas the platform picks the database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(columns, rows);
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
