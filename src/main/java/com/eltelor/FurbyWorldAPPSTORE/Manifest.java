/*
 * Exposes this app package's C2D_MESSAGE permission name as a string constant.
 */
package com.eltelor.FurbyWorldAPPSTORE;

public final class Manifest { 
	public static final class permission {
		public static final String C2D_MESSAGE="com.eltelor.FurbyWorldAPPSTORE.permission.C2D_MESSAGE";
	}
}
