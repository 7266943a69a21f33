package com.lordanix.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.dbutils.handlers.StringArrayHandler;
import org.apache.commons.dbutils.handlers.StringArrayListHandler;
import org.apache.commons.dbutils.handlers.StringMapHandler;
import org.apache.commons.dbutils.handlers.StringMapListHandler;
import org.apache.log4j.Logger;

/**
 * 数据库操作类，基于DBUtils工具封装 <br />
 * 将各种返回类型的dbutils指定类原类集中到此类中，做程序的数据库操作入口
 * 
 */
public class DbHelper {

	/**
	 * Shared by getBean and getBeanList to map rows onto bean properties.
	 */
	public static final RowProcessor BEAN_ROW_PROCESSOR=new BasicRowProcessor(new GenerousBeanProcessor());

	private static final String DB_FILE_PATH = "./config/db.properties";
	/**
	 * One pool for the whole process; getDataSource hands out this same instance.
	 */
	public static ComboPooledDataSource ds = new ComboPooledDataSource();
	private static final Logger logger = Logger.getLogger(DbHelper.class);
	private static final Logger sqllogger = Logger.getLogger("com.lordanix.SQL");

	/**
	 * 批量处理，输入sql，输入参数列表组
	 * 
	 * @return : int[] 返回一个数组，每个元素代表执行某sql是否成功
	 */
	public static int[] batch(String sql, List<Object[]> params) {
		// Logs a count of -1 when params is null.
		debug(sql, "batch sql, count:" + (params == null ? -1 : params.size()));
		QueryRunner run = new QueryRunner(ds);
		try {
			// Copies the list into the Object[][] that QueryRunner.batch takes, one row of
			// parameters per statement.
			Object[][] o = new Object[params.size()][];
			for (int i = 0; i < params.size(); i++) {
				o[i] = params.get(i);
			}
			return run.batch(sql, o);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			// Callers get null, not an empty array, when the batch fails.
			return null;
		}
	}

	/**
	 * 关闭连接
	 * 
	 * @param conn
	 */
	public static void closeConn(Connection conn) {
		DbUtils.closeQuietly(conn);
	}

	private static void debug(String sql, Object... params) {
		// The string is built only when the com.lordanix.SQL logger is at debug level.
		if (sqllogger.isDebugEnabled()) {
			if (params == null) {
				params = new Object[] {};
			}
			StringBuilder sb = new StringBuilder(400);
			sb.append(sql);
			if (params.length != 0) {
				sb.append(" [params:");
				for (Object obj : params) {
					sb.append(obj == null ? "<null>" : obj.toString()).append(", ");
				}
				// Drops the trailing ", " after the last parameter, e.g. "a, b, " becomes "a, b".
				sb.setLength(sb.length() - 2);
				sb.append("]");
			}

			sqllogger.debug(sb.toString());
		}
	}

	/**
	 * 执行SQL更新语句
	 * 
	 * @param sql
	 *            ：一条可执行的SQL更新语句
	 * @return 返回执行影响的行数,若执行出错且不抛出异常,返回-1
	 */
	public static int execute(String sql) {
		// A bare null binds to the Object... overload, because Object[] is more specific than
		// Object, so params arrives as a null array rather than as one null argument.
		return execute(sql, null);
	}

	/**
	 * 执行SQL更新语句
	 * 
	 * @param sql
	 *            ：一条可执行的SQL更新语句
	 * @param param
	 *            : SQL更新语句中的参数
	 * @return : 返回执行影响的行数,若执行出错且不抛出异常,返回-1
	 */
	public static int execute(String sql, Object param) {
		// Reached only when the argument's static type is Object; it is wrapped as a one-element
		// array, so a null value here is passed as one null parameter.
		return execute(sql, new Object[] { param });
	}

	/**
	 * 执行一段SQL更新语句
	 * 
	 * @param sql
	 *            ：一条可执行的SQL更新语句
	 * @param params
	 *            : SQL更新语句中的参数
	 * @return 设计的表的变化的行数
	 */
	public static int execute(String sql, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			return run.update(sql, params);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			return -1;
		}
	}

	/**
	 * get a string array list from a dataset, it will be empty if none result
	 * returned, but never a null object
	 * 
	 * @param sql
	 * @return
	 */
	public static List<String[]> getArrayList(String sql) {
		// As in execute(String), this null reaches the varargs overload as a null array.
		return getArrayList(sql, null);
	}

	/**
	 * get a string array list from a dataset, it will be empty if none result
	 * returned, but never a null object
	 * 
	 * @param sql
	 * @return
	 */
	public static List<String[]> getArrayList(String sql, Object param) {
		return getArrayList(sql, new Object[] { param });
	}

	public static List<String[]> getArrayList(String sql, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			return run.query(sql, new StringArrayListHandler(), params);
		} catch (SQLException ex) {
			ex.printStackTrace();
			// On error the stack trace is printed and an empty list is returned, so callers never
			// get null.
			return new ArrayList<String[]>();
		}
	}

	/**
	 * 快捷的通过一段sql语句，取得返回类型的Bean
	 * 
	 * @param sql
	 * @return
	 */
	public static <T> T getBean(String sql, Class<T> type) {
		// As in execute(String), params arrives as a null array.
		return getBean(sql, type, null);
	}

	/**
	 * get a bean directly, allow null
	 * 
	 * @param sql
	 * @param type
	 * @param param
	 * @return
	 */
	public static <T> T getBean(String sql, Class<T> type, Object param) {
		return getBean(sql, type, new Object[] { param });
	}


	public static <T> T getBean(String sql, Class<T> type, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			return run.query(sql, new BeanHandler<T>(type,BEAN_ROW_PROCESSOR), params);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			// Null means either no row or a failed query; callers cannot tell the two apart.
			return null;
		}
	}

	/**
	 * 快捷的通过一段sql语句，取得返回类型为Bean的列表
	 * 
	 * @param sql
	 * @return
	 */
	public static <T> List<T> getBeanList(String sql, Class<T> type) {
		// As in execute(String), params arrives as a null array.
		return getBeanList(sql, type, null);
	}

	/**
	 * 快捷的通过一段sql语句，取得返回类型为Bean的列表
	 * 
	 * @param sql
	 * @return
	 */
	public static <T> List<T> getBeanList(String sql, Class<T> type, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			return run.query(sql, new BeanListHandler<T>(type,BEAN_ROW_PROCESSOR), params);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			// A failed query returns null here, unlike getArrayList and getMapList, which return
			// an empty list.
			return null;
		}
	}

	/**
	 * get a bean list from dataset, allow null. if size<=0, means will return
	 * all rows
	 * 
	 * @param sql
	 * @param type
	 * @param size
	 * @return
	 */

	public static <T> List<T> getBeanListSize(String sql, Class<T> type, int size, Object... params) {
		if (size > 0) {
			// Oracle rownum wrapper, e.g. size 10 gives "select * from (<sql>)where rownum<=10";
			// size <= 0 leaves the SQL unchanged, so every row is returned.
			sql = new StringBuilder("select * from (").append(sql).append(")where rownum<=").append(size).toString();
		}
		return getBeanList(sql, type, params);
	}

	/**
	 * 快捷的通过一段sql语句，取得返回类型为Bean的列表
	 * 
	 * @param sql
	 * @return
	 */
	public static <T> List<T> getBeanList(String sql, Class<T> type, Object param) {
		return getBeanList(sql, type, new Object[] { param });
	}

	/**
	 * Returns null when no connection can be had; the caller must close it, e.g. with closeConn.
	 */
	public static Connection getConn() {
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public static DataSource getDataSource() {
		return ds;
	}

	/**
	 * 取得一行数据，将其一一加入到String[]中
	 * 
	 * @param sql
	 * @return
	 */
	public static String[] getItemArray(String sql) {
		// As in execute(String), params arrives as a null array.
		return getItemArray(sql, null);
	}

	/**
	 * 取得一行数据，将其一一加入到String[]中
	 * 
	 * @param sql
	 * @return
	 */
	public static String[] getItemArray(String sql, Object param) {
		return getItemArray(sql, new Object[] { param });
	}

	/**
	 * 取得一行数据，将其一一加入到String[]中
	 * 
	 * @param sql
	 * @return
	 */
	public static String[] getItemArray(String sql, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			return run.query(sql, new StringArrayHandler(), params);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 取得一行数据，将其一一加入到MAP中
	 * 
	 * @param sql
	 * @return
	 */
	public static Map<String, String> getItemMap(String sql) {
		// As in execute(String), params arrives as a null array.
		return getItemMap(sql, null);
	}

	/**
	 * 取得一行数据，将其一一加入到MAP中
	 * 
	 * @param sql
	 * @return
	 */
	public static Map<String, String> getItemMap(String sql, Object param) {
		return getItemMap(sql, new Object[] { param });
	}

	/**
	 * 
	 * 取得一行数据，将其一一加入到MAP中,
	 * 
	 * @param sql
	 * @return
	 */
	public static Map<String, String> getItemMap(String sql, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			return run.query(sql, new StringMapHandler(), params);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * get a map list from a data set , empty if none result returned
	 * 
	 * @param sql
	 * @return
	 */
	public static List<Map<String, String>> getMapList(String sql) {
		// As in execute(String), params arrives as a null array.
		return getMapList(sql, null);
	}

	/**
	 * get a map list from a data set , empty if none result returned
	 * 
	 * @param sql
	 * @return
	 */
	public static List<Map<String, String>> getMapList(String sql, Object param) {
		return getMapList(sql, new Object[] { param });
	}

	public static List<Map<String, String>> getMapList(String sql, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			return run.query(sql, new StringMapListHandler(), params);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			return new ArrayList<Map<String, String>>();
		}
	}

	/**
	 * 查询单条子串数
	 * 
	 * @param sql
	 * @return
	 */
	public static String queryScalar(String sql) {
		// As in execute(String), params arrives as a null array.
		return queryScalar(sql, null);
	}

	/**
	 * 通过一段SQL查询，返回一个字串
	 * 
	 * @param sql
	 *            ：一条可执行的SQL查询语句
	 * @param param
	 *            : SQL查询语句中的参数
	 * @return 字符串类型的查询结果
	 */
	public static String queryScalar(String sql, Object param) {
		return queryScalar(sql, new Object[] { param });
	}

	/**
	 * 通过一段SQL查询，返回第一列的值
	 * 
	 * @param sql
	 *            ：一条可执行的SQL查询语句
	 * @param params
	 *            : SQL查询语句中的参数
	 * @return 字符串类型的查询结果
	 */
	public static String queryScalar(String sql, Object... params) {
		debug(sql, params);
		QueryRunner run = new QueryRunner(ds);
		try {
			// Reads column 1 of the first row; no row, a NULL value and any error all yield null.
			Object obj = run.query(sql, new ScalarHandler<Object>(1), params);
			if (obj == null) {
				return null;
			} else {
				return obj.toString();
			}
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 从配置文件重新加载数据库连接池配置
	 */
	public static void resetDbFile() {
		Properties props = new Properties();
		try {
			// Reconfigures the shared pool ds in place, so every helper method sees the new
			// settings.
			try (InputStream in = new BufferedInputStream(new FileInputStream(DB_FILE_PATH))) {
				props.load(in);
			}

			ds.setDriverClass(props.getProperty("c3p0.driverClass"));
			ds.setJdbcUrl(props.getProperty("c3p0.jdbcUrl"));
			ds.setUser(props.getProperty("c3p0.user"));
			ds.setPassword(props.getProperty("c3p0.password"));
			// A missing or non-numeric key throws here and is only printed; setters already called
			// keep their new values, and the later ones keep the old.
			ds.setAcquireIncrement(Integer.parseInt(props.get("c3p0.acquireIncrement").toString()));
			ds.setInitialPoolSize(Integer.parseInt(props.get("c3p0.initialPoolSize").toString()));
			ds.setMinPoolSize(Integer.parseInt(props.get("c3p0.minPoolSize").toString()));
			ds.setMaxPoolSize(Integer.parseInt(props.get("c3p0.maxPoolSize").toString()));
			ds.setMaxIdleTime(Integer.parseInt(props.get("c3p0.maxIdleTime").toString()));
			ds.setCheckoutTimeout(Integer.parseInt(props.get("c3p0.checkoutTimeout").toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
