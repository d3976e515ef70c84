/*
 * Groups enums that map stored codes to constants, display string resources and table names. Units
 * and the AM/PM split are stored as the string codes "1" and "2", turned back into constants with
 * valueOfCode, and shown through getResId. Days use integer codes instead. Every lookup scans
 * values() and returns null when nothing matches, so callers must handle null.
 */
package com.ks.pl_wristband.common;

import com.ks.pl_wristband.R;

public class Env {
	public static enum Table {
		/**
		 * toName returns the string given here, which equals the constant's own name.
		 */
		TB_SPORT_DATA("TB_SPORT_DATA"),
		TB_SLEEP_DATA("TB_SLEEP_DATA"),
		TB_SLEEP_ITEM("TB_SLEEP_ITEM");

		String name;

		private Table(String name) {
			this.name = name;
		}

		public String toName() {
			return name;
		}

	}

	public static enum Day {
		// -----------------公共数据
		Monday("周一",2), Tuesday("周二",3), Wednesday("周三",4), Thursday("周四",5),Friday("周五",6),Saturday("周六",7),Sunday("周日",1);

		String name;
		Integer code;

		private Day(String name,Integer code) {
			this.name = name;
			this.code=code;
		}

		public String toName() {
			return name;
		}
		public Integer toCode(){
			return code;
		}
		public static Day code2Day(int code){
			for(Day c : Day.values()){
				// The int argument is boxed to Integer for equals, so values are compared. Codes
				// outside 1–7 give null.
				if(c.toCode().equals(code)){
					return c;
				}
			}
			return null;
		}

	}

	public static enum WeightUnit {
		KG("1", R.string.userinfo_weight_unit_kg), LB("2",
				R.string.userinfo_weight_unit_lb);

		String code;
		Integer StringResId;

		private WeightUnit(String code, int StringResId) {
			this.StringResId=StringResId;
			this.code = code;
		}

		public Integer getResId() {
			return StringResId;
		}

		public String toCode() {
			return code;
		}

		/**
		 * A null or unknown code matches nothing, because equals(null) is false, so the method
		 * returns null.
		 */
		public static WeightUnit valueOfCode(String code) {
			for (WeightUnit c : WeightUnit.values()) {
				if (c.toCode().equals(code)) {
					return c;
				}
			}
			return null;
		}
	}

	public static enum HeightUnit {
		// -----------------公共数据
		CM("1", R.string.userinfo_height_unit_cm), INCH("2",
				R.string.userinfo_height_unit_inch);

		String code;
		Integer StringResId;

		private HeightUnit(String code, int StringResId) {
			this.StringResId=StringResId;
			this.code = code;
		}

		public Integer getResId() {
			return StringResId;
		}

		public String toCode() {
			return code;
		}

		/**
		 * DistanceUtil compares the stored height unit directly with INCH.toCode() and treats
		 * anything else as centimetres, including an unknown code.
		 */
		public static HeightUnit valueOfCode(String code) {
			for (HeightUnit c : HeightUnit.values()) {
				if (c.toCode().equals(code)) {
					return c;
				}
			}
			return null;
		}
	}

	public static enum TimeSplit {
		// -----------------公共数据
		AM("1", R.string.clock_am), PM("2", R.string.clock_pm);

		String code;
		Integer StringResId;

		private TimeSplit(String code, int StringResId) {
			this.StringResId=StringResId;
			this.code = code;
		}

		public Integer getResId() {
			return StringResId;
		}

		public String toCode() {
			return code;
		}

		public static TimeSplit valueOfCode(String code) {
			for (TimeSplit c : TimeSplit.values()) {
				if (c.toCode().equals(code)) {
					return c;
				}
			}
			return null;
		}
	}

	public static enum LengthUnit {
		// -----------------公共数据
		METRIC("1", R.string.setting_length_unit_metric), ENGLISH("2",
				R.string.setting_length_unit_english);

		String code;
		Integer StringResId;

		private LengthUnit(String code, int StringResId) {
			this.StringResId=StringResId;
			this.code = code;
		}

		public Integer getResId() {
			return StringResId;
		}

		public String toCode() {
			return code;
		}

		public static LengthUnit valueOfCode(String code) {
			for (LengthUnit c : LengthUnit.values()) {
				if (c.toCode().equals(code)) {
					return c;
				}
			}
			return null;
		}
	}

}
