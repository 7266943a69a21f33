// Stand-in: dbutils serves no such handler, so this one is written here from DbHelper's calls.
package org.apache.commons.dbutils.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * The first row as a String[], every column read as a String (SQL NULL stays null); null when
 * there is no row.
 */
public class StringArrayHandler implements ResultSetHandler<String[]> {

	public String[] handle(ResultSet rs) throws SQLException {
		return rs.next() ? toArray(rs) : null;
	}

	static String[] toArray(ResultSet rs) throws SQLException {
		String[] row = new String[rs.getMetaData().getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			row[i] = rs.getString(i + 1);
		}
		return row;
	}
}
