/*
 * Holds DO settings as parallel arrays indexed by output number, each of length doNum.
 */
package com.brisalio.ipower;

class Do { // DO object
	int doNum;
	String [] doName;
	int [] doMode;
	int [] pulse_width;
	int [] pulse_target_count;
	int [] pulse_cur_count;
	int [] freq;
	int pwm_freq;
	int pwm_width;
	
	public Do(int doNum)
	{
		this.doNum 				= doNum;
		// Names start as null, and every int array starts at zero.
		this.doName 			= new String[doNum];
		this.doMode 			= new int[doNum];
		this.pulse_width 		= new int[doNum];
		this.pulse_target_count = new int[doNum];
		this.pulse_cur_count 	= new int[doNum];
		this.freq 				= new int[doNum];
		
		// PWM frequency and width are single values for the whole object, not per output, and both
		// start at zero.
		this.pwm_freq 			= 0;
		this.pwm_width 			= 0;
	}
}
