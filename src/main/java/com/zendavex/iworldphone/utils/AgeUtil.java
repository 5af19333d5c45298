/*
 * Computes age in whole years from a birth year, a 1-based month and a day against today's date; a
 * birth in the current year gives 0, and a birthday not yet reached this year subtracts one.
 */
package com.zendavex.iworldphone.utils;

import java.util.Calendar;

public class AgeUtil {

	
	public static int GetAge(int Year,int Month,int Day)
	{
		int mAge;
		Calendar mCalendar=Calendar.getInstance();
		int mYEAR=mCalendar.get(Calendar.YEAR);
		int mMONTH=mCalendar.get(Calendar.MONTH)+1;
		int mDAY=mCalendar.get(Calendar.DATE);
		if (mYEAR==Year) {
			mAge=0;//岁
		}else if (Month>mMONTH) {
			mAge=mYEAR-Year-1;
		}else if (Month==mMONTH&&mDAY>=Day) {
			mAge=mYEAR-Year;
		}else if (Month==mMONTH&&mDAY<Day) {
			mAge=mYEAR-Year-1;
		}else if (Month<mMONTH) {
			mAge=mYEAR-Year;
		}else {
			mAge=mYEAR-Year-1;
		}
		return mAge;
	}
}
