/*
 * Builds a dialog whose input fields are generated at runtime from the auxiliary property ids
 * passed in the custom parameters, and stores the entered values as one JSON record in
 * bd_flexauxprop. loadAuxPropertyDefs turns those ids into definitions through FlexEntityMetaUtils
 * and keeps them as JSON in the page cache, so that later events rebuild the same list in the same
 * order. getEntityType adds one property per definition, loadCustomControlMetas adds the matching
 * layout, and onGetControl supplies the editor. All three name a field auxpty_field_ plus the
 * definition's list index, and that index is what ties a field to its definition. beforeBindData
 * refills the fields from an existing record; the confirm click validates the input, reuses or
 * creates a record with the same JSON, and returns its id and a display text to the parent.
 */
package kd.scmc.im.formplugin.midwayauxpty;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 辅助属性预录入弹框插件。
 *
 * <p>该插件以“参数驱动 + 动态表单”的方式工作：</p>
 * <ul>
 *   <li>从 FormShowParameter 读取 auxPropertyIds / auxPropertyFlexId</li>
 *   <li>基于 loadCustomControlMetas 追加动态 FlexPanel + 动态字段 Key</li>
 *   <li>在 onGetControl 中把指定 Key 绑定到对应控件类型</li>
 *   <li>点击确定后校验字段值，至少填写一个字段时保存到 bd_flexauxprop 并回传 returnData</li>
 * </ul>
 *
 * <p>弹框增加了的自定义入参：</p>
 * <ul>
 *   <li>auxPropertyIds：辅助属性 ID 列表</li>
 *   <li>auxPropertyFlexId：已存在的辅助属性数据 ID（可选）</li>
 * </ul>
 */
public class ImAuxPtyPreInputFormPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final Log log = LogFactory.getLog(ImAuxPtyPreInputFormPlugin.class);

    /**
     * Id of the control that receives the generated field items in loadCustomControlMetas.
     */
    private static final String PANEL_KEY = "auxpty_input_panel";
    /**
     * Key of the confirm button; it is registered in registerListener and is the only key that
     * click acts on.
     */
    private static final String BTN_CONFIRM = "btnok";
    /**
     * Prefix of every dynamic field key; the suffix is the definition's index in the list, so
     * auxpty_field_2 belongs to the third definition, and parseFieldIndex reads it back.
     */
    private static final String FIELD_PREFIX = "auxpty_field_";
    /**
     * Value type codes are compared as strings; a definition that matches none of them, or a
     * manual one whose datatype is not decimal, is handled as a text field everywhere.
     */
    private static final String VALUETYPE_BASEDATA = "1";
    private static final String VALUETYPE_ASSISTANT = "2";
    private static final String VALUETYPE_MANUALLY = "3";
    /**
     * Datatype tag that loadAuxPropertyDefs writes for FlexDecimal definitions; FlexVarchar
     * definitions get "varchar", and any other type leaves datatype null.
     */
    private static final String DATATYPE_DECIMAL = "decimal";
    /**
     * The page cache holds strings, so the definition list is stored under this key as a JSON
     * array.
     */
    private static final String CACHE_AUX_PROPERTY_LIST = "auxPropertyList_json";
    /**
     * Page cache key for the id of an existing bd_flexauxprop record, stored as a decimal string.
     */
    private static final String CACHE_FLEX_ID = "flexauxpropId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the confirm button's click never reaches the click method.
        this.addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // When no definitions can be built, the original entity type stays in use and no dynamic
        // properties exist.
        List<AuxPropertyDef> defs = this.loadAuxPropertyDefs(parameter);
        if (defs == null || defs.isEmpty()) {
            return;
        }

        MainEntityType newMainType;
        MainEntityType oldMainType = e.getOriginalEntityType();

        try {
            // The properties are added to a clone rather than to the original type; if cloning
            // fails, only an error is logged and the form keeps the original type.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            log.error("[ImAuxPtyPreInputFormPlugin] clone MainEntityType failed", ex);
            return;
        }

        // The index i must match the one used in createDynamicPanel, click and fillExistingValues,
        // because the key is the only link between a property and its definition.
        for (int i = 0; i < defs.size(); i++) {
            AuxPropertyDef def = defs.get(i);
            String fieldKey = FIELD_PREFIX + i;
            registerDynamicProp(newMainType, fieldKey, def);
        }

        e.setNewEntityType(newMainType);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The definitions are read through the event source's show parameter rather than through
        // the view.
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        List<AuxPropertyDef> defs = this.loadAuxPropertyDefs(parameter);
        if (defs == null || defs.isEmpty()) {
            return;
        }

        FlexPanelAp panelAp = this.createDynamicPanel(defs);
        // Only the "items" of the generated panel are attached, under PANEL_KEY, so the fields are
        // placed in the control that has that id.
        Map<String, Object> map = new HashMap<>(2);
        map.put("id", PANEL_KEY);
        map.put("items", panelAp.createControl().get("items"));
        e.getItems().add(map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        // Keys without the prefix are left to the framework's default control creation.
        if (!key.startsWith(FIELD_PREFIX)) {
            return;
        }

        List<AuxPropertyDef> defs = this.getAuxPropertyDefs();
        if (defs == null || defs.isEmpty()) {
            return;
        }

        // parseFieldIndex gives -1 for a suffix that is not a number, and the bounds check skips
        // indexes that the current definition list does not cover.
        int index = this.parseFieldIndex(key);
        if (index < 0 || index >= defs.size()) {
            return;
        }

        AuxPropertyDef def = defs.get(index);
        FieldEdit edit = this.createFieldEdit(key, def);
        e.setControl(edit);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        List<AuxPropertyDef> defs = this.getAuxPropertyDefs();
        if (defs == null || defs.isEmpty()) {
            return;
        }

        // The existing record id is taken from the page cache first (loadAuxPropertyDefs puts it
        // there) and otherwise from the auxPropertyFlexId parameter; values that are not positive
        // or cannot be read are ignored, and the form then opens empty.
        String cachedFlexId = this.tryGetPageCache(CACHE_FLEX_ID);
        if (cachedFlexId == null || cachedFlexId.isEmpty()) {
            Object paramFlexId = this.getView().getFormShowParameter().getCustomParam("auxPropertyFlexId");
            if (paramFlexId != null) {
                Long flexIdVal = this.toLong(paramFlexId);
                if (flexIdVal != null && flexIdVal > 0) {
                    cachedFlexId = String.valueOf(flexIdVal);
                    this.tryPutPageCache(CACHE_FLEX_ID, cachedFlexId);
                }
            }
        }

        if (cachedFlexId == null || cachedFlexId.isEmpty()) {
            return;
        }

        try {
            // A cached value that is not a number is only logged, and the fields stay blank.
            long flexId = Long.parseLong(cachedFlexId);
            this.fillExistingValues(flexId, defs);
        } catch (NumberFormatException ex) {
            log.warn("[ImAuxPtyPreInputFormPlugin] invalid cachedFlexId: {}", cachedFlexId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only delegates to the base class.
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String clickKey = c.getKey();
        if (!BTN_CONFIRM.equals(clickKey)) {
            return;
        }

        // Without definitions nothing can be mapped to JSON, so a tip is shown and nothing is
        // saved.
        List<AuxPropertyDef> defs = this.getAuxPropertyDefs();
        if (defs == null || defs.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("辅助属性未初始化，无法保存。",
                            "ImAuxPtyPreInputFormPlugin_0", "scmc-im-formplugin"));
            return;
        }

        JSONObject valueJson = new JSONObject();
        // Empty fields are skipped, so the JSON holds only the properties the user filled in.
        for (int i = 0; i < defs.size(); i++) {
            AuxPropertyDef def = defs.get(i);
            String fieldKey = FIELD_PREFIX + i;
            Object fieldValue = this.getModel().getValue(fieldKey);
            if (fieldValue == null) {
                continue;
            }

            // Range and length checks apply only to manual properties; the first failing field
            // shows its own tip and aborts the whole confirmation, so nothing is saved.
            if (VALUETYPE_MANUALLY.equals(def.valuetype) && DATATYPE_DECIMAL.equals(def.datatype)
                    && !this.validateDecimalRange(def, fieldValue)) {
                return;
            }
            if (VALUETYPE_MANUALLY.equals(def.valuetype) && "varchar".equals(def.datatype)
                    && !this.validateTextLength(def, fieldValue)) {
                return;
            }
            this.putValueToJson(valueJson, def, fieldValue);
        }

        // At least one value is required; when every field is empty, nothing is saved and the
        // dialog stays open.
        if (valueJson.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少填写一个字段值。",
                            "ImAuxPtyPreInputFormPlugin_1", "scmc-im-formplugin"));
            return;
        }

        long flexId;
        // The serialized JSON text is the lookup key: a record whose value equals this exact text
        // is reused, so identical entries share one id, while the same values written in another
        // key order would not match.
        String valueStr = valueJson.toJSONString();
        try {
            QFilter valueQF = new QFilter("value", "=", valueStr);
            DynamicObject existingObj = BusinessDataServiceHelper.loadSingle("bd_flexauxprop", valueQF.toArray());
            if (existingObj != null) {
                flexId = existingObj.getLong("id");
            } else {
                DynamicObject flexauxpropObj = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
                // The id is generated from the t_bd_flexauxpropdata sequence and set before
                // saving, so the new id is known and can be returned to the parent.
                flexId = DB.genLongId("t_bd_flexauxpropdata");
                flexauxpropObj.set("id", flexId);
                flexauxpropObj.set("createtime", new Date());
                flexauxpropObj.set("value", valueStr);
                SaveServiceHelper.save(new DynamicObject[]{flexauxpropObj});
            }
        } catch (Exception ex) {
            log.error("[ImAuxPtyPreInputFormPlugin] save bd_flexauxprop failed", ex);
            this.getView().showTipNotification(
                    MessageFormat.format(ResManager.loadKDString("保存辅助属性值失败：{0}。",
                            "ImAuxPtyPreInputFormPlugin_2", "scmc-im-formplugin"), ex.getMessage()));
            return;
        }

        // A second pass reads the model again to build the display text: definitions Color and
        // Size with values Red and 10 give "Color:Red;Size:10", and fields whose display text is
        // null or empty are left out.
        StringBuilder displayBuilder = new StringBuilder();
        for (int i = 0; i < defs.size(); i++) {
            AuxPropertyDef def = defs.get(i);
            String fieldKey = FIELD_PREFIX + i;
            Object fieldValue = this.getModel().getValue(fieldKey);
            if (fieldValue == null) {
                continue;
            }
            String valueDisplay = this.resolveFieldDisplayValue(def, fieldValue);
            if (valueDisplay != null && !valueDisplay.isEmpty()) {
                if (displayBuilder.length() > 0) {
                    displayBuilder.append(";");
                }
                displayBuilder.append(def.name).append(":").append(valueDisplay);
            }
        }

        // The parent receives the record id under auxPropertyFlexId and the text under
        // auxPropertyDisplay; the dialog closes only after returning them.
        Map<String, Object> callbackData = new HashMap<>(4);
        callbackData.put("auxPropertyFlexId", flexId);
        callbackData.put("auxPropertyDisplay", displayBuilder.toString());
        this.getView().returnDataToParent(callbackData);
        this.getView().close();
    }

    /**
     * 按当前表单显示参数加载辅助属性定义列表。
     *
     * @return List<AuxPropertyDef>，辅助属性定义列表，可能为 null
     */
    private List<AuxPropertyDef> getAuxPropertyDefs() {
        // Events after the first normally get the list from the page cache rather than from the
        // parameters.
        return this.loadAuxPropertyDefs(this.getView().getFormShowParameter());
    }

    /**
     * 从 FormShowParameter 中加载辅助属性定义列表。
     *
     * <p>优先走缓存；缓存不存在时再依据自定义参数反查配置。</p>
     *
     * @param parameter 当前表单显示参数
     * @return List<AuxPropertyDef>，返回加载的辅助属性定义列表；如果缺少 auxPropertyIds 或解析出的 ID 为空则返回 null
     */
    private List<AuxPropertyDef> loadAuxPropertyDefs(FormShowParameter parameter) {
        // A cached list is returned even if the show parameters would give a different one,
        // because the cache is checked before the parameters.
        List<AuxPropertyDef> cached = this.loadAuxPropertyDefsFromCache();
        if (cached != null) {
            return cached;
        }

        Object auxIdsParam = parameter.getCustomParam("auxPropertyIds");
        if (auxIdsParam == null) {
            log.warn("[ImAuxPtyPreInputFormPlugin] customParams.auxPropertyIds is null");
            return null;
        }

        // resolveIdList drops ids that are not positive or cannot be read; when none remain, null
        // is returned, which every caller treats like an empty list.
        List<Long> idList = this.resolveIdList(auxIdsParam);
        if (idList == null || idList.isEmpty()) {
            return null;
        }

        // Also caches the existing record id, so beforeBindData finds it without reading the
        // parameter again.
        Object flexIdParam = parameter.getCustomParam("auxPropertyFlexId");
        if (flexIdParam != null) {
            Long flexId = this.toLong(flexIdParam);
            if (flexId != null && flexId > 0L) {
                this.tryPutPageCache(CACHE_FLEX_ID, String.valueOf(flexId));
            }
        }

        // The definitions keep the order that getFlexProperty returns, and that order fixes every
        // field index.
        List<FlexProperty> flexProps = FlexEntityMetaUtils.getFlexProperty(idList);
        List<AuxPropertyDef> defs = new ArrayList<>(flexProps.size());
        for (FlexProperty flexProp : flexProps) {
            AuxPropertyDef def = new AuxPropertyDef();
            def.id = (long) flexProp.getId();
            def.name = flexProp.getGLName();
            def.valuetype = flexProp.getValueType();
            def.flexfield = flexProp.getFlexField();
            def.valuesourceNumber = flexProp.getValueSource();
            def.assistantTypeId = flexProp.getAssistantType();

            FlexProperty.DisplayStyle displayStyle = flexProp.getDisplayStyle();
            def.displayProperty = displayStyle.getDisplayProperty().toString();

            // orgFuncNumber is read only when orgfunc is positive; registerBasedataOrAssistantProp
            // switches to an OrgProp whenever orgfunc is not zero.
            def.orgfunc = (long) flexProp.getOrgFunc();
            if (def.orgfunc > 0) {
                def.orgFuncNumber = flexProp.getOrgFuncNumber();
            }

            // For any data type object other than FlexDecimal or FlexVarchar, datatype stays null
            // and the property is treated as text.
            Object dataTypeObj = flexProp.getDataTypeObject();
            if (dataTypeObj instanceof FlexProperty.FlexDecimal) {
                FlexProperty.FlexDecimal flexDec = (FlexProperty.FlexDecimal) dataTypeObj;
                def.datatype = DATATYPE_DECIMAL;
                def.precision = (long) flexDec.getPrecision();
                def.scale = (long) flexDec.getScale();
                // Bounds are kept as strings so they survive the JSON cache and are parsed as
                // BigDecimal in validateDecimalRange; null means that side has no bound.
                def.maxvalue = flexDec.getMax() != null ? flexDec.getMax().toString() : null;
                def.minvalue = flexDec.getMin() != null ? flexDec.getMin().toString() : null;
            } else if (dataTypeObj instanceof FlexProperty.FlexVarchar) {
                FlexProperty.FlexVarchar flexVar = (FlexProperty.FlexVarchar) dataTypeObj;
                def.datatype = "varchar";
                def.datamaxlen = (long) flexVar.getLength();
            }

            defs.add(def);
        }

        // An empty list is not cached, so the next call queries the metadata again, and the empty
        // list itself is returned rather than null.
        if (!defs.isEmpty()) {
            JSONArray cacheArr = new JSONArray();
            for (AuxPropertyDef def : defs) {
                JSONObject obj = new JSONObject();
                // Every key written here must be read back with the same name in
                // loadAuxPropertyDefsFromCache; a field missing from either side is lost after the
                // first event.
                obj.put("id", def.id);
                obj.put("name", def.name);
                obj.put("valuetype", def.valuetype);
                obj.put("datatype", def.datatype);
                obj.put("flexfield", def.flexfield);
                obj.put("datamaxlen", def.datamaxlen);
                obj.put("maxvalue", def.maxvalue);
                obj.put("minvalue", def.minvalue);
                obj.put("precision", def.precision);
                obj.put("scale", def.scale);
                obj.put("valuesourceNumber", def.valuesourceNumber);
                obj.put("assistantTypeId", def.assistantTypeId);
                obj.put("displayProperty", def.displayProperty);
                obj.put("orgfunc", def.orgfunc);
                obj.put("orgFuncNumber", def.orgFuncNumber);
                cacheArr.add(obj);
            }
            this.tryPutPageCache(CACHE_AUX_PROPERTY_LIST, cacheArr.toJSONString());
        }

        return defs;
    }

    /**
     * 从页面缓存中加载辅助属性定义列表。
     *
     * @return List<AuxPropertyDef>，如果缓存不存在则返回 null
     */
    private List<AuxPropertyDef> loadAuxPropertyDefsFromCache() {
        String cacheStr = this.tryGetPageCache(CACHE_AUX_PROPERTY_LIST);
        if (cacheStr == null || cacheStr.isEmpty()) {
            return null;
        }

        // getLongValue gives 0 and getString gives null for absent keys, so missing numbers read
        // as 0, which the rest of the code treats as no limit or no organization function.
        JSONArray arr = JSONArray.parseArray(cacheStr);
        List<AuxPropertyDef> defs = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            AuxPropertyDef def = new AuxPropertyDef();
            def.id = obj.getLongValue("id");
            def.name = obj.getString("name");
            def.valuetype = obj.getString("valuetype");
            def.datatype = obj.getString("datatype");
            def.flexfield = obj.getString("flexfield");
            def.datamaxlen = obj.getLongValue("datamaxlen");
            def.maxvalue = obj.getString("maxvalue");
            def.minvalue = obj.getString("minvalue");
            def.precision = obj.getLongValue("precision");
            def.scale = obj.getLongValue("scale");
            def.valuesourceNumber = obj.getString("valuesourceNumber");
            def.assistantTypeId = obj.getString("assistantTypeId");
            def.displayProperty = obj.getString("displayProperty");
            def.orgfunc = obj.getLongValue("orgfunc");
            def.orgFuncNumber = obj.getString("orgFuncNumber");
            defs.add(def);
        }
        return defs;
    }

    /**
     * 安全读取页面缓存，失败时返回 null 以便走自定义参数回退链路。
     *
     * @param key 缓存 key
     */
    private String tryGetPageCache(String key) {
        try {
            // Any exception from the page cache is treated like a missing entry, so callers fall
            // back to the show parameters.
            return this.getView().getPageCache().get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 安全写入页面缓存，失败时忽略，避免阻断主流程。
     *
     * @param key 缓存 key
     * @param value 缓存值
     */
    private void tryPutPageCache(String key, String value) {
        try {
            // A failed write is dropped silently, so the next read misses and the definitions are
            // rebuilt from the parameters.
            this.getView().getPageCache().put(key, value);
        } catch (Exception e) {
            // 页面缓存不可用时忽略，后续流程仍可依赖参数回退读取。
        }
    }

    /**
     * 根据库存属性值方式，把辅助属性注册为 TextProp / DecimalProp / BasedataProp / AssistantProp。
     *
     * @param mainEntityType 当前表单主实体类型
     * @param fieldKey 动态字段键
     * @param def 已解析的辅助属性定义
     */
    private void registerDynamicProp(MainEntityType mainEntityType, String fieldKey, AuxPropertyDef def){
        // Basedata and assistant definitions need a companion id property, so they take a separate
        // path.
        boolean isBasedata = VALUETYPE_BASEDATA.equals(def.valuetype);
        boolean isAssistant = VALUETYPE_ASSISTANT.equals(def.valuetype);

        if (isBasedata || isAssistant) {
            this.registerBasedataOrAssistantProp(mainEntityType, fieldKey, def);
            return;
        }

        // Precision and scale are set only when positive, otherwise the DecimalProp defaults
        // apply.
        if (VALUETYPE_MANUALLY.equals(def.valuetype) && DATATYPE_DECIMAL.equals(def.datatype)) {
            DecimalProp decProp = new DecimalProp();
            decProp.setName(fieldKey);
            decProp.setDisplayName(new LocaleString(def.name));
            decProp.setDbIgnore(true);
            decProp.setAlias("");
            if (def.precision > 0) {
                decProp.setPrecision((int) def.precision);
            }
            if (def.scale > 0) {
                decProp.setScale((int) def.scale);
            }
            // The scope string puts an empty side for a missing bound: min "0" and max "100" give
            // "[0,100]", and max "5" alone gives "[,5]".
            if (def.minvalue != null || def.maxvalue != null) {
                String min = def.minvalue != null ? def.minvalue : "";
                String max = def.maxvalue != null ? def.maxvalue : "";
                decProp.setDataScope("[" + min + "," + max + "]");
            }
            mainEntityType.addProperty(decProp);
            return;
        }

        // Manual varchar properties and any unrecognized type end up here as text.
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDisplayName(new LocaleString(def.name));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        if (def.datamaxlen > 0) {
            // The maximum length is applied only when it is positive; otherwise the TextProp
            // default stays.
            textProp.setMaxLenth((int) def.datamaxlen);
        }
        mainEntityType.addProperty(textProp);
    }

    /**
     * 注册基础资料或辅助资料字段。
     *
     * @param mainEntityType 当前表单主实体类型
     * @param fieldKey 动态字段键
     * @param def 已解析的辅助属性定义
     */
    private void registerBasedataOrAssistantProp(MainEntityType mainEntityType, String fieldKey, AuxPropertyDef def) {
        // The companion long property "<key>_id" holds the referenced record's id and is linked to
        // the reference property through setRefIdProp and setRefIdPropName.
        String refIdKey = fieldKey + "_id";
        LongProp refId = new LongProp(true);
        refId.setPrimaryKey(false);
        refId.setName(refIdKey);
        refId.setDbIgnore(true);

        BasedataProp bdProp;
        // Assistant properties always refer to bos_assistantdata_detail, restricted to the
        // assistant type only when one is given.
        if (VALUETYPE_ASSISTANT.equals(def.valuetype)) {
            bdProp = new AssistantProp();
            bdProp.setBaseEntityId("bos_assistantdata_detail");
            bdProp.setComplexType(EntityMetadataCache.getDataEntityType("bos_assistantdata_detail"));
            if (def.assistantTypeId != null && !def.assistantTypeId.isEmpty()) {
                ((AssistantProp) bdProp).setAsstTypeId(def.assistantTypeId);
            }
        } else {
            // A non-zero orgfunc gives an OrgProp bound to the organization function number,
            // otherwise a plain BasedataProp; the target entity is set only when valuesourceNumber
            // is present.
            if (def.orgfunc != 0L) {
                bdProp = new OrgProp();
                bdProp.setOrgFunc(def.orgFuncNumber);
            } else {
                bdProp = new BasedataProp();
            }
            if (def.valuesourceNumber != null && !def.valuesourceNumber.isEmpty()) {
                bdProp.setBaseEntityId(def.valuesourceNumber);
                bdProp.setComplexType(EntityMetadataCache.getDataEntityType(def.valuesourceNumber));
            }
        }

        bdProp.setName(fieldKey);
        bdProp.setDisplayName(new LocaleString(def.name));
        bdProp.setDbIgnore(true);
        bdProp.setAlias("");
        if (def.displayProperty != null && !def.displayProperty.isEmpty()) {
            bdProp.setDisplayProp(def.displayProperty);
        }
        bdProp.setRefIdProp(refId);
        bdProp.setRefIdPropName(refIdKey);

        // The id property is registered as a simple property and the reference as a complex
        // property on the same entity type.
        mainEntityType.registerSimpleProperty(refId);
        mainEntityType.registerComplexProperty(bdProp);
    }

    /**
     * 创建运行期使用的动态字段面板元数据。
     *
     * @param defs 辅助属性定义列表
     */
    private FlexPanelAp createDynamicPanel(List<AuxPropertyDef> defs) {
        FlexPanelAp panelAp = new FlexPanelAp();
        // Only the items this panel produces are attached by loadCustomControlMetas, not the panel
        // itself.
        panelAp.setKey("auxpty_dynamic_inner");
        for (int i = 0; i < defs.size(); i++) {
            AuxPropertyDef def = defs.get(i);
            String fieldKey = FIELD_PREFIX + i;

            FieldAp fieldAp = new FieldAp();
            // Id and key equal the property name registered in getEntityType, which binds the
            // layout field to that property.
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setName(new LocaleString(def.name));
            fieldAp.setFireUpdEvt(true);
            fieldAp.setQuickAddNew(false);
            // The field is made visible in each of the listed form statuses.
            fieldAp.setVisible("init,new,edit,view,submit,audit");

            if (VALUETYPE_BASEDATA.equals(def.valuetype)) {
                BasedataField field = new BasedataField();
                field.setId(fieldKey);
                field.setKey(fieldKey);
                // Each generated field is marked mandatory in its metadata, while the click
                // handler itself requires only one filled field.
                field.setMustInput(true);
                if (def.valuesourceNumber != null && !def.valuesourceNumber.isEmpty()) {
                    field.setBaseEntityId(def.valuesourceNumber);
                }
                if (def.displayProperty != null && !def.displayProperty.isEmpty()) {
                    field.setDisplayProp(def.displayProperty);
                }
                fieldAp.setField(field);
            } else if (VALUETYPE_ASSISTANT.equals(def.valuetype)) {
                AssistantField field = new AssistantField();
                field.setId(fieldKey);
                field.setKey(fieldKey);
                field.setMustInput(true);
                if (def.assistantTypeId != null && !def.assistantTypeId.isEmpty()) {
                    field.setAsstTypeId(def.assistantTypeId);
                }
                if (def.displayProperty != null && !def.displayProperty.isEmpty()) {
                    field.setDisplayProp(def.displayProperty);
                }
                fieldAp.setField(field);
            } else if (VALUETYPE_MANUALLY.equals(def.valuetype) && DATATYPE_DECIMAL.equals(def.datatype)) {
                DecimalField field = new DecimalField();
                field.setId(fieldKey);
                field.setKey(fieldKey);
                field.setMustInput(true);
                if (def.precision > 0) {
                    field.setPrecision((int) def.precision);
                }
                if (def.scale > 0) {
                    field.setScale((int) def.scale);
                }
                // Same scope format as the DecimalProp in registerDynamicProp.
                if (def.minvalue != null || def.maxvalue != null) {
                    String min = def.minvalue != null ? def.minvalue : "";
                    String max = def.maxvalue != null ? def.maxvalue : "";
                    field.setDataScope("[" + min + "," + max + "]");
                }
                fieldAp.setField(field);
            } else {
                TextField field = new TextField();
                field.setId(fieldKey);
                field.setKey(fieldKey);
                field.setMustInput(true);
                if (def.datamaxlen > 0) {
                    field.setMaxLength((int) def.datamaxlen);
                }
                fieldAp.setField(field);
            }

            panelAp.getItems().add(fieldAp);
        }
        return panelAp;
    }

    /**
     * 运行期按字段类型创建真正的编辑控件。
     *
     * @param fieldKey 动态字段键
     * @param def 已解析的辅助属性定义
     */
    private FieldEdit createFieldEdit(String fieldKey, AuxPropertyDef def) {
        FieldEdit fieldEdit;
        // Branch order matches createDynamicPanel, so the editor type fits the field generated for
        // the same definition.
        if (VALUETYPE_BASEDATA.equals(def.valuetype)) {
            fieldEdit = new BasedataEdit();
        } else if (VALUETYPE_ASSISTANT.equals(def.valuetype)) {
            fieldEdit = new AssistantEdit();
        } else if (VALUETYPE_MANUALLY.equals(def.valuetype) && DATATYPE_DECIMAL.equals(def.datatype)) {
            fieldEdit = new DecimalEdit();
        } else {
            fieldEdit = new TextEdit();
        }

        fieldEdit.setKey(fieldKey);
        // The editor needs both the key and the view to bind to the model field.
        fieldEdit.setView(this.getView());
        return fieldEdit;
    }

    /**
     * 若传入了现存的辅助属性数据 ID，则按 valuetype 回填各字段值。
     *
     * @param flexId bd_flexauxprop 主键 ID
     * @param defs 已解析的辅助属性定义
     */
    private void fillExistingValues(long flexId, List<AuxPropertyDef> defs) {
        try {
            // Loads only id and value, which is all the refill uses; a missing record or an empty
            // value leaves the form blank.
            DynamicObject existObj = BusinessDataServiceHelper.loadSingle(flexId, "bd_flexauxprop", "id,value");
            if (existObj == null) {
                return;
            }
            String valueStr = existObj.getString("value");
            if (valueStr == null || valueStr.isEmpty()) {
                return;
            }

            // Stored values are keyed by each definition's flexfield, not by field index, so they
            // are mapped back through the definitions.
            JSONObject valueJson = JSONObject.parseObject(valueStr);
            for (int i = 0; i < defs.size(); i++) {
                AuxPropertyDef def = defs.get(i);
                String fieldKey = FIELD_PREFIX + i;
                Object storedVal = valueJson.get(def.flexfield);
                if (storedVal == null) {
                    continue;
                }

                // References are stored as primary keys and reloaded from the source entity; if
                // the record is gone or valuesourceNumber is null, the field stays empty.
                if (VALUETYPE_BASEDATA.equals(def.valuetype)) {
                    Long pkId = this.toLong(storedVal);
                    if (pkId != null && def.valuesourceNumber != null) {
                        DynamicObject refObj = BusinessDataServiceHelper.loadSingle(pkId, def.valuesourceNumber);
                        if (refObj != null) {
                            this.getModel().setValue(fieldKey, refObj);
                            this.getView().updateView(fieldKey);
                        }
                    }
                } else if (VALUETYPE_ASSISTANT.equals(def.valuetype)) {
                    Long pkId = this.toLong(storedVal);
                    if (pkId != null) {
                        DynamicObject refObj = BusinessDataServiceHelper.loadSingle(pkId,
                                "bos_assistantdata_detail");
                        if (refObj != null) {
                            this.getModel().setValue(fieldKey, refObj);
                            this.getView().updateView(fieldKey);
                        }
                    }
                } else {
                    // Manual values are set exactly as they were stored, number or text.
                    this.getModel().setValue(fieldKey, storedVal);
                    this.getView().updateView(fieldKey);
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged; fields filled before it keep their values.
            log.error("[ImAuxPtyPreInputFormPlugin] fillExistingValues failed, flexId={}", flexId, ex);
        }
    }

    /**
     * 把当前字段值回写到 JSON 中。
     *
     * @param valueJson JSON 容器
     * @param def 已解析的辅助属性定义
     * @param fieldValue 当前字段值
     */
    private void putValueToJson(JSONObject valueJson, AuxPropertyDef def, Object fieldValue) {
        // References are stored as their primary key, which is what fillExistingValues reloads;
        // any other value is stored as it is.
        if (VALUETYPE_BASEDATA.equals(def.valuetype) || VALUETYPE_ASSISTANT.equals(def.valuetype)) {
            if (fieldValue instanceof DynamicObject) {
                valueJson.put(def.flexfield, ((DynamicObject) fieldValue).getPkValue());
            } else {
                valueJson.put(def.flexfield, fieldValue);
            }
        } else if (VALUETYPE_MANUALLY.equals(def.valuetype) && DATATYPE_DECIMAL.equals(def.datatype)) {
            // Decimals keep the model's numeric value, while text is stored through toString.
            valueJson.put(def.flexfield, fieldValue);
        } else {
            valueJson.put(def.flexfield, fieldValue.toString());
        }
    }

    /**
     * 把字段值转换为回传父页面用的人类可读展示文本。
     *
     * @param def 已解析的辅助属性定义
     * @param fieldValue 当前字段值
     */
    private String resolveFieldDisplayValue(AuxPropertyDef def, Object fieldValue) {
        if (VALUETYPE_BASEDATA.equals(def.valuetype) || VALUETYPE_ASSISTANT.equals(def.valuetype)) {
            if (fieldValue instanceof DynamicObject) {
                // Defaults to the "name" property; a comma-separated list such as "number,name"
                // with values "A01" and "Steel" yields "A01 Steel", and empty parts are skipped.
                String prop = def.displayProperty != null && !def.displayProperty.isEmpty()
                        ? def.displayProperty : "name";

                DynamicObject dynObj = (DynamicObject) fieldValue;
                if (prop.contains(",")) {
                    StringBuilder sb = new StringBuilder();
                    for (String singleProp : prop.split(",")) {
                        String val = dynObj.getString(singleProp);
                        if (val != null && !val.isEmpty()) {
                            if (sb.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(val);
                        }
                    }
                    return sb.toString();
                } else {
                    return dynObj.getString(prop);
                }
            } else {
                // Non-object reference values and all manual values are shown through toString.
                return fieldValue.toString();
            }
        } else {
            return fieldValue.toString();
        }
    }

    /**
     * 校验自定义属性文本输入是否超过最大长度限制。
     *
     * @param def 已解析的辅助属性定义
     * @param fieldValue 当前字段值
     */
    private boolean validateTextLength(AuxPropertyDef def, Object fieldValue) {
        // A maximum that is not positive means no length limit.
        if (def.datamaxlen <= 0) {
            return true;
        }
        String inputStr = fieldValue.toString();
        // Length counts Java chars: with a maximum of 5, "abcdef" is rejected.
        if (inputStr.length() > def.datamaxlen) {
            this.getView().showTipNotification(
                    MessageFormat.format(ResManager.loadKDString("“{0}”输入内容超过最大长度限制“{1}”。",
                            "ImAuxPtyPreInputFormPlugin_3", "scmc-im-formplugin"), def.name, def.datamaxlen));
            return false;
        }
        return true;
    }

    /**
     * 校验自定义属性小数输入是否超出允许的数据范围。
     *
     * @param def 已解析的辅助属性定义
     * @param fieldValue 当前字段值
     */
    private boolean validateDecimalRange(AuxPropertyDef def, Object fieldValue) {
        // Bounds are inclusive: with min 0 and max 100, 100 passes and 100.01 fails; with neither
        // bound, every value passes.
        if (def.maxvalue == null && def.minvalue == null) {
            return true;
        }
        BigDecimal inputVal = this.toBigDecimal(fieldValue);
        // Input that cannot be read as a number passes this check.
        if (inputVal == null) {
            return true;
        }

        if (def.minvalue != null) {
            BigDecimal minVal = new BigDecimal(def.minvalue);
            if (inputVal.compareTo(minVal) < 0) {
                this.getView().showTipNotification(
                        MessageFormat.format(ResManager.loadKDString("“{0}”输入值不能小于最小值“{1}”。",
                                "ImAuxPtyPreInputFormPlugin_4", "scmc-im-formplugin"), def.name, def.minvalue));
                return false;
            }
        }
        if (def.maxvalue != null) {
            BigDecimal maxVal = new BigDecimal(def.maxvalue);
            if (inputVal.compareTo(maxVal) > 0) {
                this.getView().showTipNotification(
                        MessageFormat.format(ResManager.loadKDString("“{0}”输入值不能大于最大值“{1}”。",
                                "ImAuxPtyPreInputFormPlugin_5", "scmc-im-formplugin"), def.name, def.maxvalue));
                return false;
            }
        }
        return true;
    }

    /**
     * 将弹框入参中的辅助属性 ID 参数统一展开成 Long 列表。
     *
     * @param auxIdsParam 表单自定义参数中的辅助属性 ID 值
     */
    private List<Long> resolveIdList(Object auxIdsParam) {
        List<Long> result = new ArrayList<>();
        try {
            // Accepts a List, a Long[], any other Object[], or a single value; order is kept,
            // duplicates stay, and ids that are not positive or cannot be read are dropped.
            if (auxIdsParam instanceof List) {
                for (Object item : (List<?>) auxIdsParam) {
                    Long id = this.toLong(item);
                    if (id != null && id > 0) {
                        result.add(id);
                    }
                }
            } else if (auxIdsParam instanceof Long[]) {
                // Long[] is tested before Object[] because a Long[] is also an Object[]; this
                // branch skips toLong for elements that are already Long.
                for (Long id : (Long[]) auxIdsParam) {
                    if (id != null && id > 0) {
                        result.add(id);
                    }
                }
            } else if (auxIdsParam instanceof Object[]) {
                for (Object item : (Object[]) auxIdsParam) {
                    Long id = this.toLong(item);
                    if (id != null && id > 0) {
                        result.add(id);
                    }
                }
            } else {
                Long id = this.toLong(auxIdsParam);
                if (id != null && id > 0) {
                    result.add(id);
                }
            }
        } catch (Exception ex) {
            // On an unexpected exception, the ids collected so far are still returned.
            log.warn("[ImAuxPtyPreInputFormPlugin] resolveIdList failed: {}", auxIdsParam, ex);
        }
        return result;
    }

    /**
     * 从动态字段 key 中提取原始辅助属性定义索引。
     *
     * @param fieldKey 动态字段键
     */
    private int parseFieldIndex(String fieldKey) {
        try {
            // Callers pass only keys that already start with the prefix, so the substring is the
            // index text.
            return Integer.parseInt(fieldKey.substring(FIELD_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 安全地将字符串或数字转换为 Long。
     *
     * @param val 待转换的值（可能为 Number 或数值型字符串）
     */
    private Long toLong(Object val) {
        if (val == null) {
            return null;
        }
        if (val instanceof Number) {
            // Numbers are truncated by longValue, e.g. 12.9 gives 12, while text must be a plain
            // integer, so "12.0" gives null.
            return ((Number) val).longValue();
        }
        try {
            return Long.parseLong(val.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 安全地把字符串或数字转换为 BigDecimal。
     *
     * @param val 待转换的值
     */
    private BigDecimal toBigDecimal(Object val) {
        if (val == null) {
            return null;
        }
        try {
            // Works through toString, so BigDecimal, Integer and numeric text are all accepted;
            // anything else gives null.
            return new BigDecimal(val.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 辅助属性定义结构，只维护弹框用到的字段。
     */
    private static class AuxPropertyDef {
        /** 辅助属性 ID */
        long id;
        /** 辅助属性名称 */
        String name;
        /** 库存属性值方式：1=基础资料, 2=辅助资料, 3=手工录入 */
        String valuetype;
        /** 数据类型：varchar / decimal 等 */
        String datatype;
        /** 在 bd_flexauxprop.value 中的 key */
        String flexfield;
        /** 文本最大长度 */
        long datamaxlen;
        /** 小数最大值 */
        String maxvalue;
        /** 小数最小值 */
        String minvalue;
        /** 小数精度 */
        long precision;
        /** 小数位数 */
        long scale;
        /** 值来源实体编码 */
        String valuesourceNumber;
        /** 辅助资料类型 ID */
        String assistantTypeId;
        /** 显示字段 */
        String displayProperty;
        /** 组织职能 ID（大于 0 时按组织字段注册） */
        long orgfunc;
        /** 组织职能编码 */
        String orgFuncNumber;
    }
}
