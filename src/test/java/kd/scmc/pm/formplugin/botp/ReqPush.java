/*
 * Builds PushArgs from a rule, a target entity and whole requirement bills, copies any custom
 * parameters, and hands the args to ConvertServiceHelper.push. Callers read the unsaved targets
 * from getCachedTargets on the result.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.Map;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Pushes whole requirement bills as the host does, keeping the targets unsaved in the result. */
public final class ReqPush {
    /**
     * Only the static helper is used; there are no instances.
     */
    private ReqPush() {
    }

    public static ConvertOperationResult push(String rule, String target, Map<String, String> params, long... billIds) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pm_requirapplybill");
        args.setTargetEntityNumber(target);
        // Tests pass null here when they name no rule.
        args.setRuleId(rule);
        for (long id : billIds) {
            // Each id becomes one selected row carrying only a bill primary key, with no entry
            // key.
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            args.getSelectedRows().add(row);
        }
        // params may be null, in which case no custom parameter is added.
        if (params != null) {
            params.forEach(args::addCustomParam);
        }
        return ConvertServiceHelper.push(args);
    }
}
