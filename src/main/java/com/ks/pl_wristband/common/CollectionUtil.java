/*
 * Treats a null list and a zero-size list alike as empty.
 */
package com.ks.pl_wristband.common;

import java.util.List;

public class CollectionUtil {
	
	public static boolean isEmpty(@SuppressWarnings("rawtypes") List list) {
		return list == null || list.size() == 0;
	}
	
}
