/*
 * Base for migrators: a subclass implements migrateStructure, and importDB runs a classpath SQL
 * script on the connection of a Context, one statement at a time. importDB picks a Flyway parser
 * from the database type and asks an AllowImport about each statement. Context couples the
 * connection with a StatusListener, so each run or skip line goes to whichever console started the
 * migration. The two createDual helpers add a one-row DUAL view to the given schema, each in its
 * own cast syntax.
 */
package com.selvetia.sql.structure;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Statement;

import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.internal.database.oracle.OracleParser;
import org.flywaydb.core.internal.database.postgresql.PostgreSQLParser;
import org.flywaydb.core.internal.database.sqlserver.SQLServerParser;
import org.flywaydb.core.internal.jdbc.DatabaseType;
import org.flywaydb.core.internal.parser.Parser;
import org.flywaydb.core.internal.resource.classpath.ClassPathResource;
import org.flywaydb.core.internal.sqlscript.SqlStatement;
import org.flywaydb.core.internal.sqlscript.SqlStatementIterator;

public abstract class MigrateStucture {

	public abstract void migrateStructure(Context context) throws Exception;

	/**
	 * Oracle's one-row DUAL, made as a view in the schema.
	 */
	protected void createDualSQL(Connection con, String schema) throws Exception {
		try (Statement st = con.createStatement()) {
			// The schema is pasted in unquoted, so it must be a valid identifier as written. The
			// CAST fixes the type of DUMMY at VARCHAR(1).
			st.execute("CREATE VIEW " + schema + ".DUAL AS SELECT CAST('X' AS VARCHAR(1)) AS DUMMY");
		}
	}

	protected void createDualPG(Connection con, String schema) throws Exception {
		try (Statement st = con.createStatement()) {
			// PostgreSQL's :: cast gives the same view and column type as createDualSQL.
			st.execute("CREATE VIEW " + schema + ".DUAL AS SELECT 'X'::VARCHAR(1) AS DUMMY");
		}
	}

	/**
	 * Splits the script at the classpath path with Flyway's parser for the database and runs each
	 * statement that allowImport accepts.
	 */
	protected void importDB(String path, String charset, Context context, AllowImport allowImport)
			throws Exception {
		FluentConfiguration conf = new FluentConfiguration();
		Parser parser;
		// getDbType reads the connection's metadata again on each call. Any type other than these
		// three fails here, before the script is opened or any statement runs.
		switch (context.getDbType()) {
			case ORACLE:
				parser = new OracleParser(conf);
				break;
			case SQLSERVER:
				parser = new SQLServerParser(conf);
				break;
			case POSTGRESQL:
				parser = new PostgreSQLParser(conf);
				break;
			default:
				throw new RuntimeException("No parser for database :" + context.getDbType());
		}
		// One reference is shared by every statement of this import, so a filter can see which
		// script a statement came from.
		DBImportReference ref = new DBImportReference(path);
		ClassPathResource script = new ClassPathResource(null, path, getClass().getClassLoader(),
				Charset.forName(charset));
		// A single JDBC Statement is reused for every accepted statement. The iterator and the
		// Statement are both closed when the loop ends or a statement throws.
		try (SqlStatementIterator statements = parser.parse(script);
				Statement st = context.getDatabaseConnection().createStatement()) {
			while (statements.hasNext()) {
				SqlStatement statement = statements.next();
				if (!allowImport.allowImport(statement, ref)) {
					context.sendStatus("Skipped line " + statement.getLineNumber() + ": " + statement.getSql());
					continue;
				}
				context.sendStatus("Running line " + statement.getLineNumber() + ": " + statement.getSql());
				// A failing statement throws out of importDB, so the Imported line below is sent
				// only after every accepted statement has run.
				st.execute(statement.getSql());
			}
		}
		context.sendStatus("Imported " + path);
	}

	/**
	 * The import that a statement comes from.
	 */
	public static class DBImportReference {
		public final String path;

		DBImportReference(String path) {
			this.path = path;
		}
	}

	public interface StatusListener {
		void printStatus(String status);
	}

	public static class Context {
		private final Connection connection;
		private final StatusListener listener;

		public Context(Connection connection, StatusListener listener) {
			this.connection = connection;
			this.listener = listener;
		}

		public Connection getDatabaseConnection() {
			return connection;
		}

		/**
		 * Flyway works out the type from the connection's metadata each time it is called.
		 */
		public DatabaseType getDbType() {
			return DatabaseType.fromJdbcConnection(connection);
		}

		public void sendStatus(String status) {
			listener.printStatus(status);
		}
	}
}
