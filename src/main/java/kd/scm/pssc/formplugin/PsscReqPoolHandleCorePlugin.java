/*
 * Drives the confirm dialog that handles pssc_mytask tasks and leaves the specific operation to
 * subclasses. On new data it loads the tasks named in handle_ids and fills the entry defaults.
 * Before confirm it checks the subclass permission, runs business checks when opened from
 * pssc_mytask, and blocks tasks whose purchase application is being changed. After a successful
 * confirm it rebuilds the context, then runs process or, when approval is configured for the
 * operation key, pushes approval bills that bindData fills. Finally it writes the message to
 * result, hides confirm, and may refresh the parent and close. initContext reloads tasks from the
 * database every time it is called, so no task data is shared between phases.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 任务操作核心插件类 你可以继承本类，分别定制自己的分配、发起、转办和锁定操作
 */
public abstract class PsscReqPoolHandleCorePlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(PsscReqPoolHandleCorePlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// Entry rows get defaults from the loaded tasks; opinion is excluded so the user types it.
		initPage();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operate = ((AbstractOperate) args.getSource()).getOperateKey();

		if ("confirm".equals(operate)) {

			// Permission is checked first, so a user without it sees only the permission message
			// and no other validation runs.
			if (!checkHasPermission()) {
				showWithoutPermMessage();
				args.setCancel(true);
				return;
			}

			String opKey = getView().getFormShowParameter().getCustomParam("opkey");
    		// The unsuspend operation skips the business check.
    		if(!StringUtils.equals(opKey, "unsuspend")){
    			preDealValidate(args);
    		}
    		
    		// Any op key containing "suspend" skips the purchase-application change check.
    		if(!StringUtils.contains(opKey, "suspend")){
        		DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        		HashSet<Long> applyIdSet = new HashSet<>(16);
        		HashMap<String, Long> taskNumberApplyIdMap = new HashMap<>(16);
        		for (DynamicObject dynamicObject : entryentity) {
        			String applyid = dynamicObject.getString("applyid");
            		// applyid must be numeric text; Long.parseLong throws on empty or non-numeric
            		// values, and this happens before the try below.
            		applyIdSet.add(Long.parseLong(applyid));
            		// Task number maps to application id; several tasks may point to the same
            		// application, which is queried only once through the set.
            		taskNumberApplyIdMap.put(dynamicObject.getString("number"), Long.parseLong(applyid));
    			}
        		try {
					// Asks the purchase-application service which applications are being changed;
					// a result that is not a Map blocks nothing.
					Object result = DispatchServiceHelper.invokeBizService("scmc", "pm",
							"PurApplyService", "getPurApplyChangeStatus", new Object[] {applyIdSet });
                    if (result instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<Long, Boolean> resultMap = (Map<Long, Boolean>) result;
                        Iterator<Map.Entry<String, Long>> iterator = taskNumberApplyIdMap.entrySet().iterator();
                        ArrayList<String> tasknumberlist = new ArrayList<>(taskNumberApplyIdMap.size());
                        while (iterator.hasNext()) {
							Map.Entry<String, Long> next = iterator.next();
							Long applyId = next.getValue();
							Boolean isChanging = resultMap.get(applyId);
                            // A null flag counts as not changing; for example T1→5 and T2→6 with
                            // result {5:true} lists only T1 in the message.
                            if (isChanging != null && isChanging) {
                                tasknumberlist.add(next.getKey());
                            }
                        }
                        if (!tasknumberlist.isEmpty()) {
                            args.setCancel(true);

                            StringBuilder message = new StringBuilder();
                            message.append(ResManager.loadKDString("任务", "PsscReqPoolHandleCorePlugin_3", "scm-pssc-formplugin", new Object[0])).append(StringUtils.join(tasknumberlist.toArray(),"、")).append(ResManager.loadKDString("关联的采购申请正在变更中，不允许操作。", "PsscReqPoolHandleCorePlugin_4", "scm-pssc-formplugin", new Object[0]));
                            this.getView().showTipNotification(message.toString());
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the call or in reading its result cancels the operation; it
                    // is only logged, and no notification is shown.
                    String msg = ResManager.loadKDString("查询申请单变更状态失败","PsscReqPoolHandleCorePlugin_5",
                            "scm-pssc-formplugin",new Object[0]);
                    logger.error(msg, e);
                    args.setCancel(true);
                }
    		}
		}
	}
	private void preDealValidate(BeforeDoOperationEventArgs args) {
		PsscOperationContext context = initContext();
		List<String> srcentryidList = new ArrayList<>(context.getRows().length);
		for (DynamicObject task : context.getRows()) {
			srcentryidList.add(task.getString("srcentryid"));
		}
		StringBuilder mes = new StringBuilder();
		// 取父页面的单据标识
		IFormView parentView = getView().getParentView();
		// The parent's form id comes from a list view's bill form or a form view's form; any other
		// parent leaves it null, and the check below is skipped.
		String billFormId = null;
		if (parentView instanceof ListView) {
			billFormId = ((ListView) parentView).getBillFormId();
		} else if (parentView instanceof FormView) {
			billFormId = ((FormView) parentView).getFormId();
		}

        if (StringUtils.equals(billFormId, "pssc_mytask")) {
            // businessCheck appends problems to mes; any text there cancels the operation and is
            // shown as a tip.
            PsscCommonUtils.businessCheck(context.getRows(), srcentryidList, RequestContext.get().getCurrUserId(), mes);
            if (mes.length() != 0) {
                args.setCancel(true);
                getView().showTipNotification(mes.toString(), 10000);
            }
        }
	}


    /**
	 * 判断是否有权限操作，返回true表示有权限
	 *
	 * @return 是否有权限
	 */
	protected abstract boolean checkHasPermission();

	/**
	 * 界面没有权限操作时，给出提示信息
	 */
	protected abstract void showWithoutPermMessage();

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		switch (opKey) {
		case "confirm":
			// Both the operation result and the context must succeed; the context fails when no
			// tasks load.
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				// A fresh context, so the tasks are reloaded from the database after the
				// operation.
				PsscOperationContext context = initContext();
				if (context.isSucced()) {
					handleTask(context);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 处理任务
	 *
	 * @param context 数据上下文
	 */
	private void handleTask(PsscOperationContext context) {
		// The approval flow replaces process entirely; the two paths never both run.
		boolean ifapprove = this.isIfapprove(context);
		if (!ifapprove)
			this.process(context);
		else
			this.doApprove(context);
		this.getModel().setValue("result", context.getMessage());
		// 隐藏确认按钮
		this.getView().setVisible(Boolean.FALSE, "confirm");

		// The parent page found by parentPageId is refreshed, and sendFormAction pushes its update
		// to the client.
		if (getModel().getDataEntity().getBoolean("isautorefresh")) {
			IFormView parentView = getView().getView(getView().getFormShowParameter().getParentPageId());
			if (parentView != null) {
				parentView.invokeOperation("refresh");
				getView().sendFormAction(parentView);
			}
		}
        if (getModel().getDataEntity().getBoolean("isautoclose")) {
            // With a null message the dialog closes without a notification.
            if (null != context.getMessage()) {
                if (!context.isSucced()) {
                    // isSucced is cleared by doApprove's push failure, a failed save in process,
                    // or when no rows load.
                    getView().getParentView().showErrorNotification(context.getMessage().toString());
                } else {
                    getView().getParentView().showSuccessNotification(context.getMessage().toString());
                }
            }
            getView().close();
        }
	}

	private boolean isIfapprove(PsscOperationContext context) {
		// 查询审批配置中该操作是否启用了审批
		String operationKey = context.getOperationKey();
		// Approval applies when a pssc_approve_config row exists with number equal to the op key,
		// enabled, status C and ifapprove set.
		QFilter filter = new QFilter("number", "=", operationKey);
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("ifapprove", "=", "1"));
		return QueryServiceHelper.exists("pssc_approve_config", filter.toArray());
	}

	private void doApprove(PsscOperationContext context) {

		// push生成目标单据
		DynamicObject[] rows = context.getRows();
		PushArgs pushArgs = new PushArgs();
		// Pushes the selected tasks to pssc_task_approve with auto-save on, no conversion report
		// and a fixed conversion rule.
		pushArgs.setHasRight(false);
		pushArgs.setAutoSave(true);
		pushArgs.setBuildConvReport(false);
		pushArgs.setSourceEntityNumber("pssc_mytask");
		pushArgs.setTargetEntityNumber("pssc_task_approve");
		pushArgs.setRuleId("1899386622890433536");
		List<ListSelectedRow> selectedRowList = new ArrayList<>(8);
		for (DynamicObject row : rows) {
			ListSelectedRow listSelectedRow = new ListSelectedRow();
			// Each task is selected by its id.
			listSelectedRow.setPrimaryKeyValue(row.getLong("id"));
			selectedRowList.add(listSelectedRow);
		}
		pushArgs.setSelectedRows(selectedRowList);
		ConvertOperationResult result;
		try {
			result = ConvertServiceHelper.push(pushArgs);
		} catch (Exception e) {
			String logMsg = ResManager.loadKDString("生成任务审批发生了错误，请联系管理员。", "PsscReqPoolHandleCorePlugin_0",
					"scm-pssc-formplugin", new Object[0]);
			// Only the exception's message is logged, appended to the text; no stack trace is
			// recorded.
			logger.error(logMsg + e.getMessage());
			// A push exception is logged and fails the context with the message for the user.
			context.setMessage(logMsg);
			context.setSucced(false);
			return;
		}
		// The target metadata is needed to load the pushed bills with their reference data.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("pssc_task_approve");
		if (result.isSuccess()) {
			List<DynamicObject> targetObjects = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainType);
			// 写入审批意见等信息
			bindData(targetObjects, context);
			// 保存单据
			OperationResult opResult = OperationServiceHelper.executeOperate("save", "pssc_task_approve",
					targetObjects.toArray(new DynamicObject[0]), null);
			// 提交单据
			if (opResult.isSuccess()) {
				opResult = OperationServiceHelper.executeOperate("submit", "pssc_task_approve",
						targetObjects.toArray(new DynamicObject[0]), null);
			}
			// A refused save or submit is shown to the user and the tasks stay as they are.
			if (!opResult.isSuccess()) {
				PsscCommonUtils.dealOperationResult(opResult, false);
			}
			// The submitandaudit bill parameter decides whether the bills are audited straight
			// away instead of left for approval.
			Boolean submitandaudit = (Boolean) ParamUtil.getBillParam("pssc_task_approve", "submitandaudit");
			if (submitandaudit) {
				// 审核单据
				opResult = OperationServiceHelper.executeOperate("audit", "pssc_task_approve",
						targetObjects.toArray(new DynamicObject[0]), null);
				if (!opResult.isSuccess()) {
					PsscCommonUtils.dealOperationResult(opResult, false);
				}
				String successMessage = ResManager.loadKDString("处理成功。", "PsscReqPoolHandleCorePlugin_2",
						"scm-pssc-formplugin", new Object[0]);
				context.setMessage(successMessage);
			} else {
				// 把任务状态更改为已提交审批
				saveTaskStatus(context);
				String successMessage = ResManager.loadKDString("已提交审批。", "PsscReqPoolHandleCorePlugin_1",
						"scm-pssc-formplugin", new Object[0]);
				context.setMessage(successMessage);
			}
		} else {
			// A refused push puts its message in the context and fails it, so auto-close shows it
			// as an error.
			context.setMessage(result.getMessage());
			context.setSucced(false);
		}
	}

	/**
	 * 把任务状态更改为已提交审批
	 *
	 * @param context 数据上下文
	 */
	private void saveTaskStatus(PsscOperationContext context) {
		DynamicObject[] rows = context.getRows();
		for (DynamicObject row : rows) {
			// Every loaded task gets "A", including tasks without a matching dialog row.
			row.set("approvestatus", "A");
		}
		SaveServiceHelper.save(rows);

	}

	/**
	 * 生成审批单时写入单据信息
	 *
	 * @param targetObjects 目标单据
	 * @param context       上下文
	 */
	protected abstract void bindData(List<DynamicObject> targetObjects, PsscOperationContext context);

	/**
	 * 处理操作 不同操作不同处理
	 *
	 * @param context 数据上下文
	 */
	protected abstract void process(PsscOperationContext context);

	/**
	 * 初始化页面
	 */
	private void initPage() {
		PsscOperationContext context = initContext();
		Set<String> excludeFields = new HashSet<>();
		excludeFields.add("opinion");
		PsscCommonUtils.setEntryDefaultValue(context.getView(), "entryentity", excludeFields, context.getRows());
	}

	/**
	 * 初始化操作上下文
	 *
	 * @return 操作上下文
	 */
	protected PsscOperationContext initContext() {
		PsscOperationContext context = new PsscOperationContext();

		// 设置需要操作的单据IDs
		Set<Long> handleIds = PsscCommonUtils.getHandleIdsFromView(getView(), "handle_ids");
		context.setHandleIds(handleIds);

		// 获取操作类型
		String opKey = (String) PsscCommonUtils.getCustomParamValue(getView(), "opkey");
		context.setOperationKey(opKey);
		// 当前视图
		context.setView(getView());
		// 过滤条件
		QFilter qfilter = new QFilter("id", "in", context.getHandleIds());

		// 读取任务单据
		DynamicObject[] rows = PsscCommonUtils.loadBillObjsByQFilter("pssc_mytask", qfilter);

		// 判断是否有有效数据
		if (null == rows || rows.length == 0) {
			// With no tasks, rows and target objects stay unset and the context is marked failed.
			context.setSucced(false);
		} else {
			// 目标数据
			DynamicObjectCollection targetCols = this.getModel().getEntryEntity("entryentity");
			// The targets are the dialog's own entry rows, not copies.
			context.setTargetObjs(targetCols);

			// 设置操作数据
			context.setRows(rows);
		}

		return context;
	}

}
