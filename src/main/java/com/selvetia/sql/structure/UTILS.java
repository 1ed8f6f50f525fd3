package com.selvetia.sql.structure;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public class UTILS {

	/**
	 * Looks the table up in the connection's metadata, in lower case where the database folds
	 * unquoted names to lower case (PostgreSQL).
	 */
	public static boolean checkIFTableExists(Connection con, String schema, String table) throws Exception {
		DatabaseMetaData md = con.getMetaData();
		if (md.storesLowerCaseIdentifiers()) {
			schema = schema.toLowerCase();
			table = table.toLowerCase();
		}
		try (ResultSet rs = md.getTables(null, schema, table, null)) {
			return rs.next();
		}
	}
}
