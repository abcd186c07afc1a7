/*
 * Reverses an inventory period close for the selected org and warehouse rows. A helper checks each
 * selected row against its latest close date and fills the passing rows and the close-record ids
 * to delete; the owning plugin shows the check results. The handler then deletes those records and
 * writes each affected warehouse setup's last close date from a newly built close-record map. It
 * adds one application log entry per selected row, success or failure, and finally passes the
 * passing rows and the map back to the plugin to refresh its data.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 
 * 反关账操作逻辑处理类
 *
 */
public class UnCloseAcctHandler implements ICloseAcctHandler {

	/**
	 * Owning form plugin, used both to show the check messages and to refresh rows once the
	 * unclose has finished.
	 */
	private final CloseAccountPlugin closeAccountPlugin;
	
	public UnCloseAcctHandler(CloseAccountPlugin closeAccountPlugin) {
		this.closeAccountPlugin = closeAccountPlugin;
	}

	/**
	 * 反关账逻辑处理
	 * <p>
	 * 1.判断选中的数据是否为最后关账日期，不是的给出提示<br>
	 * 2.删除仓存关账日志,更新仓库档案的关账日期,记录系统日志<br>
	 * </p>
	 * 
	 * @param dataEntity            初始化数据集合
	 * @param selectRows            选中行集合
	 * @param successCloseRows      没用到
	 * @param dateEqualLastDateRows 没用到
	 * @param checkMap              没用到
	 **/
	@Override
	public void handle(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successCloseRows,
			List<Integer> dateEqualLastDateRows, Map<String, Boolean> checkMap) {
		// 待删除的关账记录id集合
		List<Object> deleteIds = new ArrayList<>();
		// 可以反关账的行集合
		List<Integer> successRows = new ArrayList<>();
		// 判断关账日期，选中的数据
		// 是否为已关账日期
		Map<Integer, String> execInfos =
				CloseAcctHelper.checkLastCloseDate(dataEntity, selectRows, successRows, deleteIds);
		
		// Runs before the empty check below, so the check results are shown even when no row
		// qualifies.
		closeAccountPlugin.showCloseDateCheckInfo(EnumBillStatus.D.toString(), execInfos);

		// deleteIds is an output filled by checkLastCloseDate; when it is empty, nothing is
		// deleted, updated or logged.
		if (deleteIds.isEmpty()) {
			return;
		}

		
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_closeaccountrecord");
		// 1.删除仓存关账日志
		DeleteServiceHelper.delete(dataEntityType, deleteIds.toArray(new Object[0]));
		// 2.更新仓库档案中的关账日期
		Map<String, DynamicObject> lastCloseDateMap = CloseAcctHelper.batchGetCloseDateMap(dataEntity, successRows, true);
		// Collects the warehouse setup id of each passing row; the Set keeps one id when several
		// rows point to the same setup.
		Set<Long> whSetupIds = successRows.stream()
				.map(rowIndex -> dataEntity.get(rowIndex).getDynamicObject("warehousesetup").getLong("id"))
				.collect(Collectors.toSet());
		updWhSetupLastCloseDate(lastCloseDateMap, whSetupIds);
		// 3.记录系统日志
		List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
		// Loops over every selected row, not only the passing ones, so failed rows are logged too.
		for (int rowIndex : selectRows) {
			DynamicObject dynamicObject = dataEntity.get(rowIndex);
			Object name = dynamicObject.getDynamicObject("org").get("name");
			Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
			Date closeDate = dynamicObject.getDate("lastclosedate");
			String description;
			// A passing row's message carries the row's lastclosedate; a failing row's message
			// carries only the org and warehouse names.
			if (successRows.contains(rowIndex)) {
				description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”反关账成功，关账日期%3$s。",
						"imCloseaccount_5", "scmc-im-formplugin"), name.toString(), warehouseName.toString(),
						DateUtils.getDateString(closeDate));
			} else {
				description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”反关账失败。",
						"imCloseaccount_6", "scmc-im-formplugin"), name.toString(), warehouseName.toString());
			}
			appLogInfoList.add(getAppLogInfo(description));
		}
		ILogService service = ServiceFactory.getService(ILogService.class);
		service.addBatchLog(appLogInfoList);

		// Runs only after the deletion, the setup save and the log write have all completed.
		closeAccountPlugin.updateDataAfterUnClose(successRows, lastCloseDateMap);
	}

	/**
	 * 更新仓库档案的关账日期
	 * 
	 * @param lastCloseDateMap 最新关账记录
	 * @param whSetupIds       所有仓库档案ID
	 **/
	private void updWhSetupLastCloseDate(Map<String, DynamicObject> lastCloseDateMap, Set<Long> whSetupIds) {
		// Re-keys the records by their warehousesetup id, ignoring the map's own keys. Example: a
		// record for setup 10 dated D and no record for setup 11 gives {10: D}, so setup 10 gets D
		// and setup 11 gets null.
		Map<Long, Date> lastCloseDate = new HashMap<>(lastCloseDateMap.size());
		for (DynamicObject closeRecord : lastCloseDateMap.values()) {
			lastCloseDate.put(closeRecord.getLong("warehousesetup"), closeRecord.getDate("closedate"));
		}
		DynamicObject[] whSetups = BusinessDataServiceHelper.load(whSetupIds.toArray(),
				MetadataServiceHelper.getDataEntityType("im_warehousesetup"));
		for (DynamicObject whSetup : whSetups) {
			whSetup.set("lastclosedate", lastCloseDate.get(whSetup.getLong("id")));
		}
		OperationResult result = SaveServiceHelper.saveOperate("im_warehousesetup", whSetups);
		// A failed save throws; by then the close records are already deleted, and the caller
		// skips the log and the plugin refresh.
		if (!result.isSuccess()) {
			throw new KDBizException(result.getMessage());
		}
	}

	/**
	 * Builds one op-log entry for the close-account object with the current user id parsed as a
	 * long, the current time and the "unclose" operation name.
	 */
	private OpLogAppInfo getAppLogInfo(String opDescription) {
		final OpLogAppInfo appLogInfo = new OpLogAppInfo();
		// 业务对象标识
		appLogInfo.setBizObjID("im_closeaccount");
		// 应用id
		appLogInfo.setBizAppID("=9Q86DR2P+Q");
		// 操作用户id
		appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
		// 操作时间
		appLogInfo.setOpTime(new Date());
		// 操作名称标识
		appLogInfo.setOpName("unclose",
				ResManager.loadKDString("反关账", "imCloseaccount_4", "scmc-im-formplugin"));
		// 操作描述
		appLogInfo.setOpDescription(opDescription);
		return appLogInfo;
	}
}
