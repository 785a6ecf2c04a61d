// Stand-in for the host's attachment service: attachments are standin_attachment rows (formid, billid, attachkey, name, url).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    /** The attachments of a bill's attachment panel, each as {"name", "url"}; a new list on every call. */
    public static List<Map<String, Object>> getAttachments(String formId, Object billId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("billid", "=", billId))
                .and(new QFilter("attachkey", "=", attachKey));
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("standin_attachment", "name,url", filter.toArray(), "id")) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", row.get("name"));
            attachment.put("url", row.get("url"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
