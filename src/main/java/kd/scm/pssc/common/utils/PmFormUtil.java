package kd.scm.pssc.common.utils;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 采购表单工具
 */
public class PmFormUtil {

	/**
	 * Makes the plug-in hear the F7 of each of these basedata fields the view has.
	 */
	public static void addF7Listener(AbstractFormPlugin plugin, String[] fieldKeys) {
		for (String fieldKey : fieldKeys) {
			Control control = plugin.getView().getControl(fieldKey);
			// Keys the view lacks, or that are not basedata fields, are skipped; the plug-in must
			// implement BeforeF7SelectListener or the cast throws.
			if (control instanceof BasedataEdit) {
				((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
			}
		}
	}
}
