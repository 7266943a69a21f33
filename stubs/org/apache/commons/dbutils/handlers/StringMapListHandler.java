// Stand-in: dbutils serves no such handler, so this one is written here from DbHelper's calls.
package org.apache.commons.dbutils.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Every row as a map, as StringMapHandler reads one.
 */
public class StringMapListHandler extends AbstractListHandler<Map<String, String>> {

	protected Map<String, String> handleRow(ResultSet rs) throws SQLException {
		return StringMapHandler.toMap(rs);
	}
}
