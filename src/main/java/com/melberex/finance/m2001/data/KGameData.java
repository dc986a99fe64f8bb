/*
 * Adds a single integer type field to KData, with a getter, a setter and a string form.
 */
package com.melberex.finance.m2001.data;

import com.melberex.finance.alert.data.KData;

public class KGameData extends KData{

	private int kgameType;

	public int getKgameType() {
		return kgameType;
	}

	public void setKgameType(int kgameType) {
		this.kgameType = kgameType;
	}

	@Override
	public String toString() {
		// Shows only kgameType; neither KData state nor super.toString() is included.
		return "KGData [Kgame_type=" + kgameType + "]";
	}
	
	
}
