package com.selvetia.sql.structure;

import com.selvetia.sql.structure.launchers.ConsoleLauncher;
import com.selvetia.sql.structure.launchers.SwingConsole;

public abstract class Launcher {
	private final MigrateStucture loadedMs;

	public Launcher(MigrateStucture loadedMs) {
		this.loadedMs = loadedMs;
	}

	/**
	 * Console mode when db_url is set, else the window.
	 */
	public static void launch(MigrateStucture ms) throws Exception {
		Launcher launcher = ConsoleLauncher.isConsoleLauncher() ? new ConsoleLauncher(ms) : new SwingConsole(ms);
		launcher.startConsole();
	}

	public abstract MigrateStucture.Context createContext() throws Exception;

	public abstract void startConsole() throws Exception;

	/**
	 * Runs the migrator on a new context and closes its connection afterwards, even when it fails.
	 */
	public void executeMigration() throws Exception {
		MigrateStucture.Context context = createContext();
		try {
			loadedMs.migrateStructure(context);
		} finally {
			context.getDatabaseConnection().close();
		}
	}
}
