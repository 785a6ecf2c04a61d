/*
 * Controls pushes to purchase-apply bills that use the summaryschema option. When a schema is set,
 * entry rows are grouped by it. The conversion is blocked unless the srcbillentryid field map uses
 * Max merge. After conversion, entry baseqty and auxqty are overwritten from the entryresult
 * option, keyed by source entry id, and purchase-apply defaults are then set on all bills in one
 * batch.
 */
package kd.scmc.pm.formplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pssc.business.helper.PurApplyBillHelper;

import org.apache.commons.lang3.StringUtils;

public class Requir2PurApplyConvertPlugin extends AbstractConvertPlugIn {
	private static final Log log = LogFactory.getLog(Requir2PurApplyConvertPlugin.class);

	private static final String BASEQTY = "baseqty";

	private static final String AUXQTY = "auxqty";

	/**
	 * 下推流程中，设置source和target表单的汇总方案信息
	 */
	@Override
	public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
		boolean containsVariable = getOption().containsVariable("summaryschema");
		if (containsVariable) {
			String groupby = getOption().getVariableValue("summaryschema");
			// A blank schema leaves the rule's own grouping untouched.
			if (StringUtils.isNotBlank(groupby)) {
				e.setHeadGroupKey("@all");
				e.setEntryGroupKey(groupby);
				e.setSubEntryGroupKey("");
			}
		}
	}

	/**
	 * 下推流程中，校验转换规则：<br>
	 * 目标字段【来源单据行ID】的合并方式不是【最大】时，过滤掉所有行并给出提示<br>
	 */
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		// Only the first field map that targets srcbillentryid is checked, because the loop breaks
		// after it whatever the outcome.
		List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
		for (FieldMapItem fieldMapItem : fieldMaps) {
			String targetFieldKey = fieldMapItem.getTargetFieldKey();
			if (!"srcbillentryid".equals(targetFieldKey)) {
				continue;
			}
			FieldSumType fieldSumType = fieldMapItem.getFieldSumType();
			// Merged entries need one srcbillentryid each, because afterConvert uses it as the key
			// when it looks up the summed quantities.
			if (!FieldSumType.Max.equals(fieldSumType)) {
				// The filter expression false matches no source row, so nothing is generated, and
				// the description tells the user which mapping to change.
				e.setCustFilterExpression("false");
				e.setCustFilterDesc(
						ResManager.loadKDString(
								"需求申请汇总用到的【需求申请单_采购申请单】的转换规则，字段映射中目标单字段为【物料明细.来源单据行ID】的合并方式应改为【最大】",
								"Requir2PurApplyConvertPlugin_0", "scm-pssc-formplugin", new Object[0]));
			}
			break;
		}
	}

	/**
	 * 数量回传
	 * 
	 * @param e
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		log.info("系统时间:" + System.currentTimeMillis());
		log.info("下推生成后，获取目标单据，进行采购申请单据相管逻辑设置开始！！！");
		boolean schemeExist = getOption().containsVariable("summaryschema");
		Map<String, BigDecimal> paramData = null;
		if (schemeExist) {
			// entryresult is read only when summaryschema exists; otherwise paramData stays null
			// and no entry quantities are changed.
			String mapStr = getOption().getVariableValue("entryresult");
			// The declared type says BigDecimal, but each value is read in initBaseAmnt as a
			// nested map holding baseqty and auxqty.
			paramData = SerializationUtils.fromJsonString(mapStr, Map.class);
		}
		// 取行设置数量
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
		List<DynamicObject> bills = new ArrayList<>(10);
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				if (paramData == null || paramData.isEmpty()) {
					continue;
				}
				// 设置行基本数量字段
				this.initBaseAmnt(entry, paramData);
			}
			// Every bill is gathered for the batch default step, whether or not its entries were
			// updated.
			bills.add(bill);
		}
		// 批量设置采购申请单默认值
		bills = PurApplyBillHelper.batchSetPurApplyDefValue(bills);
		log.info("系统时间:" + System.currentTimeMillis());
		log.info("下推生成后，获取目标单据，进行采购申请单据相管逻辑设置结束！！！");

	}

	/**
	 * 按来源单据行ID从参数中取数量，设置基本数量和辅助数量<br>
	 * 
	 * @param row
	 *            — 行对象信息<br>
	 * @param paramMap
	 *            — 传递的参数信息
	 */
	private void initBaseAmnt(DynamicObject row, Map<String, BigDecimal> paramMap) {
		// The entry id is turned into a string to match the JSON keys; for example, 123456 becomes
		// "123456". A null id becomes "null" and normally finds nothing.
		String paramMapKeyStr = String.valueOf(row.get("srcbillentryid"));
		Map mapQty = (Map) paramMap.get(paramMapKeyStr);
		// Entries with no matching key keep the quantities produced by the conversion.
		if (mapQty == null || mapQty.isEmpty()) {
			return;
		}
		// The values are written exactly as they came from the JSON, with no conversion.
		row.set("baseqty", mapQty.get("baseqty"));
		row.set("auxqty", mapQty.get("auxqty"));
	}

}
