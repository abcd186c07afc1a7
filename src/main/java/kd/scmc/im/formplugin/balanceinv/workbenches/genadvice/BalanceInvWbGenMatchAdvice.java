/*
 * Turns match-detail rows into unsaved balance-inventory advices in one pass. The ids come in one
 * block from DB.genGlobalLongIds. Each row yields an advice with one entry holding its material,
 * quantity and source bill id, the row's invadvice is set to that id, and the source bill's
 * attachments go into the result under the advice id. The advices are then numbered by the code
 * rule and added to the result. Any RuntimeException ends the run and only sets the result's error
 * message, so advices built before it are not added.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;

/**
 * Builds the balance-inventory advices of requirement-apply rows matched to stock (advice type other than purchase or
 * outsourcing): one unsaved im_balanceinv_advice per row, numbered, carrying the source bill's attachments; each row's
 * invadvice takes the advice's id.
 */
public class BalanceInvWbGenMatchAdvice {

    /**
     * Passes isReqBill true, as the unmatched requirement path does; only the safe-stock path
     * passes false.
     */
    public void reqGenMatchBalanceAdvise(List<DynamicObject> rows, BalanceInventoryScheme scheme, BalanceInvGenResult result) {
        genAdvices(rows, scheme, result, true);
    }

    /** One advice per match-detail row, added to the result as requirement (isReqBill) or safe-stock advices. */
    static void genAdvices(List<DynamicObject> rows, BalanceInventoryScheme scheme, BalanceInvGenResult result, boolean isReqBill) {
        List<DynamicObject> advices = new ArrayList<>(rows.size());
        try {
            // One id per row, fetched in a single call; ids[i] belongs to rows.get(i).
            long[] ids = DB.genGlobalLongIds(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject advice = BusinessDataServiceHelper.newDynamicObject("im_balanceinv_advice");
                advice.set("id", ids[i]);
                // A new advice starts with bill status A and output status A.
                advice.set("billstatus", "A");
                advice.set("org", row.get("org"));
                advice.set("scheme", scheme.getId());
                advice.set("advicetype", row.get("advicetype"));
                advice.set("srcbilltype", row.get("demandbilltype"));
                advice.set("outputstatus", "A");
                DynamicObject entry = advice.getDynamicObjectCollection("billentry").addNew();
                entry.set("material", row.get("material"));
                entry.set("qty", row.get("qty"));
                entry.set("srcbillid", row.get("demandbillid"));
                advices.add(advice);
                // The link is written onto the caller's own row object, so the caller sees
                // invadvice once this method returns.
                row.set("invadvice", ids[i]);
                Map<String, List<AttachmentItemInfo>> attachments = sourceAttachments(row.getString("demandbilltype"), row.get("demandbillid"));
                // An advice whose source bill has no attachments gets no panel entry.
                if (!attachments.isEmpty()) {
                    result.getSourceAttachmentPanelInfo().put(ids[i], attachments);
                }
            }
            // numbered after the advices generated before them in this run
            List<DynamicObject> numbered = new ArrayList<>(result.getGenAdviceList());
            numbered.addAll(advices);
            // The code rule returns one number per object in the combined list, and the new
            // advices take the last advices.size() of them. For example, 3 earlier advices and 2
            // new ones give 5 numbers, and the new ones get numbers 3 and 4.
            List<String> numbers = CodeRuleServiceHelper.getNumbers("im_balanceinv_advice", numbered);
            for (int i = 0; i < advices.size(); i++) {
                advices.get(i).set("billno", numbers.get(numbers.size() - advices.size() + i));
            }
            // isReqBill decides whether the advices count as requirement advices or as safe-stock
            // advices.
            result.addGenAdviceList(advices, isReqBill);
        } catch (RuntimeException e) {
            // The stored message is the localized prefix followed by the exception's own message.
            result.setErrorMsg(ResManager.loadKDString("生成利库建议失败：", "BalanceInvWbGenMatchAdvice_0", "scmc-im-formplugin") + e.getMessage());
        }
    }

    /** The attachments of the source bill (bos_attachment), by panel. */
    private static Map<String, List<AttachmentItemInfo>> sourceAttachments(String formId, Object pkId) {
        Map<String, List<AttachmentItemInfo>> panels = new HashMap<>();
        // pkid is compared as text, so the id goes through String.valueOf, and a null id becomes
        // "null".
        QFilter f = new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pkId));
        for (DynamicObject a : QueryServiceHelper.query("bos_attachment", "panel, name, url", f.toArray())) {
            // Groups the attachments by panel, keeping query order within each panel.
            panels.computeIfAbsent(a.getString("panel"), k -> new ArrayList<>()).add(new AttachmentItemInfo(a.getString("name"), a.getString("url")));
        }
        return panels;
    }
}
