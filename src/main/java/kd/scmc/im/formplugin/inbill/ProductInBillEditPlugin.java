/*
 * Drives the product inbound bill edit form: it fills defaults, narrows F7 lookup lists and
 * recalculates row values as the user edits. On new data it sets the settlement currency to the
 * organization's base currency and fills each row's owner and keeper fields. Rows get the same
 * defaults when they are added or the inventory scheme changes. Owner defaults and the
 * owner/outowner F7 filters share one comma-separated id list, built by getOwnerCache and kept in
 * the page cache per organization and bill type. After an import, rows whose source omits invtype
 * or outinvtype have those fields cleared.
 */
package kd.scmc.im.formplugin.inbill;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * <p>
 * 产品入库单</br>
 * 功能：</br>
 * 产品入库单客户端插件
 */
public class ProductInBillEditPlugin extends ImBillEditPlugin {

	/**
	 * Key of the button made visible when the selected material has lot management enabled.
	 */
	private static final String BTN_GENERATELOT = "generatelot";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Without an organization, neither the currency nor the owner and keeper defaults are
		// filled.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (!CommonUtils.isNull(org)) {
			long orgId = (Long) org.getPkValue();
			// 币别默认为组织本位币
			initCurrency(orgId);
			// 分录行默认出入库所有者、保管者
			int entryRowCount = this.getModel().getEntryRowCount("billentry");
			// Fills owner and keeper defaults for rows that already exist when the bill is
			// created.
			for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
				handleOwnerOrkeeper(orgId, rowIndex);
			}

		}
	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		// 通用
		FormUtils.addF7Listener(this, new String[] { "owner", "outowner", "maindept", "bizdept"});
	}

	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
		if (isDraw) {
			// Only enables bizorg when isDraw is true; when it is false, this override changes
			// nothing beyond the superclass.
			view.setEnable(Boolean.valueOf(true), new String[] { "bizorg"});
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		// 行号
		int rowIndex = e.getRow();

		// Assumes the F7 opens a list view, so its list filter can be replaced.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (key) {
		// 核算组织
		case "owner":
		case "outowner":
			this.handleOwnerAndOutOwnerF7Logic(showParameter, rowIndex);
			break;

		// 部门
		case "maindept":
			this.handleMainDeptF7Logic(showParameter);
			break;

		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A value of FALSE makes the whole event be ignored, the superclass handling included;
		// null counts as enabled.
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
			return;
		}

		super.propertyChanged(e);
		ChangeData[] valueSet = e.getChangeSet();
		// Header and material changes use the first change in the set; row amount changes use every changed row.
		Object newValue = valueSet[0].getNewValue();
		String key = e.getProperty().getName();
		// 行号
		int rowIndex = valueSet[0].getRowIndex();

		switch (key) {
		case "invscheme": // 库存事务
			this.handleInvschemeChangeEvent(newValue);
			break;
		case "material": // 物料字段
			this.hanldeMaterialChageEvent(newValue);
			break;
		case "price": // 价格字段
			// Recalculates every row in the change set, so a batch edit of three rows makes three
			// calls.
			for (ChangeData changeData : valueSet) {
				this.handlePriceChangeEvent(changeData.getRowIndex());
			}
			break;

		case "amount": // 金额
			for (ChangeData changeData : valueSet) {
				this.handleAmountChangeEvent(changeData.getRowIndex());
			}
			break;
		case "qty": // 计价数量
			for (ChangeData changeData : valueSet) {
				this.handleQtyChangeEvent(changeData.getRowIndex());
			}
			break;

		case "qtyunit2nd": // 辅计量数量
			for (ChangeData changeData : valueSet) {
				this.handleQtyunit2ndChangeEvent(changeData.getRowIndex());
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		// 单据分录
		if ("billentry".equals(entryName)) {
			DynamicObject orgDyc = (DynamicObject) getModel().getValue("org");
			if (orgDyc == null) {
				return;
			}
			// Only rows added to billentry with an organization set get owner and keeper defaults.
			long orgId = (Long) orgDyc.getPkValue();
			int rowCount = this.getModel().getEntryRowCount("billentry");
			int rowsEffect = e.getRowDataEntities().length;
			for (int i = 0; i < rowsEffect; i++) {
				// Each added row is defaulted at its own index, wherever it was inserted.
				this.handleOwnerOrkeeper(orgId, e.getRowDataEntities()[i].getRowIndex());
			}
		}
	}

	// -----------------------------------------------------------------------
	// 供数量字段变化时，金额字段变化

	/**
	 * 数量字段变化，处理逻辑
	 * 
	 * @param rowIndex
	 */
	private void handleQtyChangeEvent(int rowIndex) {
		// Passes the row's price, qty, amount and settlecurrency keys to the inherited
		// calculation.
		this.calAmonutByQtyChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	/**
	 * 辅助数量变化事件
	 * 
	 * @param rowIndex
	 */
	private void handleQtyunit2ndChangeEvent(int rowIndex) {
		// Runs the same recalculation as a qty change; qtyunit2nd itself is not among the keys
		// passed.
		this.calAmonutByQtyChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	/**
	 * 金额字段变化处理逻辑
	 * 
	 * @param rowIndex
	 */
	private void handleAmountChangeEvent(int rowIndex) {
		// Goes the other direction, with the inherited calPriceByAmountChange working from the
		// changed amount.
		this.calPriceByAmountChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	/**
	 * 供金额变化
	 * 
	 * @param rowIndex
	 */
	private void handlePriceChangeEvent(int rowIndex) {
		// Uses calAmonutByPriceChange with the same four field keys as the other handlers.
		this.calAmonutByPriceChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	// -----------------------------------------------------------------------
	/**
	 * 分类处理所有者、保管者
	 * 
	 * @param orgId
	 * @param rowIndex
	 */
	private void handleOwnerOrkeeper(long orgId, int rowIndex) {
		// 所有者类型字段
		this.handleOwnerOrkeeperDetail(orgId, rowIndex, "ownertype", "owner");
		// 保管者类型字段
		this.handleOwnerOrkeeperDetail(orgId, rowIndex, "keepertype", "keeper");
		// 调出所有者类型字段处理逻辑
		this.handleOwnerOrkeeperDetail(orgId, rowIndex, "outownertype", "outowner");
		// 调出保管者类型处理
		this.handleOwnerOrkeeperDetail(orgId, rowIndex, "outkeepertype", "outkeeper");

	}

	/**
	 * 物料切换事件处理
	 * 
	 * @param newValue
	 */
	private void hanldeMaterialChageEvent(Object newValue) {
		// A cleared material does nothing, and this method never hides the lot button again.
		if (newValue == null) {
			return;
		}
		DynamicObject dyo = (DynamicObject) newValue;
		// 如果启用批号设为可见
		if (dyo.getBoolean("enablelot")) {
			this.getView().setVisible(Boolean.TRUE, new String[] { BTN_GENERATELOT });
		}
	}

	/**
	 * 库存事务变化时重新设置分录的所有者、保管者
	 * 
	 * @param newValue
	 */
	private void handleInvschemeChangeEvent(Object newValue) {
		if (CommonUtils.isNull(newValue)) {
			return;
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// 库存组织
		if (org == null) {
			// Changing the inventory scheme requires an organization, otherwise the user gets this
			// business error.
			throw new KDBizException(ResManager.loadKDString("请填写库存组织。",
					"ProductInBillEditPlugin_0", "scmc-im-formplugin"));
		}
		long orgId = (Long) org.getPkValue();
		// 获取分录行数，遍历对应的所有者和保管者字段进行值设置
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		// Re-applies defaults to every row, overwriting owner and keeper values already entered
		// for types that get defaults.
		for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
			handleOwnerOrkeeper(orgId, rowIndex);
		}
	}

	/**
	 * 部门字段的F7处理逻辑
	 */
	private void handleMainDeptF7Logic(ListShowParameter showParameter) {

		// Reads the header organization; a null value is handled in handleOrgF7.
		DynamicObject orgDyc = (DynamicObject) getModel().getValue("org");
		// 根据库存组织过滤部门
		handleOrgF7(showParameter, orgDyc);
	}

	/**
	 * 根据库存组织过滤部门。
	 * <p>
	 * 按组织关联的行政组织过滤。
	 * 
	 * @param showParameter 弹出界面参数
	 * @param org		组织（object）
	 */
	private void handleOrgF7(ListShowParameter showParameter, DynamicObject org) {
		if (org == null) {
			return;
		}
		// Looks up the administrative organizations related to the inventory organization.
		List<Long> depts = OrgUnitServiceHelper
				.getAdminOrgRelation(Collections.singletonList((Long) org.getPkValue()), true);
		// A null or empty relation list leaves the department list unfiltered.
		if (depts != null && depts.size() > 0) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", depts));
		}
	}

	/**
	 * 所有者、保管者分类处理详情
	 * 
	 * @param orgId
	 * @param rowIndex
	 * @param type
	 * @param field
	 */
	private void handleOwnerOrkeeperDetail(long orgId, int rowIndex, String type, String field) {
		// Row type values are entity names; only "bos_org" leads to a default here, so other types
		// leave the field unchanged.
		Object typeBaseData = this.getModel().getValue(type, rowIndex);
		if (type.equals("keepertype") || type.equals("outkeepertype")) {
			if ("bos_org".equals(typeBaseData)) {
				// Keeper fields take the inventory organization itself.
				this.getModel().setValue(field, Long.valueOf(orgId), rowIndex);
			}
		} else if ("bos_org".equals(typeBaseData)) {
			String ownerCache = getOwnerCache(orgId);
			// Owner fields take the first cached id, e.g. "101,205" gives "101", passed as a
			// string.
			this.getModel().setValue(field, ownerCache.split(",")[0], rowIndex);
		}
		if ("bd_supplier".equals(typeBaseData)) {

		}
		if ("bos_org".equals(typeBaseData)) {

		}
	}

	/**
	 * 获取默认核算组织缓存
	 * 
	 * @param orgId
	 * @return
	 */
	private String getOwnerCache(Long orgId) {
		IPageCache pageCache = this.getPageCache();
		// The cache key combines the org id and the bill type, so each bill type keeps its own
		// list for the same org.
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		// Example key "1001_5" for organization 1001 and bill type 5; each pair holds its own
		// list.
		String cacheKey = orgId + "_" + (billType == null ? null : billType.getPkValue());
		String ownerCache = pageCache.get(cacheKey);

		if (ownerCache != null) {
			return ownerCache;
		}
		// 核算组织
		ArrayList<Object> list = new ArrayList();
		// The list starts with owners for the organization and bill type; later additions are
		// appended, so their order decides the owner default.
		list = OwnerHelper.getOwners(orgId, (Long) billType.getPkValue());
		// 内部交易核算组织
		long defaultOwner = OwnerHelper.getDefaultOwner(orgId);
		// A default owner id of 0 is skipped.
		if (defaultOwner != 0L) {
			list.add(defaultOwner);
		}
		
		// 上级法人
		Map<String, Object> orgCompanyMap = OrgHelper.getCompanyByOrgAndCorporation(orgId, false, true);
		// Adds the company id only when the returned map has a non-null id; duplicates already in
		// the list are not removed.
		if (!orgCompanyMap.isEmpty() && orgCompanyMap.get("id") != null) {
			list.add(orgCompanyMap.get("id"));
		}
		// An empty list aborts with an error rather than caching an empty value.
		if (list.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("该库存组织没有相关联的核算组织，请联系管理员。",
					"ProductInBillEditPlugin_1", "scmc-im-formplugin"));
		}
		String str = list.toString();
		// Turns the list text "[101, 205]" into "101,205" by dropping the brackets and spaces.
		ownerCache = str.substring(str.indexOf('[') + 1, str.indexOf(']')).replaceAll(" ", "");
		pageCache.put(cacheKey, ownerCache);

		// Returns the value just stored, so callers get what later lookups will read from the
		// cache.
		return pageCache.get(cacheKey);
	}

	/**
	 * 所有者，调出所有者的F7处理逻辑
	 * 
	 * @param showParameter
	 * @param rowIndex
	 */
	private void handleOwnerAndOutOwnerF7Logic(final ListShowParameter showParameter, final int rowIndex) {

		// Both row types are checked whichever field was clicked, so a customer or supplier on
		// either side leaves both lists unfiltered.
		Object OwnerType = this.getModel().getValue("ownertype", rowIndex);
		Object outOwnerType = this.getModel().getValue("outownertype", rowIndex);
		
		// 客户，不做逻辑处理
		if ("bd_customer".equals(OwnerType) || "bd_customer".equals(outOwnerType)) {
			return;
		}
		if ("bd_supplier".equals(OwnerType) || "bd_supplier".equals(outOwnerType)) {
			return;
		}

		// With no organization, no owner filter is applied.
		DynamicObject orgDyc = (DynamicObject) this.getModel().getValue("org");
		if (orgDyc == null) {
			return;
		}
		long orgId = (Long) orgDyc.getPkValue();
		String ownerCache = getOwnerCache(orgId);
		// Splits the cached text back into ids; a non-numeric entry would make parseLong throw
		// NumberFormatException.
		List<String> strList = Arrays.asList(ownerCache.split(","));
		List<Long> idList = strList.stream().map(s -> {
			return Long.parseLong(s.trim());
		}).collect(Collectors.toList());
		// Restricts the owner list to the cached ids.
		QFilter ownerFilter = new QFilter("id", "in", idList);
		showParameter.getListFilterParameter().setFilter(ownerFilter);
	}

	@Override
	public void afterImportData(final ImportDataEventArgs e) {
		super.afterImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		Object dt = sourceData.get("billentry");
		// Only JSON array entry data is handled; other shapes leave the rows untouched.
		if (dt instanceof JSONArray) {
			JSONArray entry = (JSONArray) dt;
			// The imported rows are the last ones of the entry.
			int index = this.getModel().getEntryRowCount("billentry") - entry.size();
			for (Object obj : entry) {
				Map<String, Object> map = (Map) obj;
				Object invType = map.get("invtype");
				// A missing invtype in the source row clears whatever value the field holds after
				// the import.
				if (invType == null) {
					this.getModel().setValue("invtype", null, index);
				}
				Object outInvType = map.get("outinvtype");
				if (outInvType == null) {
					this.getModel().setValue("outinvtype", null, index);
				}
				index++;
			}
		}
	}

	/**
	 * 币别默认为组织本位币
	 * 
	 * @param bizOrg 组织
	 */
	private void initCurrency(final Long bizOrg) {
		// A null table leaves the settlement currency unset.
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);
		if (map == null) {
			return;
		}
		// Uses the base currency id from the returned table.
		this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
	}
}
