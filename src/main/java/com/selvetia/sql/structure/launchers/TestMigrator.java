/*
 * A sample migration that touches no tables: it sends three status lines, then 1000 numbered ones
 * 30 ms apart, roughly 30 seconds in all, to exercise a launcher's status output.
 */
package com.selvetia.sql.structure.launchers;

import com.selvetia.sql.structure.Launcher;
import com.selvetia.sql.structure.MigrateStucture;

public class TestMigrator extends MigrateStucture {
    public static void main(String[] args) throws Exception {
	    Launcher.launch(new TestMigrator());
    }

    @Override
    public void migrateStructure(Context context) throws Exception {
	    context.sendStatus("Works");
        context.sendStatus("realy");
	    context.sendStatus("well");
	    for (int i = 0; i < 1000; i++) {
		    context.sendStatus("File " + i);
		    Thread.sleep(30);
	    }
    }
}
