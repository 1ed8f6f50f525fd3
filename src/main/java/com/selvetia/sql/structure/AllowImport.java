package com.selvetia.sql.structure;

import com.selvetia.sql.structure.MigrateStucture.DBImportReference;

import org.flywaydb.core.internal.sqlscript.SqlStatement;

/**
 * Decides whether a statement of the script is run; false skips it.
 */
public interface AllowImport {
	boolean allowImport(SqlStatement statement, DBImportReference ref);
}
