/*
 * Ranks task handlers by the tasks they finished since the start of the month, and shows the
 * current user's own count and rank. afterCreateNewData sets the user field, puts placeholder text
 * in the finishcount and rank labels, then calls buildData. buildData queries pssc_mytask for
 * status "D" tasks finished between the month's first midnight and now, and groups them by
 * handleuser. It sorts the groups by count, descending, and fills the top five rows of
 * entryentity.
 */
package kd.scm.pssc.formplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * @description：采购人员排名单据插件
 */
public class PsscTaskRankPlugin extends GridCardPlugin implements ClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("user", RequestContext.get().getCurrUserId());

        Label label1 = getView().getControl("finishcount");
        Label label2 = getView().getControl("rank");

        //初始显示值
        label1.setText("2");
        label2.setText("18");

        buildData();
    }

    private void buildData() {
        // Truncating to day 1 at 00:00:00.000 gives the start of the current month in the default
        // time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH,1);// 得到月初
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        Date firstDayOfMonth = calendar.getTime();
        QFilter statusFilter = new QFilter("handlestatus", "=", "D");
        QFilter dayFilter = new QFilter("taskfinishtime", ">=", firstDayOfMonth);
        dayFilter.and(new QFilter("taskfinishtime", "<=", TimeServiceHelper.now()));

        QFilter[] filters = statusFilter.and(dayFilter).toArray();
        try (DataSet originDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pssc_mytask",
                "id,handleuser",
                filters,
                "taskfinishtime")) {
            //查询本月已经处理完成的任务数
            DataSet groupDataset = originDataSet.groupBy(new String[]{"handleuser"}).count("id").finish();
            // After grouping, the count is stored in the "id" column, so "id desc" sorts by
            // finished tasks, highest first.
            DataSet dataSet = groupDataset.orderBy(new String[]{"id desc"});
            boolean flag = false;
            int i = 0;
            TableValueSetter vs = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            for (Row row : dataSet) {
                // Only the first five groups become table rows, but the loop still visits every
                // group so the current user's rank can be found.
                if(i < 5){
                    //更新表格数据设置排名
                    vs.set("userrank", i + 1, i);
                    vs.set("count", row.get("id"), i);
                    vs.set("bizuser", row.get("handleuser"), i);
                }
                // 设置“我的”排名
                Long handleuser = row.getLong("handleuser");
                // Rank is position plus one, so tied users get different ranks: counts 9, 7, 7
                // give ranks 1, 2, 3.
                if(RequestContext.get().getCurrUserId() == handleuser){
                    flag  = true;
                    Label label1 = getView().getControl("finishcount");
                    Label label2 = getView().getControl("rank");

                    label1.setText(row.getString("id"));
                    label2.setText(String.valueOf(i + 1));
                }
                i++;
            }
            if(!flag){
                Label label1 = getView().getControl("finishcount");
                Label label2 = getView().getControl("rank");

                label1.setText("0");
                label2.setText("0");
            }
            // Creates entry rows only for the indexes set above, at most five.
            model.batchCreateNewEntryRow("entryentity", vs);
        }
    }
}
