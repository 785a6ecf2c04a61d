// Stand-in for the host's form operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    public OperateOption getOption() {
        return option;
    }
}
