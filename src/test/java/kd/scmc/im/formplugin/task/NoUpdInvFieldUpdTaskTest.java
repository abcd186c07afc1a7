/*
 * Seeds 25001 transfer bill entries through the stub database, runs the task once, and checks that
 * it copies fnoupdateinvfields into finnoupdateinvfields on every entry.
 */
package kd.scmc.im.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Store;

class NoUpdInvFieldUpdTaskTest {

    private static final DBRoute SCM = new DBRoute("scm");

    /** More than one batch, with an id range that does not split evenly: every entry is still copied. */
    @Test
    void batchesCoverTheWholeEntryIdRange() {
        Store.reset();
        DB.execute(SCM, "insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'nupd_im_transdirbill', '999999')", null);
        // With X from 1 to 25001, entry ids 7X + 13 run from 20 to 175020 in steps of 7. The bill
        // id X / 100 + 1 uses integer division and runs from 1 to 251.
        DB.execute(SCM, "insert into t_im_transdirbillentry (fid, fentryid, fseq, fnoupdateinvfields, finnoupdateinvfields)"
                + " select \"X\" / 100 + 1, \"X\" * 7 + 13, 1, 'qty', ' ' from system_range(1, 25001)", null);

        new NoUpdInvFieldUpdTask().execute(RequestContext.get(), new HashMap<>());

        DataSet copied = DB.queryDataSet("test", SCM,
                "select count(1) n from t_im_transdirbillentry where finnoupdateinvfields = 'qty'");
        // All 25001 rows must now hold 'qty'; a skipped id range would leave them at ' '.
        assertEquals(25001, copied.next().getInteger("n"));
    }
}
