/*
 * Returns the view filter inherited from ReqApplyQueryPlugin unchanged, so this list filters
 * exactly as its parent does.
 */
package kd.scmc.pm.formplugin.reqapply;

import kd.bos.orm.query.QFilter;

/**
 * 采购申请表单列表插件
 *
 */
public final class ReqApplyQueryTodoPlugin extends ReqApplyQueryPlugin{

    /**
     * 获取视图过滤条件
     *
     * @return 过滤条件
     */
    @Override
    protected QFilter getViewQFilter() {
        return super.getViewQFilter();
    }

}
