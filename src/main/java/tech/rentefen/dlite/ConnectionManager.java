package tech.rentefen.dlite;

/**
 * Connection Manager.
 * Utility class to facilitate changing and accessing current connection.
 */

public class ConnectionManager {
	/**
	 * Only one connection is held. Setting another does not close the previous one.
	 */
	private static Connection conn;

	/**
	 * Sets the current connection.
	 * Will override previous connection.
	 * @param c New connection to set.
	 */
	public static void setActiveConnection(Connection c) {
		conn = c;
	}

	/**
	 * Returns the current connection.
	 * @return Current connection.
	 */
	public static Connection getActiveConnection() {
		return conn;
	}

	/**
	 * Closes the current connection.
	 */
	public static void closeActiveConnection() {
		// Requires a connection to have been set.
		conn.close();
	}
}
