package com.cynovia.cyapi;

/**
 * Builds the command frames sent to the machine and interprets the frames it sends back.
 * recognizeResponse sorts a received frame into an int code, and the shown implementations give -1
 * for input they cannot use. handleMessage applies one received frame to the shared sport data and
 * broadcasts notifications.
 */
public interface ADHandler {
	/**
	 * 生成连接检测命令
	 * @return	连接检测命令字节数组
	 */
	public byte[] cmdConnectionCheck();
    
	/**
	 * 生成获取最大速度和最大坡度命令
	 * @return	获取最大速度和最大坡度命令字节数组
	 */
    public byte[] cmdGetMaxInclineMaxSpeed();

    /**
     * 生成读取运动资料命令
     * @return	读取运动资料命令字节数组
     */
    public byte[] cmdGetSportData();
    
    /**
     * 生成设置运动参数命令
     * @param training_type		运动参数
     * @param age				年龄
     * @param sex				性别
     * @param height			身高
     * @param weight			体重
     * @return					生成设置运动参数命令字节数组
     */
    public byte[] cmdSetSportMode(byte training_type, int age, byte sex, double height, double weight);
    
    /**
     * 生成设置目标命令
     * @param minute			训练时间(min)
     * @param distance			距离目标需要跑的距离
     * @param calories			卡路里(Kcal)
     * @param pulse				脉搏
     * @param speed				速度(km/h)
     * @param incline			坡度
     * @param unit				单位
     * @return	生成设置目标命令字节数组
     */
    public byte[] cmdSetSportTarget(int minute, double distance, double calories, int pulse, double speed, int incline, byte unit);
    
    /**
     * 生成按键命令
     * @param key_id
     * 键值 0：处于STOP状态时，说明动作(欲进到下一级)；处于Idel_Stop状态时，说明动作(欲进到下一级)；处于Running状态时，说明动作(无动作)； 1：处于STOP状态时，说明动作(欲进到上一级)；处于Idel_Stop状态时，说明动作(欲进到上一级)；处于Running状态时，说明动作(无动作)； 2：处于STOP状态时，说明动作(开始运动 [ENTER] )；处于Idel_Stop状态时，说明动作(重新开始 [ENTER] )；处于Running状态时，说明动作(暂停 [PAUSE] )； 3：处于STOP状态时，说明动作(系统重置,回到初始状态)；处于Idel_Stop状态时，说明动作(重设计时,计时归0,回到STOP状态)；处于Running状态时，说明动作(无动作)； D：处于STOP状态时，说明动作(上坡或速度增加)；处于Idel_Stop状态时，说明动作(上坡或速度增加)；处于Running状态时，说明动作(上坡或速度增加 [UP] )； E：处于STOP状态时，说明动作(下坡或速度减少)；处于Idel_Stop状态时，说明动作(下坡或速度减少)；处于Running状态时，说明动作(下坡或速度减少 [DOWN] )
     * @return  生成按键命令字节数组
     */
    public byte[] cmdSendKeyCommand(byte key_id);
    
    /**
     * 生成发送iRoute信息命令
     * @param incline	坡度
     * @param distance	iRoute距离
     * @return	生成发送iRoute信息命令字节数组
     */
    public byte[] cmdSendIRouteInfo(int incline, double distance);

    /**
     * 辨认回应资料
     * @param data
     * @return  辨认结果
     */
    public int recognizeResponse(byte[] data);

    /**
     * 信息处理
     * @param data
     */
    public void handleMessage(byte[] data);
}
