package com.minezo.iwss.policy;

import com.minezo.iwss.gui.IWSSInfo;
import com.minezo.iwss.gui.IWSSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Runs the named SQL of sql.properties with parameters, on a connection made from the ini's
 * [database] url, user and password.
 */
public class JdbcHelper {
	private static final Properties SQL = new Properties();

	static {
		try (InputStream in = JdbcHelper.class.getResourceAsStream("sql.properties")) {
			SQL.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static PreparedStatement prepare(String name, Object... params) throws SQLException {
		Connection conn = DriverManager.getConnection(IWSSInfo.GetKeyValue("database", "url"),
				IWSSInfo.GetKeyValue("database", "user"), IWSSInfo.GetKeyValue("database", "password"));
		try {
			PreparedStatement stmt = conn.prepareStatement(SQL.getProperty(name));
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt;
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
	}

	/**
	 * @return the rows, to be closed with closeResultSet; null when the query failed
	 */
	public static ResultSet query(String name, Object... params) {
		try {
			PreparedStatement stmt = prepare(name, params);
			try {
				return stmt.executeQuery();
			} catch (SQLException e) {
				stmt.getConnection().close();
				throw e;
			}
		} catch (SQLException e) {
			IWSSUtil.UI_err_println("JdbcHelper: query " + name + " failed: " + e);
			return null;
		}
	}

	/**
	 * @return the count of rows changed; -1 when the statement failed
	 */
	public static int update(String name, Object... params) {
		try (PreparedStatement stmt = prepare(name, params); Connection conn = stmt.getConnection()) {
			return stmt.executeUpdate();
		} catch (SQLException e) {
			IWSSUtil.UI_err_println("JdbcHelper: update " + name + " failed: " + e);
			return -1;
		}
	}

	/**
	 * Closes rs with its statement and connection; takes null.
	 */
	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Connection conn = rs.getStatement().getConnection();
			rs.close();
			conn.close();
		} catch (SQLException e) {
			IWSSUtil.UI_err_println("JdbcHelper: close failed: " + e);
		}
	}
}
