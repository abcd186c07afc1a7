/*
 * Fills in missing operator department, operator group and operator on each requirement
 * application produced by conversion. For each target bill with an organization where any of the
 * three is empty, it looks up the default plan-group operator for that organization and the
 * current user. It caches this per organization for the length of one conversion. It writes only
 * the empty fields, as references built from primary keys.
 */
package kd.scmc.im.formplugin.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;

/**
 * Inventory advice to requirement application - operator plugin.
 */
public class InvAdviceToReqOperatorPlugin extends AbstractConvertPlugIn {

    private static final String OP_DEPT = "opdept";
    private static final String OPERATOR = "operator";
    private static final String OPERATOR_GROUP = "operatorgroup";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(tgtMainType);
        long userId = UserServiceHelper.getCurrentUserId();
        // The department written is always the current user's main organization, whatever the
        // bill's own organization is.
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        // One lookup per organization per conversion. For example, five bills across two orgs
        // cause two service calls.
        Map<Long, Map<String, DynamicObject>> cache = new HashMap<>(entities.length);
        // These entity types let the fields be set as reference objects built from a primary key
        // alone.
        MainEntityType bosOrg = MetadataServiceHelper.getDataEntityType("bos_org");
        MainEntityType opGroup = MetadataServiceHelper.getDataEntityType("bd_operatorgroup");
        MainEntityType operatorType = MetadataServiceHelper.getDataEntityType("bd_operator");
        for (ExtendedDataEntity entity : entities) {
            DynamicObject obj = entity.getDataEntity();
            DynamicObject org = (DynamicObject) obj.get("org");
            // Bills without an org are left untouched.
            if (org != null) {
                Long orgId = org.getLong("id");
                Object dept = obj.get(OP_DEPT);
                Object group = obj.get(OPERATOR_GROUP);
                Object operator = obj.get(OPERATOR);
                // Values already present are kept, and bills with all three set skip the lookup.
                if (dept == null || group == null || operator == null) {
                    Map<String, DynamicObject> operatorAndGroup = cache.get(orgId);
                    if (operatorAndGroup == null) {
                        operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(orgId,
                                userId, OperatorGrpTypeEnum.PLANGRP.getValue());
                        cache.put(orgId, operatorAndGroup);
                    }
                    DynamicObject defaultOperator = operatorAndGroup.get(OPERATOR);
                    // Without a default operator none of the three fields is filled, not even the
                    // department.
                    if (defaultOperator != null) {
                        if (dept == null) {
                            obj.set(OP_DEPT, new DynamicObject(bosOrg, deptId));
                        }
                        if (group == null) {
                            // The group is the default operator's operatorgrpid, so operator and
                            // group stay consistent.
                            obj.set(OPERATOR_GROUP, new DynamicObject(opGroup,
                                    defaultOperator.get("operatorgrpid")));
                        }
                        if (operator == null) {
                            obj.set(OPERATOR, new DynamicObject(operatorType, defaultOperator.getPkValue()));
                        }
                    }
                }
            }
        }
    }
}
