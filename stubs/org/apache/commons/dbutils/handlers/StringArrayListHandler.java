// Stand-in: dbutils serves no such handler, so this one is written here from DbHelper's calls.
package org.apache.commons.dbutils.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Every row as a String[], as StringArrayHandler reads one.
 */
public class StringArrayListHandler extends AbstractListHandler<String[]> {

	protected String[] handleRow(ResultSet rs) throws SQLException {
		return StringArrayHandler.toArray(rs);
	}
}
