// Stand-in for the host's event of a call back from the client.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClientCallBackEvent(Object source) {
        super(source);
    }
}
