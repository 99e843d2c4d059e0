/*
 * Plain data holder with one field per setting for DI5 and one for DI6; nothing here checks the
 * values.
 */
package com.brisalio.ipower;

/**
 * Special DI (DI5, DI6) state as IPDevice.checkSPDi reads it. spdi_name has spdiNum entries.
 */
class SPDi { // special DI object
	int spdiNum;
	String [] spdi_name;
	int di5_mode, di6_mode;
	int di5_level, di6_level;
	int di5_event, di6_event;
	int h_meter5, l_meter5;
	int h_meter6, l_meter6;
	int di5_meter, di6_meter;
	int di5_count, di6_count;
	int di5_tally, di6_tally;
	boolean di5_filter, di6_filter;
	boolean di5_count_repeat, di6_count_repeat;

	public SPDi(int spdiNum)
	{
		this.spdiNum 	= spdiNum;
		// The names start null until a parser fills them.
		this.spdi_name 	= new String[spdiNum];
	}
}
