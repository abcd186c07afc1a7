/*
 * Reworks the target bills after a BOTP conversion. For each target bill of the main type, it
 * first runs the deductible-rate and field-recalculation helpers. Then, only for sales outbound
 * bills pushed from a sales order or delivery notice, it spreads each source entry's leftover
 * amounts onto the target rows so that the target rows add up to the source entry. It then
 * recomputes discount rate, price and tax-inclusive price on the rows it changed. The amountFields
 * list is filled just before the adjustment and drives both the source query and the target field
 * updates.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.PlugInPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.FarmProductsHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;

public class InvAlgorithmBotpPlugin extends AbstractConvertPlugIn {

    /**
     * Field names read from the source as "billentry." + name and written on the target entry
     * under the same name, so each name must exist on both sides; the list is empty until
     * initAmountFields runs.
     */
    private List<String> amountFields = new ArrayList<>(16);

    /**
     * 备货拆分单转换插件
     */
    private static final String RESERVE_SLIT_BOTP_PLUGIN = "kd.mpscmm.mscommon.reserve.form.botp.ReserveSpiltBotpPlugin";

    // 初始化
    private void initAmountFields() {
        amountFields.add("amount");
        amountFields.add("curamount");
        amountFields.add("taxamount");
        amountFields.add("curtaxamount");
        amountFields.add("amountandtax");
        amountFields.add("curamountandtax");
        amountFields.add("discountamount");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // FarmProductsHelper.setDeductibleRate runs first, then
        // InvoiceBizHelper.handleDeductibleRateBotp, then ImBillBotpHelp.reCalFields, once per
        // bill. The difference adjustment runs last, so it works on whatever amounts these helpers
        // leave on the rows.
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject obj = entity.getDataEntity();
            String name = obj.getDynamicObjectType().getName();
            FarmProductsHelper.setDeductibleRate(obj);
            InvoiceBizHelper.handleDeductibleRateBotp(obj);
            ImBillBotpHelp.reCalFields(obj, name);
        }
        amountDifferAdjust(e);
    }

    /**
     * @Description 销售出库单金额尾差调整，当销售出库上游为销售订单/发货通知单时触发
     */
    private void amountDifferAdjust(AfterConvertEventArgs e) {
        String tgtMainType = this.getTgtMainType().toString();
        String srcMainType = this.getSrcMainType().getName();
        // Any other pair of source and target types leaves the converted bills untouched by the
        // adjustment.
        if ("im_saloutbill".equals(tgtMainType) && ("sm_salorder".equals(srcMainType) || "sm_delivernotice".equals(srcMainType))) {
            // 判断是否有备货拆分插件，若有，则跳过
            ConvertRuleElement rule = this.getRule();
            PlugInPolicy plugInPolicy = rule.getPlugInPolicy();
            List<CRPlugin> plugins = plugInPolicy.getPlugins();
            // If the rule carries the reserve split plugin, the whole adjustment is skipped.
            for (CRPlugin plugin : plugins) {
                String className = plugin.getClassName();
                // 存在备货拆分插件时不做尾差调整
                if (RESERVE_SLIT_BOTP_PLUGIN.equals(className)) {
                    return;
                }
            }
            ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
            ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
            LinkEntityPolicy entityPolicy = this.getRule().getLinkEntityPolicy();
            String srcEntryKey = entityPolicy.getSourceEntryKey();
            String targetEntryKey = entityPolicy.getTargetEntryKey();
            // Resolves the field that holds the source entry id in each ConvertSource row from the
            // "<entryKey>.id" property.
            String srcEntryIdField = ((DynamicProperty) (e.getFldProperties().get(srcEntryKey + ".id"))).getName();
            // 收集上游单据及明细ID
            List<Long> entryIds = new ArrayList<>(16);
            Set<Long> srcIds = new HashSet<>(16);
            for (ExtendedDataEntity entity : entitys) {
                // Each ConvertSource row supplies its source bill id and entry id. Bill ids are
                // de-duplicated by the set, while entry ids are kept as a list.
                List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
                for (DynamicObject row : srcRows) {
                    srcIds.add(row.getLong("id"));
                    entryIds.add(row.getLong(srcEntryIdField));
                }
            }
            // 获取已存在botp下游单据的上游明细ID
            Set<Long> botpSourceEntrys = getPushRowIds(srcMainType, srcEntryKey, srcIds.toArray(new Long[srcIds.size()]), entryIds.toArray(new Long[entryIds.size()]));

            QFilter qFilter = new QFilter("id", "in", srcIds);
            // One query loads every entry of the involved source bills. The columns come back
            // flattened under their "billentry." aliases.
            DynamicObjectCollection billentry = QueryServiceHelper.query(srcMainType, "billentry.id, billentry.amount, billentry.curamount, billentry.taxamount, billentry.curtaxamount, "
                + "billentry.curamountandtax, billentry.amountandtax, " + "billentry.discountamount", new QFilter[] {qFilter});
            initAmountFields(); // NOSONAR
            // 1.初始化金额字段剩余金额，以上游每行明细为key，初始状态为上游明细金额
            Map<String, Map<Long, BigDecimal>> entryAmountFieldMap = new HashMap<>(16);
            for (String field : amountFields) {
                Map<Long, BigDecimal> entryAmountMap = entryAmountFieldMap.get(field);
                if (entryAmountMap == null) {
                    entryAmountMap = new HashMap<>(16);
                }
                for (DynamicObject entry : billentry) {
                    Long entryId = entry.getLong("billentry.id");
                    if (botpSourceEntrys.contains(entryId)) {
                        continue;
                    }
                    BigDecimal amount = entry.getBigDecimal("billentry." + field);
                    entryAmountMap.put(entryId, amount);
                }
                entryAmountFieldMap.put(field, entryAmountMap);
            }

            Map<Integer, Set<Integer>> entrySeqIdSetMap = new HashMap<>(16);
            for (String field : amountFields) {
                Map<Long, BigDecimal> entryAmountMap = entryAmountFieldMap.get(field);
                // 2.上游明细金额扣减引用该明细的销售出库单明细金额，即为剩余金额
                for (Integer x = 0; x < entitys.length; x++) {
                    ExtendedDataEntity entity = entitys[x];
                    DynamicObject dataEntity = entity.getDataEntity();
                    DynamicObjectCollection tarBillEntrys = dataEntity.getDynamicObjectCollection(targetEntryKey);
                    for (DynamicObject entry : tarBillEntrys) {
                        Long srcbillentryid = entry.getLong("srcbillentryid");
                        BigDecimal amount = entryAmountMap.get(srcbillentryid);
                        if (amount != null) {
                            BigDecimal decimal = amount.subtract(entry.getBigDecimal(field));
                            entryAmountMap.put(srcbillentryid, decimal);
                        }
                    }
                }
                // Bills are walked from index 0 upward, and each bill from its last row back. Any
                // leftover is therefore absorbed by the last referencing rows of the earliest
                // bill.
                for (Integer x = 0; x < entitys.length; x++) {
                    Set<Integer> entrySeqIdSet = entrySeqIdSetMap.get(x);
                    if (entrySeqIdSet == null) {
                        entrySeqIdSet = new HashSet<>(16);
                    }
                    DynamicObjectCollection tarBillEntrys = entitys[x].getDataEntity().getDynamicObjectCollection(targetEntryKey);
                    // 3.从最后一行明细往前遍历，当前行金额加上剩余金额得到新金额（不能为负），不足部分留作剩余金额
                    for (int i = tarBillEntrys.size() - 1; i >= 0; i--) {
                        DynamicObject entry = (DynamicObject)tarBillEntrys.get(i);
                        DynamicObjectCollection tarBillEntryLks = entry.getDynamicObjectCollection("billentry_lk");
                        if (tarBillEntryLks.isEmpty()) {
                            continue;
                        }
                        // This step finds the source entry through the first link row's
                        // billentry_lk_sid, while step 2 uses srcbillentryid. Both must name the
                        // same source entry for the leftover to match.
                        Long srcEntryId = ((DynamicObject)tarBillEntryLks.get(0)).getLong("billentry_lk_sid");
                        BigDecimal amount = entryAmountMap.get(srcEntryId);
                        BigDecimal amountNow = entry.getBigDecimal(field);
                        // A zero leftover, or a row whose amount is zero, is left alone, so rows
                        // with no amount never receive a difference.
                        if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0 || BigDecimal.ZERO.compareTo(amountNow) == 0) {
                            continue;
                        }
                        // Example: a leftover of 0.01 on a row of 33.33 gives 33.34, and the
                        // leftover drops to 0. A leftover of -0.05 on a row of 0.03 gives -0.02:
                        // the row is set to 0, and -0.02 carries on to an earlier row.
                        BigDecimal lastAmount = amount.add(amountNow);
                        if (lastAmount.compareTo(BigDecimal.ZERO) < 0) {
                            entry.set(field, BigDecimal.ZERO);
                            entryAmountMap.put(srcEntryId, lastAmount);
                        } else {
                            // 剩余金额调整为0
                            entry.set(field, lastAmount);
                            entryAmountMap.put(srcEntryId, BigDecimal.ZERO);
                        }
                        // Row indexes are collected per bill across all fields, so a row changed
                        // in any field is recalculated once in step 4.
                        entrySeqIdSet.add(i);
                    }
                    entrySeqIdSetMap.put(x, entrySeqIdSet);
                }
            }

            // 4.对调整过金额的明细行，重新计算折扣率及单价
            for (Integer i = 0; i < entitys.length; i++) {
                ExtendedDataEntity entity = entitys[i];
                DynamicObjectCollection tarBillEntrys = entity.getDataEntity().getDynamicObjectCollection(targetEntryKey);
                Set<Integer> entrySeqIdSet = entrySeqIdSetMap.get(i);
                for (Integer seq : entrySeqIdSet) {
                    DynamicObject entry = tarBillEntrys.get(seq);
                    // 更新折扣率
                    calDiscountRate(entry);
                    // 更新不含税单价
                    calPriceByAmount(entry);
                    // 更新含税单价
                    calTaxPriceByAmountAndTax(entry);
                }
            }
        }
    }

    /**
     * @return Set<Long>
     * @Description 获取已存在botp下游单据的上游明细ID
     */
    private Set<Long> getPushRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds) {
        // Collects the source entry id (getSId().getEntryId()) of every tracked target row. When
        // nothing is returned, the set is empty and no source entry is excluded.
        Set<Long> botpSourceEntrys = new HashSet<>(16);
        List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadTargetRowIds(entityNumber, entryKey, billIds, entryIds, OperateOption.create());
        for (BFRow bfRow : loadSourceRowIds) {
            Long botpTarEntry = bfRow.getSId().getEntryId();
            botpSourceEntrys.add(botpTarEntry);
        }
        return botpSourceEntrys;
    }

    /**
     * Sets priceandtax from amountandtax and qty at scale 10, using rounding mode 4
     * (ROUND_HALF_UP). A zero qty, or a discount type that DiscountTypeEnum does not resolve,
     * returns without writing. For an empty type, or the NULL enum value, the result is
     * amountandtax / qty. A resolved type outside the listed cases writes 0.
     */
    protected void calTaxPriceByAmountAndTax(DynamicObject entry) {
        String discountType = entry.getString("discounttype");
        BigDecimal taxPrice = BigDecimal.ZERO;
        BigDecimal qty = getNullToZero(entry, "qty");
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal itemAmount = getNullToZero(entry, "amountandtax");
        int pricePrecision = 10;
        if (StringUtils.isEmpty(discountType)) {
            taxPrice = itemAmount.divide(qty, pricePrecision, 4);
        } else {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            if (null == discountTypeEnum) {
                return;
            }
            BigDecimal discount = getNullToZero(entry, "discountrate");
            switch (discountTypeEnum) {
                case DISRATE:
                    if (discount.compareTo(BigDecimal.ZERO) != 0) {
                        // discountrate is stored as a percentage and is converted to a fraction
                        // here. For example, 10 becomes 0.10.
                        discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, 4);
                    }
                    // 折扣率转为小数后，折扣率为100%时，单价为0
                    if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
                        // Example: amountandtax 90, qty 10, rate 10% gives 90 / (10 × 0.90) = 10.
                        // At exactly 100% the divisor would be zero, so the price stays 0.
                        taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, 4);
                    }
                    break;
                case UNITDIS:
                case DISAMT:
                    // For these types, discountrate holds a per-unit discount that is added back
                    // to the net unit price. Example: 95 / 10 + 0.5 = 10.
                    taxPrice = itemAmount.divide(qty, pricePrecision, 4).add(discount);
                    break;
                case NULL:
                    taxPrice = itemAmount.divide(qty, pricePrecision, 4);
                    break;
                default:break;
            }
        }
        entry.set("priceandtax", taxPrice);
    }

    /**
     * Mirrors calTaxPriceByAmountAndTax using amount and price. It applies the same zero-qty and
     * unknown-type early returns and the same scale and rounding.
     */
    private void calPriceByAmount(DynamicObject entry) {
        String discountType = entry.getString("discounttype");
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal qty = getNullToZero(entry, "qty");
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal amount = getNullToZero(entry, "amount");
        int pricePrecision = 10;
        if (StringUtils.isEmpty(discountType)) {
            price = amount.divide(qty, pricePrecision, 4);
        } else {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            if (null == discountTypeEnum) {
                return;
            }
            BigDecimal discount = getNullToZero(entry, "discountrate");
            switch (discountTypeEnum) {
                case DISRATE:
                    if (discount.compareTo(BigDecimal.ZERO) != 0) {
                        discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, 4);
                    }
                    // 折扣率转为小数后，折扣率为100%时，单价为0
                    if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
                        // Example: amount 80, qty 10, rate 20% gives 80 / 8 = 10.
                        price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, 4);
                    }
                    break;
                case UNITDIS:
                case DISAMT:
                    price = amount.divide(qty, pricePrecision, 4).add(discount);
                    break;
                case NULL:
                    price = amount.divide(qty, pricePrecision, 4);
                    break;
                default:break;
            }
        }
        entry.set("price", price);
    }

    /**
     * @description  计算折扣率
     */
    private void calDiscountRate(DynamicObject data) {
        // Writes discountrate only when both qty and amountandtax are non-zero. An empty discount
        // type, or a resolved type outside the listed cases, writes 0. A type the enum does not
        // resolve leaves the field unchanged.
        int discountRatePrecision = 4;
        BigDecimal taxRate = getNullToZero(data, "taxrate");
        BigDecimal qty = getNullToZero(data, "qty");
        BigDecimal discountAmount = getNullToZero(data, "discountamount");
        String discountType = data.getString("discounttype");
        BigDecimal discountRate = BigDecimal.ZERO;
        BigDecimal amountAndTax = data.getBigDecimal("amountandtax");
        // 数量及含税金额均不为0时才计算折扣率
        if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(amountAndTax) != 0) {
            if (StringUtils.isNotEmpty(discountType)) {
                DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
                if (null == discountTypeEnum) {
                    return;
                }
                switch (discountTypeEnum) {
                    case DISRATE:
                        // The percentage of the discount within the gross amount, at scale 4.
                        // Example: discountamount 10 and amountandtax 90 give 1000 / 100 =
                        // 10.0000.
                        discountRate = discountAmount.multiply(BigDecimalConstants.ONEHUNDRED).divide(amountAndTax.add(discountAmount),
                            discountRatePrecision, 4);
                        break;
                    case UNITDIS:
                    case DISAMT:
                        // Per-unit discount at scale 2. If the header's istax flag is true, it is
                        // discountamount / qty. Otherwise the quantity is grossed up by the tax
                        // rate: discountamount 11.3, qty 10 and taxrate 13 give 11.3 / 11.3 =
                        // 1.00.
                        if (((DynamicObject)data.getParent()).getBoolean("istax")) {
                            discountRate = discountAmount.divide(qty, 2, 4);
                        } else {
                            taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, 4);
                            discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), 2, 4);
                        }
                        break;
                    default:break;
                }
            }
            data.set("discountrate", discountRate);
        }
    }

    /**
     * 获取空安全处理值
     *
     * @param object 数据包
     * @param key 字段
     * @return 处理后的值
     */
    private BigDecimal getNullToZero(DynamicObject object, String key) {
        // Returns 0 when the entity type has no property with this key or its value is null. This
        // lets the price and rate methods run on entries that lack a field.
        IDataEntityProperty property = object.getDataEntityType().getProperties().get(key);
        if (property == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = object.getBigDecimal(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }
}
