/*
 * Turns the billid column of the newbillentity grid into a link that opens the clicked row's bill
 * as an im_adjustbill form in a new main tab. registerListener adds this plugin as the grid's
 * click listener. hyperLinkClick then reads the row's billid value and builds the show parameter.
 */
package kd.scmc.im.formplugin.midwaylot;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 修变更的影响范围界面插件。
 *
 */
public class MidwayModifyRecordPlugin extends AbstractFormPlugin implements HyperLinkClickListener{


	private static final Log logger = LogFactory.getLog(MidwayModifyRecordPlugin.class);
	
	 
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册单据行超链接点击事件
		EntryGrid billEntryGrid = this.getView().getControl("newbillentity");
		// If the layout has no newbillentity grid, no listener is added and no click reaches
		// hyperLinkClick through it.
		if (billEntryGrid != null) {
			billEntryGrid.addHyperClickListener(this);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Clicks on any other link field are ignored.
		if ("billid".equals(evt.getFieldName())) {
			Object billIdObj = getModel().getValue("billid", evt.getRowIndex());
			if (billIdObj == null) {
				return;
			}

			Long billId = null;
			// The cell may hold a bare Long or a DynamicObject whose id is read; a value of any
			// other type leaves billId null and returns.
			if (billIdObj instanceof Long) {
				billId = (Long) billIdObj;
			} else if (billIdObj instanceof DynamicObject) {
				billId = ((DynamicObject) billIdObj).getLong("id");
			}
			// A zero id is treated like no bill, so nothing opens.
			if (billId == null || billId == 0L) {
				return;
			}
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.setFormId("im_adjustbill");
			formShowParameter.setPkId(billId);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(formShowParameter);
		} 
	}
}
