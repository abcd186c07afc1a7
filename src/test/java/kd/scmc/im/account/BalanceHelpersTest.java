/*
 * Checks inventory balancing helpers against a fixture data set loaded into the console before
 * each test. The areas covered are advice generation and write-back, operator and sharing filters,
 * warning-condition storage and row building, and the progress the background balancing task
 * reports. Expected ids, numbers and names refer to records in that fixture. The ids helper
 * returns query results sorted, so set comparisons do not depend on query order.
 */
package kd.scmc.im.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BigIntProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Console;
import kd.scmc.im.formplugin.balanceinv.workbenches.genadvice.BalanceInvGenResult;
import kd.scmc.im.formplugin.balanceinv.workbenches.genadvice.BalanceInvWbConfirm;
import kd.scmc.im.formplugin.balanceinv.workbenches.helper.BalanceInvOperatorHelper;
import kd.scmc.im.formplugin.warn.WarnHelper;

/** AC-35 to AC-39, AC-41 to AC-43 (helpers whose callers are not in the code) and AC-40's running state. */
class BalanceHelpersTest {

    @BeforeEach
    void load() {
        // The fixture path is resolved against the account jobs folder that run gives the console.
        run("load ../data/account-balinv.json");
    }

    /**
     * Each call makes a fresh console rooted at the account jobs folder and returns all it
     * printed, decoded as UTF-8.
     */
    private static String run(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Console(Paths.get("src/test/resources/jobs/account"), new PrintStream(out, true)).run(List.of(lines));
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * A TreeSet sorts the ids; a null filter passes no conditions to the query.
     */
    private static Set<Object> ids(String entity, QFilter filter) {
        Set<Object> ids = new TreeSet<>();
        QueryServiceHelper.query(entity, "id", filter == null ? null : filter.toArray()).forEach(r -> ids.add(r.get("id")));
        return ids;
    }

    /** AC-35, AC-36: advices by source kind, stock type B skipped, saved, numbered back into the rows, attachments, output. */
    @Test
    void genBalanceAdviseSavesAdvicesAndWritesBack() {
        // These workbench entries are both the input to advice generation and the rows the advice
        // numbers are written back into.
        DynamicObjectCollection rows = QueryServiceHelper.query("im_balanceinv_workbench", "entryentity.id, entryentity.demandbilltype demandbilltype,"
                + " entryentity.invstocktype invstocktype, entryentity.advicetype advicetype, entryentity.invadvice invadvice,"
                + " entryentity.demandbillid demandbillid, entryentity.qty qty, entryentity.material material, org", null);
        BalanceInvGenResult result = new BalanceInvWbConfirm().genBalanceAdvise(rows, 1501L);
        assertTrue(result.isSuccess(), result.getErrorMsg());
        // Five entries are matched but only three get advice numbers: the invadvice check below
        // leaves the fourth and fifth rows unnumbered.
        assertEquals(Set.of(1611L, 1612L, 1613L, 1614L, 1615L), result.getMatchDetailEntry().keySet());
        // Two requisition advices and one safety-stock advice make up the three saved advices
        // counted below.
        assertEquals(2, result.getReqBillAdviceId().size());
        assertEquals(1, result.getSafeStockAdviceId().size());
        List<String> numbers = new ArrayList<>();
        rows.forEach(r -> numbers.add(r.getString("invadvice")));
        // Write-back changes the queried rows in place. The fourth row keeps null and the fifth an
        // empty string, so an unnumbered row is not normalized to a single value.
        assertEquals(Arrays.asList("IM_BALANCEINV_ADVICE-0001", "IM_BALANCEINV_ADVICE-0002", "IM_BALANCEINV_ADVICE-0003", null, ""), numbers);
        // Sorting by bill number makes the third advice the safety-stock one checked below.
        DynamicObjectCollection advices = QueryServiceHelper.query("im_balanceinv_advice", "id, billno, srcbilltype, advicetype, outputstatus", null, "billno");
        assertEquals(3, advices.size());
        assertEquals("B", advices.get(2).getString("outputstatus"));
        assertEquals("invp_safestock_record", advices.get(2).getString("srcbilltype"));
        // The attachment copy is identified by its pkid pointing at the first advice's id.
        DynamicObject copied = QueryServiceHelper.queryOne("bos_attachment", "pkid, name", new QFilter("formid", "=", "im_balanceinv_advice").toArray());
        assertEquals(advices.get(0).get("id").toString(), copied.getString("pkid"));
        assertEquals("图纸.pdf", copied.getString("name"));
        // Setting any error message turns isSuccess false, so success follows the message.
        result.setErrorMsg("x");
        assertFalse(result.isSuccess());
    }

    /** AC-37 to AC-39: operators by planning-group isolation of the org, the share filter, the org's parameter. */
    @Test
    void operatorFiltersFollowGroupIsolation() {
        DynamicObject o1 = BusinessDataServiceHelper.loadSingle(1L, "bos_org");
        DynamicObject o2 = BusinessDataServiceHelper.loadSingle(2L, "bos_org");
        assertEquals(Set.of(1201L), ids("bd_operator", BalanceInvOperatorHelper.getOperatorQFilter(o1)));
        assertEquals(Set.of(1203L), ids("bd_operator", BalanceInvOperatorHelper.getOperatorQFilter(o2)));
        // With a null org the operator filter widens to four operators instead of failing.
        assertEquals(Set.of(1201L, 1202L, 1203L, 1205L), ids("bd_operator", BalanceInvOperatorHelper.getOperatorQFilter(null)));
        assertEquals(Set.of(1301L, 1303L), ids("pm_requirapplybill", BalanceInvOperatorHelper.getQFilterForShare(Arrays.asList(1L, 2L))));
        assertTrue(BalanceInvOperatorHelper.isGroupIsolation(1L));
        assertFalse(BalanceInvOperatorHelper.isGroupIsolation(2L));
        // The parameter read returns the stored value for org 2 and null for org 3.
        assertEquals("yes", BalanceInvOperatorHelper.getParamObjByOrg("31XT84JCMC=K", "planbizgroup", 2L));
        assertNull(BalanceInvOperatorHelper.getParamObjByOrg("31XT84JCMC=K", "planbizgroup", 3L));
        // Reference fields come back as plain values, G1 and U1 here, rather than as objects.
        Map<String, Object> operator = BalanceInvOperatorHelper.object2Map(BusinessDataServiceHelper.loadSingle(1201L, "bd_operator"));
        assertEquals("G1", operator.get("operatorgrpid"));
        assertEquals("U1", operator.get("operatorid"));
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("im_closeaccount");
        form.getDynamicObjectCollection("orgf").addNew().set("fbasedataid", o2);
        // A multi-select org field holding org 2 maps to an Object array of ids, compared as a
        // list to [2].
        assertEquals(Arrays.asList(2L), Arrays.asList((Object[]) BalanceInvOperatorHelper.object2Map(form).get("orgf")));
    }

    /** AC-41 to AC-43: a condition stored and read back, balances grouped by org, warning rows. */
    @Test
    void warnHelperStoresConditionsAndBuildsRows() {
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("warehouse.number", "=", "W2"));
        Map<String, Object> param = WarnHelper.parseCustomerParam(condition);
        assertEquals("W2", WarnHelper.parseFilterCondition(param).getFilterRow().get(0).getValue());
        // Against the balance entity's type, the stored row becomes the filter text
        // warehouse.number = 'W2'. Without a type, or with no stored condition, buildQFilter gives
        // null.
        assertEquals("warehouse.number = 'W2'", WarnHelper.buildQFilter(param, EntityMetadataCache.getDataEntityType("im_inv_realbalance")).toString());
        assertNull(WarnHelper.buildQFilter(param, null));
        assertNull(WarnHelper.buildQFilter(WarnHelper.parseCustomerParam(null), EntityMetadataCache.getDataEntityType("im_inv_realbalance")));

        // Five rows trace the grouping. Org 1 material 10 appears with 5 and then 7, and 7 wins
        // rather than a sum of 12. A row with a null org or a null material is dropped, and org 2
        // material 11 is kept with a null quantity.
        List<Object[]> balance = Arrays.asList(new Object[]{1L, 10L, new BigDecimal(5)}, new Object[]{1L, 10L, new BigDecimal(7)},
                new Object[]{null, 10L, BigDecimal.ONE}, new Object[]{2L, null, BigDecimal.ONE}, new Object[]{2L, 11L, null});
        Map<Long, Map<Long, BigDecimal>> mapping = WarnHelper.getOrgToMaterialsMapping(new DataSet(Arrays.asList("org", "material", "avbbaseqty"), balance));
        assertEquals("{1={10=7}, 2={11=null}}", mapping.toString());
        // Orgs are loaded into a map keyed by id; org 2 is looked up here.
        assertEquals("南仓公司", WarnHelper.getDynamicObjectMap(Set.of(1L, 2L)).get(2L).getString("name"));

        DynamicObject org = BusinessDataServiceHelper.loadSingle(1L, "bos_org");
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("id", 201L);
        // Without a row key, the five-argument form puts the material id in id and stores the
        // available quantity as text; 12.500 compares equal to 12.5.
        DynamicObject old = WarnHelper.getShelfLifeWarnDynamicObject(org, null, material, new BigDecimal("12.500"), new BigDecimal(10));
        assertEquals(201L, old.getLong("id"));
        assertEquals(0, new BigDecimal(old.getString("avbbaseqty")).compareTo(new BigDecimal("12.5")));
        // The six-argument form puts 77 in pk and writes quantities as plain strings with trailing
        // zeros dropped: 12.500 gives 12.5, and 1E+2 gives 100 rather than scientific notation.
        DynamicObject row = WarnHelper.getShelfLifeWarnDynamicObject(org, org, material, new BigDecimal("12.500"), new BigDecimal("1E+2"), 77L);
        assertEquals(77L, row.getLong("pk"));
        assertEquals("12.5", row.get("avbbaseqty"));
        assertEquals("100", row.get("warnqty"));
        // The rows rely on pk being the primary key of the warning parameter entity.
        assertTrue(((BigIntProp) EntityMetadataCache.getDataEntityType("im_shelflifewarnparam").getProperty("pk")).isPrimaryKey());
    }

    /** AC-40: while the run is going (A) its progress shows clamped to 99; once finished the task ends. */
    @Test
    void runningLogShowsClampedProgress() throws InterruptedException {
        // A second thread waits seven seconds, then saves log 804 with status B and rate 100 while
        // the task runs on this thread.
        Thread finisher = new Thread(() -> {
            try {
                Thread.sleep(7000L);
            } catch (InterruptedException e) {
                return;
            }
            DynamicObject log = BusinessDataServiceHelper.loadSingle(804L, "im_balanceinv_log");
            log.set("status", "B");
            log.set("processrate", 100);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{log});
        });
        finisher.start();
        String out = run("load ../data/account-balinv.json",
                "task kd.scmc.im.formplugin.balanceinv.workbenches.progress.BalanceInvExecBackgroundTask balanceInvLogId=804 balanceInvLogNum=L4");
        // join ensures the finisher is done before the output is checked.
        finisher.join();
        // The two lines must be adjacent: the 99 printed while the status is A, then 100 after the
        // save. Any other progress line between them fails the check.
        assertTrue(out.contains("task progress 99: \ntask progress 100: "), out);
    }
}
