/*
 * Seat with position and name kept as strings; getX and getY parse the coordinates on every call
 * and throw NumberFormatException on null or non-numeric text.
 */
package com.sylaro.ventamovil.model;

import java.io.Serializable;

public class Asiento implements Serializable{

	private static final long serialVersionUID = -249992830875154594L;
	public String TYPE;
	public String X;
	public String Y;
	public String NAME;

	public Asiento() {
	}

	public Asiento(String name) {
		this.NAME = name;
	}

	public int getX(){
		return Integer.parseInt(X);
	}

	public int getY(){
		return Integer.parseInt(Y);
	}

	/**
	 * Joins names with commas, removes every space, then drops the trailing comma; names "1 A" and
	 * "2" give "1A,2", and an empty array gives "".
	 */
	public static String arrayToString(Asiento[] seatsMatrix) {
		String ret = "";
		for (Asiento asiento : seatsMatrix) {
			ret = ret.concat(asiento.NAME +",");
		}
		ret = ret.replace(" ", "");
		if (ret.length() > 1)
			ret = ret.substring(0, ret.length() - 1);
		return ret;
	}
	
	@Override
	public String toString() {
		return "Asiento " + NAME;
	}
}
