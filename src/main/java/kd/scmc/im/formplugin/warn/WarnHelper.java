/*
 * Helpers for warning plugins: a FilterCondition is stored as JSON in the plugin's custom
 * parameters, read back, and turned into a QFilter for a given entity. Inventory rows are grouped
 * into an org-to-material-to-quantity map, org name and number are loaded by id, and
 * im_shelflifewarnparam objects are built from org, material and quantities. All methods are
 * static and share no state.
 */
package kd.scmc.im.formplugin.warn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>预警辅助工作类
 */
@SdkDeprecated
public class WarnHelper {
    /**
     * Key under which the filter condition JSON is stored; parseCustomerParam writes it and
     * parseFilterCondition reads it, so both rely on this one key.
     */
    public static final String CONDITION = "filterConditionString";

    /**
     * 解析json字符串，转换到对象
     *
     * @param customerParam 预警插件的客户参数
     * @return 过滤条件对象
     */
    public static FilterCondition parseFilterCondition(Map<String, Object> customerParam) {
        // The value must be a String or the cast throws; a missing key yields null rather than an
        // empty condition.
        String filterStr = (String) customerParam.get(CONDITION);
        if (filterStr == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
    }

    /**
     * 将过滤条件序列化为预警插件的客户参数
     *
     * @param filterContion 过滤条件对象
     * @return 预警插件的客户参数
     */
    public static Map<String, Object> parseCustomerParam(FilterCondition filterContion){
    	Map<String,Object> param = new HashMap<String,Object>();
    	// A null condition gives an empty map, which parseFilterCondition reads back as null, so
    	// the round trip keeps null.
    	if(filterContion!=null){
    		param.put(CONDITION, SerializationUtils.toJsonString(filterContion));
    	}
    	return param;
    }
    
    /**
     *  用引擎提供的获取filterCondition的API获取FilterCondition对象
     *  用引擎提供的实例化过滤构建器类，构建FilterBuilder
     *  调用构建器的buildFilter方法构造过滤信息
     *  调用构建器的getQFilter方法获取QFilter对象
     *
     * @param customParam 预警插件的客户参数
     * @param mainEntityType   数据实体信息
     * @return QFilter
     */
    public static QFilter buildQFilter(Map<String, Object> customParam, MainEntityType mainEntityType) {
        FilterCondition filterCondition = parseFilterCondition(customParam);
        // Returns null when either the condition or the entity type is missing, and callers must
        // treat null as no filter. buildFilter has to run before getQFilter.
        if (filterCondition != null && mainEntityType != null) {
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
        return null;
    }
    
    /**
     * <p>获取以组织为维度的，物料及物料库存量映射
     *
     * @param invAcc 以存放物料及物料库存量的DataSet
     * @return 以组织为维度的，物料及物料库存量映射
     */
    public static Map<Long, Map<Long, BigDecimal>> getOrgToMaterialsMapping(DataSet invAcc) {
        Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping = new HashMap<>(16);
        // Reads the columns org, material and avbbaseqty. Rows whose org or material is null are
        // dropped, while a null quantity is kept. If the same org and material appear twice, the
        // later row wins: rows (1,10,5) then (1,10,7) give {1={10=7}}.
        for (Row row : invAcc) {
            Long org = row.getLong("org");
            Long material = row.getLong("material");
            BigDecimal avbBaseQty = row.getBigDecimal("avbbaseqty");
            if (org != null && material != null) {
                Map<Long, BigDecimal> materialToInvQty = orgToMaterialsMapping.computeIfAbsent(org, k -> new HashMap<>());
                materialToInvQty.put(material, avbBaseQty);
            }
        }
        return orgToMaterialsMapping;
    }

    /**
     * 获取组织的名称、编码
     *
     * @param orgIds 组织id集合
     * @return 组织id到组织对象的映射
     */
    public static Map<Object, DynamicObject> getDynamicObjectMap(Set<Long> orgIds) {
        // The result is keyed by org id, with only name, number and id loaded.
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        return BusinessDataServiceHelper.loadFromCache("bos_org", "name,number,id", orgFilter.toArray());
    }

    /**
     * <p>根据给定的参数，构造实效预警表单动态对象
     *
     * @param invOrg     库存组织
     * @param createOrg  创建组织
     * @param materialId 物料
     * @param avbbaseqty 库存量
     * @param rioqty     警戒水位
     * @return 实效预警表单动态对象
     */
    @Deprecated
    public static DynamicObject getShelfLifeWarnDynamicObject(DynamicObject invOrg, DynamicObject createOrg, DynamicObject materialId, BigDecimal avbbaseqty, BigDecimal rioqty) {
        // The object's id is set to the material id, so two objects for the same material share an
        // id, and the quantities are stored as the given BigDecimal values. A null org, create org
        // or material leaves that field unset.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);

        if(createOrg != null) {
        	shelfLifeWarnParam.set("createorg", createOrg);
        }
        
        if (null != invOrg) {
            shelfLifeWarnParam.set("org", invOrg);
        }
        if (null != materialId) {
            shelfLifeWarnParam.set("material", materialId);
            shelfLifeWarnParam.set("id", materialId.getLong("id"));
        }
        shelfLifeWarnParam.set("avbbaseqty", avbbaseqty);
        shelfLifeWarnParam.set("warnqty", rioqty);

        return shelfLifeWarnParam;
    }

    /**
     * <p>根据给定的参数，构造实效预警表单动态对象，以pk字段作为主键
     */
    public static DynamicObject getShelfLifeWarnDynamicObject(DynamicObject invOrg, DynamicObject createOrg, DynamicObject materialId, BigDecimal avbbaseqty, BigDecimal rioqty, long pkId) {
        // Here the row key is the separate pk field, so several rows for the same material can
        // exist side by side, while id still takes the material id. Both quantities must be
        // non-null, since stripTrailingZeros is called on them.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
        
        // The pk property of the entity type is flagged as primary key before pkId is written into
        // it.
        DynamicProperty idProp = mainEntityType.getProperty("pk");
        
        ((BigIntProp)idProp).setPrimaryKey(true);
        
        shelfLifeWarnParam.set("pk", pkId);
        
        if(createOrg != null) {
        	shelfLifeWarnParam.set("createorg", createOrg);
        }
        
        if (null != invOrg) {
            shelfLifeWarnParam.set("org", invOrg);
        }
        if (null != materialId) {
            shelfLifeWarnParam.set("material", materialId);
            shelfLifeWarnParam.set("id", materialId.getLong("id"));
        }
        // Quantities are stored as plain strings with no trailing zeros: 12.500 becomes "12.5" and
        // 1E+2 becomes "100".
        shelfLifeWarnParam.set("avbbaseqty", avbbaseqty.stripTrailingZeros().toPlainString());
        shelfLifeWarnParam.set("warnqty", rioqty.stripTrailingZeros().toPlainString());

        return shelfLifeWarnParam;
    }
}
