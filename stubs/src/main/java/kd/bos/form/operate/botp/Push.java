// Stand-in for the host's push operation, and its helpers that show a conversion's report or the target bills it built.
package kd.bos.form.operate.botp;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import standin.Host;

public class Push extends FormOperate {
    public Push(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    /** Shows the conversion report form (botp_report) with the result's message. */
    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        FormShowParameter report = new FormShowParameter();
        report.setFormId("botp_report");
        report.setCustomParam("message", result.isSuccess() ? "没有生成目标单据。" : result.getMessage());
        report.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(report);
    }

    /** Shows each target bill in a new tab: a saved one by its key, an unsaved one with its built data. */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inList) {
        for (Object pk : result.getTargetBillIds()) {
            view.showForm(target(args, pk));
        }
        for (DynamicObject target : result.getCachedTargets()) {
            BillShowParameter parameter = target(args, null);
            parameter.setParentPageId(view.getPageId());
            ((FormView) view).shownForms.add(parameter);
            Host.open(parameter, target);
        }
    }

    private static BillShowParameter target(PushArgs args, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(args.getTargetEntityNumber());
        parameter.setPkId(pk);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
