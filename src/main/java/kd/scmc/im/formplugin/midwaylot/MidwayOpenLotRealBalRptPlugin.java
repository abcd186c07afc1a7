/*
 * Prefills a report's filter from custom parameters given when the report is opened, then runs the
 * search once. afterCreateNewData turns the semicolon-separated orgIds and matIds strings into
 * Long arrays for invorg and materialfrom. getReportFilter supplies the filter container that
 * search needs. verifyQuery, when realBalIds is given, narrows the RealBalRptParam material filter
 * to those ids.
 */
package kd.scmc.im.formplugin.midwaylot;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.scmc.im.report.algox.realbal.RealBalRptParam;

public class MidwayOpenLotRealBalRptPlugin extends AbstractReportFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置库存组织
		String orgIdStr = (String) this.getView().getFormShowParameter().getCustomParam("orgIds");
		if (StringUtils.isNotBlank(orgIdStr)) {
			// E.g. "101;;102" splits into "101", "", "102"; the blank token is dropped, giving
			// [101, 102]. Tokens are not trimmed, so each must be a bare number or parseLong
			// throws.
			String[] orgIdArr = orgIdStr.split(";");
			Long[] orgIds = Arrays.stream(orgIdArr)
					.filter(StringUtils::isNotBlank)
					.map(Long::parseLong)
					.toArray(Long[]::new);
			this.getModel().setValue("invorg", orgIds);
		}

		// 设置物料范围
		Object matIds = this.getView().getFormShowParameter().getCustomParam("matIds");
		if (matIds != null) {
			String[] matIdArr = matIds.toString().split(";");
			Long[] matIdsArr = Arrays.stream(matIdArr)
					.filter(StringUtils::isNotBlank)
					.map(Long::parseLong)
					.toArray(Long[]::new);
			this.getModel().setValue("materialfrom", matIdsArr);
			// With one id, e.g. [101], both ends of the material range become 101.
			if (matIdsArr.length == 1) {
				// 只有一个物料时同时设置物料终止范围
				this.getModel().setValue("materialto", matIdsArr[0]);
			}
		}

		// Runs after both values are set so the first search uses them; a null filter skips the
		// search.
		ReportFilter filter = getReportFilter();
		if (filter != null) {
			filter.search();
		}
	}

	protected ReportFilter getReportFilter() {
		IReportView view = this.getView();
		// Only a ReportView exposes the custom filter container.
		if (view instanceof ReportView) {
			return ((ReportView) view).getCustomFilterContainer();
		} else {
			// 不是报表视图
			return null;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		String realBalIdStr = (String) this.getView().getFormShowParameter().getCustomParam("realBalIds");
		if (StringUtils.isNotBlank(realBalIdStr)) {
			List<Long> ids = Arrays.stream(realBalIdStr.split(";"))
					.filter(StringUtils::isNotBlank)
					.map(s->Long.parseLong(s.trim()))
					.collect(Collectors.toList());
			if (!ids.isEmpty()) {
				RealBalRptParam rptParam = (RealBalRptParam) queryParam.getCustomParam()
						.get(RealBalRptParam.class.getName());
				// Without a RealBalRptParam under its class name, the query proceeds without this
				// id filter.
				if (rptParam != null) {
					rptParam.setMaterialFs(new QFilter("id", "in", ids));
				}
			}
		}
		return super.verifyQuery(queryParam);
	}
}
