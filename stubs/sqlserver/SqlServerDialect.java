// Stand-in for SQL Server: turns the T-SQL forms the back end writes and H2 does not run into
// forms H2 runs. Nothing else is changed.
package sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the T-SQL text the back end sends into forms H2 accepts: table(nolock) hints, for xml
 * path('') subqueries turned into listagg, single-quoted aliases, and labels for plain column
 * lists. A begin try/end catch batch is emulated by running the try statements in one transaction
 * and, on error, only the catch block's select.
 */
public class SqlServerDialect {
	private static final Pattern NOLOCK = Pattern.compile("(?i)\\b(?!with\\b)(\\w+)\\s*\\(\\s*nolock\\s*\\)");
	private static final Pattern FOR_XML = Pattern.compile(
			"(?is)(\\w+)\\s*=\\s*\\(\\s*select\\s+(.+?)\\s+from\\s+(.+?)\\s+for\\s+xml\\s+path\\s*\\(\\s*''\\s*\\)\\s*\\)");
	private static final Pattern QUOTED_ALIAS = Pattern.compile("(?i)\\bas\\s+'([^']*)'");
	private static final Pattern PLAIN_LIST = Pattern.compile(
			"(?is)\\bselect\\s+(distinct\\s+)?(top\\s+\\d+\\s+)?([\\w.\\[\\]]+(?:\\s*,\\s*[\\w.\\[\\]]+)*)\\s+from\\b");
	private static final Pattern TRY_CATCH = Pattern.compile("(?is)^\\s*begin\\s+try\\b(.*)\\bend\\s+try\\s+begin\\s+catch\\b(.*)\\bend\\s+catch\\s*$");
	private static final Pattern STATEMENT_START = Pattern.compile(
			"(?i)\\s+(?=(?:begin\\s+tran|commit\\s+tran|rollback\\s+tran|update|truncate|insert|delete|select|if)\\b)");

	public static String translate(String sql) {
		sql = NOLOCK.matcher(sql).replaceAll("$1 with(nolock)");
		sql = FOR_XML.matcher(sql).replaceAll("(select listagg($2,'') from $3) as $1");
		sql = QUOTED_ALIAS.matcher(sql).replaceAll("as \"$1\"");
		return keepLabels(sql);
	}

	/** A select list of plain columns gets each column's name, as written, as its label. */
	private static String keepLabels(String sql) {
		Matcher m = PLAIN_LIST.matcher(sql);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			StringBuilder list = new StringBuilder();
			for (String column : m.group(3).split(",")) {
				column = column.trim();
				String label = column.substring(column.lastIndexOf('.') + 1).replace("[", "").replace("]", "");
				list.append(list.length() == 0 ? "" : ",").append(column).append(" as \"").append(label).append('"');
			}
			String head = "select " + (m.group(1) == null ? "" : m.group(1)) + (m.group(2) == null ? "" : m.group(2));
			m.appendReplacement(out, Matcher.quoteReplacement(head + list + " from"));
		}
		m.appendTail(out);
		return out.toString();
	}

	public static boolean isTryCatchBatch(String sql) {
		return TRY_CATCH.matcher(sql).matches();
	}

	/**
	 * Runs the try block's statements in one transaction and answers its last select; on an error
	 * rolls back and answers the catch block's select, ERROR_MESSAGE() being the error's text.
	 */
	public static ResultSet runTryCatchBatch(Connection conn, String sql) throws SQLException {
		Matcher m = TRY_CATCH.matcher(sql);
		m.matches();
		List<String> statements = split(m.group(1));
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			ResultSet result = null;
			Statement st = conn.createStatement();
			for (String s : statements) {
				String lower = s.toLowerCase();
				if (lower.startsWith("begin tran") || lower.startsWith("commit tran")) {
					continue;
				}
				// Unlike SQL Server's truncate table, the delete this becomes leaves identity
				// counters where they were.
				s = translate(s.replaceFirst("(?i)^truncate\\s+table\\b", "delete from"));
				if (lower.startsWith("select")) {
					result = st.executeQuery(s);
				} else {
					st.executeUpdate(s);
				}
			}
			conn.commit();
			return result;
		} catch (SQLException e) {
			conn.rollback();
			Matcher select = Pattern.compile("(?is)\\bselect\\b.*?(?=\\s+end\\b|$)").matcher(m.group(2));
			if (!select.find()) {
				throw e;
			}
			String text = translate(select.group().replaceAll("(?i)error_message\\s*\\(\\s*\\)", "?"));
			PreparedStatement ps = conn.prepareStatement(text);
			for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++) {
				ps.setString(i, e.getMessage());
			}
			return ps.executeQuery();
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	/** Splits a batch without semicolons where a statement keyword starts; insert keeps its select. */
	private static List<String> split(String batch) {
		List<String> statements = new ArrayList<String>();
		for (String part : STATEMENT_START.split(batch.trim())) {
			int last = statements.size() - 1;
			String lower = part.toLowerCase();
			if (last >= 0 && lower.startsWith("select") && statements.get(last).toLowerCase().startsWith("insert")
					&& !statements.get(last).toLowerCase().contains("select")) {
				statements.set(last, statements.get(last) + " " + part);
			} else if (!part.isBlank()) {
				statements.add(part.trim());
			}
		}
		return statements;
	}
}
