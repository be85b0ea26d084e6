// Stand-in for SQL Server: a JDBC driver over an H2 file database in MSSQLServer mode. It creates
// the product's schema (schema.sql) and the stored procedures (Procedures) when the tables are
// missing, and turns the few T-SQL forms H2 does not run into ones it does (SqlServerDialect).
package sqlserver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Registers itself with DriverManager and answers URLs with its prefix by opening an H2 file
 * database. It checks for the schema and procedures once per class load and creates them if they
 * are missing. It wraps the connection and its statements so that SQL text passes through
 * SqlServerDialect.
 */
public class StandInDriver implements Driver {
	public static final String PREFIX = "jdbc:sqlserver-standin:";
	static final String H2_OPTIONS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
			+ ";NON_KEYWORDS=VALUE;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
	private static boolean ready;

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The H2 URL for a stand-in URL: the path after the prefix, made absolute. */
	public static String h2Url(String url) {
		return "jdbc:h2:file:" + new File(url.substring(PREFIX.length())).getAbsolutePath() + H2_OPTIONS;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = new org.h2.Driver().connect(h2Url(url), info);
		createIfMissing(h2);
		return wrap(h2);
	}

	private static synchronized void createIfMissing(Connection h2) throws SQLException {
		if (ready) {
			return;
		}
		try (Statement st = h2.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from INFORMATION_SCHEMA.TABLES where lower(TABLE_NAME)='at_sysconfig'")) {
			rs.next();
			if (rs.getInt(1) == 0) {
				runScript(st, readSchema());
				runScript(st, Procedures.DDL);
			}
		}
		ready = true;
	}

	private static String readSchema() throws SQLException {
		try (InputStream in = StandInDriver.class.getClassLoader().getResourceAsStream("schema.sql")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SQLException("schema.sql not readable: " + e, e);
		}
	}

	private static void runScript(Statement st, String script) throws SQLException {
		for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
			if (!sql.isBlank()) {
				st.execute(sql);
			}
		}
	}

	/** The H2 connection, with every SQL text it is handed turned by SqlServerDialect. */
	static Connection wrap(Connection h2) {
		return (Connection) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, m, args) -> {
					if (m.getName().equals("createStatement")) {
						return wrapStatement((Statement) call(h2, m, args));
					}
					if (args != null && args.length > 0 && args[0] instanceof String
							&& (m.getName().startsWith("prepare") || m.getName().equals("nativeSQL"))) {
						args[0] = SqlServerDialect.translate((String) args[0]);
					}
					return call(h2, m, args);
				});
	}

	private static Statement wrapStatement(Statement st) {
		InvocationHandler handler = new InvocationHandler() {
			private ResultSet batchResult;

			@Override
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String name = m.getName();
				if (batchResult != null) {
					if (name.equals("getResultSet")) {
						return batchResult;
					}
					if (name.equals("getUpdateCount")) {
						return -1;
					}
					if (name.equals("getMoreResults")) {
						batchResult = null;
						return false;
					}
				}
				if (args != null && args.length > 0 && args[0] instanceof String) {
					String sql = (String) args[0];
					// Only execute() emulates a begin try/end catch batch; other calls only get
					// the batch text translated.
					if (name.equals("execute") && SqlServerDialect.isTryCatchBatch(sql)) {
						batchResult = SqlServerDialect.runTryCatchBatch(st.getConnection(), sql);
						return true;
					}
					batchResult = null;
					args[0] = SqlServerDialect.translate(sql);
				}
				return call(st, m, args);
			}
		};
		return (Statement) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { Statement.class }, handler);
	}

	private static Object call(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Lists no properties, where the SQL Server JDBC driver describes its connection
		// properties.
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
	public Logger getParentLogger() {
		return Logger.getLogger("sqlserver");
	}
}
