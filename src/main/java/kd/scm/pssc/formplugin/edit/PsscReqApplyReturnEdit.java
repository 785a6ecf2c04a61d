/*
 * Drives the reject dialog for requirement-apply lines. Its input is the entry-id list stored
 * under "selectentryline" by the opener. On creation, it fills the entryentity grid from source
 * lines that are not yet marked "2". The return operation then reloads those lines from audited
 * bills ("C") and checks the user's org permission, unionsumqty and the line close and terminate
 * statuses. Only when every line passes are all lines marked "2", given the grid's option text and
 * saved. A billno hyperlink opens the source bill read-only.
 */
package kd.scm.pssc.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pssc.common.utils.OpenFormUtils;

/**
 * @Description 需求申请驳回界面插件
 */
public class PsscReqApplyReturnEdit extends AbstractFormPlugin implements HyperLinkClickListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		createViewData();
	}

	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = this.getControl("entryentity");
		// Registers this plugin so clicks on the grid's billno link reach hyperLinkClick.
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * Builds the grid from the opener's entry ids. With a null or empty list, the grid is left as
	 * it is.
	 */
	private void createViewData() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Long> entryPrimaryIdList = formShowParameter.getCustomParam("selectentryline");

		String select = this.getSelect();
		if (entryPrimaryIdList != null && entryPrimaryIdList.size() > 0) {
			QFilter qFilter = new QFilter("billentry.id", "in", entryPrimaryIdList);
			// Skips lines already set to "2", the value the return step writes, so lines rejected
			// earlier are not listed again.
			qFilter.and("billentry.auditoption", "!=", "2");
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill", select,
					new QFilter[] { qFilter }, "billno desc")) {

				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				// The grid is cleared first, so running this again does not duplicate rows.
				model.deleteEntryData("entryentity");
				TableValueSetter tableValueSetter = new TableValueSetter();
				// i is the grid row index, starting at 0. With five matching lines, rows 0 to 4
				// are filled and then created in one batchCreateNewEntryRow call.
				int i = 0;
				for (Row row : dataSet) {
					tableValueSetter.set("billno", row.getString("billno"), i);
					tableValueSetter.set("biztype", row.get("biztype"), i);
					tableValueSetter.set("materialmasterid", row.get("materialmasterid"), i);
					tableValueSetter.set("unit", row.get("unit"), i);
					tableValueSetter.set("qty", row.get("qty"), i);
					tableValueSetter.set("reqdate", row.get("reqdate"), i);
					tableValueSetter.set("entrybizorg", row.get("entrybizorg"), i);
					tableValueSetter.set("reqdes", row.get("reqdes"), i);
					tableValueSetter.set("originorg", row.get("originorg"), i);
					tableValueSetter.set("entrycomment", row.get("entrycomment"), i);
					tableValueSetter.set("classtype", row.get("classtype"), i);

					// reqapplyentryid keeps the source entry id that beforeDoOperation uses to
					// match grid rows back to source lines. billid is read by hyperLinkClick. The
					// grid's option column is not filled here; whatever it holds at return time is
					// copied to the source line.
					tableValueSetter.set("reqapplyentryid", row.get("reqapplyentryid"), i);
					tableValueSetter.set("billid", row.get("id"), i);
					i++;
				}
				model.batchCreateNewEntryRow("entryentity", tableValueSetter);
			}
		}
	}

	/**
	 * Each billentry field is aliased to a flat name, so the row reads in createViewData use names
	 * such as "qty" for billentry.qty. The line id is exposed as reqapplyentryid.
	 */
	private String getSelect() {
		List<String> selects = new ArrayList<>(16);
		selects.add("billno");
		selects.add("id");
		selects.add("biztype");
		selects.add("billentry.classtype classtype");
		selects.add("billentry.auditoption auditoption");
		selects.add("billentry.option option");
		selects.add("billentry.materialmasterid materialmasterid");
		selects.add("billentry.unit unit");
		selects.add("billentry.qty qty");
		selects.add("billentry.reqdate reqdate");
		selects.add("billentry.entrybizorg entrybizorg");
		selects.add("billentry.reqdes reqdes");
		selects.add("billentry.originorg originorg");
		selects.add("billentry.entrycomment entrycomment");
		selects.add("billentry.id reqapplyentryid");

		return String.join(",", selects);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate source = (AbstractOperate) e.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case "return":

				HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
						RequestContext.get().getCurrUserId(),
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
						"pssc",
						"pm_reqsumapply",
						"3YL5AH01UW90");

				// Left empty when the user has permission for all orgs; the org test below then
				// passes through hasAllOrgPerm instead of this set.
				Set<Long> orgs = new HashSet<>(16);

				if (!hasPermOrgResult.hasAllOrgPerm()) {
					orgs.addAll(hasPermOrgResult.getHasPermOrgs());
				}

				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				List<Long> entryPrimaryIdList = formShowParameter.getCustomParam("selectentryline");

				if (entryPrimaryIdList != null && entryPrimaryIdList.size() > 0) {
					DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
							.getDynamicObjectCollection("entryentity");

					// Both maps are keyed by source entry id. They hold the option text from the
					// grid, with null stored as "", and the row number (from 1) used in
					// messages.
					Map<Long, String> entryInfos = new HashMap<>(entryentity.size());
					Map<Long, Integer> entryInfoSeqMap = new HashMap<>(entryentity.size());
					int seq = 0;
					for (DynamicObject row : entryentity) {
						entryInfos.put(row.getLong("reqapplyentryid"),
								row.getString("option") == null ? "" : row.getString("option"));
						// Row numbers follow grid order. For grid lines with source ids 101 and
						// 102, seq is 1 and 2, so an error on 102 reads as row 2. A repeated
						// source id would keep its last option and row number.
						entryInfoSeqMap.put(row.getLong("reqapplyentryid"), ++seq);
					}

					QFilter qFilter = new QFilter("billentry.id", "in", entryPrimaryIdList);
					qFilter.and("billentry.auditoption", "!=", "2");
					// Only audited bills ("C") are loaded, and lines already marked "2" are
					// excluded.
					qFilter.and("billstatus", "=", "C");

					DynamicObject[] requirapplybills = BusinessDataServiceHelper.load("pm_requirapplybill",
							"id,org,billentry.auditoption,billentry.option,billentry.unionsumqty,billentry.id,billentry.rowclosestatus,billentry.rowterminatestatus",
							new QFilter[] { qFilter }, null);

					boolean flag = true;
					StringBuilder sb = new StringBuilder();

					// Nothing loaded means the lines were changed or rejected since the grid was
					// built, so the whole return is refused.
					if (requirapplybills.length == 0) {
						sb.append(ResManager.loadKDString("所选择的数据已发生变更，请重新选择。", "PsscReqApplyReturnEdit_3", "scm-pssc-formplugin", new Object[0]));
						flag = false;
					}

					for (DynamicObject requirapplybill : requirapplybills) {
						DynamicObjectCollection billentry = requirapplybill.getDynamicObjectCollection("billentry");

						DynamicObject org = requirapplybill.getDynamicObject("org");
						if (org != null) {
							long orgId = org.getLong("id");

							// One message is added per bill, so two bills from the same org
							// without permission produce two messages.
							if (!orgs.contains(orgId) && !hasPermOrgResult.hasAllOrgPerm()) {
								flag = false;
								sb.append(String.format(
										ResManager.loadKDString("没有需求组织:%1$s 驳回权限。", "PsscReqApplyReturnEdit_0", "scm-pssc-formplugin", new Object[0]),
										org.getString("name"))).append(System.lineSeparator());
							}
						}

						for (DynamicObject row : billentry) {
							Long pkValue = (Long) row.getPkValue();
							String options = entryInfos.get(pkValue);

							// Entries that are not in the grid, or that are already "2", are left
							// untouched.
							if (options == null || StringUtils.equals("2", row.getString("auditoption"))) {
								continue;
							}

							BigDecimal unionsumqty = row.getBigDecimal("unionsumqty");

							String rowterminatestatus = row.getString("rowterminatestatus");
							String rowclosestatus = row.getString("rowclosestatus");
							Integer rowIndex = entryInfoSeqMap.get(pkValue);

							// For example, row 2 with unionsumqty 5 is refused. The line is marked
							// only when its quantity is null or at most zero and both its
							// terminate and close statuses are "A".
							if (unionsumqty != null && unionsumqty.compareTo(BigDecimal.ZERO) > 0) {
								sb.append(String.format(ResManager.loadKDString("第%1$s行分录行关联数量大于0，不允许驳回。", "PsscReqApplyReturnEdit_1", "scm-pssc-formplugin", new Object[0]), rowIndex));
								flag = false;
							} else {

								if (StringUtils.equals(rowterminatestatus, "A") && StringUtils.equals(rowclosestatus, "A")) {
									row.set("auditoption", "2");
									row.set("option", options);
								} else {
									sb.append(String
											.format(ResManager.loadKDString("第%1$s行所选择的数据已发生变更，请重新选择。", "PsscReqApplyReturnEdit_2", "scm-pssc-formplugin", new Object[0]), rowIndex));
									flag = false;
								}
							}
						}
					}

					// All-or-nothing: any failure cancels the operation and nothing is saved, even
					// lines that passed and were already modified in memory.
					if (flag) {
						SaveServiceHelper.save(requirapplybills);
					} else {
						this.getView().showErrorNotification(sb.toString());
						e.setCancel(true);
					}

				}

				break;
		}

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		String fieldName = evt.getFieldName();
		// Only the billno link opens a bill; rows without a billid do nothing.
		if (fieldName.equals("billno")) {
			Object billId = this.getModel().getValue("billid", rowIndex);
			if (null == billId)
				return;

			Map<String, Object> customParams = null;
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				// The parent view's custom parameters are passed to the opened bill, or null when
				// there is no parent view.
				customParams = parentView.getFormShowParameter().getCustomParams();
			}
			OpenFormUtils.openBillPage(this.getView(), "pm_requirapplybill", billId, BillOperationStatus.VIEW,
					ShowType.MainNewTabPage, customParams, null);
		}
	}

}
