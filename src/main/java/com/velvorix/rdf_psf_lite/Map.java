package com.velvorix.rdf_psf_lite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A JDBC connection to the database that a clip is loaded into for SQL post processing.
 */
public class Map {
	private final Connection connection;

	/**
	 * The connection opens here, and auto-commit and read-only are set before any statement can be
	 * prepared.
	 */
	public Map(String jdbcUrl, String user, String password, boolean autoCommit, boolean readOnly) throws SQLException {
		connection = DriverManager.getConnection(jdbcUrl, user, password);
		connection.setAutoCommit(autoCommit);
		connection.setReadOnly(readOnly);
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public void close() throws SQLException {
		connection.close();
	}
}
