/*
 * Estimates calories burned for a step count from the user's saved weight, converting pounds to
 * kilograms first. For 60 kg each step gives 0.000693 * 45 + 0.005895 = 0.03708, so 1000 steps
 * give about 37.08.
 */
package com.ks.pl_wristband.common;

import android.content.SharedPreferences;

import java.util.Locale;

public class CaloriaUtil {

	public static double calcCaloria(SharedPreferences spf, int steps) {
		String weightUnitCode = spf.getString("USER_WEIGHT_UNIT",
				Env.WeightUnit.KG.toCode());
		double weight = spf.getInt("USER_WEIGHT", Constant.USER_DEFAULT_WEIGHT);
		if (Env.WeightUnit.LB.toCode().equals(weightUnitCode)) {
			weight = lb2KG(weight);
		}
		double stepEnergy = 0.000693 * (weight - 15) + 0.005895;
		return steps * stepEnergy;
	}

	public static double lb2KG(double lb) {
		double tmp = 0.45359237 * lb;
		// Rounds to one decimal through a Locale.US string so the decimal mark is a dot that
		// parseDouble accepts; 150 lb gives 68.0388, which becomes 68.0.
		return Double.parseDouble(String.format(Locale.US, "%.1f", tmp));
	}
}
