package com.brisalio.ipower;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class Schedule
{
	int index;
	int nSYear;
	int nSMonth;
	int nSDay;
	int nEYear;
	int nEMonth;
	int nEDay;
	int nAHour;
	int nAMin;
	int nASec;
	int nInterval;
	int nDay;
	boolean[] ports = new boolean[8];
	int[] ports_act = new int[8];
	int[] cycleTime = new int[8];
	long nValue;
	int nPort;
	Date startDate = new Date();
	Date endDate = new Date();
	Date actTime = new Date();
	boolean[] weekDays = new boolean[7];

	public Schedule()
	{
	}

	/**
	 * nDay 0 means one day, named from startDate. Otherwise bit i selects weekday i, e.g. nDay 3
	 * gives Sunday and Monday, and weekDays is rewritten to match.
	 */
	public String getDayStr(){
		String strInfo="";
		// Reference dates from Sunday to Saturday, used to get localized weekday names
		String dayDates[] = {"2018-02-04","2018-02-05","2018-02-06","2018-02-07","2018-02-08","2018-02-09","2018-02-10"};

		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		Date d = new Date();

		if( this.nDay== 0 ){
			try
			{
				strInfo = sdf.format(startDate);
			}catch (Exception e){
				e.printStackTrace();
			}
		}else{
			for( int i=0; i < 7; i++ ){
				// The pattern is switched back each pass, because it is set to "EEEE" after
				// parsing.
				sdf.applyPattern("yyyy-MM-dd");
				if( (this.nDay&(1<<i))!=0 ){
					weekDays[i] = true;
					try
					{
						d = sdf.parse( dayDates[i]);
					}catch (ParseException e){
						e.printStackTrace();
					}
					sdf.applyPattern("EEEE");
					strInfo += (sdf.format(d)+",");
				}else{
					weekDays[i] = false;
				}
			}
			// Drops the comma left after the last day name.
			strInfo = strInfo.substring(0, strInfo.length()-1);
		}

		return strInfo;
	}
}
