/*
 * Turns a string into Code 93 character values, one byte per character, using a fixed table from
 * the 43 characters of the set to their positions 0 to 42. The constructor fills the table once,
 * and convertDataFromString only reads it.
 */
package com.norvator.api.tseries.printer;

import android.util.SparseIntArray;

public class Barcode93CodeSet {
	
	SparseIntArray mCodeSetMap;
	public Barcode93CodeSet() { 
		mCodeSetMap = new SparseIntArray();
		init();
	}
	
	/**
	 * Digits map to 0-9, upper-case letters to 10-35, and the symbols - . space $ / + % to 36-42.
	 * Letters are stored in upper case only.
	 */
	void init() {
		
		mCodeSetMap.put('0', 0);
		mCodeSetMap.put('1', 1);
		mCodeSetMap.put('2', 2);
		mCodeSetMap.put('3', 3);
		mCodeSetMap.put('4', 4);
		mCodeSetMap.put('5', 5);
		mCodeSetMap.put('6', 6);
		mCodeSetMap.put('7', 7);
		mCodeSetMap.put('8', 8);
		mCodeSetMap.put('9', 9);
		mCodeSetMap.put('A', 10);
		mCodeSetMap.put('B', 11);
		mCodeSetMap.put('C', 12);
		mCodeSetMap.put('D', 13);
		mCodeSetMap.put('E', 14);
		mCodeSetMap.put('F', 15);
		mCodeSetMap.put('G', 16);
		mCodeSetMap.put('H', 17);
		mCodeSetMap.put('I', 18);
		mCodeSetMap.put('J', 19);
		mCodeSetMap.put('K', 20);
		mCodeSetMap.put('L', 21);
		mCodeSetMap.put('M', 22);
		mCodeSetMap.put('N', 23);
		mCodeSetMap.put('O', 24);
		mCodeSetMap.put('P', 25);
		mCodeSetMap.put('Q', 26);
		mCodeSetMap.put('R', 27);
		mCodeSetMap.put('S', 28);
		mCodeSetMap.put('T', 29);
		mCodeSetMap.put('U', 30);
		mCodeSetMap.put('V', 31);
		mCodeSetMap.put('W', 32);
		mCodeSetMap.put('X', 33);
		mCodeSetMap.put('Y', 34);
		mCodeSetMap.put('Z', 35);
		mCodeSetMap.put('-', 36);
		mCodeSetMap.put('.', 37);
		mCodeSetMap.put(' ', 38);
		mCodeSetMap.put('$', 39);
		mCodeSetMap.put('/', 40);
		mCodeSetMap.put('+', 41);
		mCodeSetMap.put('%', 42);
	}
	/**
	 * Output length equals input length; for example, "A1-" gives {10, 1, 36}. An empty string
	 * gives an empty array. The first character not in the table throws with its index, so no
	 * partial result is returned.
	 */
	byte[] convertDataFromString(String buffer) {
		int i = 0;
		byte[] ret = new byte[buffer.length()];
		for(i = 0; i < buffer.length(); i++) {
			char eachch = buffer.charAt(i);
			// Characters outside the table, lower-case letters included, are rejected
			// rather than taking SparseIntArray's default 0, the same value as '0'.
			int value = mCodeSetMap.get(eachch, -1);
			if (value < 0) {
				throw new IllegalArgumentException("Character not in Code 93 set: '" + eachch + "' at index " + i);
			}
			ret[i] = (byte) value;
		}
		return ret;
	}
}
