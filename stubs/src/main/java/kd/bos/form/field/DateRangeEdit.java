// Stand-in for the host's date range field control: keeps the latest date it allows.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;

public class DateRangeEdit extends FieldEdit {
    private Date maxDate;

    public DateRangeEdit(String key, IFormView view) {
        super(key, view);
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
