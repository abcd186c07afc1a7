/*
 * Builds the operator-group filters and reads the application parameters used by the balance
 * inventory workbench. getOperatorQFilter asks isGroupIsolation whether the organization isolates
 * plan operator groups. isGroupIsolation reads that flag through getParamObjByOrg.
 * getParamObjByOrg loads the organization's cached parameter map and turns any DynamicObject value
 * into a plain map with object2Map. object2Map uses getBDNumberOfValue and getMulBaseDataOfId to
 * reduce referenced data to numbers or ids. Every method is static and keeps no state.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;

/**
 * Balance inventory operator helper.
 */
public class BalanceInvOperatorHelper {

    /**
     * Application id for the parameter lookup in isGroupIsolation; getQFilterForShare passes the
     * same literal directly.
     */
    private static final String PSSC_APP_ID = "31XT84JCMC=K";

    /**
     * Get operator group filter based on group isolation parameter.
     */
    public static QFilter getOperatorQFilter(DynamicObject org) {
        // Every result excludes invalid rows, so a null org yields only this condition.
        QFilter filter = new QFilter("invalid", "=", Boolean.FALSE);
        if (org == null) {
            return filter;
        }
        Object operatorGroupIsolate = isGroupIsolation(org.getLong("id"));
        // With isolation on, the restriction comes from the current user, the org and the plan
        // group type. With it off, any plan operator group of the org is allowed through the
        // operatorgrpid "in" list.
        if ((Boolean) operatorGroupIsolate) {
            QFilter isolateFilter = OperatorGroupFilterHelper.getOperatorGroupByUserForAll(
                    UserServiceHelper.getCurrentUserId(), org, OperatorGrpTypeEnum.PLANGRP.getValue());
            filter.and(isolateFilter);
        } else {
            QFilter orgFilter = new QFilter("operatorgrpid", "in",
                    OperatorGroupHelper.getAllOperatorGroupByOrg((Long) org.getPkValue(),
                            OperatorGrpTypeEnum.PLANGRP.getValue()));
            filter.and(orgFilter);
        }
        return filter;
    }

    /**
     * Get QFilter for form sharing.
     */
    public static QFilter getQFilterForShare(List<Long> orgIds) {
        // Delegates entirely to the shared helper for the current request user and the given org
        // ids.
        return OperatorGroupFilterHelper.getQFilterForShare("31XT84JCMC=K", "pm_requirapplybill",
                "planbizgroup", "JHZ", "01", RequestContext.get().getCurrUserId(),
                orgIds, "operatorgroup", "operator");
    }

    /**
     * Check whether group isolation is enabled.
     */
    public static boolean isGroupIsolation(Long orgId) {
        // A null, a map built from a DynamicObject or any other non-Boolean value counts as
        // isolation off.
        Object isolation = getParamObjByOrg(PSSC_APP_ID, "planbizgroup", orgId);
        if (isolation instanceof Boolean) {
            return (Boolean) isolation;
        }
        return false;
    }

    /**
     * Get system parameter object by org.
     */
    public static Object getParamObjByOrg(String appId, String paramPro, Long orgId) {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId(appId);
        appParam.setOrgId(orgId);
        // Parameters come from the cache for this app, org and view type; a null map makes the
        // method return null.
        Map<String, Object> sysParaMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object val = null;
        if (null != sysParaMap) {
            val = sysParaMap.get(paramPro);
            // Referenced values are flattened so callers get keyed plain values rather than entity
            // objects.
            if (val instanceof DynamicObject) {
                val = object2Map((DynamicObject) val);
            }
        }
        return val;
    }

    /**
     * Object to map conversion.
     */
    public static Map<String, Object> object2Map(DynamicObject dynamicObject) {
        // Keys are the lowercased property names, so "OperatorGroup" and "operatorgroup" end up
        // under the same key.
        Map<String, Object> objectMap = new HashMap<>();
        if (dynamicObject != null) {
            DataEntityPropertyCollection dynamicObjects = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : dynamicObjects) {
                String name = iDataEntityProperty.getName();
                Object val = dynamicObject.get(name);
                // A basedata value that is an object is stored as its number. A Long id is stored
                // as is. Any other value, including null, is left out of the map.
                if (iDataEntityProperty instanceof BasedataProp) {
                    if (val instanceof DynamicObject) {
                        objectMap.put(name.toLowerCase(), getBDNumberOfValue((DynamicObject) val));
                        continue;
                    } else if (dynamicObject.get(name) instanceof Long) {
                        objectMap.put(name.toLowerCase(), val);
                    }
                } else if (iDataEntityProperty instanceof EntryProp && val instanceof Long) {
                    objectMap.put(name.toLowerCase(), val);
                } else if (iDataEntityProperty instanceof MulBasedataProp) {
                    // Multi-basedata values become an array of referenced ids; non-collection
                    // values are dropped.
                    if (val instanceof DynamicObjectCollection) {
                        objectMap.put(name.toLowerCase(),
                                getMulBaseDataOfId(dynamicObject.getDynamicObjectCollection(name)));
                    }
                } else {
                    objectMap.put(name.toLowerCase(), val);
                }
            }
        }
        return objectMap;
    }

    /**
     * Get basic data number value.
     */
    public static Object getBDNumberOfValue(DynamicObject dynamicObject) {
        // Returns the "number" field of the referenced record, or null for a null reference.
        if (dynamicObject != null) {
            return dynamicObject.get("number");
        }
        return null;
    }

    /**
     * Get multi base data IDs.
     */
    public static Object[] getMulBaseDataOfId(DynamicObjectCollection dynamicObjects) {
        List<Object> reList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows that are null or print as an empty string are skipped.
            if (null != dynamicObject && dynamicObject.toString().length() != 0) {
                // Index 1 is the second property of each row, which holds the referenced record;
                // rows whose reference is null add nothing. For example, three rows where one
                // reference is null yield a two-element array.
                DynamicObject obj = dynamicObject.getDynamicObject(1);
                if (null != obj) {
                    reList.add(dynamicObject.getDynamicObject(1).getPkValue());
                }
            }
        }
        return reList.toArray();
    }
}
