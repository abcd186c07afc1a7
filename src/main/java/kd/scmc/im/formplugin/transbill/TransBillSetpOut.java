/*
 * Keeps an inventory bill form's header and entry rows consistent, for a bill with an out org
 * ("org") and an in org ("inorg"). The inventory scheme's isinupdate and isoutupdate flags decide
 * the header "transit" value, and they decide which in-warehouse and transit-owner columns are
 * shown. The "transit" value ("A" or "B") is the state shared by the handlers: it picks which row
 * owner is copied into the transit owner and how the in-warehouse F7 list is filtered. New-data,
 * bind, add-row and property-change events all re-run these syncs, so each one reads transit only
 * after it has been set.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.utils.FormUtils;

/**
 * 转储出库单单据插件
 *
 */
public class TransBillSetpOut extends AbstractTransBill
{

	/**
	 * Transit value under which each row's transit owner copies the out-side owner and the
	 * in-warehouse F7 is scoped to the out org; setOrg and setInOrgEnable also compare transtype
	 * against it.
	 */
	private static final String	TRANSIT_OUT	= "A";

	/**
	 * Transit value under which each row's transit owner copies the in-side owner and a change of
	 * inorg clears the rows' in warehouse and location.
	 */
	private static final String	TRANSIT_IN	= "B";

	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);

		// Routes F7 opening on these fields to beforeF7Select; the two org keys resolve to "org"
		// and "inorg".
		FormUtils.addF7Listener(this, new String[]
		{ "owner", "outowner", getTransOutOrgKey(), getTransInOrgKey(), "keeper", "outkeeper",
				"warehouse", "location", "inwarehouse", "inlocation" });
		addItemClickListeners(new String[]
		{ "advcontoolbarap" });
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{

		super.afterCreateNewData(e);
		// Transit is set from the scheme first so that updateTransitOwner at the end sees the
		// final value.
		updateTransit((DynamicObject) this.getModel().getValue("invscheme"));
		DynamicObject org = (DynamicObject) this.getModel().getValue(getTransOutOrgKey());
		// The in org is read before setOrg runs, so initEntry receives the in org as it was before
		// setOrg changed it.
		DynamicObject inorg = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(getTransInOrgKey());
		final String transType = this.getModel().getDataEntity().getString("transtype");
		setOrg(transType);
		setSettleCurrency(org);
		initEntry(inorg, org);
		// Runs after initEntry, so it copies whatever owner values the rows hold at that point.
		updateTransitOwner();
		initInWarehouse();

	}

	/**
	 * Enables or locks each row's inlocation from that row's inwarehouse; it runs on create, bind
	 * and add-row.
	 */
	private void initInWarehouse()
	{
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++)
		{
			updateEnableLocation("inlocation", (DynamicObject) this.getModel().getValue("inwarehouse", i), i);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt)
	{
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		IDataModel model = getView().getModel();
		switch (itemKey)
		{
			case "getprice":
				getOrgPrice(model);
				break;
			default:
				break;
		}

	}

	private void getOrgPrice(IDataModel model)
	{

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		if (!isPropertyChange(e))
		{
			return;
		}

		// Only the first change in the set is handled; index is the row of that change.
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		int index = changeSet.getRowIndex();

		// A repeat of the same non-null value is ignored, but setting a field to null always goes
		// through.
		if (newValue != null && newValue.equals(oldValue))
		{
			return;
		}

		String key = e.getProperty().getName();

		// Runs for every changed key before the key-specific handling.
		updateLogisticBill(key);

		switch (key.toLowerCase(Locale.ENGLISH))
		{
		// 转储类型
			case "transtype":

				// For example, transtype "A" with an out org flagged fisinventory copies the out
				// org into inorg, and setInOrgEnable then locks inorg.
				setOrg(newValue);
				setInOrgEnable();

				break;
			// 调入组织
			case "inorg":

				int entryRowCount = this.getModel().getEntryRowCount("billentry");

				Object trans = this.getModel().getValue("transit");

				// In-warehouse values are cleared unless transit is "A", because under "A" the
				// in-warehouse list is filtered by the out org, which this change leaves alone.
				boolean isTransIn = !TRANSIT_OUT.equals(trans);

				for (int i = 0; i < entryRowCount; i++)
				{
					dealOwner("ownertype", i);
					dealKeeper("keepertype", i);

					if (isTransIn)
					{
						this.getModel().setValue("inwarehouse", null, i);
						this.getModel().setValue("inlocation", null, i);
					}
				}
				break;
			case "org":

				entryRowCount = this.getModel().getEntryRowCount("billentry");

				for (int i = 0; i < entryRowCount; i++)
				{
					dealOwner("outownertype", i);
					dealKeeper("outkeepertype", i);
				}
				break;
			case "invscheme":
				// Order matters: changeInvScheme resets transit, the visibility is updated from
				// the new scheme, and transit owners are copied last using the new transit.
				changeInvScheme(e);
				update4InScheme();
				handleIsVisible();
				updateTransitOwner();
				break;
			case "isfreegift":

				// The new value is unboxed as a boolean inside changeIsPresent.
				changeIsPresent(newValue, index);
				break;
			case "transit":

				// The in-warehouse F7 filter depends on transit, so every row's in warehouse and
				// location are cleared and its keeper re-derived; transit owners are then
				// recopied.
				entryRowCount = this.getModel().getEntryRowCount("billentry");

				for (int i = 0; i < entryRowCount; i++)
				{
					dealKeeper("keepertype", i);
					this.getModel().setValue("inwarehouse", null, i);
					this.getModel().setValue("inlocation", null, i);
				}
				updateTransitOwner();
				break;
			case "outownertype":
			case "ownertype":
			case "outowner":
			case "owner":
				// After the base handling, only the changed row's transit owner is recopied.
				super.propertyChanged(e);
				updateTransitOwnerByIndex(index);
				break;
			case "inwarehouse":
				changeWarehouse(e, "inlocation");
				break;
			default:
				super.propertyChanged(e);
				break;
		}
	}

	/**
	 * Single-row form of updateTransitOwner; a blank transit leaves the row untouched. Example:
	 * with transit "A", row 2's outownertype and outowner go into row 2's transitownertype and
	 * transitowner.
	 */
	private void updateTransitOwnerByIndex(int index)
	{

		IDataModel model = this.getModel();
		String transit = (String) model.getValue("transit");
		if (StringUtils.isBlank(transit))
		{
			return;
		}

		switch (transit)
		{
			case TRANSIT_OUT:
				model.setValue("transitownertype", model.getValue("outownertype", index), index);
				model.setValue("transitowner", model.getValue("outowner", index), index);
				break;
			case TRANSIT_IN:
				model.setValue("transitownertype", model.getValue("ownertype", index), index);
				model.setValue("transitowner", model.getValue("owner", index), index);
				break;
			default:
				break;
		}
	}

	protected void changeInWarehouse(PropertyChangedArgs e)
	{
		// Reads the first change to get the selected warehouse and its row.
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		int index = changeSet.getRowIndex();
		setLocationIsEnableByInWarehouse((DynamicObject) newValue, index);

	}

	protected void setLocationIsEnableByInWarehouse(DynamicObject warehouse, int rowindex)
	{
		// The old location is always cleared first, so no location from the previous warehouse
		// remains. The field is then enabled only if the warehouse has isopenlocation, and it is
		// locked when the warehouse is null.
		this.getModel().setValue("inlocation", null, rowindex);
		if (warehouse != null)
		{
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, rowindex, new String[]
			{ "inlocation" });
		}
		else
		{
			this.getView().setEnable(false, rowindex, new String[]
			{ "inlocation" });
		}
	}

	/**
	 * Copies the owner columns into the transit owner columns on every row, using the side chosen
	 * by transit; it does nothing when transit is blank or an unknown value.
	 */
	private void updateTransitOwner()
	{
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		String transit = (String) model.getValue("transit");
		if (StringUtils.isBlank(transit))
		{
			return;
		}

		switch (transit)
		{
			case TRANSIT_OUT:
				for (int i = 0; i < entryRowCount; i++)
				{
					model.setValue("transitownertype", model.getValue("outownertype", i), i);
					model.setValue("transitowner", model.getValue("outowner", i), i);
				}
				break;
			case TRANSIT_IN:
				for (int i = 0; i < entryRowCount; i++)
				{
					model.setValue("transitownertype", model.getValue("ownertype", i), i);
					model.setValue("transitowner", model.getValue("owner", i), i);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void changeInvScheme(PropertyChangedArgs e)
	{
		// The base scheme handling runs first; transit and the org-driven entry init follow.
		super.changeInvScheme(e);
		ChangeData changeData = e.getChangeSet()[0];
		DynamicObject newInvScheme = (DynamicObject) changeData.getNewValue();

		updateTransit(newInvScheme);

		DynamicObject inorg = (DynamicObject) this.getModel().getValue(getTransInOrgKey());
		DynamicObject outorg = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(getTransOutOrgKey());

		// For bills drawn by BOTP, inorg is locked when the scheme's bizdirection is "1" and
		// transtype is "B", and enabled otherwise. A null new scheme leaves the enable state
		// unchanged.
		if (isDrawByBOTP())
		{
			DynamicObject invScheme = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (invScheme != null)
			{
				String bizDirection = invScheme.getString("bizdirection");
				String transtype = (String) this.getModel().getValue("transtype");
				if ("1".equals(bizDirection) && "B".equals(transtype))
				{
					this.getView().setEnable(Boolean.valueOf(false), new String[]
					{ "inorg" });
				}
				else
				{
					this.getView().setEnable(Boolean.valueOf(true), new String[]
					{ "inorg" });
				}
			}

		}

		initEntry(inorg, outorg);
	}

	/**
	 * Sets transit to "A" only when the scheme has both isinupdate and isoutupdate set, and clears
	 * it otherwise. For example, isinupdate true with isoutupdate false gives a null transit. A
	 * null scheme keeps the current transit.
	 */
	private void updateTransit(DynamicObject invScheme)
	{
		if (invScheme == null)
		{
			return;
		}

		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

		if (isInUpdate && isOutUpdate)
		{
			this.getModel().setValue("transit", "A");
		}
		else
		{
			this.getModel().setValue("transit", null);
		}
	}

	/**
	 * Does nothing unless both the out org and transType are present. An inventory out org with
	 * transType "A" becomes the in org; any other case clears inorg.
	 */
	private void setOrg(Object transType)
	{
		DynamicObject outOrg = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(getTransOutOrgKey());
		if (outOrg != null && transType != null)
		{
			boolean isInv = outOrg.getBoolean("fisinventory");
			if (isInv && TRANSIT_OUT.equals(transType))
			{
				this.getModel().setValue(getTransInOrgKey(), outOrg.getPkValue());
			}
			else
			{
				this.getModel().setValue(getTransInOrgKey(), null);
			}
		}
	}

	/**
	 * Locks inorg for transtype "A", where setOrg has filled it from the out org. Any other
	 * transtype, blank included, unlocks it.
	 */
	private void setInOrgEnable()
	{
		String transType = this.getModel().getDataEntity().getString("transtype");
		boolean transInOrg = TRANSIT_OUT.equals(transType);
		this.getView().setEnable(!transInOrg, new String[]
		{ getTransInOrgKey() });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e)
	{
		String fieldKey = e.getProperty().getName();
		IDataModel bill = this.getModel();

		// 校验是否为主组织
		boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(getView(), bill, fieldKey);
		if (!isMainOrg)
		{
			e.setCancel(true);
			return;
		}

		switch (fieldKey)
		{
			case "org":
				beforeSelectOrg(e);
				break;

			case "inwarehouse":

				DynamicObject inOrg = (DynamicObject) bill.getValue("inorg");
				DynamicObject outOrg = (DynamicObject) bill.getValue("org");

				inWareHouseFilter(outOrg, inOrg, e);
				break;
			case "inlocation":
				// Location selection is delegated to a new listener built on each call.
				BeforeF7SelectListener listener = new TransBillCommonBeforeF7SelectListener(this.getView());
				listener.beforeF7Select(e);
				break;
			default:
				super.beforeF7Select(e);
				break;
		}
	}

	protected void beforeSelectOrg(BeforeF7SelectEvent e)
	{
		String formid = this.getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Limits the org list to the ids NewInvOrgHelper returns for this form's entity name and
		// app.
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid,
				this.getView().getFormShowParameter().getAppId());
		QFilter filter = new QFilter("id", "in", orgIdList);
		showParameter.getListFilterParameter().setFilter(filter);

	}

	@Override
	protected String getTransOutOrgKey()
	{
		return "org";
	}

	@Override
	protected String getTransInOrgKey()
	{
		return "inorg";
	}

	@Override
	protected void handleVisible()
	{
		super.handleVisible();
		// Re-applies the scheme-based owner visibility after the base visibility logic, so the
		// base logic cannot leave it hidden.
		update4InScheme();
	}

	private void initPriceField(boolean isPresent, int rowIndex)
	{
		IFormView view = this.getView();

		// Gift rows lock price and amount; other rows unlock them.
		boolean isEnable = !isPresent;
		view.setEnable(isEnable, rowIndex, new String[]
		{ "price" });
		view.setEnable(isEnable, rowIndex, new String[]
		{ "amount" });
	}

	@Override
	protected void setBillEntryEnable(RowDataEntity row)
	{
		super.setBillEntryEnable(row);
		DynamicObject dynamicObject = row.getDataEntity();
		Boolean isPresent = dynamicObject.getBoolean("isfreegift");
		initPriceField(isPresent, row.getRowIndex());
	}

	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw)
	{
		super.setBillEntryEnable4IsDraw(row, isDraw);
		IFormView view = this.getView();
		int index = row.getRowIndex();
		// 如果是上层单据下推，才控制该字段是否可编辑
		if (isDraw)
		{
			view.setEnable(!isDraw, index, new String[]
			{ "isfreegift" });
		}
	}

	private void changeIsPresent(Object newValue, int rowIndex)
	{
		IDataModel model = this.getModel();
		boolean isPresent = (boolean) newValue;
		initPriceField(isPresent, rowIndex);
		// Checking the gift flag zeroes price and amount. Unchecking only re-enables them and
		// leaves the zeros in place.
		if (isPresent)
		{
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("amount", Constants.ZERO, rowIndex);
		}
	}

	// 根据入库列表方案
	private void update4InScheme()
	{
		IDataModel bill = this.getModel();
		DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
		DynamicObject invScheme = null;
		if (scheme == null || scheme.getPkValue() == null)
		{
			return;
		}

		// Reads isinupdate from the cached im_invscheme record found by primary key, not from the
		// object bound on the bill.
		invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
		boolean isInUpdate = invScheme.getBoolean("isinupdate");

		// This only ever shows the owner fields and never hides them.
		if (!isInUpdate)
		{
			this.getView().setVisible(Boolean.TRUE, new String[]
			{ "owner", "ownertype" });
		}
	}

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		handleIsVisible();
		initInWarehouse();
		setInOrgEnable();
		// Repeats the BOTP inorg rule from changeInvScheme, so opening a drawn bill gives the same
		// lock.
		if (isDrawByBOTP())
		{
			DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
			if (invScheme != null)
			{
				String bizDirection = invScheme.getString("bizdirection");
				String transtype = (String) this.getModel().getValue("transtype");
				if ("1".equals(bizDirection) && "B".equals(transtype))
				{
					this.getView().setEnable(Boolean.valueOf(false), new String[]
					{ "inorg" });
				}
				else
				{
					this.getView().setEnable(Boolean.valueOf(true), new String[]
					{ "inorg" });
				}
			}

		}
	}

	private void handleIsVisible()
	{
		IDataModel model = this.getModel();
		DynamicObject invScheme = (DynamicObject) model.getValue("invscheme");
		if (invScheme == null)
		{
			return;
		}
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		// The in-warehouse columns show only for in-updating schemes. The transit owner columns
		// show under the same both-flags condition that makes updateTransit set "A".
		this.getView().setVisible(isInUpdate, new String[]
		{ "inwarehouse", "inlocation" });
		this.getView().setVisible(isInUpdate && isOutUpdate, new String[]
		{ "transitownertype", "transitowner" });
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e)
	{
		super.afterAddRow(e);
		// A new row gets its transit owner copied and its in-location enable state set, just like
		// existing rows.
		this.updateTransitOwner();
		initInWarehouse();
	}

	/**
	 * 调入仓库过滤
	 *
	 * @param outOrg
	 * @param inOrg
	 * @param e
	 */
	private void inWareHouseFilter(DynamicObject outOrg, DynamicObject inOrg, BeforeF7SelectEvent e)
	{
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// With either org missing, the in-warehouse list is not opened.
		if (outOrg == null || inOrg == null)
		{
			e.setCancel(true);
		}
		else
		{
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			Object value = this.getModel().getValue("transit");
			// Under transit "A" the list uses the out org and its data-control warehouse filter.
			// Otherwise it uses the in org and only the warehouse ids WarehouseHelper returns for
			// it.
			if (TRANSIT_OUT.equals(value))
			{
				showParameter.setUseOrgId(outOrg.getLong("id"));
				commonWareHouseFilter(outOrg, showParameter, "warehouse");
			}
			else
			{
				showParameter.setUseOrgId(inOrg.getLong("id"));
				Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(inOrg.getPkValue().toString()));
				QFilter inWhsF7Filter = new QFilter("id", "in", allWhs);
				filterParameter.setFilter(inWhsF7Filter);
			}
		}
	}

	private void commonWareHouseFilter(DynamicObject org, ListShowParameter showParameter, String ctrlfield)
	{
		String formId = this.getModel().getDataEntityType().getName();
		IDataModel bill = this.getModel();
		// Uses the current billentry row as the context for the data-control filter on the given
		// control field.
		int rowIdx = bill.getEntryCurrentRowIndex("billentry");
		DynamicObject row = bill.getEntryRowEntity("billentry", rowIdx);
		WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formId, row, ctrlfield);
	}
}
