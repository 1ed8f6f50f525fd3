/*
 * Builds the schema from a bundled DDL script chosen by database type, unless table FIRME already
 * exists in schema TOTAL. For SQL Server and PostgreSQL the base class's createDualSQL or
 * createDualPG is first called on TOTAL. Each database type gets its own AllowImport, which is
 * passed to importDB together with the script path. The Oracle filter rejects statements by
 * uppercase substring matching against hard-coded keywords and names. The PostgreSQL filter only
 * rejects statements mentioning PLSQL_PROFILER, and the SQL Server one accepts every statement.
 */
package com.selvetia.sql.stucture;

import com.selvetia.sql.structure.AllowImport;
import com.selvetia.sql.structure.Launcher;
import com.selvetia.sql.structure.MigrateStucture;
import com.selvetia.sql.structure.UTILS;

import java.sql.Connection;

import org.flywaydb.core.internal.jdbc.DatabaseType;
import org.flywaydb.core.internal.sqlscript.SqlStatement;

public class ERPMigrateStucture extends MigrateStucture {
	public static void main(String[] args) throws Exception {
		Launcher.launch(new ERPMigrateStucture());
	}

	@Override
	public void migrateStructure(Context context) throws Exception {
		Connection con = context.getDatabaseConnection();
		DatabaseType dbType = context.getDbType();

		// This check makes the import run once: a later run reports and returns without touching
		// the schema.
		if (UTILS.checkIFTableExists(con, "TOTAL", "FIRME")) {
			context.sendStatus("TABLES ALREADY EXISTS !!");
			return;
		}
		String path = null, charset = "UTF-8";
		AllowImport allowImport = null;
		// Only these three types are handled, and any other type throws before anything is
		// imported.
		switch (dbType) {
			case ORACLE:
				path = "com/selvetia/erp_console/sql_migration/importdb/export_ddl_oracle.sql";
				allowImport = getAllowImportOracleInstance();
				break;
			case SQLSERVER:
				super.createDualSQL(con, "TOTAL");
				path = "com/selvetia/erp_console/sql_migration/importdb/export_ddl_mssql.sql";
				allowImport = getAllowImportMSSqlInstance();
				break;
			case POSTGRESQL:
				super.createDualPG(con, "TOTAL");
				path = "com/selvetia/erp_console/sql_migration/importdb/export_ddl_postgres.sql";
				allowImport = getAllowImportPostgresSqlInstance();
				break;
			default:
				throw new RuntimeException("Unknown Database :" + dbType);
		}
		if (path == null) {
			throw new RuntimeException("No migrator script found for database :" + dbType.getName());
		}
		importDB(path, charset, context, allowImport);
	}

	private AllowImport getAllowImportMSSqlInstance() {
		return new AllowImport() {

			@Override
			public boolean allowImport(SqlStatement statement, DBImportReference ref) {

				return true;
			}
		};
	}

	AllowImport getAllowImportOracleInstance() {
		return new AllowImport() {

			@Override
			public boolean allowImport(SqlStatement statement, DBImportReference ref) {
				return allowImportOracle(statement);
			}
		};
	}

	/**
	 * Entries are matched as substrings of the uppercased SQL, so quoted entries only match quoted
	 * identifiers. set define off is uppercased here so that it can match.
	 */
	private final String[] IGNOREORACLE = new String[] { "set define off".toUpperCase(), "\"APPLICATION_CONFIG\"",
			"\"CONSOLE_LOCK\"", "\"EMS_ADMIN\"", "\"ENV_GLOBAL_LOCK\"", "\"EXECUTII\"", "\"EXECUTII_DET\"",
			"\"GLOBAL_LOCK\"", "\"SCRIPTURI\"", "\"SOLD_CLIENTI_SIPEX_TRANSE\"", "SMP_VDE_EVT_OCC_ARRAY" };
	private final String[] IGNORE_PCKGS = new String[] { "SMP_VDD", "SMP_VDI", "SMP_VDJ", "SMP_VDS", "SMP_VDU",
			"SMP_VDV" };

	private final String[] IGNORE_MATERIALIZED_VIEWS = new String[] { "REZULTAT_INDICATORI_CUBE" };

	private final String[] IGNORE_FUNCTIONS = new String[] { "FN_GET_CLIENTI_SOLD_VIEW", "ST_LOTURI_GETNRLOT",
			"ST_VALIDARE_VALIDARE", "ST_VALIDARE_VALIDARE_STOC", "ST_VALIDARE_WRITE_STOC_IESIRI",
			"ST_VARSETARE_GETBOOLVALUE", "ST_VARSETARE_GETIDCONTVALUE", "ST_VARSETARE_GETIDCONTVALUE_CT",
			"ST_VARSETARE_GETNUMVALUE", "ST_VARSETARE_GETSTRINGVALUE" };

	/**
	 * Rules are checked in order, the first match rejects the statement, and it passes only if
	 * none match.
	 */
	private boolean allowImportOracle(SqlStatement statement) {
		String upper = statement.getSql().trim().toUpperCase();
		if (upper.contains("CREATE ") || upper.contains("ALTER ")) {
			// Triggers and procedures are kept only when the text has both EMSYS_APP and PACKAGE.
			// For example, CREATE OR REPLACE TRIGGER "T" BEFORE INSERT ON "EMSYS_APP"."A" is
			// rejected because PACKAGE is missing.
			if (upper.contains(" TRIGGER ") || upper.contains(" PROCEDURE ")) {
				if (!upper.contains("EMSYS_APP") || !upper.contains(" PACKAGE ")) {
					return false;
				}
			}
		}
		// Grants on quoted BUGET or GUEST objects are skipped. The two rules below skip foreign
		// keys and indexes that point at those same names.
		if (upper.contains("GRANT ") && upper.contains(" ON ") && upper.contains(" TO ")) {
			if (upper.contains("\"BUGET\"") || upper.contains("\"GUEST\"")) {
				return false;
			}
		}

		if (upper.contains("FOREIGN KEY")) {
			if (upper.contains("REFERENCES \"BUGET\"") || upper.contains("REFERENCES \"GUEST\"")) {
				return false;
			}
		}

		if (upper.contains("CREATE INDEX")) {
			if (upper.contains("ON \"BUGET\"") || upper.contains("ON \"GUEST\"")) {
				return false;
			}
		}

		if (upper.contains(" MATERIALIZED ") && upper.contains(" VIEW ")) {
			for (String statementIgnore : IGNORE_MATERIALIZED_VIEWS) {
				if (upper.contains(statementIgnore)) {
					return false;
				}
			}
		}
		// Package bodies and functions are matched by name anywhere in the text, so a body that
		// merely calls a listed function is also rejected.
		if (upper.contains("CREATE OR REPLACE PACKAGE BODY ")) {
			for (String statementIgnore : IGNORE_PCKGS) {
				if (upper.contains(statementIgnore)) {
					return false;
				}
			}
		}
		if (upper.contains("CREATE OR REPLACE FUNCTION ")) {
			for (String statementIgnore : IGNORE_FUNCTIONS) {
				if (upper.contains(statementIgnore)) {
					return false;
				}
			}
		}
		// Synonyms that refer into the quoted SYS schema are skipped.
		if (upper.contains("CREATE OR REPLACE SYNONYM")) {
			if (upper.contains("\"SYS\".")) {
				return false;
			}
		}

		// The general list is checked last and applies to every kind of statement, so any mention
		// of these names rejects it.
		for (String statementIgnore : IGNOREORACLE) {
			if (upper.contains(statementIgnore)) {
				return false;
			}
		}
		return true;
	}

	private AllowImport getAllowImportPostgresSqlInstance() {
		return new AllowImport() {

			@Override
			public boolean allowImport(SqlStatement statement, DBImportReference ref) {
				return allowImportPostgres(statement);
			}
		};
	}

	private final String[] IGNOREPOST = new String[] { "PLSQL_PROFILER" };

	/**
	 * The same substring rule as Oracle applies: any statement mentioning an IGNOREPOST entry is
	 * skipped.
	 */
	private boolean allowImportPostgres(SqlStatement statement) {
		String upper = statement.getSql().trim().toUpperCase();
		for (String statementIgnore : IGNOREPOST) {
			if (upper.contains(statementIgnore)) {
				return false;
			}
		}

		return true;
	}
}
