// Stand-in for SQL Server: the database's stored procedures that the back end calls, declared as
// H2 aliases to these methods, and the stand-in's own tables they write (logs, monitor figures).
// What each does is inferred from its callers.
package sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class Procedures {
	static final String DDL = ""
			+ "create table StandIn_ItemLogs (NID int identity(1,1) primary key, uid varchar(50), logs varchar, functionid int, LogTime datetime);"
			+ "create table StandIn_OtherItemLogs (NID int identity(1,1) primary key, ebayuserid varchar(100), logs varchar, LogTime datetime);"
			+ "create table StandIn_MyMonitor (uid varchar(50), MyItemID varchar(50), OtherCount int, MinOtherPrice numeric(18,2), MaxOtherPrice numeric(18,2), CalcTime datetime);"
			+ "create table StandIn_MySyncMonitor (NID int identity(1,1) primary key, uid varchar(50), MyItemID varchar(50), MyQuantitySold int, OtherQuantitySold int, SyncTime datetime);"
			+ "create table StandIn_OtherMonitor (NID int identity(1,1) primary key, ItemID varchar(50), QuantitySold int, SoldSincePrevious int, CalcTime datetime);"
			+ alias("ATP_SaveMyOtherGoods") + alias("ATP_SaveKeyWordItem") + alias("ATP_ClearkeywordData")
			+ alias("ATP_WriteItemLogs") + alias("ATP_WriteOtherItemLogs") + alias("ATP_EbayMyMonitorCalc")
			+ alias("ATP_EbayMy_SyncMonitorCalc") + alias("ATP_EbayOtherMonitorCalc");

	private static String alias(String name) {
		return "create alias " + name + " for \"sqlserver.Procedures." + name + "\";";
	}

	/** H2 first calls a result-set function on this connection only to learn its columns. */
	private static boolean columnsOnly(Connection c) throws SQLException {
		return c.getMetaData().getURL().equals("jdbc:columnlist:connection");
	}

	/** The columns of the save procedures' answer: Errorcount and msg. */
	private static SimpleResultSet outcomeColumns() {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("Errorcount", Types.INTEGER, 10, 0);
		rs.addColumn("msg", Types.VARCHAR, 4000, 0);
		return rs;
	}

	private static ResultSet outcome(int errorcount, String msg) {
		SimpleResultSet rs = outcomeColumns();
		rs.addRow(errorcount, msg);
		return rs;
	}

	private static int update(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * Type 0 replaces the uid's own item (B_ItemMy), type 1 a competitor item of MyItemID
	 * (B_ItemOther): the old rows go, then sql inserts the new ones. Errorcount 0 when saved, 1 and
	 * the error's text when not, with nothing changed.
	 */
	public static ResultSet ATP_SaveMyOtherGoods(Connection c, int type, String uid, String itemId, String otherItemId, String sql)
			throws SQLException {
		if (columnsOnly(c)) {
			return outcomeColumns();
		}
		Savepoint sp = c.setSavepoint();
		try {
			if (type == 0) {
				update(c, "delete from B_ItemMy where uid=? and ItemID=?", uid, itemId);
			} else {
				update(c, "delete from B_ItemOther where uid=? and MyItemID=? and ItemID=?", uid, itemId, otherItemId);
			}
			try (Statement st = c.createStatement()) {
				st.executeUpdate(SqlServerDialect.translate(sql));
			}
			return outcome(0, "");
		} catch (SQLException e) {
			c.rollback(sp);
			return outcome(1, e.getMessage());
		}
	}

	/**
	 * One B_ItemKeyWordItem row for the keyword, and uid+ItemID into B_ItemKeyWordSync when absent.
	 * Errorcount 1 when saved, 0 and the error's text when not.
	 */
	public static ResultSet ATP_SaveKeyWordItem(Connection c, String uid, String startTime, String itemId, String title,
			String price, String quantitySold, String site, String sku, String ebayUserId, String hitCount,
			String currency, String location, String country, String categoryName, int keyWordNid) throws SQLException {
		if (columnsOnly(c)) {
			return outcomeColumns();
		}
		Savepoint sp = c.setSavepoint();
		try {
			update(c, "insert into B_ItemKeyWordItem(KeyWordNID,uid,StartTime,ItemID,Title,SalePrice,QuantitySold,Site,SKU,"
					+ "eBayUserID,HitCount,Currency,Itemlocation,CategoryName,SynTIME) select ?,?,?,?,?,?,?,?,?,?,?,?,"
					+ "?+','+isnull((select top 1 Description from B_eBayCountry where Country=?),''),?,GETDATE()",
					keyWordNid, uid, startTime, itemId, title, price, quantitySold, site, sku,
					ebayUserId, hitCount, currency, location, country, categoryName);
			update(c, "insert into B_ItemKeyWordSync(uid,ItemID) select ?,? where not exists"
					+ " (select 1 from B_ItemKeyWordSync where uid=? and ItemID=?)", uid, itemId, uid, itemId);
			return outcome(1, "");
		} catch (SQLException e) {
			c.rollback(sp);
			return outcome(0, e.getMessage());
		}
	}

	/** Deletes the uid's keyword items whose keyword row no longer exists. */
	public static int ATP_ClearkeywordData(Connection c, String uid) throws SQLException {
		return update(c, "delete from B_ItemKeyWordItem where uid=? and not exists"
				+ " (select 1 from B_ItemEbayKeyWord k where k.NID=B_ItemKeyWordItem.KeyWordNID)", uid);
	}

	public static int ATP_WriteItemLogs(Connection c, String uid, String logs, int functionid) throws SQLException {
		return update(c, "insert into StandIn_ItemLogs(uid,logs,functionid,LogTime) values(?,?,?,GETDATE())", uid, logs, functionid);
	}

	public static int ATP_WriteOtherItemLogs(Connection c, String ebayuserid, String logs) throws SQLException {
		return update(c, "insert into StandIn_OtherItemLogs(ebayuserid,logs,LogTime) values(?,?,GETDATE())", ebayuserid, logs);
	}

	/** The summary of MyItemID's competitors (count, lowest and highest price), replaced each call. */
	public static int ATP_EbayMyMonitorCalc(Connection c, String myItemId, String uid) throws SQLException {
		update(c, "delete from StandIn_MyMonitor where uid=? and MyItemID=?", uid, myItemId);
		return update(c, "insert into StandIn_MyMonitor(uid,MyItemID,OtherCount,MinOtherPrice,MaxOtherPrice,CalcTime)"
				+ " select ?,?,count(distinct ItemID),min(SalePrice),max(SalePrice),GETDATE() from B_ItemOther"
				+ " where uid=? and MyItemID=?", uid, myItemId, uid, myItemId);
	}

	/** Appends a snapshot of the own item's and its competitors' quantity sold. */
	public static int ATP_EbayMy_SyncMonitorCalc(Connection c, String myItemId, String uid) throws SQLException {
		return update(c, "insert into StandIn_MySyncMonitor(uid,MyItemID,MyQuantitySold,OtherQuantitySold,SyncTime)"
				+ " select ?,?,(select isnull(sum(QuantitySold),0) from B_ItemMy where uid=? and ItemID=?),"
				+ "(select isnull(sum(QuantitySold),0) from B_ItemOther where uid=? and MyItemID=?),GETDATE()",
				uid, myItemId, uid, myItemId, uid, myItemId);
	}

	/** A row with the item's latest quantity sold and its sales since the previous sync row. */
	public static int ATP_EbayOtherMonitorCalc(Connection c, String itemId) throws SQLException {
		return update(c, "insert into StandIn_OtherMonitor(ItemID,QuantitySold,SoldSincePrevious,CalcTime)"
				+ " select top 1 s.ItemID,s.QuantitySold,s.QuantitySold-isnull((select top 1 p.QuantitySold from B_ItemEabyOtherSync p"
				+ " where p.ItemID=s.ItemID and p.NID<s.NID order by p.NID desc),0),GETDATE()"
				+ " from B_ItemEabyOtherSync s where s.ItemID=? order by s.NID desc", itemId);
	}
}
