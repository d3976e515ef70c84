/*
 * Returns true only for null or the empty string; a string of spaces is not empty.
 */
package com.ks.pl_wristband.common;

public class StringUtil {

	
	/**
	 * 字符串是否为空
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str){
		if(str==null || str.equals("")){
			return true;
		}
		return false;
		
	}
}
