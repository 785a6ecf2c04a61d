package kd.scm.pssc.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数量与计量单位换算
 */
public class BillQtyAndUnitHelper {

	/**
	 * The quantity in the target unit: the same unit keeps it; otherwise the material's unit conversion
	 * (bd_multimeasureunit: one unit = numerator / denominator target units, read either way), rounded half up to
	 * the target unit's precision. Null when the material has no conversion between the two; the quantity as it is
	 * without one of the units.
	 */
	public static BigDecimal getDesQtyConv(Long materialId, DynamicObject unit, BigDecimal qty, DynamicObject desUnit) {
		// Without either unit or a quantity there is nothing to convert, and matching units need
		// no lookup; both cases return the quantity unchanged.
		if (unit == null || desUnit == null || qty == null || unit.getPkValue().equals(desUnit.getPkValue())) {
			return qty;
		}
		int scale = desUnit.getInt("precision");
		// The direct conversion row is tried first; the reverse row is read only when it is
		// absent.
		BigDecimal rate = rate(materialId, unit.getPkValue(), desUnit.getPkValue());
		if (rate == null) {
			// With only the reverse row, divide by its rate. If 1 piece = 1/12 box, the rate is
			// 0.0833333333, and 3 boxes / 0.0833333333 = 36.0000000144, which rounds to 36 pieces
			// at precision 0.
			BigDecimal reverse = rate(materialId, desUnit.getPkValue(), unit.getPkValue());
			return reverse == null ? null : qty.divide(reverse, scale, RoundingMode.HALF_UP);
		}
		// Direct row, for example 1 box = 12/1 pieces: 3 × 12 = 36, rounded to the target unit's
		// precision.
		return qty.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
	}

	private static BigDecimal rate(Long materialId, Object unitId, Object desUnitId) {
		QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("measureunitid", "=", unitId))
				.and(new QFilter("desmuid", "=", desUnitId));
		DynamicObject conversion = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
				filter.toArray());
		// A zero denominator counts as no conversion instead of throwing on divide.
		if (conversion == null || conversion.getBigDecimal("denominator").signum() == 0) {
			return null;
		}
		// Ten decimals keep the rounding error of a reverse rate below the target precision of
		// ordinary units.
		return conversion.getBigDecimal("numerator").divide(conversion.getBigDecimal("denominator"), 10,
				RoundingMode.HALF_UP);
	}

	/**
	 * The number of decimals quantities in the unit keep; 0 without a unit.
	 */
	public static int getPrecision(DynamicObject unit) {
		return unit == null ? 0 : unit.getInt("precision");
	}

	/**
	 * How quantities in the unit are rounded, as a BigDecimal rounding mode: "2" cuts (down), "3" carries (up), any
	 * other, or no unit, half up.
	 */
	public static int getPrecisionType(DynamicObject unit) {
		// Without a unit the rounding mode falls through to half up.
		String account = unit == null ? null : unit.getString("precisionaccount");
		return "2".equals(account) ? BigDecimal.ROUND_DOWN : "3".equals(account) ? BigDecimal.ROUND_UP
				: BigDecimal.ROUND_HALF_UP;
	}
}
