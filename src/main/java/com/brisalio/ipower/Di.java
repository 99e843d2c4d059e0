/*
 * Holds DI settings as arrays indexed by DI number, sized from the constructor counts; di_event
 * has one row per DI and one column per relay.
 */
package com.brisalio.ipower;

class Di { // DI object
	int diNum;
	String [] di_name;
	int relayNum;
	int [] di_level;
	int [] [] di_event;
	int [] di_repeat;
	public Di(int diNum, int relayNum)
	{
		this.relayNum 	= relayNum;
		this.diNum 		= diNum;
		this.di_name 	= new String[diNum];
		this.di_level 	= new int[diNum];
		this.di_event 	= new int[diNum][relayNum];
		this.di_repeat 	= new int[diNum];
	}
}
