package kd.scm.pssc.business.pojo;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.common.utils.PsscContractUtil;

/**
 * 合同下单：采购任务与可用采购合同的匹配数据
 */
public class ContactOrderWrapper {

	private static final String ALGO_KEY = ContactOrderWrapper.class.getName();

	private static final String[] TASK_FIELDS = {"taskid", "tasknumber_repeat", "tasksrcbillid_repeat",
			"tasksrcentryid_repeat"};

	private static final String[] CONTACT_FIELDS = {"contractid", "contractbillno", "contractentryid"};

	/**
	 * One row for each task and each entry of a contract that may serve it (same material, same processing org),
	 * newest contract first.
	 */
	public DataSet getContactDataSet(Set<Long> taskIds) {
		DynamicObject[] tasks = BusinessDataServiceHelper.load(taskIds.toArray(),
				EntityMetadataCache.getDataEntityType("pssc_mytask"));
		DataSet taskSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pssc_mytask",
				"id taskid,number tasknumber_repeat,srcbillid tasksrcbillid_repeat,srcentryid tasksrcentryid_repeat,"
						+ "material taskmaterial,processorg taskorg",
				new QFilter("id", "in", taskIds).toArray(), null);
		DataSet contactSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "conm_purcontract",
				"id contractid,billno contractbillno,billentry.id contractentryid,billentry.material contractmaterial,"
						+ "org contractorg",
				PsscContractUtil.getContractFilterByTask(tasks).toArray(), "validdate desc");
		return taskSet.join(contactSet).on("taskmaterial", "contractmaterial").on("taskorg", "contractorg")
				.select(TASK_FIELDS, CONTACT_FIELDS).finish();
	}
}
