// Stand-in for the host's entry grid control: the rows selected, the cell styles set, its hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private Object[] focus;
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /**
     * focusRow is ignored here and getFocus is unchanged; the host's grid also focuses that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    /** The cell styles set so far, in order. */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void fireHyperLinkClick(HyperLinkClickEvent e) {
        hyperListeners.forEach(l -> l.hyperLinkClick(e));
    }

    public void focusCell(int row, String field) {
        focus = new Object[] {row, field};
    }

    /** The cell last focused: {row, field}, or null. */
    public Object[] getFocus() {
        return focus;
    }
}
