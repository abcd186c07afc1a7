package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;

/**
 * Completes inventory bills made by a conversion (push).
 */
public class ImBillBotpHelp {

    private static final String[] SCHEME_SKIP = {"id", "number", "name", "status", "enable"};

    private ImBillBotpHelp() {
    }

    /**
     * Fills an empty operator group and operator of each bill with the current user's default operator in an inventory
     * group of the bill's org, where the target type has those fields.
     */
    public static void handleOperatorByBotp(ExtendedDataEntity[] bills, MainEntityType tgtType) {
        if (tgtType.getProperty("operator") == null || tgtType.getProperty("operatorgroup") == null) {
            return;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        Map<Long, Map<String, DynamicObject>> byOrg = new HashMap<>();
        for (ExtendedDataEntity data : bills) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null || bill.get("operator") != null && bill.get("operatorgroup") != null) {
                continue;
            }
            Map<String, DynamicObject> found = byOrg.computeIfAbsent(org.getLong("id"),
                    id -> OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(id, userId, OperatorGrpTypeEnum.INVGRP.getValue()));
            if (found.get("operator") != null) {
                if (bill.get("operatorgroup") == null) {
                    bill.set("operatorgroup", found.get("operatorgroup"));
                }
                if (bill.get("operator") == null) {
                    bill.set("operator", BusinessDataServiceHelper.loadSingleFromCache(found.get("operator").getPkValue(), "bd_operator"));
                }
            }
        }
    }

    /**
     * Header defaults of a converted bill: an empty business date (biztime) is today; an empty inventory scheme is the
     * scheme of the form and the bill's business type.
     */
    public static void setDefultVaule(String entityName, DynamicObject bill) {
        if (bill.getDataEntityType().getProperty("biztime") != null && bill.get("biztime") == null) {
            bill.set("biztime", today());
        }
        if (bill.getDataEntityType().getProperty("invscheme") != null && bill.get("invscheme") == null && bill.get("biztype") != null) {
            bill.set("invscheme", InvSchemeHelper.getInvSchemeByEntityAndBizType(entityName, bill.getDynamicObject("biztype").getLong("id")));
        }
    }

    private static Date today() {
        long now = System.currentTimeMillis();
        return new Date(now - (now + java.util.TimeZone.getDefault().getOffset(now)) % 86_400_000L);
    }

    /** Each row's empty field takes the value of the transaction type's field of the same name. */
    public static void dealEntryScheme(DynamicObject bill, DynamicObjectCollection entries, DynamicObject invScheme) {
        if (invScheme == null || entries.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : invScheme.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (java.util.Arrays.asList(SCHEME_SKIP).contains(name) || entries.get(0).getDataEntityType().getProperty(name) == null) {
                continue;
            }
            for (DynamicObject row : entries) {
                Object value = row.get(name);
                if (value == null || "".equals(value)) {
                    row.set(name, invScheme.get(name));
                }
            }
        }
    }

    /** An empty auxiliary unit (unit2nd) of the row is the auxiliary unit of its material's master (auxptyunit). */
    public static void setEntryAuxptyUnit(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        if (material != null && entry.getDataEntityType().getProperty("unit2nd") != null && entry.get("unit2nd") == null) {
            entry.set("unit2nd", material.get("masterid.auxptyunit"));
        }
    }

    /**
     * Recomputes the amounts of each priced row from qty, price (or priceandtax where the bill's prices include tax) and
     * taxrate (percent): amount, taxamount, amountandtax, and their cur* copies at the bill's exchange rate.
     */
    public static void reCalFields(DynamicObject bill, String entityName) {
        boolean isTax = bill.getDataEntityType().getProperty("istax") != null && bill.getBoolean("istax");
        BigDecimal exRate = bill.getDataEntityType().getProperty("exchangerate") == null || bill.getBigDecimal("exchangerate") == null
                || bill.getBigDecimal("exchangerate").signum() == 0 ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (row.getDataEntityType().getProperty("amountandtax") == null) {
                return;
            }
            BigDecimal qty = zero(row.getBigDecimal("qty"));
            BigDecimal rate = BigDecimal.ONE.add(zero(row.getBigDecimal("taxrate")).movePointLeft(2));
            BigDecimal amountAndTax;
            BigDecimal amount;
            if (isTax) {
                amountAndTax = qty.multiply(zero(row.getBigDecimal("priceandtax"))).setScale(2, RoundingMode.HALF_UP);
                amount = amountAndTax.divide(rate, 2, RoundingMode.HALF_UP);
                row.set("price", qty.signum() == 0 ? row.get("price") : amount.divide(qty, 10, RoundingMode.HALF_UP));
            } else {
                amount = qty.multiply(zero(row.getBigDecimal("price"))).setScale(2, RoundingMode.HALF_UP);
                amountAndTax = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                row.set("priceandtax", qty.signum() == 0 ? row.get("priceandtax") : amountAndTax.divide(qty, 10, RoundingMode.HALF_UP));
            }
            row.set("amount", amount);
            row.set("amountandtax", amountAndTax);
            row.set("taxamount", amountAndTax.subtract(amount));
            row.set("curamount", amount.multiply(exRate).setScale(2, RoundingMode.HALF_UP));
            row.set("curamountandtax", amountAndTax.multiply(exRate).setScale(2, RoundingMode.HALF_UP));
            row.set("curtaxamount", amountAndTax.subtract(amount).multiply(exRate).setScale(2, RoundingMode.HALF_UP));
        }
    }

    private static BigDecimal zero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
