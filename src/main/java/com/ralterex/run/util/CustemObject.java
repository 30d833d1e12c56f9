/*
 * Pairs a shown text with a lookup key; toString returns only the text.
 */
package com.ralterex.run.util;

public class CustemObject {
	public String data ="";
	public String key ="";
	
	@Override
	public String toString() {
		return data;
	}
}
