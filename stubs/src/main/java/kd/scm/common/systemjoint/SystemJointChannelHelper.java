// Replacement for the common module's system-joint helper: the default joint channel is the scm_jointchannel row marked isdefault.
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemJointChannelHelper {
    public static DynamicObject getDefaultJointChannelData() {
        return QueryServiceHelper.queryOne("scm_jointchannel", "channels", new QFilter("isdefault", "=", true).toArray());
    }
}
