/*
 * Declares only public static final String keys: one form id, four tab keys, button keys, six
 * entry keys with the field keys inside them, two progress control keys, two mode values, and an
 * input form id with its callback action id. The class holds no state and needs no call order.
 * Each key is a compile-time constant, so Java copies its value into every class that reads it.
 * Changing a value therefore means recompiling those classes too.
 */
package kd.scmc.im.formplugin.midwayauxpty;

public class MidwayOpenAuxptyConst {
	
	/**
	 * Identifier of this form itself; the helper input form has its own id in AUXPTY_INPUT_FORM.
	 */
	public static final String FORM_ID = "im_midwayopenauxpty";

	/**
	 * The tab values carry the same tab_ prefix as their names, while the button keys below have
	 * no shared prefix.
	 */
	public static final String TAB_MATERIAL = "tab_material";
	public static final String TAB_BILL_CHECK = "tab_billcheck";
	public static final String TAB_CHANGE = "tab_change";
	public static final String TAB_RESULT = "tab_result";
	
	public static final String PREV_STEP = "prevstep";					/*上一步*/
	public static final String NEXT_STEP = "nextstep";					/*下一步*/
	public static final String CANCEL = "cancel";					    /*取消*/
	public static final String FINISH = "finish";					    /*完成*/
	
	/**
	 * The two add/delete pairs, newentry/deleteentry and newauxptentry/deleteauxptentry, are four
	 * distinct strings, so each action can be told apart by its key.
	 */
	public static final String BATCH_FILL = "batchfill";				/*设置辅助属性*/
	public static final String NEW_ENTRY = "newentry";					/*新增行*/
	public static final String DELETE_ENTRY = "deleteentry";			/*删除行*/
	public static final String NEW_AUXPTY_ENTRY = "newauxptentry";      /*新增辅助属性行*/
	public static final String DELETE_AUXPTY_ENTRY = "deleteauxptentry";    /*删除辅助属性行*/
	
	public static final String QUERY_NEGATIVE = "querynegative";		/*查看不允许为负库存的结果*/
	public static final String QUERY_BILL = "querybill";				/*查看涉及单据*/
	
	/**
	 * deleterow differs from deleteentry above, so the two delete keys never collide.
	 */
	public static final String SPLIT_ROW = "splitrow";     /*拆分行*/
	public static final String DELETE_ROW = "deleterow";   /*删除行*/
	
	/**
	 * Both values start with realbal, like REALBAL_ENTRY and the field keys in its group below.
	 */
	public static final String REALBAL_BATCH_FILL = "realbalbatchfill";
	public static final String QUERY_REAL_BAL = "queryrealbal";
	
	/**
	 * Entry keys end in entity, while the field keys below do not; each field key names a column
	 * inside one of these entries.
	 */
	public static final String MATERIAL_ENTRY = "materialentryentity";
	public static final String SUB_ENTRY = "subentryentity";
	
	public static final String BILL_CHECK_ENTRY = "billentryentity";
	public static final String NEGATIVE_ENTRY = "negativeentity";
	
	public static final String REALBAL_ENTRY = "realbalentryentity";
	
	// 操作结果分录
	public static final String OPERATE_ENTRY = "operateentryentity";
	
	// 校验不通过记录
	public static final String NEGATIVE_ID = "negativeid";						// 单据ID
	/**
	 * Every key in this group starts with negative, matching the NEGATIVE_ENTRY value
	 * negativeentity.
	 */
	public static final String NEGATIVE_ORG = "negativeorg";					// 组织ID
	public static final String NEGATIVE_MATERIAL= "negativematerial";			// 物料
	public static final String NEGATIVE_WAREHOUSE= "negativewarehouse";			// 仓库
	public static final String NEGATIVE_LOCATION= "negativelocation";			// 货位
	public static final String NEGATIVE_BASEUNIT= "negativebaseunit";			// 库存基本单位
	public static final String NEGATIVE_BASEQTY= "negativebaseqty";				// 结存基本数量
	public static final String NEGATIVE_UNIT= "negativeunit";					// 单据单位
	public static final String NEGATIVE_QTY= "negativeqty";						// 单据记录数量
	public static final String NEGATIVE_UNIT2ND= "negativeunit2nd";				// 辅助单位
	public static final String NEGATIVE_QTY2ND= "negativeqty2nd";				// 辅助数量
		
	// 物料行
	public static final String ORG = "org";														// 业务组织;
	public static final String MATERIAL = "material";											// 物料;
	public static final String MATERIAL_NAME = "materialname";									// 物料名称（辅助列，非数据库存储）;
	public static final String IS_USE_AUXPTY = "isuseauxpty";									// 是否使用辅助属性;"Y"、"N"字符型;
	public static final String UNIS_USE_AUXPTY = "unisuseauxpty";								// 是否不使用辅助属性;"Y"、"N"字符型;
	public static final String AUX_PROPERTY = "auxpty";											// 辅助属性;
	public static final String VALUE_TYPE = "valuetype";										// 值来源方式;
	public static final String VALUE_SOURCE_TXT = "valuesouretxt";								// 值来源方案串;String;
	public static final String IS_AFFECT_PLAN = "isaffectplan";									// 是否影响后续计划;String（Y、N）;
	/**
	 * Only these four keys in the group carry the cb_ prefix.
	 */
	public static final String CB_UPDATE_INV_BILL = "cb_updateinvbill";							// 更新库存单据;
	public static final String CB_BILL_SN_OCCUPY = "cb_billsnoccupy";							// 序列号占用;
	public static final String CB_NEGATIVE_CHECK = "cb_negativecheck";							// 是否离线负库存控制校验;
	public static final String CB_NOT_VERIFY_CHECK = "cb_notverifycheck";						// 自动跳过未审核单据校验;
	
	// 扩展单据分录
	public static final String BILL_ID = "billid";												// 单据ID;
	public static final String BIZ_ORG = "bizorg";												// 业务组织;
	public static final String BILL_ENTITY = "billentity";										// 单据实体;
	public static final String BILL_NO = "billno";												// 单据编号;
	public static final String BILL_TYPE = "billtype";											// 单据类型;
	public static final String BIZ_TYPE = "biztype";											// 业务类型（出入库分类）;
	public static final String BILL_STATUS = "billstatus";										// 单据状态;
	public static final String BILL_SEQ = "billseq";											// 单据行号;int
	public static final String BILL_MATERIAL = "billmaterial";									// 单据物料
	public static final String CHECK_TYPE = "checktype";										// 校验;String(S、F）;
		
	// 真实库存分录
	public static final String REALBAL_ID = "realbalid";
	public static final String REALBAL_ORG = "realbalorg";
	public static final String REALBAL_MATERIAL = "realbalmaterial";
	public static final String REALBAL_MATERIAL_NAME = "realbalmaterialname";					// 物料名称（辅助列，非数据库存储）;
	public static final String REALBAL_WAREHOUSE = "realbalwarehouse";
	public static final String REALBAL_LOCATION = "realballocation";
	public static final String REALBAL_LOT = "realballot";
	public static final String REALBAL_PRODUCE_DATE = "realbalproducedate";
	public static final String REALBAL_EXPIRY_DATE = "realbalexpirydate";
	public static final String REALBAL_OWNER_TYPE = "realbalownertype";
	public static final String REALBAL_OWNER = "realbalowner";
	public static final String REALBAL_KEEPER_TYPE = "realbalkeepertype";
	public static final String REALBAL_KEEPER = "realbalkeeper";
	public static final String REALBAL_INV_STATUS = "realbalinvstatus";
	public static final String REALBAL_INV_TYPE = "realbalinvtype";
	public static final String REALBAL_PROJECT = "realbalproject";								// 项目号;
	public static final String REALBAL_TRACK_NUMBER = "realbaltracknumber";
	public static final String REALBAL_INV_UNIT = "realbalinvunit";
	public static final String REALBAL_QTY = "realbalqty";
	/**
	 * Unlike their realbal-prefixed neighbours, QTY, BASE_QTY and QTY_2ND hold bare keys, so qty,
	 * baseqty and qty2nd are different keys from realbalqty, realbalbaseqty and realbalqty2nd.
	 */
	public static final String QTY = "qty";														// 单据记录数量;
	public static final String REALBAL_BASE_UNIT = "realbalbaseunit";
	public static final String REALBAL_BASE_QTY = "realbalbaseqty";
	public static final String BASE_QTY = "baseqty";												// 结存基本数量;
	public static final String REALBAL_UNIT_2ND = "realbalunit2nd";
	public static final String REALBAL_QTY_2ND = "realbalqty2nd";
	public static final String QTY_2ND = "qty2nd";												// 辅助数量;
	public static final String REALBAL_AUXPTY = "realbalauxpty";
	/**
	 * These two values start with bal, not realbal.
	 */
	public static final String BAL_AUXPTY_TEXT = "balauxptytext";								// 辅助属性文本（扩展）;
	public static final String BAL_IS_USE_AUXPTY = "balisuseauxpty";							// 是否使用辅助属性;
	
	//操作结果分录
	public static final String OPERATE_TYPE = "operatetype";    //操作结果分类
	public static final String OPERATE_COUNT = "operatecount";  //影响库存分录条数
	public static final String OPERATE_RESULT = "operateresult";//操作结果
	public static final String OPERATE_DETAIL = "operatedetail";//查看
	
	public static final String PROGRESS_BAR = "progressbarap";
	public static final String PROGRESS_LABEL = "progresslabel";
	
	/**
	 * The two mode values differ only by the un prefix: openauxpty and unopenauxpty.
	 */
	public static final String MODE_OPEN_AUXPTY = "openauxpty";
	public static final String MODE_UNOPEN_AUXPTY = "unopenauxpty";

	/**
	 * The action id is a separate string from the form id and starts with midwayopenauxpty, which
	 * is FORM_ID without its im_ prefix.
	 */
	public static final String AUXPTY_INPUT_FORM = "im_midwayauxpty_input";
	public static final String AUXPTY_INPUT_ACTION_ID = "midwayopenauxpty_auxptyinput_callback";
	
}
