/*
 * Runs a serial-number grid for count lines. It receives the material lines and their serial rows
 * as a JSON custom parameter named snParams and shows one grid row per serial. On OK it rebuilds
 * the same model from the grid and returns it as JSON to the parent form. afterCreateNewData
 * parses the parameter, fills the grid through loadSnInfo and writeSnInfo, saves each counted
 * serial's original status and caches the JSON in the page cache. An uploaded xlsx is parsed by
 * loadXLSXFile into imptDatas and merged by handleImptData into the cached model before the grid
 * is reloaded; initSnProps fills the field sets both merges read, so it runs at the start of each.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.DirtyManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.SnCountEntryModel;
import kd.scmc.im.consts.SnCountParamModel;
import kd.scmc.im.consts.SnCountSubEntryModel;

/**
 * <p>库存盘点单序列号插件</p>
 */
public class InvCountSnFormPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, RowClickEventListener, EntryGridBindDataListener, UploadListener {

	private static final Log log = LogFactory.getLog(InvCountSnFormPlugin.class);
	// 导入的字段中文名称和字段标识
	private Map<String, String> imptKeyMap = null;
	private Map<Integer, String> imptKeyIndexMap = new HashMap<>(16);
	// 导入的序列号信息
	private List<Map<String, Object>> imptDatas = null;
	// 序列号属性
	private Set<String> addSnProps = null;
	// 基础资料类型的序列号属性
	private Set<String> addBaseProps = null;
	// 序列号基础资料动态表单属性名和表单标识的映射关系
	private Map<String, String> baseEntityMap = new HashMap<>(16);
	// 基础资料的导入值（按编码查询）
	private Map<String, Set<String>> baseNumMap = new HashMap<>(16);
	// 基础资料的导入值（按名称查询）
	private Map<String, Set<String>> baseNameMap = new HashMap<>(16);
	// 不作为序列号附加属性的字段
	private static final String[] aggreProps = {"id", "seq", "sndetailid", "entryseq","entryid", "material", "materialname", "auxpty", "warehouse", "location", "lotnum",
		"sn", "countstatus", "srctype"};

	/**
	 * Adds the grid's bind listener whenever the grid exists. For load type loadsn it also adds a
	 * package-data listener that turns off row selection; a missing or empty snParams skips only
	 * that second step.
	 */
	@Override
	public void initialize() {
		super.initialize();

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);

			// 标记模式下不允许选择行
			FormShowParameter param = this.getView().getFormShowParameter();
			String customSnParam = (String) param.getCustomParam("snParams");
			if (customSnParam == null) {
				return;
			}
			SnCountParamModel snParams = SerializationUtils.fromJsonString(customSnParam, SnCountParamModel.class);
			if (snParams == null || snParams.getSnEntrys() == null || snParams.getSnEntrys().isEmpty()) {
				return;
			}

			String loadType = snParams.getLoadType();
			if ("loadsn".equals(loadType)) {
				entryGrid.addPackageDataListener(this::packageData);
			}
		}
	}

	/**
	 * 取消行选择
	 * @param event
	 */
	private void packageData(PackageDataEvent event){
		// Set on every package event, so in loadsn mode no grid row can be selected.
		event.setCanSelectRow(false);
	}

	/**
	 * For loadsn the whole grid is disabled and operatepanel1 and btnok are hidden, so the form
	 * can only be viewed; other load types change nothing here.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter param = this.getView().getFormShowParameter();
		String customSnParam = (String) param.getCustomParam("snParams");
		if (customSnParam == null) {
			return;
		}
		SnCountParamModel snParams = SerializationUtils.fromJsonString(customSnParam, SnCountParamModel.class);
		if (snParams == null || snParams.getSnEntrys() == null || snParams.getSnEntrys().isEmpty()) {
			return;
		}

		String loadType = snParams.getLoadType();

		if ("loadsn".equals(loadType)){
			this.getView().setEnable(Boolean.FALSE, "entryentity");
			this.getView().setVisible(Boolean.FALSE, "operatepanel1", "btnok");
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);

		IDataModel model = this.getModel();
		IFormView view = this.getView();
		Control source = (Control) e.getSource();
		String key = source.getKey();
		// Only btnok is acted on; registerListener adds the click listener for it.
		switch (key) {
			case "btnok":
				clickOK(e);
				break;
			default:
				break;
		}
	}

	/**
	 * Wiring has no load-type check, so the upload and OK buttons are wired even in loadsn mode,
	 * where afterCreateNewData disables the upload and afterBindData hides OK.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button uploaddata = this.getControl("uploaddata");
		uploaddata.addUploadListener(this);

		this.addClickListeners("btnok");
	}

	/**
	 * Only the first uploaded URL is read. Any failure in parsing or merging, including the header
	 * check in loadXLSXFile, reaches the user as the one template-format message thrown here, with
	 * the cause written to the log.
	 */
	@Override
	public void afterUpload(UploadEvent evt) {
		UploadListener.super.afterUpload(evt);
		Object[] urls = evt.getUrls();
		if (urls == null || urls.length == 0) {
			return;
		}
		try {
			String fileUrl = urls[0].toString();
			loadXLSXFile(fileUrl);
			// 处理导入数据
			handleImptData(imptDatas);
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(ResManager.loadKDString("导入模板格式错误，请检查。", "IM-E-250429", "scmc-im-formplugin"));
		}
	}

	/**
	 * One selected row with srctype "0" cancels the whole delete; the tip is shown once for each
	 * such row.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		for (int i : e.getRowIndexs()) {
			Object srctype = this.getModel().getValue("srctype", i);
			if ("0".equals(srctype)) {
				this.getView().showTipNotification(ResManager.loadKDString("非实盘新增的序列号，不允许删除。", "IM-E-485043", "scmc-im-formplugin"));
				e.setCancel(true);
			}
		}
	}


	/**
	 * Matches import rows to material lines by entryseq and to serials by sndetailid. A match
	 * among counted serials updates status and attributes, a match among manual serials updates sn
	 * and attributes, and anything else becomes a new manual serial. The merged JSON is written
	 * back and the grid reloaded.
	 */
	private void handleImptData(List<Map<String, Object>> entryDatas) {
		FormShowParameter param = this.getView().getFormShowParameter();
		// The page-cache copy is written only by afterCreateNewData, so each import is applied to
		// the model as the form opened, not on top of an earlier import.
		String customSnParam = (String) this.getPageCache().get("snParams");
		if (customSnParam == null) {
			return;
		}
		SnCountParamModel snParams = SerializationUtils.fromJsonString(customSnParam, SnCountParamModel.class);

		String loadType = snParams.getLoadType();
		if (StringUtils.isBlank(loadType)) {
			return;
		}

		Map<Long, String> srcSubCountStatusMap = snParams.getSrcSubCountStatusMap();

		// 实盘序列号的盘点状态先统一设为“2”
		List<SnCountEntryModel> snEntrys = snParams.getSnEntrys();
		if (snEntrys != null) {
			snEntrys.forEach(v -> v.getSrcSnSubEntrys().forEach(sub -> sub.setCountStatus("2")));
		}

		// 得到盘盈盘亏状态
		IDataModel dataModel = this.getModel();
		MainEntityType dataEntityType = dataModel.getDataEntityType();
		// comItemMap maps each status item's localized caption to its stored value, because
		// imported countstatus text is looked up as a caption.
		ComboProp countStatusProp = (ComboProp) dataEntityType.findProperty("countstatus");
		Map<String, String> comItemMap = new HashMap<>(16);
		countStatusProp.getComboItems().forEach(v -> {
			String name = comItemMap.put(v.getName().getLocaleValue(), v.getValue());
		});

		// An empty or missing import, such as a file holding only the header row, drops every
		// manual serial and reloads the grid from the counted ones.
		if (entryDatas == null || entryDatas.isEmpty()) {
			if (snEntrys != null) {
				for (SnCountEntryModel entry : snEntrys) {
					List<SnCountSubEntryModel> newSnSubEntrys = entry.getNewSnSubEntrys();
					if (newSnSubEntrys != null) {
						newSnSubEntrys.clear();
					}
				}
			}
			loadSnInfo(snParams, loadType);
			return;
		}

		// 获取基础资料属性对应的基础资料数据
		Map<String, Map<String, Long>> propNumBaseIdMap = new HashMap<>(16);
		// One query per base-data field fetches records whose number or name is among the imported
		// texts; both the number and the name of each hit are keyed to its id, so a cell may hold
		// either. Example: a cell WH01 matching a record numbered WH01 resolves to that record's
		// id. If one record's name equals another's number, the record read later wins.
		for (Map.Entry<String, String> baseEntity : baseEntityMap.entrySet()) {
			String propNum = baseEntity.getKey();
			String baseFormId = baseEntity.getValue();
			if (StringUtils.isBlank(baseFormId) || StringUtils.isBlank(propNum)) {
				continue;
			}
			Set<String> baseNums = baseNumMap.get(propNum);
			Set<String> baseNames = baseNameMap.get(propNum);
			QFilter baseFilter = null;
			if (baseNums != null) {
				baseFilter = new QFilter("number", "in", baseNums);
			}
			if (baseNames != null) {
				baseFilter = baseFilter == null ? new QFilter("name", "in", baseNames) : baseFilter.or("name", "in", baseNames);
			}
			if (baseFilter != null) {
				// A field with no imported text gets no query here and later resolves to 0.
				DynamicObjectCollection baseDatas = QueryServiceHelper.query(baseFormId, "id,name,number", baseFilter.toArray());
				for (DynamicObject baseData : baseDatas) {
					Long baseId = baseData.getLong("id");
					String baseName = baseData.getString("name");
					String baseNumber = baseData.getString("number");
					Map<String, Long> propNumBaseIdMapItem = propNumBaseIdMap.get(propNum);
					if (propNumBaseIdMapItem == null) {
						propNumBaseIdMapItem = new HashMap<>(16);
						propNumBaseIdMap.put(propNum, propNumBaseIdMapItem);
					}
					if (baseNumber != null) {
						propNumBaseIdMapItem.put(baseNumber, baseId);
					}
					if (baseName != null) {
						propNumBaseIdMapItem.put(baseName, baseId);
					}
				}
			}
		}

		// Lines are indexed by seq so import rows can find them; a later line with the same seq
		// replaces an earlier one in this map.
		Map<Integer, SnCountEntryModel> snCountEntryModelMap = new HashMap<>(snEntrys.size());
		snEntrys.forEach(entry -> {
			SnCountEntryModel model = snCountEntryModelMap.put(entry.getSeq(), entry);
		});

		// key=物料行号，value：新增的序列号
		Map<Integer, List<SnCountSubEntryModel>> copyAddSnSubEntryMap = new HashMap<>(16);

		for (Map<String, Object> entryImptData : entryDatas) {
			// 序列号明细主键
			Long snDetailId = getLongVal((String) entryImptData.get("sndetailid"));
			// 物料明细行号
			Integer entrySeq = getIntVal((String) entryImptData.get("entryseq"));
			// A row with no numeric entryseq, or whose seq no line has, is skipped without notice;
			// getIntVal turns text such as abc into null.
			if (entrySeq == null) {
				continue;
			}
			// 序列号对应的物料信息
			SnCountEntryModel snCountEntryModel = snCountEntryModelMap.get(entrySeq);
			if (snCountEntryModel == null) {
				continue;
			}

			// Collects, in import order, the manual serials matched by import rows of this line;
			// the rebuild after the loop puts them first.
			List<SnCountSubEntryModel> copySubEntryModels = copyAddSnSubEntryMap.get(entrySeq);
			if (copySubEntryModels == null) {
				copySubEntryModels = new ArrayList<>(16);
				copyAddSnSubEntryMap.put(entrySeq, copySubEntryModels);
			}
			// 没有序列号明细主键只能是新增的序列号
			if (snDetailId == null) {
				// No duplicate check happens on import; repeated serials are reported only by
				// validateSnParams when OK is clicked.
				addSnCountSubEntryModel(entryImptData, snCountEntryModel, propNumBaseIdMap);
				continue;
			}
			// 实盘中的序列号
			List<SnCountSubEntryModel> srcSnSubEntrys = snCountEntryModel.getSrcSnSubEntrys();
			// 新增的序列号
			List<SnCountSubEntryModel> newSnSubEntrys = snCountEntryModel.getNewSnSubEntrys();
			// isAdd stays true only when sndetailid matches neither list, and then the row becomes
			// a new manual serial even though it carries an id.
			boolean isAdd = true;
			for (SnCountSubEntryModel snCountSubEntryModel : srcSnSubEntrys) {
				// 修改实盘溯源的序列号
				if (snCountSubEntryModel.getSubEntryId().equals(snDetailId)) {
					isAdd = false;
					// 修改盘盈标识,如果修改为了正常，那么返回到上一页库存状态返回原库存状态
					String countStatus = (String) entryImptData.get("countstatus");
					// The status saved at opening comes back when the imported caption is blank,
					// is not a status caption, or maps to "1"; any other caption sets its stored
					// value. Example: a caption missing from the combo gives null from comItemMap,
					// so the saved status is restored.
					if (StringUtils.isBlank(countStatus) || StringUtils.isBlank(comItemMap.get(countStatus)) || "1".equals(comItemMap.get(countStatus))) {
						snCountSubEntryModel.setCountStatus(srcSubCountStatusMap.get(snCountSubEntryModel.getSubEntryId()));
					} else {
						snCountSubEntryModel.setCountStatus(comItemMap.get(countStatus));
					}

					Map<String, Object> otherProps = snCountSubEntryModel.getOtherProps();
					for (Map.Entry<String, Object> entry : entryImptData.entrySet()) {
						String key = entry.getKey();
						Object value = entry.getValue();
						// Only fields present in the import row are written; others keep their
						// values. Text fields are copied as read, and base-data texts become ids
						// through propNumBaseIdMap, with 0 when the field had no query hits and
						// null when a fetched field has no record with that text.
						if (addSnProps.contains(key)) {
							otherProps.put(key, value);
						} else if (addBaseProps.contains(key)) {
							if (value == null) {
								otherProps.put(key, 0L);
							} else {
								Map<String, Long> numAndNameBaseMap = propNumBaseIdMap.get(key);
								if (numAndNameBaseMap != null) {
									otherProps.put(key, numAndNameBaseMap.get(value));
								} else {
									otherProps.put(key, 0L);
								}
							}
						}
					}
				}
			}
			// The manual list is searched even after a counted match, so an id present in both
			// lists updates both.
			for (SnCountSubEntryModel newSnCountSubEntryModel : newSnSubEntrys) {
				// 修改新增的序列号信息
				if (snDetailId.equals(newSnCountSubEntryModel.getSubEntryId())) {
					isAdd = false;
					copySubEntryModels.add(newSnCountSubEntryModel);

					// A missing sn column gives null here, which is stored as an empty string.
					String sn = (String) entryImptData.get("sn");
					sn = sn == null ? "" : sn;
					newSnCountSubEntryModel.setSn(sn);
					Map<String, Object> otherProps = newSnCountSubEntryModel.getOtherProps();
					for (Map.Entry<String, Object> entry : entryImptData.entrySet()) {
						String key = entry.getKey();
						Object value = entry.getValue();
						if (addSnProps.contains(key)) {
							otherProps.put(key, value);
						} else if (addBaseProps.contains(key)) {
							if (value == null) {
								otherProps.put(key, 0L);
							} else {
								Map<String, Long> numAndNameBaseMap = propNumBaseIdMap.get(key);
								if (numAndNameBaseMap != null) {
									otherProps.put(key, numAndNameBaseMap.get(value));
								} else {
									otherProps.put(key, 0L);
								}
							}
						}
					}
				}
			}

			// 新增对应的序列号
			if (isAdd) {
				addSnCountSubEntryModel(entryImptData, snCountEntryModel, propNumBaseIdMap);
			}
		}

		// 重新设置新增的序列号order
		for (SnCountEntryModel snEntry : snEntrys) {
			// Each line's manual list is rebuilt: serials matched by import rows first, in import
			// order, then every serial whose id is null or 0. A manual serial with an id that no
			// import row named is dropped.
			int seq = snEntry.getSeq();
			List<SnCountSubEntryModel> copySubEntryModels = copyAddSnSubEntryMap.getOrDefault(seq, new ArrayList<>(16));
			List<SnCountSubEntryModel> newSnSubEntrys = snEntry.getNewSnSubEntrys();
			for (SnCountSubEntryModel newSnSubEntry : newSnSubEntrys) {
				if (newSnSubEntry.getSubEntryId() == null || newSnSubEntry.getSubEntryId() == 0L) {
					copySubEntryModels.add(newSnSubEntry);
				}
			}
			newSnSubEntrys.clear();
			newSnSubEntrys.addAll(copySubEntryModels);
		}
		snParams.setSnEntrys(snEntrys);
		// Writing the merged JSON to the custom parameter is what lets clickOK and entrySeqProp
		// see the imported lines.
		param.setCustomParam("snParams", SerializationUtils.toJsonString(snParams));
		loadSnInfo(snParams, loadType);
	}

	/**
	 * 添加新增的序列明细行
	 *
	 * @param entryImptData
	 * @param snCountEntryModel
	 * @param propNumBaseIdMap
	 */
	private void addSnCountSubEntryModel(Map<String, Object> entryImptData, SnCountEntryModel snCountEntryModel, Map<String, Map<String, Long>> propNumBaseIdMap) {
		// srctype "1" is what entryGridBindData checks to lock countstatus and open entryseq and
		// sn on the row.
		SnCountSubEntryModel snCountSubEntryModel = SnCountSubEntryModel.create();
		snCountEntryModel.addNewSnSubEntry(snCountSubEntryModel);
		snCountSubEntryModel.setSrcType("1");
		snCountSubEntryModel.setCountStatus("1");
		snCountSubEntryModel.setSn((String) entryImptData.get("sn"));
		snCountSubEntryModel.setEntrSeq(snCountEntryModel.getSeq());
		Map<String, Object> otherProps = snCountSubEntryModel.getOtherProps();
		for (Map.Entry<String, Object> entry : entryImptData.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (addSnProps.contains(key)) {
				otherProps.put(key, value);
			} else if (addBaseProps.contains(key)) {
				// updSnCountParamModel passes a null map because its base-data values are already
				// primary keys; from an import they are resolved through the map, 0 when the field
				// had no hits.
				if (propNumBaseIdMap == null) {
					otherProps.put(key, value);
				} else {
					Map<String, Long> numAndNameBaseMap = propNumBaseIdMap.get(key);
					if (numAndNameBaseMap != null) {
						otherProps.put(key, numAndNameBaseMap.get(value));
					} else {
						otherProps.put(key, 0L);
					}
				}

			}
		}
	}

	/**
	 * 加载选择的xlsx
	 *
	 * @param fileUrl
	 */
	private void loadXLSXFile(String fileUrl) {
		// initSnProps runs first because header captions are resolved through imptKeyMap and each
		// data cell is classified through addBaseProps and baseEntityMap.
		ExcelReader reader = new ExcelReader();
		FileService service = FileServiceFactory.getAttachmentFileService();

		initSnProps();
		try {
			reader.read(service.getInputStream(fileUrl), new SheetHandler() {
				String imptFormId = null;

				@Override
				public void handleRow(SheetHandler.ParsedRow currentRow) {
					// Row numbers from the reader start at zero, so rowNum 1 is the first sheet
					// row, read as the header of field captions. A caption matching no field maps
					// its column to null, and data cells in that column are skipped.
					int rowNum = currentRow.getRowNum() + 1;
					if (rowNum == 1) {
						Map<Integer, String> mapData = currentRow.getData();
						if (!mapData.isEmpty()) {
							for (Map.Entry<Integer, String> entry : mapData.entrySet()) {
								Integer index = entry.getKey();
								String value = entry.getValue();
								if (StringUtils.isNotBlank(value)) {
									String propNum = imptKeyMap.get(value.trim());
									imptKeyIndexMap.put(index, propNum);
								}
							}
						}

						// This fails only when the header row has no non-blank cell, since unknown
						// captions are still stored with a null key; imptKeyIndexMap is not
						// cleared here or in initSnProps.
						if (imptKeyIndexMap == null || imptKeyIndexMap.isEmpty()) {
							throw new KDBizException(ResManager.loadKDString("序列号的导入模板格式错误，请下载正确的模板重新导入。", "SBS-E-116764", "scmc-sbs-form"));
						}

						// imptDatas is created only when a header row is read, so a sheet with no
						// rows leaves it as it was.
						imptDatas = new ArrayList<>(16);
						return;
					}

					Map<Integer, String> mapData = currentRow.getData();
					if (mapData == null || mapData.isEmpty()) {
						return;
					}

					Map<String, Object> entryData = new HashMap<>(16);
					for (Map.Entry<Integer, String> entry : mapData.entrySet()) {
						Integer index = entry.getKey();
						String value = entry.getValue();
						if (StringUtils.isBlank(value)) {
							continue;
						}

						String propNum = imptKeyIndexMap.get(index);
						if (StringUtils.isBlank(propNum)) {
							continue;
						}

						entryData.put(propNum, value);
						// The same text goes into both the number set and the name set, since a
						// cell may hold either; handleImptData queries both at once.
						if (addBaseProps.contains(propNum)) {
							String baseFromId = baseEntityMap.get(propNum);
							if (StringUtils.isNotBlank(baseFromId)) {
								Set<String> nums = baseNumMap.get(propNum);
								if (nums == null) {
									nums = new HashSet<>(16);
									baseNumMap.put(propNum, nums);
								}
								nums.add(value);

								Set<String> baseNames = baseNameMap.get(propNum);
								if (baseNames == null) {
									baseNames = new HashSet<>(16);
									baseNameMap.put(propNum, baseNames);
								}
								baseNames.add(value);
							}
						}
					}

					imptDatas.add(entryData);
				}

			});
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	private void clickOK(EventObject e) {
		FormShowParameter param = this.getView().getFormShowParameter();
		String customSnParam = (String) param.getCustomParam("snParams");

		SnCountParamModel snParams = SerializationUtils.fromJsonString(customSnParam, SnCountParamModel.class);

		// 如果序列号界面是标记状态则直接返回
		if ("loadsn".equals(snParams.getLoadType())) {
			return;
		}

		boolean isValid = validateSnParams(snParams);

		if (!isValid) {
			return;
		}

		this.getView().returnDataToParent(SerializationUtils.toJsonString(snParams));
		// The data is returned to the parent before the changed flag is cleared and the form
		// closed; when validation fails a tip is shown and the form stays open.
		this.getView().getModel().setDataChanged(false);
		this.getView().close();
	}

	/**
	 * 序列号适用性校验
	 *
	 * @param snParams
	 */
	private boolean validateSnParams(SnCountParamModel snParams) {
		// Validation first rebuilds snParams from the grid, so a KDBizException raised there, such
		// as for a missing material line, is shown as a tip and blocks the return.
		boolean isValid = true;
		try {
			// 根据界面的修改数据重新拼装snparams
			updSnCountParamModel(snParams);
			List<SnCountEntryModel> snEntrys = snParams.getSnEntrys();

			for (SnCountEntryModel snCountEntryModel : snEntrys) {
				// 基本单位数量
				snCountEntryModel.getBaseQty();
				// 序列号数量
				List<SnCountSubEntryModel> srcSnSubEntrys = snCountEntryModel.getSrcSnSubEntrys();
				List<SnCountSubEntryModel> newSnSubEntrys = snCountEntryModel.getNewSnSubEntrys();
				// 判断实盘中的序列号是否重复
				Set<String> snSet = new HashSet<>(16);
				// Duplicates are checked only within one line: counted serials seed the set and
				// each non-blank manual serial must differ from them and from earlier manual ones.
				// Example: counted {A, B} and manual [C, A] stops at A. Repeats among counted
				// serials are not reported.
				for (SnCountSubEntryModel srcSnSubEntry : srcSnSubEntrys) {
					snSet.add(srcSnSubEntry.getSn());
				}
				for (SnCountSubEntryModel newSnSubEntry : newSnSubEntrys) {
					String sn = newSnSubEntry.getSn();
					if (StringUtils.isBlank(sn)) {
						continue;
					}
					if (snSet.contains(sn)) {
						isValid = false;
						this.getView().showTipNotification(ResManager.loadKDString("序列号{0}重复，请修改。",
								"IM-W-210028", "scmc-im-formplugin", sn));
						return isValid;
					} else {
						snSet.add(sn);
					}
				}

			}
		} catch (Exception e) {
			log.error(e);
			isValid = false;
			this.getView().showTipNotification(e.getMessage());
		}
		return isValid;
	}

	/**
	 * 修改SnCountParamModel
	 *
	 * @param snParams 序列号参数模型
	 */
	private void updSnCountParamModel(SnCountParamModel snParams) {
		// Manual lists are emptied and refilled from grid rows, while counted serials are found by
		// detail id and updated in place. Rows with no entryseq or a blank sn are left out, so a
		// counted serial whose row has a blank sn keeps its previous values.
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount("entryentity");
		List<SnCountEntryModel> snEntrys = snParams.getSnEntrys();
		initSnProps();
		// key=实盘序列号主键，value=对应实盘序列号对象
		Map<Long, SnCountSubEntryModel> snSrcSubEntryMap = new HashMap<>(16);
		for (SnCountEntryModel snCountEntryModel : snEntrys) {
			snCountEntryModel.getNewSnSubEntrys().clear();
			snCountEntryModel.getSrcSnSubEntrys().forEach(snSubEntry ->{
				SnCountSubEntryModel model1 = snSrcSubEntryMap.put(snSubEntry.getSubEntryId(), snSubEntry);
			});
		}

		for (int i = 0; i < rowCount; i++) {
			Integer entryseq = (Integer) model.getValue("entryseq", i);
			if (entryseq == null || entryseq == 0) {
				continue;
			}

			String sn = (String) model.getValue("sn", i);
			if (entryseq == null || StringUtils.isBlank(sn)) {
				continue;
			}

			// 序列号明细行对应的物料明细行
			// The material entry is found by position: seq N must sit at index N-1 of snEntrys.
			SnCountEntryModel snCountEntryModel = entryseq > snEntrys.size() ? null : snEntrys.get(entryseq - 1);
			if (snCountEntryModel == null) {
				// Raised when entryseq is larger than the number of lines; validateSnParams turns
				// it into a tip.
				throw new KDBizException(ResManager.loadKDString("物料明细行号{0}不存在或新增物料行未保存，请检查。",
						"IM-E-118201", "scmc-im-formplugin", entryseq));
			}

			// 序列号明细主键
			Object sndetailid = model.getValue("sndetailid", i);
			// A detail id of null or 0, or one of no counted entry (a manual serial the bill holds), means a manual row.
			if (sndetailid == null || sndetailid.equals(0L) || !snSrcSubEntryMap.containsKey(sndetailid)) {
				// 新增的序列号
				Map<String, Object> entryData = new HashMap<>(16);
				entryData.put("sn", sn);
				// Text fields are copied from the grid as they are; base-data fields hold
				// DynamicObjects, so their primary key, or 0 when empty, is stored instead.
				for (String propNum : addSnProps) {
					entryData.put(propNum, model.getValue(propNum, i));
				}
				// 基础资料属性取主键
				for (String propNum : addBaseProps) {
					DynamicObject value = (DynamicObject) model.getValue(propNum, i);
					entryData.put(propNum, value==null?0L:value.getPkValue());
				}

				addSnCountSubEntryModel(entryData, snCountEntryModel, null);
			} else {
				// 修改现有的SubEntryModel
				SnCountSubEntryModel snCountSubEntryModel = snSrcSubEntryMap.get(sndetailid);
				// The status is taken from the grid as it is.
				if (snCountSubEntryModel != null) {
					snCountSubEntryModel.setCountStatus((String) model.getValue("countstatus", i));
					for (String propNum : addSnProps) {
						snCountSubEntryModel.getOtherProps().put(propNum, model.getValue(propNum, i));
					}

					for (String propNum : addBaseProps) {
						DynamicObject value = (DynamicObject) model.getValue(propNum, i);
						snCountSubEntryModel.getOtherProps().put(propNum, value==null?0L:value.getPkValue());
					}
				}
			}
		}
	}

	/**
	 * Only the first entry of the change set is read: entryseq fills the row from its line, and
	 * countstatus is checked on counted rows.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String key = e.getProperty().getName();
		switch (key) {
			case "entryseq":
				entrySeqProp((Integer) newValue, rowIndex);
				break;
			case "countstatus":
				changeCountStatus((String) newValue, rowIndex, (String) oldValue);
				break;
			default:
				break;
		}

	}

	/**
	 * 实盘来源的序列号，盘点状态不能改为空或“1”，否则恢复原值
	 *
	 * @param countStatus
	 * @param rowIndex
	 * @param oldValue
	 */
	private void changeCountStatus(String countStatus, int rowIndex, String oldValue) {
		// A srctype "0" row rejects a blank or "1" status; rows of other types accept any status.
		if (StringUtils.isBlank(countStatus) || "1".equals(countStatus)) {
			IDataModel model = this.getModel();
			String srcType = (String) model.getValue("srctype", rowIndex);
			if ("0".equals(srcType)) {
				this.getView().showTipNotification(ResManager.loadKDString("盘盈盘亏状态只能为“正常”或者“盘亏”。",
						"IM-W-210027", "scmc-im-formplugin"));
				// Writing the old value back and refreshing the cell shows the user the status
				// that was kept.
				model.setValue("countstatus", oldValue, rowIndex);
				// 刷新模型的修改
				model.endInit();
				this.getView().updateView("countstatus", rowIndex);
			}
		}
	}

	/**
	 * User-added rows start with countstatus locked, the same rule entryGridBindData applies to
	 * srctype "1" rows.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);

		for (RowDataEntity dataEntity : e.getRowDataEntities()) {
			this.getView().setEnable(Boolean.FALSE, dataEntity.getRowIndex(), "countstatus");
		}
	}

	/**
	 * 分录绑定数据时按来源类型设置行的可编辑性
	 * @param e
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Runs on each grid bind and reapplies per-row locks from srctype; rows with any other
		// srctype keep whatever state they had.
		EntryGridBindDataListener.super.entryGridBindData(e);

		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int rowCount = model.getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; i++) {
			String srctype = (String) model.getValue("srctype", i);
			if ("0".equals(srctype)) {
				view.setEnable(Boolean.FALSE, i, "entryseq");
				view.setEnable(Boolean.TRUE, i, "countstatus");
				view.setEnable(Boolean.FALSE, i, "sn");
			} else if ("1".equals(srctype)) {
				view.setEnable(Boolean.TRUE, i, "entryseq");
				view.setEnable(Boolean.FALSE, i, "countstatus");
				view.setEnable(Boolean.TRUE, i, "sn");
			}
		}
	}

	private void entrySeqProp(Integer entrySeq, Integer index) {
		if (entrySeq == null || entrySeq == 0) {
			return;
		}
		IFormView view = this.getView();
		FormShowParameter param = view.getFormShowParameter();
		SnCountParamModel snParams = SerializationUtils.fromJsonString((String) param.getCustomParam("snParams"), SnCountParamModel.class);

		IDataModel model = this.getModel();

		model.beginInit();
		boolean isMaterial = false;
		boolean isenableSn = false;
		boolean isSeqSn = false;
		// Lines sharing the seq are tried in turn and the first enabled one wins; the three flags
		// record how far the checks got, which picks the tip shown below.
		for (SnCountEntryModel snEntryModel : snParams.getSnEntrys()) {
			if (snEntryModel.getSeq() != entrySeq.intValue()) {
				continue;
			}
			isSeqSn = true;
			if (snEntryModel.getMaterial() == null) {
				continue;
			}
			isMaterial = true;
			if (!snEntryModel.isEnableSn()) {
				continue;
			}
			model.setValue("entryid", snEntryModel.getEntryId(), index);
			model.setValue("material", snEntryModel.getMaterial(), index);
			model.setValue("warehouse", snEntryModel.getWarehouse(), index);
			model.setValue("location", snEntryModel.getLocation(), index);
			model.setValue("auxpty", snEntryModel.getAuxpty(), index);
			model.setValue("lotnum", snEntryModel.getLotNum(), index);

			isenableSn = true;
			break;
		}
		if (!isenableSn) {
			model.setValue("entryid", 0, index);
			model.setValue("entryseq", 0, index);
			model.setValue("material", null, index);
			model.setValue("warehouse", null, index);
			model.setValue("location", null, index);
			model.setValue("auxpty", null, index);
			model.setValue("lotnum", "", index);
		}
		model.endInit();

		// The values were written between beginInit and endInit, so each field, materialname
		// included, is pushed to the client here.
		view.updateView("entryid", index);
		view.updateView("entryseq", index);
		view.updateView("material", index);
		view.updateView("materialname", index);
		view.updateView("warehouse", index);
		view.updateView("location", index);
		view.updateView("auxpty", index);
		view.updateView("lotnum", index);

		if (!isSeqSn) {
			view.showTipNotification(ResManager.loadKDString("物料明细行号{0}不存在或新增物料行未保存，请检查。",
					"IM-E-118201", "scmc-im-formplugin", entrySeq));
		} else if (!isMaterial) {
			view.showTipNotification(ResManager.loadKDString("物料明细行号{0}物料编码未录入，请先录入“物料”后再录入“序列号”。",
					"IM-W-862417", "scmc-im-formplugin", entrySeq));
		} else if (!isenableSn) {
			view.showTipNotification(ResManager.loadKDString("物料明细行号{0}物料未启用序列号管理，请检查。",
					"IM-E-450417", "scmc-im-formplugin", entrySeq));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 根据序列号参数加载数据
		FormShowParameter param = this.getView().getFormShowParameter();
		String customSnParam = (String) param.getCustomParam("snParams");
		if (customSnParam == null) {
			return;
		}
		SnCountParamModel snParams = SerializationUtils.fromJsonString(customSnParam, SnCountParamModel.class);
		if (snParams == null || snParams.getSnEntrys() == null || snParams.getSnEntrys().isEmpty()) {
			return;
		}

		String loadType = snParams.getLoadType();
		if (StringUtils.isBlank(loadType)) {
			return;
		}

		// The grid is filled before statuses are reset, so counted rows show their original status
		// while the stored JSON holds "2" for them, with the originals kept in
		// srcSubCountStatusMap for handleImptData to restore.
		loadSnInfo(snParams, loadType);
		snParams.getSnEntrys().forEach(snParam ->{
			snParam.getSrcSnSubEntrys().forEach(subEntry -> {
				snParams.addSrcSubCountStatus(subEntry.getSubEntryId(), subEntry.getCountStatus());
				// 记录原状态后，实盘序列号的盘点状态统一设为“2”
				subEntry.setCountStatus("2");
			});
		});

		// Both copies are written: the page cache as the base for every import, the custom
		// parameter for clickOK and entrySeqProp.
		this.getPageCache().put("snParams", SerializationUtils.toJsonString(snParams));
		param.setCustomParam("snParams", SerializationUtils.toJsonString(snParams));
		// loadsn has no break, so it shares the addsn branch and both load types disable template
		// download and upload.
		switch (loadType) {
			case "loadsn":
				// 禁用下载模板和导入
			case "addsn":
				this.getView().setEnable(Boolean.FALSE, "downloadtpl", "uploaddata");
				break;
			default:
				break;
		}
	}

	/**
	 * 根据snParams加载序列号信息
	 */
	private void loadSnInfo(SnCountParamModel snParams, String loadType) {
		// rowSize sums counted and manual serials of all lines; at 0 the method returns before
		// deleting rows, so the grid keeps its old rows.
		List<SnCountEntryModel> snEntryModels = snParams.getSnEntrys();
		if (snEntryModels == null || snEntryModels.isEmpty()) {
			return;
		}

		int rowSize = 0;
		for (SnCountEntryModel snEntryModel : snEntryModels) {
			rowSize += snEntryModel.getSrcSnSubEntrys().size();
			rowSize += snEntryModel.getNewSnSubEntrys().size();
		}

		if (rowSize <= 0) {
			return;
		}

		IDataModel model = this.getModel();
		MainEntityType entityType = model.getDataEntityType();

		model.beginInit();

		// 重新设置行数
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", rowSize);

		// Rows are written line by line, counted serials first then manual ones, with i as the
		// next free row. Example: line A with 2 counted and 1 manual, line B with 2 manual gives
		// srcIndexList [0, 1] and newIndexList [2, 3, 4].
		int i = 0;

		// 实盘新增的序列号所在行
		List<Integer> srcIndexList = new ArrayList<>(16);
		// 手工新增的序列号所在行
		List<Integer> newIndexList = new ArrayList<>(16);

		for (SnCountEntryModel snEntryModel : snEntryModels) {
			List<SnCountSubEntryModel> srcSnSubEntrys = snEntryModel.getSrcSnSubEntrys();
			List<SnCountSubEntryModel> newSnSubEntrys = snEntryModel.getNewSnSubEntrys();
			// 来自实盘的序列号
			writeSnInfo(entityType, snEntryModel, srcSnSubEntrys, model, i);
			for (int row = i; row < i + srcSnSubEntrys.size(); row++) {
				srcIndexList.add(row);
			}
			i = i + srcSnSubEntrys.size();
			// 手工新增的
			writeSnInfo(entityType, snEntryModel, newSnSubEntrys, model, i);
			for (int row = i; row < i + newSnSubEntrys.size(); row++) {
				newIndexList.add(row);
			}
			i = i + newSnSubEntrys.size();
		}

		model.endInit();

		IFormView view = this.getView();
		// For loadsn only advconap is disabled here, since afterBindData disables the whole grid;
		// otherwise the material columns are locked on every row and entryseq, countstatus and sn
		// are set per row by which list it came from.
		if (loadType.equals("loadsn")) {
			view.setEnable(Boolean.FALSE, "advconap");
		} else {
			for (int row = 0; row < rowSize; row++) {
				view.setEnable(Boolean.FALSE, row, "material");
				view.setEnable(Boolean.FALSE, row, "materialname");
				view.setEnable(Boolean.FALSE, row, "auxpty");
				view.setEnable(Boolean.FALSE, row, "warehouse");
				view.setEnable(Boolean.FALSE, row, "location");
				view.setEnable(Boolean.FALSE, row, "lotnum");
			}
			// 实盘新增的
			for (int row : srcIndexList) {
				view.setEnable(Boolean.FALSE, row, "entryseq");
				view.setEnable(Boolean.TRUE, row, "countstatus");
				view.setEnable(Boolean.FALSE, row, "sn");
			}
			// 手工新增的
			for (int row : newIndexList) {
				view.setEnable(Boolean.TRUE, row, "entryseq");
				view.setEnable(Boolean.FALSE, row, "countstatus");
				view.setEnable(Boolean.TRUE, row, "sn");
			}
		}

		view.updateView("entryentity");
	}


	/**
	 * Writes one grid row per serial from row i onward, repeating the line's material fields on
	 * each. The list may be either the counted or the manual one; loadSnInfo calls this for both.
	 */
	private void writeSnInfo(MainEntityType entityType, SnCountEntryModel snEntryModel
			, List<SnCountSubEntryModel> srcSnSubEntrys, IDataModel model, int i) {
		int index = i;
		for (SnCountSubEntryModel snSubEntryModel : srcSnSubEntrys) {
			model.setValue("entryid", snEntryModel.getEntryId(), index);
			model.setValue("material", snEntryModel.getMaterial(), index);
			model.setValue("warehouse", snEntryModel.getWarehouse(), index);
			model.setValue("location", snEntryModel.getLocation(), index);
			model.setValue("auxpty", snEntryModel.getAuxpty(), index);
			model.setValue("lotnum", snEntryModel.getLotNum(), index);
			model.setValue("sndetailid", snSubEntryModel.getSubEntryId(), index);
			model.setValue("entryseq", snSubEntryModel.getEntrSeq(), index);
			model.setValue("sn", snSubEntryModel.getSn(), index);
			model.setValue("countstatus", snSubEntryModel.getCountStatus(), index);
			model.setValue("srctype", snSubEntryModel.getSrcType(), index);
			Map<String, Object> otherProps = snSubEntryModel.getOtherProps();
			if (otherProps != null && !otherProps.isEmpty()) {
				for (Map.Entry<String, Object> entry : otherProps.entrySet()) {
					String key = entry.getKey();
					// 过滤掉已删除的字段
					if (entityType.findProperty(key) == null) {
						continue;
					}
					model.setValue(key, entry.getValue(), index);
				}
			}
			index++;
		}
	}

	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

	}

	/**
	 * 初始化序列号属性
	 */
	private void initSnProps() {
		// The sets are rebuilt on every call, while baseEntityMap only gains keys. Each captioned
		// field becomes importable by its localized caption, fixed fields in aggreProps included,
		// but only non-fixed text fields join addSnProps and non-fixed base-data fields join
		// addBaseProps. Fields of other types are neither imported as attributes nor copied back;
		// if two fields share a caption, the later one wins.
		addSnProps = new HashSet<>(16);
		addBaseProps = new HashSet<>(16);
		imptKeyMap = new HashMap<>(16);
		Set<String> aggrePropSet = new HashSet<>(Arrays.asList(aggreProps));

		MainEntityType entityType = getModel().getDataEntityType();
		EntryProp entryProp = (EntryProp) entityType.findProperty("entryentity");
		DataEntityPropertyCollection properties = entryProp.getItemType().getProperties();
		for (IDataEntityProperty property : properties) {
			String propNum = property.getName();
			// A field the main entity type cannot find, or one with no caption, is left out of
			// every map.
			IDataEntityProperty prop = entityType.findProperty(propNum);
			if (prop == null) {
				continue;
			}
			LocaleString displayName = prop.getDisplayName();
			if (displayName == null) {
				continue;
			}
			String propName = displayName.getLocaleValue();
			// 获取属性名称和属性的key映射
			imptKeyMap.put(propName, propNum);

			// 跳过部分字段
			if (aggrePropSet.contains(propNum)) {
				continue;
			}

			if (property instanceof TextProp) {
				addSnProps.add(propNum);
			} else if (property instanceof BasedataProp) {
				addBaseProps.add(propNum);
				baseEntityMap.put(propNum, ((BasedataProp) property).getBaseEntityId());
			}
		}
	}

	/**
	 * Null or unparsable text gives null, with the parse error logged, so a bad sndetailid is
	 * treated like a missing one and the import row becomes a new serial.
	 */
	private Long getLongVal(String val) {
		try {
			return val == null ? null : Long.valueOf(val);
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Null or unparsable text gives null, with the parse error logged, so an import row with a bad
	 * entryseq is skipped.
	 */
	private Integer getIntVal(String val) {
		try {
			return val == null ? null : Integer.valueOf(val);
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Any change DirtyManager reports holds the close and asks the user; the answer comes back to
	 * confirmCallBack under the id close.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		DirtyManager manager = new DirtyManager((AbstractFormDataModel) this.getModel());
		//是否修改过
		boolean dirty = manager.isDirty();
		if (dirty) {
			e.setCancel(true);
			//关闭提醒
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
			//返回保存/直接退出按钮名称
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存", "PriceTypeFormPlugin_0", "bd-sbd-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PriceTypeFormPlugin_1", "bd-sbd-formplugin"));
			//设置弹出对话框按钮
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？ 若不保存，将丢失这些更改。", "PriceTypeFormPlugin_2", "bd-sbd-formplugin")
					,"", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
			case "close":
				// Only the button keyed to MessageBoxResult.Yes closes the client form; the other
				// answer keeps it open.
				if (mbce.getResult() == MessageBoxResult.Yes) {
					//点击直接退出按钮
					PermFormCommonUtil.closeClientForm(getView());
				}
				break;
			default:
				break;
		}

	}
}
