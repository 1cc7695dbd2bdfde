package com.rendador.musicobject.dao;

import com.rendador.derby.DatabaseManager;
import com.rendador.derby.UncheckedSQLException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * JDBC plumbing shared by the DAOs: every statement takes its values as parameters and runs on
 * DatabaseManager's connection; SQLExceptions leave as UncheckedSQLException. Lists come back
 * empty, never null.
 *
 * @param <T> the row type the DAO loads
 */
abstract class BaseDAO<T> {

    /**
     * Builds one object from the current row.
     */
    protected abstract T fromRow(ResultSet rs);

    protected ArrayList<T> query(String sql, Object... params) {
        ArrayList<T> rows = new ArrayList<T>();
        try {
            PreparedStatement ps = prepare(sql, params);
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        rows.add(fromRow(rs));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, sql);
        }
        return rows;
    }

    /**
     * The first row of the query, or null when there is none.
     */
    protected T queryFirst(String sql, Object... params) {
        ArrayList<T> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The first column of the first row as an int (0 when there is no row).
     */
    protected int queryInt(String sql, Object... params) {
        try {
            PreparedStatement ps = prepare(sql, params);
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    return rs.next() ? rs.getInt(1) : 0;
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, sql);
        }
    }

    /**
     * Runs an UPDATE or DELETE and returns the number of rows changed.
     */
    protected int update(String sql, Object... params) {
        try {
            PreparedStatement ps = prepare(sql, params);
            try {
                return ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, sql);
        }
    }

    /**
     * Runs an INSERT and returns the id of the new row.
     */
    protected long insertRow(String sql, Object... params) {
        try {
            long id = DatabaseManager.executeInsert(sql, params);
            if (id < 0) {
                throw new SQLException("insert failed: " + sql);
            }
            return id;
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, sql);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            int idx = i + 1;
            if (p == null) {
                ps.setNull(idx, java.sql.Types.NULL);
            } else if (p instanceof Float || p instanceof Double) {
                ps.setDouble(idx, ((Number) p).doubleValue());
            } else if (p instanceof Number) {
                ps.setLong(idx, ((Number) p).longValue());
            } else if (p instanceof Boolean) {
                ps.setLong(idx, ((Boolean) p).booleanValue() ? 1 : 0);
            } else if (p instanceof byte[]) {
                ps.setBytes(idx, (byte[]) p);
            } else if (p instanceof Enum) {
                ps.setString(idx, ((Enum<?>) p).name());
            } else {
                ps.setString(idx, p.toString());
            }
        }
        return ps;
    }

    /**
     * Enums are stored by name.
     */
    protected static String name(Enum<?> e) {
        return e == null ? null : e.name();
    }
}
