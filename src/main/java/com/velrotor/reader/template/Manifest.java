/*
 * Holds one permission name as a compile-time string constant, under a nested permission class.
 */
package com.velrotor.reader.template;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "se.smaalandsposten.reader.permission.C2D_MESSAGE";
	}
}
