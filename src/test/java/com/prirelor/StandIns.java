/*
 * Shared test support. start resets state, and sql, rows and value run statements on the same
 * database over plain JDBC as user sa with an empty password. The first start call in a JVM reads
 * the database settings, deletes the old database folder and starts EbayStandIn. Every later call
 * only empties the tables and reloads the market. offline stops the eBay server around an action
 * and starts it again afterwards. launch runs a main class in a child JVM.
 */
package com.prirelor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ebay.EbayStandIn;
import ebay.Market;

/**
 * The stand-ins for the tests: the eBay stand-in runs in the test JVM, started once, and each test
 * gets an empty database and a fresh copy of the sample market.
 */
public final class StandIns {
	/**
	 * Folder of the sample files, from system property stubs.dir, "stubs" by default.
	 */
	public static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "stubs"));
	private static EbayStandIn ebay;
	private static Market market;
	private static String url;

	/**
	 * Synchronized, so parallel callers cannot both start the server. Unlike ConnDB, the settings
	 * come only from the file named by the db.properties system property.
	 */
	public static synchronized Market start() throws Exception {
		if (ebay == null) {
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(System.getProperty("db.properties"))) {
				p.load(in);
			}
			Class.forName(p.getProperty("driver"));
			url = p.getProperty("url");
			// The database path is the text after the last colon of the URL, and the folder
			// holding it is removed. For example jdbc:h2:./build/db/test gives ./build/db/test, so
			// ./build/db is deleted.
			Path db = Paths.get(url.substring(url.lastIndexOf(':') + 1)).toAbsolutePath().getParent();
			if (Files.exists(db)) {
				// Reverse order visits files before the folders holding them, so each folder is
				// empty when its turn comes.
				Files.walk(db).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
			ebay = EbayStandIn.start(Market.load(STUBS.resolve("ebay/market.json")), STUBS.resolve("ebay/api.ebay.com.jks").toFile());
		}
		// Every PUBLIC table is emptied but kept, so the schema survives between tests.
		for (Map<String, Object> table : rows("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA='PUBLIC'")) {
			sql("delete from " + table.get("TABLE_NAME"));
		}
		// A fresh copy from the file, so one test's edits to the market do not reach the next; use
		// points the running server at it.
		market = Market.load(STUBS.resolve("ebay/market.json"));
		// The app id and cert id come from the loaded market, so the code under test signs its
		// calls with the server's own credentials.
		sql("insert into at_sysconfig(id,name,value,enable) values('API_APPID','app',?,1),('API_CERTID','cert',?,1)",
				market.app().getString("appId"), market.app().getString("certId"));
		ebay.use(market);
		return market;
	}

	public interface Action {
		void run() throws Exception;
	}

	/** Runs the action while eBay cannot be reached. */
	public static synchronized void offline(Action action) throws Exception {
		// Needs an earlier start call, which sets ebay. The finally block restarts the server with
		// the current market even when the action throws.
		ebay.stop();
		try {
			action.run();
		} finally {
			ebay = EbayStandIn.start(market, STUBS.resolve("ebay/api.ebay.com.jks").toFile());
		}
	}

	/**
	 * Binds args to the 1-based placeholders in order.
	 */
	private static PreparedStatement prepare(Connection c, String sql, Object... args) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	public static int sql(String sql, Object... args) throws Exception {
		// Opens its own connection per call, so each statement commits under JDBC's default
		// auto-commit before the code under test reads the data.
		try (Connection c = DriverManager.getConnection(url, "sa", ""); PreparedStatement ps = prepare(c, sql, args)) {
			return ps.executeUpdate();
		}
	}

	public static List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); PreparedStatement ps = prepare(c, sql, args)) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i), rs.getObject(i));
					}
					list.add(row);
				}
			}
			return list;
		}
	}

	public static Object value(String sql, Object... args) throws Exception {
		List<Map<String, Object>> list = rows(sql, args);
		// With one selected column this is that column's value; a query with no rows gives null.
		return list.isEmpty() ? null : list.get(0).values().iterator().next();
	}

	/** Starts a program's main in its own JVM with this JVM's class path and settings. */
	public static Process launch(Class<?> main) throws Exception {
		// The child runs the same java executable with this JVM's class path.
		List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		// These four properties are copied so the child resolves hosts, trusts certificates and
		// reaches the database the same way this JVM does.
		for (String name : new String[] { "jdk.net.hosts.file", "javax.net.ssl.trustStore", "h2.bindAddress", "db.properties" }) {
			command.add("-D" + name + "=" + System.getProperty(name));
		}
		command.add(main.getName());
		// Output and errors merge into launched.log in the working directory; the caller must
		// destroy the process.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("launched.log")).start();
	}

}
