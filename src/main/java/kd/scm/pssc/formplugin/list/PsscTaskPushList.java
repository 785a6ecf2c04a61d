/*
 * Guards and follows up the task list's push operations. Before an operation runs, pushorder
 * requires all selected tasks to share one joint data channel, and contactorder requires at least
 * one contract match. malpurchase requires one source application, no pending change on it and a
 * passing business check, and then hands the selected entry ids to the operation as a JSON option.
 * After a successful operation, push keys dispatch through TaskBotpDispatchUtils and malpurchase
 * opens the mall purchase form; a failed result goes to PsscCommonUtils.dealOperationResult
 * instead.
 */
package kd.scm.pssc.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.business.helper.PsscMalHelper;
import kd.scm.pssc.business.pojo.ContactOrderWrapper;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.TaskBotpDispatchUtils;

/**
 * 任务下推采购单
 * 
 *
 */
@SuppressWarnings("unused")
public class PsscTaskPushList extends AbstractListPlugin {

	private final static Log logger = LogFactory.getLog(PsscTaskPushList.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String opKey = op.getOperateKey();
		switch (opKey) {
		case "pushorder":
			validatePush(args);
			break;
		case "contactorder":
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// Each selected row's primary key is cast to Long to build the task id set for the
			// contract lookup.
			Set<Long> taskIds = new HashSet<>(listSelectedData.size());
			for (ListSelectedRow listSelectedDatum : listSelectedData) {
				taskIds.add((Long) listSelectedDatum.getPrimaryKeyValue());
			}
			ContactOrderWrapper wrapper = new ContactOrderWrapper();
			DataSet contactDataSet = wrapper.getContactDataSet(taskIds);
			// Counts rows by tasknumber_repeat in the contract data set and closes the set before
			// the result is checked; zero cancels the operation with a tip.
			int matchedTaskCount = contactDataSet.count("tasknumber_repeat",true );
			contactDataSet.close();
			if(matchedTaskCount == 0){
				args.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("未匹配到有效合同。", "PsscTaskPushList_1", "scm-pssc-formplugin", new Object[0]));
			}
			break;
		case "malpurchase":
			IListView listView = (IListView) this.getView();
			Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "in", primaryKeyValues);
			// Loads the selected tasks with handle and approval fields for the business check
			// below; the set of source bill ids decides whether they share one application.
			DynamicObject[] tasks = BusinessDataServiceHelper.load("pssc_mytask", "srcbillid,srcentryid,handlestatus,approvestatus, handleuser,number", filter.toArray());
			HashSet<Long> srcbillidSet = new HashSet<Long>(tasks.length);
			ArrayList<String> srcentryidList = new ArrayList<>(tasks.length);
			for(DynamicObject task: tasks) {
				srcbillidSet.add(Long.parseLong(task.getString("srcbillid")));
				srcentryidList.add(task.getString("srcentryid"));
			}
			// Example: three tasks from applications 101, 101 and 102 give a set of size two, so
			// the operation is cancelled.
			if(srcbillidSet.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("仅支持选择来源于同一张申请单的任务进行商品选购。", "PsscTaskPushList_2",  "scm-pssc-formplugin", new Object[0]));
				args.setCancel(true);
				break;
			}
			// Asks the pm PurApplyService for each application's change status; a non-map result
			// skips this check, and only a true entry for the application cancels.
			Object result = DispatchServiceHelper.invokeBizService("scmc", "pm", "PurApplyService", "getPurApplyChangeStatus",new Object[]{srcbillidSet});
			if(result instanceof Map){
				Map<Long, Boolean> resultMap = (Map<Long, Boolean>)result;
				long applybillId = Long.parseLong(tasks[0].getString("srcbillid"));
				Boolean isChanging = resultMap.get(applybillId);
				if(isChanging != null && isChanging){
					args.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("任务关联的采购申请正在变更中，不允许操作。", "PsscTaskPushList_6",  "scm-pssc-formplugin", new Object[0]));
					break;
				}
			}
			long currUserId = RequestContext.get().getCurrUserId();
			StringBuilder stringBuilder = new StringBuilder();
			// businessCheck appends problem text to the builder; any text cancels the operation
			// and is shown as a tip.
			PsscCommonUtils.businessCheck(tasks,srcentryidList,currUserId,stringBuilder);
			if(stringBuilder.length() != 0){
				args.setCancel(true);
				getView().showTipNotification(stringBuilder.toString() ,10000);
				break;
			}
			Object source = args.getSource();
			// The operation receives the application id mapped to all selected entry ids as JSON
			// under selectedRows, e.g. {"101":["11","12"]}.
			Map<String, List<String>> selectedIdMap = new HashMap<>(16);
			selectedIdMap.put(tasks[0].getString("srcbillid"), srcentryidList);
			if(source instanceof FormOperate){
				((FormOperate) source).getOption().setVariableValue("selectedRows",
						SerializationUtils.toJsonString(selectedIdMap));
			}
			break;
		}
	}

	/**
	 * 获取所选任务信息
	 */
	private DynamicObjectCollection getTasks() {
		IListView listView = (IListView) this.getView();
		Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
		QFilter filter = new QFilter("id", "in", primaryKeyValues);
		// Re-queries the list's current selection on each call; jointdatachannelid is included for
		// validatePush.
		return QueryServiceHelper.query("pssc_mytask",  "srcbillid,srcentryid,handlestatus,approvestatus, handleuser,number,jointdatachannelid", filter.toArray());
	}
	
	/**
	 * 下推采购单时校验
	 * @param args 事件
	 */
	private void validatePush(BeforeDoOperationEventArgs args) {		
		DynamicObjectCollection tasks = getTasks();
		HashSet<String> jointchannelidSet = new HashSet<>(tasks.size());
		for(DynamicObject task: tasks) {
			jointchannelidSet.add(task.getString("jointdatachannelid"));
		}
		// HashSet keeps null as its own value, so a mix of tasks with and without a channel id is
		// also rejected.
		if(jointchannelidSet.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("仅支持选择来源于同一个系统的任务生成订单。", "PsscTaskPushList_7",  "scm-pssc-formplugin", new Object[0]));
			args.setCancel(true);
			return ;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// A failed operation result is handed to dealOperationResult and nothing else runs; a null
		// result falls through to the normal handling.
		if(afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()){
			PsscCommonUtils.dealOperationResult(afterDoOperationEventArgs.getOperationResult(), false);
			return;
		}
		String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		DynamicObjectCollection tasks  = getTasks();
		BillList billList=null;
		switch (key) {
		case "pushsrcdemand":
		case "pushsrcproject":
		case "pushorder":
			// The three push keys share one path: when tasks are selected, the list's selected
			// keys and the operation key go to TaskBotpDispatchUtils.doPush.
			if(tasks == null || tasks.size() == 0) return;
			billList = this.getControl("billlistap");
			TaskBotpDispatchUtils.doPush(this.getView(), billList.getSelectedRows().getPrimaryKeyValues(), key);
			break;
		case "malpurchase":
			showMalPurchase(afterDoOperationEventArgs);
			break;
		default:
			break;
		}
	}

	private void showMalPurchase(AfterDoOperationEventArgs args) {
		FormShowParameter showParameter = PsscMalHelper.getMalPurchaseShowParameter(args);
		// The helper may return null, in which case no form is shown.
		if(showParameter != null){
			this.getView().showForm(showParameter);
		}
	}
}
