// Replacement for the common module's multi-channel helper: whether the default joint channel data lists a channel.
package kd.scm.common.helper.multisystemjoint.business;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class MultiChannelDispatchHelper {
    /** True when the data's comma-separated "channels" names the channel. */
    public static boolean hasDefaultJointChannel(DynamicObject channelData, String channel) {
        return channelData != null && channelData.getString("channels") != null
                && Arrays.asList(channelData.getString("channels").split(",")).contains(channel);
    }
}
