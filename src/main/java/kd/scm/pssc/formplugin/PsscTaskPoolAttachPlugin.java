/*
 * Gathers the attachments of several purchase-application bills into one attachment panel. After
 * data binding, it reads the "applyids" custom parameter as a JSON set of ids and fetches each
 * bill's attachments. The lists are merged and bound to the panel. Without that parameter it
 * returns early and nothing is bound.
 */
package kd.scm.pssc.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class PsscTaskPoolAttachPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object applyids = customParams.get("applyids");
        if (applyids == null) {
            return;
        }
        // The ids come from the JSON text in the form's custom parameters.
        Set<Long> idset = SerializationUtils.fromJsonString(applyids.toString(), Set.class);
        //读取附件信息
        List<Map<String, Object>> atts = null;
        for (Long id : idset) {
            List<Map<String, Object>> attachments =
                    AttachmentServiceHelper.getAttachments("pm_purapplybill", id, "attachmentpanel");
            // The first returned list becomes the accumulator and later lists are appended to it.
            // With an empty id set atts stays null, and null is what gets bound.
            if (atts == null) {
                atts = attachments;
            } else{
                atts.addAll(attachments);
            }
        }
        AttachmentPanel panel = getControl("attachmentpanel");
        panel.bindData(atts);
    }
}
