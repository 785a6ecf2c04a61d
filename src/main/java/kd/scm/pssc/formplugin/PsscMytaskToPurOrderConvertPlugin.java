/*
 * Runs after tasks are converted into purchase orders. It collects the generated order bills and
 * passes them to the pm PurOrderService batchSetPODefValue service in the scmc app to fill default
 * values. The returned bills are parsed back into the conversion's target set, replacing what the
 * conversion produced.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 *
 * 下推工作后，执行补齐默认值。
 *
 */
public class PsscMytaskToPurOrderConvertPlugin extends AbstractConvertPlugIn {

	private Log log = LogFactory.getLog(PsscMytaskToPurOrderConvertPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only data entities of the main target type are collected.
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
		List<DynamicObject> bills = new ArrayList<DynamicObject>(entitys.length);
		for (ExtendedDataEntity entity : entitys) {
			bills.add(entity.getDataEntity());
		}

		// 填充默认值
		bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService",
				"batchSetPODefValue", new Object[] { bills });
		// When the service returns nothing, the converted bills are kept as they were.
		if (!ObjectUtils.isEmpty(bills)) {
			e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]), getTgtMainType());
		}

		log.info("###afterConvert finish");

	}

}
