/*
 * Applies a background task's result to a midway modify record when the wizard closes. It reads
 * the record id and result JSON from the page cache, marks every material row succeeded or failed,
 * replaces the new-bill rows with the created bill ids, and saves the record.
 */
package kd.scmc.im.business.helper.midwaylot;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

/**
 * 中途修改记录（im_midwaymodifyrecord）：向导关闭时按后台处理结果更新记录。
 */
public class MidwayModifyRecordHelper {

    /** 物料处理状态：已保存 */
    public static final String MATERIAL_STATUS_SAVED = "A";
    /** 物料处理状态：处理成功 */
    public static final String MATERIAL_STATUS_DONE = "B";
    /** 物料处理状态：处理失败 */
    public static final String MATERIAL_STATUS_FAILED = "C";

    private MidwayModifyRecordHelper() {
    }

    /**
     * 页面缓存有记录 id（recordId）且 resultCacheKey 下有处理结果时：物料分录的处理状态改为成功或失败，生成的形态转换单写入单据分录；
     * 否则（未处理或放弃）记录保持不变。
     */
    public static void updateModifyRecordOnClose(IFormView view, String resultCacheKey) {
        String recordId = view.getPageCache().get("recordId");
        String resultJson = view.getPageCache().get(resultCacheKey);
        // Both cache values must be non-empty. The tasks in this package write recordId only on
        // unopen runs.
        if (StringUtils.isEmpty(recordId) || StringUtils.isEmpty(resultJson)) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
        if (record == null) {
            return;
        }
        MidwayOpenLotResultModel result = JSON.parseObject(resultJson, MidwayOpenLotResultModel.class);
        // Success needs both flags, so a run that updated materials but then failed still marks
        // every row failed.
        boolean success = result.isUpdateMatInvSuccess() && result.isCreateBillSuccess();
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            row.set("materialstatus", success ? MATERIAL_STATUS_DONE : MATERIAL_STATUS_FAILED);
        }
        DynamicObjectCollection bills = record.getDynamicObjectCollection("newbillentity");
        // Clearing first leaves exactly this result's bill ids, even if the record already had
        // rows.
        bills.clear();
        for (Long billId : result.getCreateBillIds()) {
            bills.addNew().set("billid", billId);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
