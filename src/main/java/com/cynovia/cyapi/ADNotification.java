/*
 * String keys for the events this SDK broadcasts, one public constant per event, and each
 * constant's value is spelled the same as its field name. ADRouteHandler passes them to
 * ADFunction.broadcastNotification, so the string value is what travels with each event.
 */
package com.cynovia.cyapi;

/**
 * In ADRouteHandler, sport-data replies raise the status-changed and data-changed keys, and the
 * max speed reply raises the ready-for-training key. Errors E01 to E08 raise the connection-status
 * key, the safety-key error raises its own key, and the mode and target acknowledgements raise the
 * loading-tick and waiting-for-start keys.
 */
public class ADNotification {
	
	/**
	 * 连接状态变更
	 */
	public static final String CYConnectionStatusChangedNotification = "CYConnectionStatusChangedNotification";
	
	/**
	 * 运动资料变更
	 */
	public static final String CYSportDataChangedNotification = "CYSportDataChangedNotification";
	
	/**
	 * 完成训练前的准备工作
	 */
	public static final String CYReadyForTrainingNotification = "CYReadyForTrainingNotification";

	/**
	 * 运动状态变更
	 */
	public static final String CYSportStatusChangedNotification = "CYSportStatusChangedNotification";
	
	/**
	 * 收到运动结束命令
	 */
	public static final String CYReadyToStopNotification = "CYReadyToStopNotification";
	
	/**
	 * 两次启动键时间差比较小
	 */
	public static final String CYStartBtnPressedNotification = "CYStartBtnPressedNotification";
	
	/**
	 * 系统动画中
	 */
	public static final String CYLoadingTickNotification = "CYLoadingTickNotification";
	
	/**
	 * 暂时等待开始启动
	 */
	public static final String CYWaitingForStartBtnNotification = "CYWaitingForStartBtnNotification";
	
	/**
	 * 不支持
	 */
	public static final String CYNotSupportedNotification = "CYNotSupportedNotification";
	
	/**
	 * 安全键错误
	 */
	public static final String CYSpecialMessageSafeKeyError = "CYSpecialMessageSafeKeyError"; 
	
	/**
	 * 脉搏为0，强制停机
	 */
	public static final String CYZeroPulseForceStop = "CYZeroPulseForceStop";
	
	/**
	 * 脉搏为0，警示讯息
	 */
	public static final String CYZeroPulseWarining = "CYZeroPulseWarining";
	
	/**
	 * 脉搏正常
	 */
	public static final String CYZeroPulseReturnToNormal = "CYZeroPulseReturnToNormal";

	/**
	 * 蓝芽有发送资料
	 */
	public static final String CYBluetoothDidSendDataNotification = "CYBluetoothDidSendDataNotification";
	
	/**
	 * 蓝芽有收到资料
	 */
	public static final String CYBluetoothDidReceiveDataNotification = "CYBluetoothDidReceiveDataNotification";
}
