package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pssc.business.pojo.ReturnResultInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据转换结果处理
 */
public class BotpHepler {

	/**
	 * Tells the user the numbers of the bills the successful pushes saved, and shows the report of each failed one.
	 */
	public static void dealResult(List<ConvertOperationResult> successResults, List<ConvertOperationResult> failResults,
			PushArgs args, IFormView view) {
		// Bill numbers from every successful push are gathered into one notification.
		List<String> billNos = new ArrayList<>();
		for (ConvertOperationResult result : successResults) {
			// Saved targets are loaded again by id to read their billno.
			for (DynamicObject bill : BusinessDataServiceHelper.load(result.getTargetBillIds().toArray(),
					EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()))) {
				billNos.add(bill.getString("billno"));
			}
		}
		// No notification is shown when nothing was saved.
		if (!billNos.isEmpty()) {
			view.showSuccessNotification(String.format(ResManager.loadKDString("已生成单据：%1$s", "BotpHepler_0",
					"scm-pssc-business"), String.join("、", billNos)));
		}
		// Each failed push gets its own report.
		for (ConvertOperationResult result : failResults) {
			Push.showReport(view, args, result);
		}
	}

	/**
	 * Makes target bills from one source bill by the default rule between the two entities and runs the operation
	 * (save, say) on them; the params reach the rule's plug-ins.
	 */
	public static ReturnResultInfo botpGenerateTargetBillByBillId(Object billId, String sourceEntity,
			String targetEntity, String operateKey, Map<String, String> params) {
		return botpGenerateTargetBillByBillIds(new Object[] {billId}, sourceEntity, targetEntity, operateKey, params);
	}

	/**
	 * Makes target bills from the source bills by the default rule between the two entities and runs the operation
	 * on them. Fails with the conversion's message, with a message when nothing was made, or with the operation's.
	 */
	public static ReturnResultInfo botpGenerateTargetBillByBillIds(Object[] billIds, String sourceEntity,
			String targetEntity, String operateKey, Map<String, String> params) {
		// Only the bill primary key is set, so the whole source bill is pushed, not chosen
		// entries.
		List<ListSelectedRow> rows = new ArrayList<>(billIds.length);
		for (Object billId : billIds) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(billId);
			rows.add(row);
		}
		PushArgs args = new PushArgs();
		// This path always pushes with hasRight false; botpGenerateTargetBill lets the caller
		// choose.
		args.setHasRight(false);
		return generate(args, rows, sourceEntity, targetEntity, operateKey, params);
	}

	private static ReturnResultInfo generate(PushArgs args, List<ListSelectedRow> rows, String sourceEntity,
			String targetEntity, String operateKey, Map<String, String> params) {
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(targetEntity);
		// The push itself does not save. Targets are saved or submitted only by operateKey below,
		// so that operation's validations decide success.
		args.setAutoSave(false);
		args.setSelectedRows(rows);
		// Params may be null; otherwise they are added to the push's custom params.
		if (params != null) {
			args.getCustomParams().putAll(params);
		}
		ReturnResultInfo info = new ReturnResultInfo();
		ConvertOperationResult result = ConvertServiceHelper.push(args);
		// Targets are loaded only from a successful push; a failed one yields an empty list.
		List<DynamicObject> targets = result.isSuccess() ? result.loadTargetDataObjects(
				BusinessDataServiceHelper::loadRefence, EntityMetadataCache.getDataEntityType(targetEntity))
				: new ArrayList<>();
		// Without targets, success is never set. The message is the conversion's on failure, or
		// "no bill" when the push succeeded but made nothing.
		if (targets.isEmpty()) {
			info.setMessage(result.isSuccess() ? ResManager.loadKDString("没有可生成的单据。", "BotpHepler_1",
					"scm-pssc-business") : result.getMessage());
			return info;
		}
		OperationResult operation = OperationServiceHelper.executeOperate(operateKey, targetEntity,
				targets.toArray(new DynamicObject[0]), OperateOption.create());
		info.setSuccess(operation.isSuccess());
		info.setMessage(operation.getMessage());
		// These ids are what showFormByOpResult opens.
		info.getSuccessList().addAll(operation.getSuccessPkIds());
		return info;
	}

	/**
	 * Makes target bills from the chosen source entries (entry id → bill id) by the rule and runs the operation on
	 * them, as botpGenerateTargetBillByBillIds does; the params reach the rule's plug-ins.
	 */
	public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> entryBillIds, String ruleId,
			String sourceEntity, String sourceEntry, String targetEntity, String targetEntry, String operateKey,
			Map<String, String> params, boolean hasRight) {
		// Map keys are entry ids, so each entry is pushed once; several entries may share a source
		// bill id.
		List<ListSelectedRow> rows = new ArrayList<>(entryBillIds.size());
		for (Map.Entry<Long, Long> entry : entryBillIds.entrySet()) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(entry.getValue());
			row.setEntryPrimaryKeyValue(entry.getKey());
			row.setEntryEntityKey(sourceEntry);
			rows.add(row);
		}
		PushArgs args = new PushArgs();
		// An explicit rule is used here instead of the default rule between the entities.
		args.setRuleId(ruleId);
		args.setHasRight(hasRight);
		return generate(args, rows, sourceEntity, targetEntity, operateKey, params);
	}

	/**
	 * Opens what was made: one bill as itself, several as a list of them, each with the params; a failure is told as
	 * a tip.
	 */
	public static void showFormByOpResult(ReturnResultInfo info, IFormView view, String formId,
			Map<String, Object> params) {
		if (!info.isSuccess()) {
			view.showTipNotification(info.getMessage());
			return;
		}
		FormShowParameter parameter;
		// Exactly one id opens the bill itself. Any other count, including zero, opens a list
		// filtered to the ids.
		if (info.getSuccessList().size() == 1) {
			BillShowParameter bill = new BillShowParameter();
			bill.setPkId(info.getSuccessList().get(0));
			parameter = bill;
		} else {
			ListShowParameter list = new ListShowParameter();
			list.setBillFormId(formId);
			list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", info.getSuccessList()));
			parameter = list;
		}
		// A list is shown through bos_list, with the bill form set on it by setBillFormId.
		parameter.setFormId(info.getSuccessList().size() == 1 ? formId : "bos_list");
		parameter.setCustomParams(params);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(parameter);
	}
}
