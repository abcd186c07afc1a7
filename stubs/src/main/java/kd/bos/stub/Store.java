// Stand-in internals: the in-memory H2 database that holds every entity, in tables made from the metadata.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

public final class Store {

    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    private static Connection connection;

    private Store() {
    }

    /** The database connection; on first use every stored entity's tables are created. */
    public static synchronized Connection conn() {
        if (connection == null) {
            try {
                // The data lives in an H2 in-memory database that stays open while the JVM runs
                // (DB_CLOSE_DELAY=-1), unlike the platform, which reads and writes its configured
                // database.
                connection = DriverManager.getConnection(
                        "jdbc:h2:mem:im;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
                for (String id : Meta.allIds()) {
                    Meta meta = Meta.of(id);
                    if (meta.isStored()) {
                        for (EntityType t : meta.types) {
                            createTable(t);
                        }
                    }
                }
            } catch (SQLException e) {
                throw new KDException("Cannot open the store: " + e.getMessage());
            }
        }
        return connection;
    }

    /** Empties the store: the next use starts on new tables, and new ids start again from the first. */
    public static synchronized void reset() {
        // Resetting restarts the id counter, so ids handed out after a reset repeat earlier ones;
        // the platform's ids come from its own id service instead.
        IDS.set(1_000_000_000L);
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                connection.close();
            } catch (SQLException e) {
                throw new KDException(e.getMessage());
            }
            connection = null;
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void createTable(EntityType t) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getTable()).append(" (");
        if (t instanceof EntryType) {
            sql.append(((EntryType) t).getParentColumn()).append(" BIGINT, ");
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) ip;
            sql.append(Meta.column(t, p)).append(' ').append(sqlType(p));
            sql.append("id".equals(p.getName()) ? " PRIMARY KEY, " : ", ");
        }
        sql.setLength(sql.length() - 2);
        try (Statement st = connection.createStatement()) {
            st.execute(sql.append(')').toString());
        }
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            // a reference takes the type of the referenced entity's key (an entity object is keyed by its form id)
            return textKey(((BasedataProp) p).getBaseEntityId()) ? "VARCHAR" : "BIGINT";
        }
        switch (p.getFieldType()) {
            case "id": case "long": case "flex":
                return "BIGINT";
            case "integer":
                return "INT";
            case "decimal": case "qty": case "price": case "amount":
                return "DECIMAL(38,10)";
            case "checkbox":
                return "CHAR(1)";
            case "date": case "datetime":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    /** Writes a bill or base-data object with all its entries, replacing what was stored under its id. */
    public static void save(DynamicObject o) {
        EntityType t = (EntityType) o.getDataEntityType();
        try {
            delete(t, o.getPkValue());
            insert(t, o, null);
        } catch (SQLException e) {
            throw new KDException("Save of " + t.getName() + " failed: " + e.getMessage());
        }
    }

    public static void delete(String entity, Object id) {
        try {
            delete(Meta.typeOf(entity), id);
        } catch (SQLException e) {
            throw new KDException("Delete of " + entity + " failed: " + e.getMessage());
        }
    }

    private static void delete(EntityType t, Object id) throws SQLException {
        if (id == null) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType e = ((EntryProp) p).getItemType();
                for (Object child : ids("SELECT " + e.getKeyColumn() + " FROM " + e.getTable() + " WHERE " + e.getParentColumn() + " = ?", id)) {
                    delete(e, child);
                }
            }
        }
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + t.getTable() + " WHERE " + t.getKeyColumn() + " = ?")) {
            ps.setObject(1, id);
            ps.executeUpdate();
        }
    }

    private static void insert(EntityType t, DynamicObject o, Object parentId) throws SQLException {
        Object pk = o.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            o.set("id", newId());
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (t instanceof EntryType) {
            cols.add(((EntryType) t).getParentColumn());
            vals.add(parentId);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) ip;
            cols.add(Meta.column(t, p));
            vals.add(columnValue(p, o.getRaw(p.getName())));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(t.getTable()).append(" (").append(String.join(",", cols))
                .append(") VALUES (").append("?,".repeat(cols.size()));
        sql.setLength(sql.length() - 1);
        try (PreparedStatement ps = conn().prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < vals.size(); i++) {
                ps.setObject(i + 1, vals.get(i));
            }
            ps.executeUpdate();
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(ip.getName())) {
                    row.set("seq", ++seq);
                    insert(((EntryProp) ip).getItemType(), row, o.getPkValue());
                }
            }
        }
    }

    private static Object columnValue(DynamicProperty p, Object v) {
        if (v instanceof Values.Ref) {
            return ((Values.Ref) v).getId();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(x -> String.valueOf(((DynamicObject) x).getPkValue())).collect(Collectors.joining(","));
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if ("checkbox".equals(p.getFieldType())) {
            return Boolean.TRUE.equals(v) ? "1" : "0";
        }
        if ("VARCHAR".equals(sqlType(p)) && (v == null || v.toString().isEmpty())) {
            return " ";
        }
        return v;
    }

    private static List<Object> ids(String sql, Object param) throws SQLException {
        List<Object> ids = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getObject(1));
                }
            }
        }
        return ids;
    }

    /** The object stored under that id, with its entries, or null. */
    public static DynamicObject load(String entity, Object id) {
        EntityType t = Meta.typeOf(entity);
        try {
            List<DynamicObject> found = read(t, t.getKeyColumn(), textKey(entity) ? id.toString() : new BigDecimal(id.toString()).longValue());
            return found.isEmpty() ? null : found.get(0);
        } catch (SQLException | NumberFormatException e) {
            return null;
        }
    }

    private static boolean textKey(String entity) {
        try {
            return entity != null && "text".equals(((DynamicProperty) Meta.typeOf(entity).getProperty("id")).getFieldType());
        } catch (KDException e) {
            return false;
        }
    }

    /** Every stored object of the entity, with its entries. */
    public static List<DynamicObject> loadAll(String entity) {
        try {
            return read(Meta.typeOf(entity), null, null);
        } catch (SQLException e) {
            throw new KDException("Read of " + entity + " failed: " + e.getMessage());
        }
    }

    private static List<DynamicObject> read(EntityType t, String column, Object value) throws SQLException {
        String sql = "SELECT * FROM " + t.getTable() + (column == null ? "" : " WHERE " + column + " = ?")
                + (t instanceof EntryType ? " ORDER BY fseq" : " ORDER BY " + t.getKeyColumn());
        List<DynamicObject> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            if (column != null) {
                ps.setObject(1, value);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    for (IDataEntityProperty ip : t.getProperties()) {
                        if (!(ip instanceof EntryProp)) {
                            Object v = rs.getObject(Meta.column(t, (DynamicProperty) ip));
                            o.set(ip.getName(), v instanceof String && ((String) v).trim().isEmpty() ? "" : v);
                        }
                    }
                    list.add(o);
                }
            }
        }
        for (DynamicObject o : list) {
            for (IDataEntityProperty ip : t.getProperties()) {
                if (ip instanceof EntryProp) {
                    EntryType e = ((EntryProp) ip).getItemType();
                    o.getDynamicObjectCollection(ip.getName()).addAll(read(e, e.getParentColumn(), o.getPkValue()));
                }
            }
        }
        return list;
    }
}
