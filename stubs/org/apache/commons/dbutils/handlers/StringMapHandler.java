// Stand-in: dbutils serves no such handler, so this one is written here from DbHelper's calls.
package org.apache.commons.dbutils.handlers;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * The first row as a map from column label (found whatever its case) to the value read as a
 * String (SQL NULL stays null); null when there is no row.
 */
public class StringMapHandler implements ResultSetHandler<Map<String, String>> {

	public Map<String, String> handle(ResultSet rs) throws SQLException {
		return rs.next() ? toMap(rs) : null;
	}

	static Map<String, String> toMap(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		Map<String, String> row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			row.put(meta.getColumnLabel(i), rs.getString(i));
		}
		return row;
	}
}
