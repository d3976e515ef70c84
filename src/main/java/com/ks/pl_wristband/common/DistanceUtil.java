/*
 * Converts steps to distance using a stride stored in SharedPreferences. saveStride writes the
 * stride that calcDistance reads, so it has to run again after height, height unit or gender
 * change.
 */
package com.ks.pl_wristband.common;

import android.content.SharedPreferences;

public class DistanceUtil {

	
	/**
	 * 根据步数和步长计算距离（公里）
	 * @param spf
	 * @param steps
	 * @return
	 */
	public static double calcDistance(SharedPreferences spf,int steps){
		double stepLen = spf.getInt(Constant.USER_STEP_SIZE,
				Constant.USER_DEFAULT_STEP_SIZE);
		// Stride is in centimetres: 10000 steps × 70 cm = 700000 cm, divided by 100000 gives 7.0
		// km.
		return steps * stepLen / 100000;//厘米转公里
		
	}
	/**
	 * 计算步长，保存到shared
	 * 男性身高*0.415
	 * 女性身高*0.413
	 * @param spf
	 */
	public static void saveStride(SharedPreferences spf) {
		double height = spf.getInt(Constant.USER_HEIGHT,
				Constant.USER_DEFAULT_HEIGHT);
		String heightUnit = spf.getString(Constant.USER_HEIGHT_UNIT, Env.HeightUnit.CM.toCode());
		if (Env.HeightUnit.INCH.toCode().equals(heightUnit)) {// 英制转米制
			height *= 2.54;
		}
		int gender = spf.getInt(Constant.USER_GENDER,
				Constant.USER_DEFAULT_GENDER);
		double stepLen;// 步距
		// Any gender value other than 0 uses the 0.413 factor.
		if (gender == 0) {// 男
			stepLen = height * 0.415;
		} else {
			stepLen = height * 0.413;
		}
		
		// Rounds to whole centimetres: a 175 cm male gives 72.625, formatted as "73" and stored as
		// 73.
		spf.edit().putInt(Constant.USER_STEP_SIZE,Integer.parseInt(String.format("%.0f", stepLen))).commit();
	}
	
	/**
	 * 将米制长度转换为英制长度
	 * 
	 * @param length
	 * @return
	 */
	public static String toEnglishLength(String length) {
		double tmp = Double.parseDouble(length);

		// Multiplies by 0.62 and keeps two decimals, so "7" gives "4.34". A null or non-numeric
		// string throws from parseDouble.
		return String.format("%.2f", tmp * 0.62);
	}

}
