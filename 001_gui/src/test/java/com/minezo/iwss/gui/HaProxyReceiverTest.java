/*
 * Tests HaProxyReceiver's register, sync and unregister jobs against a stub source process started
 * for each test on a free port, over a tb_ha_proxy table rebuilt from the shipped schema before
 * each test. The assertions pin the return codes: 0 on success and a distinct nonzero code for
 * each failure, while a failed register must leave the table as it was.
 */
package com.minezo.iwss.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.minezo.iwss.policy.JdbcHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the jobs against a HaSourceStub process (user admin, password secret) and the PostgreSQL
 * database that the shipped sample ini names.
 */
public class HaProxyReceiverTest {
	private Process source;
	private String port;

	@Before
	public void setUp() throws Exception {
		// IWSSInfo reads this property on every call, so setting it here makes both connect() and
		// JdbcHelper use the built ini's [database] settings.
		System.setProperty("iwss.ini", "target/classes/iwss.ini");
		// The jobs write scripts and keepalived.conf here, and FileWriter does not create missing
		// folders.
		new File("/var/iwss/haproxy").mkdirs();
		try (Connection conn = connect()) {
			// Dropping and recreating the table gives each test an empty table, even after a test
			// that renamed a column.
			conn.createStatement().execute("DROP TABLE IF EXISTS tb_ha_proxy");
			conn.createStatement().execute(Files.readString(Paths.get("src/main/resources/tb_ha_proxy.sql")));
		}
		port = String.valueOf(freePort());
		source = new ProcessBuilder("java", "-cp", "../stubs/target/classes", "HaSourceStub", port, "admin", "secret")
				.redirectErrorStream(true).start();
		// Blocks until the stub prints its first line, so no test connects before the stub has
		// started.
		new BufferedReader(new InputStreamReader(source.getInputStream())).readLine();
	}

	@After
	public void tearDown() {
		source.destroy();
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection(IWSSInfo.GetKeyValue("database", "url"),
				IWSSInfo.GetKeyValue("database", "user"), IWSSInfo.GetKeyValue("database", "password"));
	}

	/**
	 * The socket is closed on return, so the port is free and nothing listens on it; tests use it
	 * as an unreachable source.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static List<Map<String, String>> devices() throws Exception {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		ResultSet rs = JdbcHelper.query("GetHaProxyDeviceList");
		while (rs.next()) {
			Map<String, String> row = new HashMap<String, String>();
			for (String column : new String[] { "Device", "Protocol", "Port", "Password", "VirtualIP", "VirtualIP6", "Interface", "DataIP", "DataIP6" }) {
				row.put(column, rs.getString(column));
			}
			rows.add(row);
		}
		JdbcHelper.closeResultSet(rs);
		return rows;
	}

	/**
	 * devices().get(0) is the new row only because setUp left the table empty.
	 */
	private Map<String, String> register() throws Exception {
		assertEquals(0, HaProxyReceiver.registerMember("localhost", "http", port, "admin", "secret",
				"192.0.2.10", "fd00::10", "eth0", "192.0.2.21", "fd00::21"));
		return devices().get(0);
	}

	@Test
	public void registerStoresTheSourceWithItsPasswordEncrypted() throws Exception {
		assertEquals(0, HaProxyReceiver.registerMember("localhost", "http", port, "admin", "secret", "192.0.2.10", "eth0", "192.0.2.21"));
		List<Map<String, String>> rows = devices();
		assertEquals(1, rows.size());
		assertEquals("localhost", rows.get(0).get("Device"));
		assertEquals("192.0.2.10", rows.get(0).get("VirtualIP"));
		// The stored password differs from the plain one but decrypts back to it.
		assertNotEquals("secret", rows.get(0).get("Password"));
		assertEquals("secret", IWSSJNI.DecryptPasswd(rows.get(0).get("Password")));
	}

	@Test
	public void registerWithIPv6StoresBothAddresses() throws Exception {
		Map<String, String> row = register();
		assertEquals("fd00::10", row.get("VirtualIP6"));
		assertEquals("fd00::21", row.get("DataIP6"));
	}

	@Test
	public void failedRegisterBringsBackTheOldTable() throws Exception {
		// Each failing call below (wrong password, unreachable port or empty interface) must leave
		// exactly this row.
		HaProxyManager.addDevice("old-source", "https", "8443", "old", "192.0.2.1", "", "eth1", "192.0.2.2", "");
		List<Map<String, String>> old = devices();
		assertEquals(1, HaProxyReceiver.registerMember("localhost", "http", port, "admin", "wrong", "192.0.2.10", "eth0", "192.0.2.21"));
		assertEquals(old, devices());
		assertEquals(1, HaProxyReceiver.registerMember("localhost", "http", String.valueOf(freePort()), "admin", "secret", "192.0.2.10", "eth0", "192.0.2.21"));
		assertEquals(old, devices());
		// An empty interface is expected to give 9; the other two failures give 1.
		assertEquals(9, HaProxyReceiver.registerMember("localhost", "http", port, "admin", "secret", "192.0.2.10", "", "192.0.2.21"));
		assertEquals(old, devices());
		// a table that can't be read (here one without DataIP6) is left as it is
		try (Connection conn = connect()) {
			// With DataIP6 renamed, the table can't be read; the expected code is 5, and after
			// renaming back, the old row must still be there.
			conn.createStatement().execute("ALTER TABLE tb_ha_proxy RENAME COLUMN DataIP6 TO DataIP6_old");
			assertEquals(5, HaProxyReceiver.registerMember("localhost", "http", port, "admin", "wrong", "192.0.2.10", "fd00::10", "eth0", "192.0.2.21", "fd00::21"));
			conn.createStatement().execute("ALTER TABLE tb_ha_proxy RENAME COLUMN DataIP6_old TO DataIP6");
		}
		assertEquals(old, devices());
	}

	@Test
	public void syncConfigWritesTheSourcesKeepalivedConf() throws Exception {
		Map<String, String> row = register();
		// A source that no longer knows the member is expected to give 3, as does an unreachable
		// port below.
		HaProxyReceiver.unRegisterMember(row);
		assertEquals(3, HaProxyReceiver.syncConfigFromSource(row));
		register();
		assertEquals(0, HaProxyReceiver.syncConfigFromSource(row));
		String conf = Files.readString(Paths.get("/var/iwss/haproxy/keepalived.conf"));
		assertTrue(conf.contains("vrrp_instance VI_2"));
		assertTrue(conf.contains("fd00::10"));
		row.put("Port", String.valueOf(freePort()));
		assertEquals(3, HaProxyReceiver.syncConfigFromSource(row));
	}

	@Test
	public void syncMemberListStoresMembersAndWritesScripts() throws Exception {
		Map<String, String> row = register();
		// Deleting the script first makes its presence afterwards show that this sync wrote it.
		new File("/var/iwss/haproxy/sendHaProxyEvent_VI_2.sh").delete();
		assertEquals(0, HaProxyReceiver.syncMemberListFromSource(row));
		List<Map<String, String>> rows = devices();
		assertEquals(1, rows.size());
		assertEquals("192.0.2.21", rows.get(0).get("DataIP"));
		assertEquals("https", rows.get(0).get("Protocol"));
		assertTrue(Files.readString(Paths.get("/var/iwss/haproxy/sendHaProxyEvent_VI_2.sh")).contains("fd00::10"));
		row.put("Port", String.valueOf(freePort()));
		assertEquals(4, HaProxyReceiver.syncMemberListFromSource(row));
	}

	@Test
	public void unregisterRemovesOnlyAKnownMember() throws Exception {
		Map<String, String> row = register();
		Map<String, String> wrongPassword = new HashMap<String, String>(row);
		wrongPassword.put("Password", IWSSJNI.EncryptPasswd("guess"));
		// A wrong password gives 2, the right one 0, and a second unregister of the removed member
		// 6.
		assertEquals(2, HaProxyReceiver.unRegisterMember(wrongPassword));
		assertEquals(0, HaProxyReceiver.unRegisterMember(row));
		assertEquals(6, HaProxyReceiver.unRegisterMember(row));
	}
}
