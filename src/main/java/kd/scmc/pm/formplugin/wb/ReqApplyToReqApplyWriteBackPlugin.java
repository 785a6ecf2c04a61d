/*
 * Stamps or clears the closer and close date on pm_requirapplybill source bills during a
 * write-back triggered by audit or unaudit, depending on each bill's close status.
 * beforeReadSourceBill adds the three close fields to the source read so that afterSaveSourceBill
 * can inspect and change them. Changed bills are then saved in one batch.
 */
package kd.scmc.pm.formplugin.wb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReqApplyToReqApplyWriteBackPlugin extends AbstractWriteBackPlugIn {

    /**
     * User id written as closer when audit finds a bill with close status B and no closer
     * recorded.
     */
    private static final Long ADMINISTRATORID = 1L;
    private static final String CLOSESTATUS = "closestatus";
    private static final String CLOSER = "closer";
    private static final String CLOSEDATE = "closedate";

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        String opType = this.getOpType();
        // Both branches request the same three keys; any other operation or source type reads no
        // extra fields.
        if ("pm_requirapplybill".equals(e.getSrcMainType().getName())
                && ("audit".equalsIgnoreCase(opType))) {
            e.getFieldKeys().add(CLOSER);
            e.getFieldKeys().add(CLOSEDATE);
            e.getFieldKeys().add(CLOSESTATUS);
        } else if ("pm_requirapplybill".equals(e.getSrcMainType().getName())
                && ("unaudit".equalsIgnoreCase(opType))) {
            e.getFieldKeys().add(CLOSER);
            e.getFieldKeys().add(CLOSEDATE);
            e.getFieldKeys().add(CLOSESTATUS);
        }
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        String opType = this.getOpType();

        if ("pm_requirapplybill".equals(srcSubMainType.getName())) {
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            // Collects only entities actually modified, so unchanged source bills are not saved
            // again.
            List<DynamicObject> bills = new ArrayList<>(16);
            if ("audit".equalsIgnoreCase(opType)) {
                for (DynamicObject srcDataEntity : srcDataEntities) {
                    // On audit, a bill with status B and both close fields empty gets the fixed
                    // closer and the current time; a bill already stamped is skipped, so repeated
                    // audits keep the first close date.
                    if (srcDataEntity.get(CLOSESTATUS).equals("B")
                            && srcDataEntity.get(CLOSER) == null
                            && srcDataEntity.get(CLOSEDATE) == null) {
                        srcDataEntity.set(CLOSER, ADMINISTRATORID);
                        srcDataEntity.set(CLOSEDATE, TimeServiceHelper.now());
                        bills.add(srcDataEntity);
                    }
                }
            } else if ("unaudit".equalsIgnoreCase(opType)) {
                for (DynamicObject srcDataEntity : srcDataEntities) {
                    // On unaudit, status A with both fields set clears both; if only one is set,
                    // neither is touched.
                    if (srcDataEntity.get(CLOSESTATUS).equals("A")
                            && srcDataEntity.get(CLOSER) != null
                            && srcDataEntity.get(CLOSEDATE) != null) {
                        srcDataEntity.set(CLOSER, null);
                        srcDataEntity.set(CLOSEDATE, null);
                        bills.add(srcDataEntity);
                    }
                }
            }
            // The source save has already happened when this event fires, so these edits need
            // their own save.
            if (bills.size() > 0) {
                SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));
            }
        }
    }
}
