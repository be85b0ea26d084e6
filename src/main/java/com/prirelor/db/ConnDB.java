/*
 * Runs SQL text, parameterised statements and stored procedures, and hands back rows, update
 * counts or nothing. getSettings fills a static cache once, and every public call then goes
 * through getConnection. Connection and statement close in try-with-resources when the call ends.
 * readRows turns a result set into a list of column-label-to-value maps, one per row. Procedure
 * calls and multi-statement text first pass through firstResultSet, which steps over any leading
 * update counts. The nolock arguments are not read in this class.
 */
package com.prirelor.db;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Database access: one JDBC connection per call, closed after it. The settings (driver, url, user,
 * password) come from db.properties on the class path, or from the file named by the system
 * property db.properties.
 */
public class ConnDB {
	/**
	 * Stays null until a load succeeds, so a failed load is tried again on the next call.
	 */
	private static Properties settings;

	/**
	 * Synchronized, so concurrent first callers load the file once and all later callers get the
	 * same cached object. A db.properties system property wins over the class path resource.
	 * Class.forName loads the named driver class before any connection is requested.
	 */
	private static synchronized Properties getSettings() throws SQLException {
		if (settings == null) {
			Properties p = new Properties();
			String file = System.getProperty("db.properties");
			try (InputStream in = file != null ? new FileInputStream(file)
					: ConnDB.class.getClassLoader().getResourceAsStream("db.properties")) {
				// getResourceAsStream gives null for a missing resource, while FileInputStream
				// throws instead, and that case is handled below.
				if (in == null) {
					throw new SQLException("db.properties not found");
				}
				p.load(in);
				Class.forName(p.getProperty("driver"));
			} catch (SQLException e) {
				// Rethrown unchanged so the not-found message is not wrapped a second time.
				throw e;
			} catch (Exception e) {
				// Any other failure becomes an SQLException with the cause attached, such as an
				// unreadable file or an unknown driver class. A missing driver key also lands
				// here, because Class.forName(null) throws NullPointerException.
				throw new SQLException("cannot load db.properties: " + e, e);
			}
			// Assigned only after the driver class loaded, so settings whose driver failed are
			// never cached.
			settings = p;
		}
		return settings;
	}

	private static Connection getConnection() throws SQLException {
		Properties p = getSettings();
		return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
	}

	/**
	 * Rows are keyed by column label, so an AS alias becomes the key. Two columns with the same
	 * label collapse into one entry, and the later one wins. An empty result gives an empty list,
	 * never null.
	 */
	private static ArrayList<HashMap<String, Object>> readRows(ResultSet rs) throws SQLException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i), rs.getObject(i));
			}
			list.add(row);
		}
		return list;
	}

	/**
	 * Moves to the first result set the statement produces, skipping update counts before it.
	 * Returns null when there is none.
	 */
	private static ResultSet firstResultSet(Statement st, boolean isResultSet) throws SQLException {
		// JDBC marks the end of all results as getMoreResults false together with getUpdateCount
		// -1. Example: for text that inserts one row and then selects, execute gives false and the
		// update count is 1. getMoreResults then gives true, and the loop returns the select's
		// result set.
		while (true) {
			if (isResultSet) {
				return st.getResultSet();
			}
			if (st.getUpdateCount() == -1) {
				return null;
			}
			isResultSet = st.getMoreResults();
		}
	}

	/**
	 * Builds JDBC call escape syntax with one placeholder per argument: two args give "{call
	 * name(?,?)}" and none gives "{call name()}".
	 */
	private static CallableStatement prepareProcedure(Connection conn, String procedure, Object[] args) throws SQLException {
		StringBuilder sql = new StringBuilder("{call " + procedure + "(");
		for (int i = 0; i < args.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")}");
		return bind(conn.prepareCall(sql.toString()), args);
	}

	/** Binds the args to the statement's ? placeholders, in order. */
	private static <T extends PreparedStatement> T bind(T ps, Object[] args) throws SQLException {
		// JDBC parameter indexes start at 1, hence i + 1.
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	public static ArrayList<HashMap<String, Object>> DBSelect(String sql, Boolean nolock) throws SQLException {
		// Resources close in reverse order: result set, then statement, then connection, after
		// readRows has copied every row.
		try (Connection conn = getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return readRows(rs);
		}
	}

	public static ArrayList<HashMap<String, Object>> DBSelect(String procedure, Object[] args, Boolean nolock) throws SQLException {
		try (Connection conn = getConnection(); CallableStatement cs = prepareProcedure(conn, procedure, args)) {
			// execute reports whether the first result is a result set. A procedure that returns
			// none yields an empty list here, not null.
			ResultSet rs = firstResultSet(cs, cs.execute());
			return rs == null ? new ArrayList<HashMap<String, Object>>() : readRows(rs);
		}
	}

	public static void executeProcedure(String procedure, Object[] args, Boolean nolock) throws SQLException {
		try (Connection conn = getConnection(); CallableStatement cs = prepareProcedure(conn, procedure, args)) {
			cs.execute();
		}
	}

	/**
	 * Gives the affected-row count, which is 0 for statements that touch no rows.
	 */
	public static int DBExcuteSQL(String sql) throws SQLException {
		try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	/**
	 * The same with the args bound to the statement's ? placeholders.
	 */
	public static int DBExcuteSQL(String sql, Object[] args) throws SQLException {
		// The statement is bound inside the resource list, so a binding failure still closes the
		// connection.
		try (Connection conn = getConnection(); PreparedStatement ps = bind(conn.prepareStatement(sql), args)) {
			return ps.executeUpdate();
		}
	}

	/**
	 * Same as DBExcuteSQL(sql).
	 */
	public static int executeUpdate(String sql, Boolean nolock) throws SQLException {
		return DBExcuteSQL(sql);
	}

	/**
	 * The first row of the first result set the batch produces, or null.
	 */
	public static HashMap<String, Object> getRSValue(String sql) throws SQLException {
		try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
			// execute is used rather than executeQuery, so the text may run updates before the
			// select whose first row is wanted.
			ResultSet rs = firstResultSet(st, st.execute(sql));
			if (rs == null) {
				return null;
			}
			ArrayList<HashMap<String, Object>> list = readRows(rs);
			// Every row is read and only the first is kept. An empty result set gives null, just
			// as no result set does.
			return list.isEmpty() ? null : list.get(0);
		}
	}
}
