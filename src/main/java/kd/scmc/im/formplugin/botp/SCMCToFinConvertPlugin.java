/*
 * After a supply-chain bill is converted into a payable or receivable target bill, each target
 * bill is checked against its configured rules. The bill type must have related business types,
 * the bill's business type must be one of them, and every entry row's line type must belong to
 * that business type; any failure throws and stops the conversion. Once a bill passes, the first
 * non-null delivery supplier (payable) or delivery customer (any other target) found on its rows
 * fills empty party fields on the header and on each row. The target entity name is used both to
 * find the bills and to choose field keys.
 */
package kd.scmc.im.formplugin.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 供应链下推财务单据时，校验目标单单据类型、业务类型与行类型的关联关系；
 * 校验通过后，单据头及明细行的供应商或客户为空时，取明细行的发货供应商或发货客户
 */
public class SCMCToFinConvertPlugin extends AbstractConvertPlugIn{

	/**
	 * Entity names treated as payable bills: for these, the delivery supplier is read from the
	 * rows, and the receiving supplier and invoice supplier fields are filled.
	 */
	private static Set<String> apBillType = new HashSet<>();
	
	private static Set<String> arBillType = new HashSet<>();
	
	static {
		apBillType.addAll(Arrays.asList("ap_finapbill", "ap_busbill"));
		arBillType.addAll(Arrays.asList("ar_finarbill", "ar_busbill"));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// 获取目标单信息
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Besides locating the bills, the name picks field keys: "ap_finapbill" uses billtypeid
		// and detailentry, every other target uses billtype and entry.
		String tgtMainType = getTgtMainType().getName();
		ExtendedDataEntity[] entitys = entitySet
				.FindByEntityKey(tgtMainType);
		// A target in neither set still passes through every check, but processSupplierAndCustomer
		// then fills only asstact, using the delivery customer.
		boolean apBill = SCMCToFinConvertPlugin.apBillType.contains(tgtMainType);
		boolean arBill = SCMCToFinConvertPlugin.arBillType.contains(tgtMainType);
		// Each target bill is checked against its own bill type, biz type and line types, and then
		// filled.
		for(ExtendedDataEntity entity :  entitys) {
			DynamicObject obj = entity.getDataEntity();
			if(obj == null) {
				continue;
			}
			Long billTypeId = null;
			List<Long> bizTypes = new ArrayList<>(1);
			DynamicObject billType;
			DynamicObject bizType;
			if("ap_finapbill".equals(tgtMainType)) {
				billType = obj.getDynamicObject("billtypeid");
			} else {
				billType = obj.getDynamicObject("billtype");
			}
			if( billType != null) {
				billTypeId = billType.getLong("id");
			}
			bizType = obj.getDynamicObject("biztype");
			if(bizType != null) {
				bizTypes.add(bizType.getLong("id"));
			}
			// Both lookups run before the null check, so billTypeId can still be null here when the
			// bill has no bill type.
			Map<Long, JSONObject>  bizTypeMap = BillTypeMaterialHelper.getBizTypeByBillTypeparameterId(billTypeId);
			Map<Long, LineTypeParam>  lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
			
			// Without a bill type, this bill's type checks and supplier or customer fill are skipped.
			if(billType == null) {
				continue;
			}
			// An empty map means the bill type has no related business types, so nothing can be
			// checked against it.
			if(bizTypeMap.isEmpty()) {
				throw new KDBizException(IMStringUtils.append(ResManager.loadKDString("目标单单据类型“",
						"SCMCToFinConvertPlugin_0", "scmc-im-formplugin"),
						billType.get("number"),
						billType.get("name"),
						ResManager.loadKDString("’的关联业务类型为空。",
								"SCMCToFinConvertPlugin_1", "scmc-im-formplugin")));
			}
			// The map is keyed by bill type id, and its biztypeids entry holds the ids of the
			// business types allowed for that bill type.
			JSONObject jsonObject = bizTypeMap.get(billType.getLong("id"));
			Set<Long>  bizTypeIds = (Set<Long>) jsonObject.get("biztypeids");
		
			if(bizType == null) {
				throw new KDBizException(
						ResManager.loadKDString("目标单业务类型为空或转换规则未配置业务类型映射。",
								"SCMCToFinConvertPlugin_2", "scmc-im-formplugin"));
			}
			// For example, with biztypeids {101, 102}, a bill whose business type id is 103 is
			// rejected, naming both types in the message.
			if(bizTypeIds == null || !bizTypeIds.contains(bizType.getLong("id"))) {
				throw new KDBizException(
						IMStringUtils.append(ResManager.loadKDString("业务类型‘",
								"SCMCToFinConvertPlugin_3", "scmc-im-formplugin"),
								bizType.get("number"),
								bizType.get("name"),
								ResManager.loadKDString("”不是目标单单据类型“",
										"SCMCToFinConvertPlugin_4", "scmc-im-formplugin"),
								billType.get("number"),
								billType.get("name"),
								ResManager.loadKDString("’的关联业务类型，无法下推，请检查对应单据类型关联的业务类型或转换规则对应字段映射。",
										"SCMCToFinConvertPlugin_5", "scmc-im-formplugin")));
			}
			// 如果目标单业务类型匹配成功，则处理单据的供应商或客户
			if (bizTypeIds != null && !bizTypeIds.isEmpty()) {
				// An empty result means the bill's biz type has no line types configured.
				if (lineTypeByBillType.isEmpty() || lineTypeByBillType.get(bizType.getLong("id")) == null) {
					throw new KDBizException(
							IMStringUtils.append(ResManager.loadKDString("目标单业务类型“",
									"SCMCToFinConvertPlugin_6", "scmc-im-formplugin"),
									bizType.get("number"),
									bizType.get("name"),
									ResManager.loadKDString("’的关联行类型为空。",
											"SCMCToFinConvertPlugin_7", "scmc-im-formplugin")));
				}
				LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
				Set<Long> lineTypeIds = lineTypeParam.getLineTypeIds();
				// 判断目标单的行类型和关联行类型是否一致
				DynamicObjectCollection entrycols ;
				if("ap_finapbill".equals(tgtMainType)) {
					entrycols = obj.getDynamicObjectCollection("detailentry");
				} else {
					entrycols = obj.getDynamicObjectCollection("entry");
				}
				for (DynamicObject row : entrycols) {
					DynamicObject linetype = null;
					// The field is read only when the target entry entity declares linetype;
					// otherwise linetype stays null and the first row throws the empty-line-type
					// error.
					if(isExistedField("linetype")) {
						linetype = row.getDynamicObject("linetype");
					}
					if (linetype == null) {
						throw new KDBizException(
								ResManager.loadKDString("目标单行类型为空或转换规则未配置行类型映射。",
										"SCMCToFinConvertPlugin_8", "scmc-im-formplugin"));
					}
					// Rows are checked in order, and the first row whose line type is outside
					// lineTypeIds aborts the whole conversion, so no bill is filled after a
					// failure.
					if (!lineTypeIds.contains(linetype.getLong("id"))) {
						throw new KDBizException(
								IMStringUtils.append(ResManager.loadKDString("行类型‘",
										"SCMCToFinConvertPlugin_9", "scmc-im-formplugin"),
										linetype.get("number"),
										linetype.get("name"),
										ResManager.loadKDString("”不是目标单业务类型“",
												"SCMCToFinConvertPlugin_10", "scmc-im-formplugin"),
										bizType.get("number"),
										bizType.get("name"),
										ResManager.loadKDString("”的关联行类型，无法下推。",
												"SCMCToFinConvertPlugin_11", "scmc-im-formplugin")));

					}
				}
			
				Object headSupOrCustomer = null;
				// Once a value is found, later rows are not read, so the first non-null one wins;
				// for rows holding null, S1 and S2, the result is S1.
				for(DynamicObject row : entrycols) {
					if(headSupOrCustomer == null) {
						if(apBill) {
							headSupOrCustomer = row.get("e_deliversupplierid");
						} else {
							headSupOrCustomer = row.get("e_delivercustomerid");
						}
					}
				}
				// When no row carries a delivery party, no header or row field is changed.
				if(headSupOrCustomer != null) {
					processSupplierAndCustomer(obj, entrycols, arBill, apBill, headSupOrCustomer);	
				}
			}
		}
		
	}
	/**
	 * 处理供应商客户
	 * @param obj
	 * @param entrycols
	 * @param arBill 应收单
	 * @param apBill 应付单
	 * @param headSupOrCustomer
	 */
	private void processSupplierAndCustomer(DynamicObject obj, DynamicObjectCollection entrycols, boolean arBill, boolean apBill, Object headSupOrCustomer) {
		// 处理单据头供应商或客户
		Object asstact = obj.get("asstact");
		if(asstact == null) { // 业务往来单位为空引入客户或供应商
			obj.set("asstact",headSupOrCustomer);
		}
		// Only fields that are still empty are set, so values already mapped by the conversion
		// rule are kept.
		if(apBill) {// 如果目标单是应付单就赋值收款供应商
			Object receivingSupplier = obj.get("receivingsupplierid");
			if(receivingSupplier == null) {
				obj.set("receivingsupplierid",headSupOrCustomer);
			}
		}
		if (arBill) {// 如果目标单是应收单就赋值付款客户
			Object paymentCustomer = obj.get("paymentcustomerid");
			if (paymentCustomer == null) {
				obj.set("paymentcustomerid",headSupOrCustomer);
			}
		}
		// 处理单据体供应商或客户
		for (DynamicObject entryCol : entrycols) {
			// Every row receives the same value taken for the header, not its own row's delivery
			// party.
			if (apBill) {
				Object invoiceSupplier = entryCol.get("e_invoicesupplierid");
				if (invoiceSupplier == null) {// 开票供应商
					entryCol.set("e_invoicesupplierid",headSupOrCustomer);
				}
			}
			if (arBill) {
				Object invoiceCustomer = entryCol.get("e_invoicecustomerid");
				if (invoiceCustomer == null) {// 开票客户
					entryCol.set("e_invoicecustomerid",headSupOrCustomer);
				}
			}

		}
		
	}
	
	/**
	 * 判断下推单据的明细中是否存在指定字段
	 * @param filedName 字段名称
	 * @return 是否存在字段
	 */
	private boolean isExistedField(String filedName) {
		// The entry entity is chosen the same way afterConvert chooses its collection, and its
		// field keys are scanned for an exact match; afterConvert calls this once per row.
		Map<String, EntityType> type = getTgtMainType().getAllEntities();
		EntityType entityType ;
		if("ap_finapbill".equals(getTgtMainType().getName()) ) {
			entityType = type.get("detailentry");
		} else {
			entityType = type.get("entry");
		}
		Map<String, IDataEntityProperty> map = entityType.getFields();
		boolean isExist = false;
		for(String s :map.keySet()) {
			if(filedName.equals(s)) {
				isExist = true;
				break;
			}
		}
		return isExist;
		
	}

	
}
