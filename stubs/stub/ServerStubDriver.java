/*
 * Stand-in for the Oracle and SQL Server servers, which don't run here: a JDBC driver for
 * jdbc:stub:oracle:<H2 database and settings> and jdbc:stub:sqlserver:<...> that hands the SQL to
 * H2 in that server's mode and answers the server's product name in the connection's metadata.
 * For tests and tries only; it is no part of the program.
 */
package stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class ServerStubDriver implements Driver {
	private static final String PREFIX = "jdbc:stub:";
	/** Server in the URL: H2 mode, product name. */
	private static final Map<String, String[]> SERVERS = Map.of("oracle", new String[] { "Oracle", "Oracle" },
			"sqlserver", new String[] { "MSSQLServer", "Microsoft SQL Server" });

	static {
		try {
			DriverManager.registerDriver(new ServerStubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] server = url.substring(PREFIX.length()).split(":", 2);
		String[] mode = SERVERS.get(server[0]);
		Connection h2 = DriverManager.getConnection("jdbc:h2:" + server[1] + ";MODE=" + mode[0], info);
		DatabaseMetaData metaData = proxy(DatabaseMetaData.class, h2.getMetaData(), "getDatabaseProductName", mode[1]);
		return proxy(Connection.class, h2, "getMetaData", metaData);
	}

	/** Hands every call to target but the one named, which answers answer. */
	private static <T> T proxy(Class<T> type, T target, String method, Object answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			if (m.getName().equals(method)) {
				return answer;
			}
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX) && SERVERS.containsKey(url.substring(PREFIX.length()).split(":")[0]);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
