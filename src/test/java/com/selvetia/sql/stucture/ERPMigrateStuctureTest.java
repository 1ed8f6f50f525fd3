/*
 * Tests the ERP migrator end to end through its console main: against a local PostgreSQL, against
 * Oracle and SQL Server URLs served by the stub driver, and against an unsupported database. A
 * further test feeds the Oracle import filter parsed statements. runConsole passes the connection
 * settings as system properties and captures standard output. resetPostgres clears what an earlier
 * run created, so the first run in each test builds the structure and a second run reports that
 * the tables already exist.
 */
package com.selvetia.sql.stucture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvetia.sql.structure.UTILS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.internal.database.oracle.OracleParser;
import org.flywaydb.core.internal.resource.StringResource;
import org.flywaydb.core.internal.sqlscript.SqlStatementIterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.postgresql.util.PSQLException;

public class ERPMigrateStuctureTest {
	/** The PostgreSQL database that .ci/run sets up, as the README says. */
	public static final String PG_URL = "jdbc:postgresql://localhost:5432/postgres";

	/** Drops what the PostgreSQL script and the migration create in TOTAL. */
	public static void resetPostgres() throws Exception {
		// This connects as total/total no matter which password a test later passes to runConsole.
		try (Connection c = DriverManager.getConnection(PG_URL, "total", "total");
				Statement st = c.createStatement()) {
			st.execute("DROP VIEW IF EXISTS total.dual");
			// PLSQL_PROFILER_RUNS is dropped as well, so the test can check that the skipped
			// statement left no such table.
			st.execute("DROP TABLE IF EXISTS total.firme, total.plsql_profiler_runs");
		}
	}

	/** Runs the program's main in console mode and returns what it printed. */
	static String runConsole(String url, String password) throws Exception {
		System.setProperty("db_url", url);
		System.setProperty("db_user", "total");
		System.setProperty("db_pass", password);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Only this PrintStream's output is returned. The real System.out is restored in the
		// finally block even if main throws, so the exception still reaches the caller.
		System.setOut(new PrintStream(printed, true));
		try {
			ERPMigrateStucture.main(new String[0]);
		} finally {
			System.setOut(out);
			// Only db_url is cleared. Without this, a later launch in the same JVM would still
			// start in console mode. db_user and db_pass stay set.
			System.clearProperty("db_url");
		}
		return printed.toString();
	}

	@Test
	public void postgresConsoleCreatesStructureOnce() throws Exception {
		resetPostgres();
		String printed = runConsole(PG_URL, "total");
		assertTrue(printed.contains("Running line 3: CREATE TABLE TOTAL.FIRME"), printed);
		assertTrue(printed.contains("Skipped line 9: CREATE TABLE TOTAL.PLSQL_PROFILER_RUNS"), printed);
		try (Connection c = DriverManager.getConnection(PG_URL, "total", "total");
				ResultSet rs = c.createStatement().executeQuery("SELECT dummy FROM total.dual")) {
			assertTrue(rs.next());
			assertEquals("X", rs.getString(1));
			assertTrue(UTILS.checkIFTableExists(c, "TOTAL", "FIRME"));
			assertFalse(UTILS.checkIFTableExists(c, "TOTAL", "PLSQL_PROFILER_RUNS"));
		}
		// A second run on the same database must print only this line.
		assertEquals("TABLES ALREADY EXISTS !!", runConsole(PG_URL, "total").trim());
	}

	@ParameterizedTest
	@CsvSource({ "oracle, false", "sqlserver, true" })
	public void stubServerConsoleCreatesStructureOnce(String server, boolean dual) throws Exception {
		// For example, oracle gives jdbc:stub:oracle:mem:oracle plus settings, which the stub
		// driver opens as an in-memory H2 database in Oracle mode. DB_CLOSE_DELAY=-1 keeps that
		// database alive after main closes its connection, so the test can reopen it. INIT creates
		// the TOTAL schema on each connection.
		String url = "jdbc:stub:" + server + ":mem:" + server + ";DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS TOTAL";
		assertTrue(runConsole(url, "total").contains("Imported com/selvetia/erp_console/sql_migration/importdb/export_ddl_"));
		try (Connection c = DriverManager.getConnection(url, "total", "total")) {
			assertTrue(UTILS.checkIFTableExists(c, "TOTAL", "FIRME"));
			// A TOTAL.DUAL object is expected after a SQL Server run but not after an Oracle run.
			assertEquals(dual, UTILS.checkIFTableExists(c, "TOTAL", "DUAL"));
			assertFalse(UTILS.checkIFTableExists(c, "TOTAL", "CONSOLE_LOCK"));
		}
		assertEquals("TABLES ALREADY EXISTS !!", runConsole(url, "total").trim());
	}

	@Test
	public void unsupportedDatabaseAndWrongPasswordEndTheRun() {
		// A plain H2 URL reaches main's database check, which throws with the product name in its
		// message.
		Exception unknown = assertThrows(RuntimeException.class, () -> runConsole("jdbc:h2:mem:other", "total"));
		assertEquals("Unknown Database :H2", unknown.getMessage());
		// A wrong PostgreSQL password throws out of main as the driver's PSQLException.
		assertThrows(PSQLException.class, () -> runConsole(PG_URL, "wrong"));
	}

	@Test
	public void oracleFilterSkipsListedAndForeignObjects() throws Exception {
		String script = "SET DEFINE OFF;\n" //
				+ "CREATE TABLE \"TOTAL\".\"FIRME\" (\"ID\" NUMBER);\n" //
				+ "CREATE TABLE \"TOTAL\".\"GLOBAL_LOCK\" (\"ID\" NUMBER);\n" //
				+ "GRANT SELECT ON \"TOTAL\".\"FIRME\" TO \"GUEST\";\n" //
				+ "GRANT SELECT ON \"TOTAL\".\"FIRME\" TO \"PUBLIC\";\n" //
				+ "ALTER TABLE \"TOTAL\".\"A\" ADD FOREIGN KEY (\"B\") REFERENCES \"BUGET\".\"B\" (\"ID\");\n" //
				+ "CREATE INDEX \"TOTAL\".\"I\" ON \"GUEST\".\"T\" (\"ID\");\n" //
				+ "CREATE OR REPLACE SYNONYM \"TOTAL\".\"S\" FOR \"SYS\".\"T\";\n" //
				+ "CREATE OR REPLACE TRIGGER \"TOTAL\".\"T\" BEFORE INSERT ON \"TOTAL\".\"FIRME\" BEGIN NULL; END;\n/\n"
				+ "CREATE OR REPLACE FUNCTION \"TOTAL\".\"ST_LOTURI_GETNRLOT\" RETURN NUMBER AS BEGIN RETURN 1; END;\n/\n"
				+ "CREATE OR REPLACE FUNCTION \"TOTAL\".\"FN_CURS\" RETURN NUMBER AS BEGIN RETURN 1; END;\n/\n";
		List<Boolean> allowed = new ArrayList<>();
		// The statements are parsed with the same Oracle parser that importDB uses, so the filter
		// sees the same split as in a real run.
		try (SqlStatementIterator it = new OracleParser(new FluentConfiguration()).parse(new StringResource(script))) {
			while (it.hasNext()) {
				// The reference is null here, so this test depends on the Oracle filter not
				// reading it for these statements.
				allowed.add(new ERPMigrateStucture().getAllowImportOracleInstance().allowImport(it.next(), null));
			}
		}
		// Expected results, in script order: SET DEFINE skipped, FIRME kept, GLOBAL_LOCK skipped,
		// grant to GUEST skipped, grant to PUBLIC kept, foreign key to BUGET skipped, index on a
		// GUEST table skipped, synonym for SYS skipped, trigger skipped, ST_LOTURI_GETNRLOT
		// skipped, FN_CURS kept.
		assertEquals(List.of(false, true, false, false, true, false, false, false, false, false, true), allowed);
	}
}
