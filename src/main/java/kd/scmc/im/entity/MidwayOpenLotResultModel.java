/*
 * Carries the outcome of the background midway-enable run in two independent parts. One part is
 * the material inventory update, as a flag and a message; the other is bill creation, as a flag,
 * the created ids and the error messages. Both booleans are false until they are set.
 */
package kd.scmc.im.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 中途启用（辅助属性 / 批号保质期）后台处理结果：物料更新结果与生成的形态转换单。后台任务写成 JSON 放入页面缓存，向导读回。
 */
public class MidwayOpenLotResultModel {

    private boolean updateMatInvSuccess;
    private String updateMatInvMessage;
    private boolean createBillSuccess;
    /**
     * Starts empty rather than null. As a LinkedHashSet it keeps ids in insertion order and drops
     * a repeated id. The setter replaces it outright, so it can become null.
     */
    private Set<Long> createBillIds = new LinkedHashSet<>();
    /**
     * Also starts empty; messages keep their order, and a repeated message is kept.
     */
    private List<String> createBillErrMessages = new ArrayList<>();

    public boolean isUpdateMatInvSuccess() {
        return updateMatInvSuccess;
    }

    public void setUpdateMatInvSuccess(boolean updateMatInvSuccess) {
        this.updateMatInvSuccess = updateMatInvSuccess;
    }

    public String getUpdateMatInvMessage() {
        return updateMatInvMessage;
    }

    public void setUpdateMatInvMessage(String updateMatInvMessage) {
        this.updateMatInvMessage = updateMatInvMessage;
    }

    public boolean isCreateBillSuccess() {
        return createBillSuccess;
    }

    public void setCreateBillSuccess(boolean createBillSuccess) {
        this.createBillSuccess = createBillSuccess;
    }

    public Set<Long> getCreateBillIds() {
        return createBillIds;
    }

    public void setCreateBillIds(Set<Long> createBillIds) {
        this.createBillIds = createBillIds;
    }

    public List<String> getCreateBillErrMessages() {
        return createBillErrMessages;
    }

    public void setCreateBillErrMessages(List<String> createBillErrMessages) {
        this.createBillErrMessages = createBillErrMessages;
    }
}
