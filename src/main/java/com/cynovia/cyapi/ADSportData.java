/*
 * Process-wide static store of machine limits, workout targets and live readings, written by the
 * protocol handlers and read by the getters below. When a target is set, the getters count down
 * from it; otherwise they report the accumulated reading. clear resets one workout's readings and
 * targets, while clearForReconnect resets only the machine limits.
 */
package com.cynovia.cyapi;

import java.util.Date;

public class ADSportData {

	/**
	 * 最小坡度
	 */
	public static int MinIncline = 0;
	
	/**
	 * 最小速度
	 */
	public static double MinSpeed = 0;
	
	/**
	 * 最大坡度
	 */
	public static int MaxIncline = 0;
	
	/**
	 * 最大速度
	 */
	public static double MaxSpeed;
	
	/**
	 * 总共跑量
	 */
	public static double TotalDistance = 1;
	
	/**
	 * 明码
	 */
	public static int CryptValue = 0;
	
	/**
	 * 启动时间
	 */
	public static Date StartTime = null;
	
	/**
	 * 训练时间
	 */
	public static int TargetTime = 0;
	
	/**
	 * 训练距离
	 */
	public static float TargetDistance = 0;
	
	/**
	 * 训练卡数
	 */
	public static float TargetCalories = 0;
	
	/**
	 * 训练心跳
	 */
	public static int TargetHr = 0;
	
	/**
	 * 显示除错目录
	 */
	public static boolean bShowDebugWindow = false;
	
	/**
	 * 下一页
	 */
	public static Class<?> NextView = null;


	/**
	 * 最后执行运动模式 快速训练
	 */
	public static int TrainingTypeQuickStart = 0;
	
	/**
	 * 最后执行运动模式 等级训练
	 */
	public static int TrainingTypeProgram = 1;
	
	/**
	 * 最后执行运动模式 手动操作
	 */
	public static int TrainingTypeManual = 2;
	
	/**
	 * 最后执行运动模式 自定义程序
	 */
	public static int TrainingTypeUserProgram = 3;
	
	/**
	 * 最后执行运动模式 心跳
	 */
	public static int TrainingTypeHrc = 4;
	
	/**
	 * 最后执行运动模式  iRoute
	 */
	public static int TrainingTypeIRoute = 5;
	
	/**
	 * 最后执行运动模式 iRoute Favorite
	 */
	public static int TrainingTypeIRouteFavorite = 6;
	
	/**
	 * 最后执行运动模式
	 */
	public static int TrainingType = TrainingTypeQuickStart;
	
	/**
	 * 时间(min)
	 */
	public static int TimeMinute = 0;
	
	/**
	 * 时间(sec)
	 */
	public static int TimeSecond = 0;
	
	/**
	 * 距离
	 */
	public static double Distance = 0.0;
	
	/**
	 * 卡路里(Kcal)  
	 */
	public static double Calories = 0.0;
	
	/**
	 * 脉搏
	 */
	public static int Pulse = 0;
	
	/**
	 * 速度
	 */
	public static double Speed = 0.0;
	
	/**
	 * 坡度
	 */
	public static int Incline = 0;
	
	/**
	 * RPM
	 */
	public static int Rpm = 0;
	
	/**
	 * Watt
	 */
	public static double Watt = 0.0;
	
	/**
	 * 运动状态(STATUS_Run, STATUS_Pause, STATUS_Stop)
	 */
	public static int Status = 0;
	
	/**
	 * 运动状态行走状态 0:STAY 1:UP 2:DOWN
	 */
	public static int StatusAction = 0;
	
	/**
	 * 运动状态休息状态 0:RUN 1:AR
	 */
	public static int StatusRest = 0;
	
	/**
	 * 状态是否有变化(从运动中、暂停中或是停止中 到其中一种状态)
	 */
	public static boolean bStatusChanged = false;
	
	/**
	 * 显示讯息
	 */
	public static String Warning = null;
	
	/**
	 * 距离单位
	 */
	public static String DistanceType = null;

	/**
	 * 需要进行的总秒数
	 * 
	 * @return 秒数
	 */
	public static int getFinalSeconds() {
		// Without a target, elapsed 12:15 gives 12 * 60 + 15 = 735. With TargetTime set, the
		// elapsed minutes and seconds are subtracted from it through ADMinSec.
		int nFinalSeconds = 0;

		if (TargetTime > 0) {
			ADMinSec time = new ADMinSec(TargetTime, 0);
			time.sub(TimeMinute, TimeSecond);
			nFinalSeconds = time.toSeconds();
		} else {
			nFinalSeconds = TimeMinute * 60 + TimeSecond;
		}

		return nFinalSeconds;
	}

	/**
	 * 清除所有变数资料
	 */
	public static void clear() {
		// The min and max limits, Status, Warning and DistanceType are left untouched.
		// TotalDistance drops to 0 even though its initial value is 1.
		TimeMinute = 0;
		TimeSecond = 0;
		Calories = 0;
		Pulse = 0;
		Distance = 0;
		Incline = 0;
		Speed = 0;
		Rpm = 0;
		Watt = 0;

		TargetTime = 0;
		TargetDistance = 0;
		TargetCalories = 0;
		TargetHr = 0;

		TotalDistance = 0;
		
		NextView = null;
		StartTime = null;
		
		TrainingType = TrainingTypeQuickStart;
	}

	/**
	 * 清除机器资料
	 */
	public static void clearForReconnect() {
		// Zeroing MaxIncline makes ADRouteHandler's next connect-check reply rerun the reset and
		// max-value request, since that step runs while MaxIncline is below 2.
		MinIncline = 0;
		MinSpeed = 0;
		MaxIncline = 0;
		MaxSpeed = 0;
	}

	/**
	 * 取得剩余时间
	 * 
	 * @return 时间(格式为 00:00)
	 */
	public static String getFinalTime() {
		int nFinalSeconds = getFinalSeconds();

		ADMinSec time = new ADMinSec(nFinalSeconds);

		return time.toString();
	}

	/**
	 * 取得剩余距离
	 * 
	 * @return 距离
	 */
	public static float getFloatDistance() {
		float fDistance = 0;

		// With TargetDistance 5.0 and Distance 3.2, this yields 1.8. Once the target is passed,
		// the result goes negative.
		if (TargetDistance > 0) {
			fDistance = (float) (TargetDistance - Distance);
		} else {
			fDistance = (float) Distance;
		}

		return fDistance;
	}

	/**
	 * 取得剩余距离
	 * 
	 * @return 距离(将距离转成字串)
	 */
	public static String getFinalDistance() {
		// String.format without a locale uses the default locale, so the decimal separator may be
		// a comma.
		return String.format("%.1f", getFloatDistance());
	}

	/**
	 * 取得剩余卡路里
	 * 
	 * @return 卡路里
	 */
	public static float getFloatCalories() {
		float fFinalCalories = 0;

		// This mirrors getFloatDistance: remaining calories when a target is set, otherwise the
		// accumulated value, which can go negative past the target.
		if (TargetCalories > 0) {
			fFinalCalories = (float) (TargetCalories - Calories);
		} else {
			fFinalCalories = (float) Calories;
		}

		return fFinalCalories;
	}

	/**
	 * 取得剩余卡路里
	 * 
	 * @return 卡路里(将卡路里转成字串)
	 */
	public static String getFinalCalories() {
		return String.format("%.1f", getFloatCalories());
	}

	/**
	 * 取得平均时速
	 * 
	 * @return 平均时速
	 */
	public static double getFloatAvgSpeed() {
		double fAvgSpeed = 0;

		int nSeconds = getFinalSeconds();

		double hours = (double) nSeconds / 3600;

		// The guard returns 0 under 3.6 seconds, which avoids dividing by zero. For example, 2.0
		// over 900 seconds is 0.25 hours, giving 8.0.
		if (hours < 0.001) {
			return 0;
		}

		double dDis = Distance;

		// With a distance target, the remaining distance is divided by getFinalSeconds, which is
		// the remaining time only when TargetTime is also set.
		if (TargetDistance > 0) {
			dDis = TargetDistance - Distance;
		}

		fAvgSpeed = dDis / hours;

		return fAvgSpeed;
	}

	/**
	 * 平均时速
	 * 
	 * @return 平均时速(将平均时速转成字串)
	 */
	public static String getAvgSpeed() {
		return String.format("%.1f", getFloatAvgSpeed());
	}

}
