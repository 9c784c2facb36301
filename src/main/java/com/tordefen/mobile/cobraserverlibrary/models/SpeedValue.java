package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.Utils;

import java.io.Serializable;

public class SpeedValue implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id = 0;
	public double speed;
	public double multiplier = 1.0;
	
	public SpeedValue() {
		
	}
	
	public SpeedValue(double speed) {
		this.speed = speed;
	}
	
	public SpeedValue(double speed, double multiplier) {
		this.speed = speed;
		this.multiplier = multiplier;
	}
	
	@Override
	public String toString() {
		//Trick to ensure that 62.5 and 62 is the same
		int convertedSpeed = Utils.roundSpeed((int) (speed * multiplier));
		String stringSpeed = String.format("%d", convertedSpeed);
		return stringSpeed;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SpeedValue other = (SpeedValue) obj;
		String myVal = this.toString();
		//Avoid all that crazy doubles bla bla and just compare the closer integers
		//so avoiding some duplicates without too many work to do, so the test on
		//the first speed will be done on one speed value only.
		if(myVal.equals(other.toString())) {
			return true;
		}
		else {
			return false;
		}		
	}
	
	
	
}
