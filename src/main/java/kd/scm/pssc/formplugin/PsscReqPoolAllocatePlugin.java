/*
 * Allocates selected tasks to new handlers, purchase groups and source orgs, using the values
 * entered in the dialog's entry rows. Without approval, process matches each loaded task to its
 * dialog row by srcbillid and copies the values over. It adds the new handler's user to the
 * partners, logs the change and regroups packages. It then saves tasks and logs in one transaction
 * and syncs and notifies through pssc_mytask. With approval, bindData copies the same values onto
 * approval bills, matched by task number. beforeBatchFillEntry limits batch-filling the handler
 * column to rows whose source org matches the current row's.
 */
package kd.scm.pssc.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pssc.business.helper.PsscPackageGroupHelper;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.log.HandleLogEntity;
import kd.scm.pssc.common.log.PsscAllocateLog;
import kd.scm.pssc.common.log.PsscHandleLogHelper;
import kd.scm.pssc.common.log.PsscHandleLogService;
import kd.scm.pssc.common.utils.MultiBasedataUtils;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.PsscPackageGroupUtils;
import kd.scm.pssc.common.utils.PsscTaskPoolUtil;

/**
 * pssc_任务管理_高级设置分配操作插件类
 */
public final class PsscReqPoolAllocatePlugin extends PsscReqPoolHandleCorePlugin {

	/**
	 * One log helper for the whole run; process uses it for each row to build the detail text and
	 * to fill that row's log entity.
	 */
	private PsscHandleLogService psscAllocateLog = new PsscAllocateLog();
	private static Log logger = LogFactory.getLog(PsscReqPoolAllocatePlugin.class);

	@Override
	protected void showWithoutPermMessage() {
		getView().showErrorNotification(
            ResManager.loadKDString("无“任务管理”的“分配”权限，请联系管理员。",
            "PsscReqPoolAllocatePlugin_9", "scm-pssc-formplugin", new Object[0]));
	}

	@Override
	protected boolean checkHasPermission() {
		// Checks the current user against a fixed permission item on pssc_taskmanage in the pssc
		// app; false makes the base class cancel confirm and show the message above.
		return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
				AppMetadataCache.getAppInfo("pssc").getId(), "pssc_taskmanage", "3GRT/S/FIMNK");
	}

	@Override
	protected void bindData(List<DynamicObject> targetObjects, PsscOperationContext context) {
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryentity, "number");
		for (DynamicObject targetObject : targetObjects) {
			// biztype records the operation key on each approval bill, so the bill shows which
			// operation it approves.
			targetObject.set("biztype", context.getOperationKey());
			DynamicObjectCollection approveEntry = targetObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : approveEntry) {
				// Dialog rows are keyed by "number" and looked up by the entry's tasknumber; a
				// missing tasknumber becomes the text "null" and finds no row.
				DynamicObject newRow = groupEntryMap.get(String.valueOf(entry.getString("tasknumber")));
				if (newRow != null) {
					entry.set("opinion", newRow.getString("opinion"));
					// Both the id and the reference object are set for handler, purchase group and
					// source org, so the bill holds the new values in both forms.
					entry.set("newhandler_id", newRow.getLong("handler.id"));
					entry.set("newhandler", newRow.get("handler"));
					entry.set("newpurgroup_id", newRow.getLong("purgroup.id"));
					entry.set("newpurgroup", newRow.get("purgroup"));
					entry.set("newsourceorg_id", newRow.getLong("sourceorg.id"));
					entry.set("newsourceorg", newRow.get("sourceorg"));
					entry.set("approvetype", context.getOperationKey());
				}
			}
		}
	}

	@Override
	public void process(PsscOperationContext context)
	{
		StringBuilder sb = new StringBuilder();

		// Counts only tasks that found a dialog row; at zero nothing is saved and the "nothing to
		// allocate" text is returned.
		int count = 0;
		DynamicObject[] rows = context.getRows();
		List<HandleLogEntity> logEntityList = new ArrayList<>(rows.length);
		DynamicObjectCollection entryRows = context.getView().getModel().getEntryEntity("entryentity");
		// Keys are srcbillid text matched against each task's primary key; for example a task with
		// id 1001 pairs with the dialog row whose srcbillid is "1001".
		Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryRows, "srcbillid");
		Map<Long, JSONObject> packageGroupInfos = new HashMap<>(rows.length);
		for (DynamicObject row : rows) {
			DynamicObject newRow = groupEntryMap.get(String.valueOf(row.getPkValue()));
			// Unmatched tasks skip the updates here but still take part in package regrouping and
			// are in the rows saved below.
			if (null == newRow) {
				continue;
			}
			// 勾选下一环节处理人，更新协作人
			DynamicObject handler = newRow.getDynamicObject("handler");
			if (null != handler) {
				// The handler's operatorid is the user who becomes handleuser and gets added to
				// the partners.
				Long userId = handler.getLong("operatorid.id");
				row.set("handleuser", userId);

				DynamicObjectCollection partnerRows = row.getDynamicObjectCollection("partners");
				// 原先协作人
				Set<Long> idSet = partnerRows.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
				// 添加当前任务处理人
				idSet.add(userId);
				MultiBasedataUtils.setMultiBasedataForBillObj(row, idSet, "partners");
			}

			// Handler and source org are always copied, even when empty in the dialog; purchase
			// group below is only replaced when one was chosen.
			row.set("handler", newRow.get("handler"));

			row.set("sourceorg", newRow.get("sourceorg"));

			DynamicObject groupObj = newRow.getDynamicObject("purgroup");
			if (null != groupObj) {
				row.set("purgroup", groupObj);
			}

			// 把分配的任务状态更新为已提交
			PsscTaskPoolUtil.setHandleStatus(row, true);

			// 写流程明细
			String opinion = newRow.getString("opinion");
			row.set("opinion", opinion);

			// Gives text like "<current user> 分配给 <operator name>"; with no handler the operator
			// name is left off.
			String remark = getRemark(handler, groupObj);
			String detail = psscAllocateLog.getDetail(row, newRow);

			HandleLogEntity logEntity = PsscHandleLogHelper.getLogInfo(remark, detail);
			psscAllocateLog.updateLogInfo(logEntity, context.getView(), row);
			logEntityList.add(logEntity);

			// 将打包信息记录
			PsscPackageGroupUtils.dealUnPackageData(row, packageGroupInfos, true);

			count++;
		}
		// 执行打包
		//重置包组号
		PsscPackageGroupHelper.packageGroup(packageGroupInfos, 0L);

		//重置包组号 后再走下后面的流程处理后续
		for (DynamicObject row : rows) {
			PsscPackageGroupUtils.dealPackageGroupInfo(row, packageGroupInfos, "id");
		}

		boolean needSync = true;
		if (count > 0) {
			// Save and log share this transaction, and markRollback in the catch undoes both
			// together.
			TXHandle tx = TX.required();
			try {
				// 保存
				PsscCommonUtils.saveDynamicObjects(context.getRows());
				// 记录审批状态流转日志
				PsscHandleLogHelper.log(logEntityList);
				sb.append(ResManager.loadKDString("分配成功。", "PsscReqPoolAllocatePlugin_2",
						"scm-pssc-formplugin", new Object[0])).append(System.lineSeparator());
			} catch (Exception e) {
				// Clearing the flag stops sync and messaging for rows whose save was rolled back;
				// the message tells why instead of the success text.
				needSync = false;
				tx.markRollback();
				logger.error("handle@@@exception：", e);
				sb.append(ResManager.loadKDString("分配失败：", "PsscReqPoolAllocatePlugin_5", "scm-pssc-formplugin",
						new Object[0])).append(e.getMessage());
				context.setSucced(false);
			} finally {
				tx.close();
			}
			// 同步我的任务并发送消息
			if (needSync) {
				// Sync and messaging run after the transaction is closed, so they are not part of
				// it.
				OperationServiceHelper.executeOperate("syncdata", "pssc_mytask", context.getRows(),
						null);
				OperationServiceHelper.executeOperate("sendmsg", "pssc_mytask",
						context.getRows(), null);
			}
		} else {
			sb.append(ResManager.loadKDString("没有需要分配的任务。", "PsscReqPoolAllocatePlugin_3",
					"scm-pssc-formplugin", new Object[0]));
		}

		// handleTask shows this text in the result field and, when auto-close is set, in the
		// parent notification.
		context.setMessage(sb);
	}

	private String getRemark(DynamicObject handler, DynamicObject handleGroup) {
		StringBuilder remarkSb = new StringBuilder();

		// 执行人
		remarkSb.append(RequestContext.get().getUserName()).append(' ').append(ResManager.loadKDString("分配给 ", "PsscReqPoolAllocatePlugin_4",
				"scm-pssc-formplugin", new Object[0]));

		// 分配人
		if (null != handler) {
			remarkSb.append(handler.getString("operatorname"));
		}

		return remarkSb.toString();
	}

    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        // The new test is ANDed onto the existing predicate, so filters set by the parent still
        // apply.
        super.beforeBatchFillEntry(e);
        IDataModel model = this.getModel();

        // 设置过滤条件
        e.setPredicate(e.getPredicate().and(rowItem->{
            IDataEntityProperty selProp = rowItem.getSelProp();
            // row is the row being filled; it is compared with the entry's current row.
            int row = rowItem.getRow();
            switch (selProp.getName()) {
                case "handler": {
                    DynamicObject sourceorg = (DynamicObject) model.getValue("sourceorg", row);
                    // 如果样本行的采购组织为空，则返回false
                    if (sourceorg == null) {
                        return false;
                    }
                    // Example: if the current row's source org id is 10, rows with org 10 receive
                    // the handler, while rows with org 20 or no org are skipped.
                    int currentRow = model.getEntryCurrentRowIndex("entryentity");
                    DynamicObject currentRowCompareValue = (DynamicObject) model.getValue("sourceorg", currentRow);
                    // 如果当前行的采购组织为空，返回false
                    if (currentRowCompareValue == null) {
                        return false;
                    }
                    return sourceorg.getLong("id") == currentRowCompareValue.getLong("id");
                }
                // Every other column is batch-filled without restriction.
                default: {
                    return true;
                }
            }
        }));
    }
}
