/*
 * Tests DbHelper against a three-row shop table that is rebuilt before every test. The tests check
 * the pooled connection, row counts from execute and batch, rows read as String arrays, maps and
 * beans, scalar queries, SQL logging, and the values returned when a statement fails. DbHelper's
 * static data source and the log4j loggers are shared across tests. Each test that attaches an
 * appender removes it in a finally block, so later tests do not capture its output.
 */
package com.lordanix.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.Before;
import org.junit.Test;

public class DbHelperTest {

	/**
	 * The test reads rows into this bean through getBean and getBeanList. The assertions show
	 * shop_name filling shopName, and area has no property to receive it.
	 */
	public static class Shop {
		private int id;
		private String shopName;

		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getShopName() { return shopName; }
		public void setShopName(String shopName) { this.shopName = shopName; }
	}

	/**
	 * Ordering by id makes list index i hold the row with id i+1.
	 */
	private static final String ALL = "select id, shop_name, area from shop order by id";

	@Before
	public void setUp() {
		// Every test starts from the same rows: ids 1 to 3, and row 2 has a NULL area.
		DbHelper.resetDbFile();
		DbHelper.execute("drop table if exists shop");
		DbHelper.execute("create table shop (id int primary key, shop_name varchar(40), area varchar(20))");
		DbHelper.batch("insert into shop values (?, ?, ?)", Arrays.asList(new Object[] { 1, "A", "north" },
				new Object[] { 2, "B", null }, new Object[] { 3, "C", "south" }));
	}

	@Test
	public void poolComesFromTheConfigFile() throws Exception {
		Connection conn = DbHelper.getConn();
		// Checks that the pool points at the H2 in-memory database named in the config.
		assertTrue(conn.getMetaData().getURL().startsWith("jdbc:h2:mem:lordanix"));
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from shop");
		rs.next();
		assertEquals(3, rs.getInt(1));
		DbHelper.closeConn(conn);
		assertTrue(conn.isClosed());
		assertSame(DbHelper.ds, DbHelper.getDataSource());
		// Counts this process's open file descriptors from the Linux /proc filesystem. Twenty
		// reloads must leave fewer than twenty extra handles open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			DbHelper.resetDbFile();
		}
		assertTrue("the config file is closed after each reload", new File("/proc/self/fd").list().length < open + 20);
	}

	@Test
	public void executeAndBatchChangeRows() {
		// Only row 2 has a NULL area, so one row changes, and row 2 is read back as east further
		// down.
		assertEquals(1, DbHelper.execute("update shop set area = 'east' where area is null"));
		assertEquals(1, DbHelper.execute("delete from shop where id = ?", 3));
		assertEquals(1, DbHelper.execute("insert into shop values (?, ?, ?)", 4, "D", "west"));
		assertArrayEquals(new int[] { 1, 1 }, DbHelper.batch("insert into shop values (?, ?, ?)",
				Arrays.asList(new Object[] { 5, "E", null }, new Object[] { 6, "F", null })));
		// After id 3 is deleted and ids 4, 5 and 6 are added, H2's listagg joins the remaining ids
		// in order.
		assertEquals("1,2,4,5,6", DbHelper.queryScalar("select listagg(id, ',') within group (order by id) from shop"));
		assertEquals("east", DbHelper.queryScalar("select area from shop where id = ?", 2));
	}

	@Test
	public void rowsAsStringArrays() {
		List<String[]> rows = DbHelper.getArrayList(ALL);
		assertEquals(3, rows.size());
		// Numbers come back as strings, and SQL NULL stays null rather than becoming the text
		// "null".
		assertArrayEquals(new String[] { "2", "B", null }, rows.get(1));
		assertArrayEquals(new String[] { "3", "C", "south" },
				DbHelper.getItemArray("select id, shop_name, area from shop where id > ? order by id desc", 1));
		// A query that matches no row gives null, not an empty array.
		assertNull(DbHelper.getItemArray("select id from shop where id = ?", 9));
	}

	@Test
	public void rowsAsMaps() {
		List<Map<String, String>> rows = DbHelper.getMapList(ALL);
		assertEquals(3, rows.size());
		assertEquals("B", rows.get(1).get("shop_name"));
		// Row 2's area is SQL NULL, so the lookup by the upper-case label yields null.
		assertNull(rows.get(1).get("AREA"));
		assertEquals("north", DbHelper.getItemMap("select * from shop where shop_name = ?", "A").get("area"));
	}

	@Test
	public void rowsAsBeans() {
		assertEquals("B", DbHelper.getBean("select * from shop where id = ?", Shop.class, 2).getShopName());
		List<Shop> all = DbHelper.getBeanList("select * from shop order by id desc", Shop.class);
		assertEquals(3, all.get(0).getId());
		assertEquals("A", all.get(2).getShopName());
		// The third argument limits the row count: 2 returns two rows, and 0 returns all three.
		assertEquals(2, DbHelper.getBeanListSize("select * from shop order by id", Shop.class, 2).size());
		assertEquals(3, DbHelper.getBeanListSize("select * from shop order by id", Shop.class, 0).size());
		// The limit comes before the query parameters. Here the limit is 5 and the parameter is 2,
		// so id > 2 matches only id 3, giving one row.
		assertEquals(1, DbHelper.getBeanListSize("select * from shop where id > ?", Shop.class, 5, 2).size());
	}

	@Test
	public void scalarIsTheFirstColumnOfTheFirstRow() {
		// The rows are ordered descending, so the first row is id 3, and its first column is
		// shop_name, which holds C.
		assertEquals("C", DbHelper.queryScalar("select shop_name, id from shop order by id desc"));
	}

	@Test
	public void statementsAreLoggedWithTheirParameters() {
		// Loads the project's log4j config so the logger levels the expected DEBUG lines depend on
		// are in place.
		DOMConfigurator.configure("config/log4j.xml");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger("com.lordanix.SQL").addAppender(appender);
		try {
			DbHelper.execute("update shop set area = ? where id = ?", null, 1);
			DbHelper.getBean("select * from shop where id = ?", Shop.class, 2);
		} finally {
			Logger.getLogger("com.lordanix.SQL").removeAppender(appender);
		}
		// Each statement is logged once, followed by its parameters in brackets, with null shown
		// as <null>. Windows line ends are normalised before comparing.
		assertEquals("DEBUG - update shop set area = ? where id = ? [params:<null>, 1]\n"
				+ "DEBUG - select * from shop where id = ? [params:2]\n", log.toString().replace("\r\n", "\n"));
	}

	@Test
	public void aBadStatementGivesTheErrorValues() {
		String bad = "select * from no_such_table";
		// A failing execute returns -1, list queries return empty lists, and single-row and scalar
		// queries return null.
		assertEquals(-1, DbHelper.execute("delete from no_such_table"));
		assertTrue(DbHelper.getArrayList(bad).isEmpty());
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(DbHelper.class).addAppender(appender);
		try {
			// Only this call's output is captured, and it must be logged at ERROR on DbHelper's
			// own logger.
			assertTrue(DbHelper.getMapList(bad).isEmpty());
		} finally {
			Logger.getLogger(DbHelper.class).removeAppender(appender);
		}
		assertTrue(log.toString().startsWith("ERROR - "));
		assertNull(DbHelper.getBean(bad, Shop.class));
		assertNull(DbHelper.getItemMap(bad));
		assertNull(DbHelper.queryScalar(bad));
	}
}
