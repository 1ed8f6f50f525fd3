/*
 * Runs the migration with no user interface. Connection URL, user and password come from
 * environment variables, with system properties as the fallback, and each status message is
 * printed to standard output.
 */
package com.selvetia.sql.structure.launchers;

import com.selvetia.sql.structure.Launcher;
import com.selvetia.sql.structure.MigrateStucture;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConsoleLauncher extends Launcher {

	public static final String URL = "db_url";
	public static final String USER = "db_user";
	public static final String PASS = "db_pass";

	/**
	 * Console mode is chosen only when a URL is set. User and password are not checked here.
	 */
	public static boolean isConsoleLauncher() {
		return getValue(URL) != null;
	}

	public ConsoleLauncher(MigrateStucture loadedMs) {
		super(loadedMs);
	}

	/**
	 * An environment variable wins over a system property of the same name, so -Ddb_url is ignored
	 * when db_url is also exported.
	 */
	static String getValue(String name) {
		String val = System.getenv(name);
		if (val == null) {
			val = System.getProperty(name);
		}
		return val;
	}

	@Override
	public MigrateStucture.Context createContext() throws Exception {
		Connection c = DriverManager.getConnection(getValue(URL), getValue(USER), getValue(PASS));
		return new MigrateStucture.Context(c, new MigrateStucture.StatusListener() {

			@Override
			public void printStatus(String status) {
				// A null status prints an empty line.
				if (status == null) {
					System.out.println();
				} else {
					System.out.println(status);
				}

			}
		});
	}

	@Override
	public void startConsole() throws Exception {
		executeMigration();
	}

}
