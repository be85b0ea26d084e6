/*
 * Reads one enabled row of the at_sysconfig table by ID and returns its value column as a string,
 * falling back to the caller's default when no row matches or the query throws.
 */
package com.prirelor.tool;

import com.prirelor.db.ConnDB;

import java.util.ArrayList;
import java.util.HashMap;

public class SysConfig {
	public static String getSysConfig(final String configID, final String defaultValue) {
		String sql = null;
		ArrayList<HashMap<String, Object>> list = null;
		sql = "select id,name,value from at_sysconfig where enable = 1 and id='"
				+ (Tools.toDBString(configID)) + "'";
		try {
			list = ConnDB.DBSelect(sql, false);
			if (list != null && list.size() != 0) {
				HashMap<String, Object> m = list.get(0);
				// Only the first row is used if several rows share the ID.
				return Tools.toString(m.get("value"));
			} else {
				return defaultValue;
			}
		} catch (Exception e) {
			return defaultValue;
		} finally {
			sql = null;
			list = null;
		}
	}
}
