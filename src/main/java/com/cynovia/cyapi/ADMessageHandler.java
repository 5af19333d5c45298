package com.cynovia.cyapi;

/**
 * Forwards every ADHandler call to one of two protocol handlers. The choice is made again on each
 * call from the current client ID, so a client ID changed while handling a response takes effect
 * from the next command on.
 */
public class ADMessageHandler extends ADDefines implements ADHandler {

	/**
	 * 运动机协定处理类
	 */
    ADHandler mRouteHandler = null;
    
    /**
     * 新机协定处理类
     */
    ADHandler mConsoleHandler = null;
    
    /**
     * 功能类暨影响类
     */
    ADFunction mFunction = null;
    
    /**
     * 建构子
     * @param function	功能类暨影响类
     */
    public ADMessageHandler(ADFunction function) {
    	// Both handlers share this function object. With a null function, neither handler is
    	// created.
    	mFunction = function;
    	if (mFunction != null) {
    		mRouteHandler = new ADRouteHandler(this.mFunction);
    		mConsoleHandler = new ADConsoleHandler(this.mFunction);
    	}
    }

    /**
     * 判断机种
     * @return 运动机协定处理类或新机协定处理类
     */
    private ADHandler getHandler() {
        // Client IDs 3 and 19 use the route protocol. Every other ID, 0 included, uses the console
        // protocol.
        if (mFunction.getClientID() == ProtocolTypeDknRoute1 || mFunction.getClientID() == ProtocolTypeDknRoute2) {
            // This method writes ProtocolTypeDknRoute only on this branch. After a switch to the
            // console handler it still holds the last route client ID.
            ProtocolTypeDknRoute = mFunction.getClientID();
            return mRouteHandler;
        }
        return mConsoleHandler;
    }
    
    /**
     * 生成连接检测命令
     * @return	连接检测命令字节数组
     */
    public byte[] cmdConnectionCheck() {
    	ADHandler handler = getHandler();
    	return (handler != null) ? handler.cmdConnectionCheck() : null;
    }

    /**
     * 生成获取最大速度和最大坡度命令
     * @return	获取最大速度和最大坡度命令字节数组
     */
    public byte[] cmdGetMaxInclineMaxSpeed() {
    	ADHandler handler = getHandler();
    	return (handler != null) ? handler.cmdGetMaxInclineMaxSpeed() : null;
    }

    /**
     * 生成读取运动资料命令
     * @return	读取运动资料命令字节数组
     */
    public byte[] cmdGetSportData() {
    	ADHandler handler = getHandler();
    	return (handler != null) ? handler.cmdGetSportData() : null;
    }
    
    /**
     * 生成设置运动参数命令
     * @param training_type	  运动参数
     * @param age			  年龄
     * @param sex			  性别
     * @param height		  身高
     * @param weight		  体重
     * @return	生成设置运动参数命令字节数组
     */
    public byte[] cmdSetSportMode(byte training_type, int age, byte sex, double height, double weight) {
    	ADHandler handler = getHandler();
    	return (handler != null) ? handler.cmdSetSportMode(training_type, age, sex, height, weight) : null;
    }
    
    /**
     * 生成设置目标命令
     * @param minute			训练时间(min)
     * @param distance			距离目标需要跑的距离
     * @param calories			卡路里(Kcal)
     * @param pulse				脉搏
     * @param speed				速度(km/h)
     * @param incline			坡度
     * @param unit				单位
     * @return 生成设置目标命令字节数组
     */
    public byte[] cmdSetSportTarget(int minute, double distance, double calories, int pulse, double speed, int incline, byte unit) {
    	ADHandler handler = getHandler();
    	return (handler != null) ? handler.cmdSetSportTarget(minute, distance, calories, pulse, speed, incline, unit) : null;
    }
    
    /**
     * 生成按键命令
     * @param key_id
     * 键值 0：处于STOP状态时，说明动作(欲进到下一级)；处于Idel_Stop状态时，说明动作(欲进到下一级)；处于Running状态时，说明动作(无动作)； 
     *      1：处于STOP状态时，说明动作(欲进到上一级)；处于Idel_Stop状态时，说明动作(欲进到上一级)；处于Running状态时，说明动作(无动作)； 
     *      2：处于STOP状态时，说明动作(开始运动 [ENTER] )；处于Idel_Stop状态时，说明动作(重新开始 [ENTER] )；处于Running状态时，说明动作(暂停 [PAUSE] )； 
     *      3：处于STOP状态时，说明动作(系统重置,回到初始状态)；处于Idel_Stop状态时，说明动作(重设计时,计时归0,回到STOP状态)；处于Running状态时，说明动作(无动作)； 
     *      D：处于STOP状态时，说明动作(上坡或速度增加)；处于Idel_Stop状态时，说明动作(上坡或速度增加)；处于Running状态时，说明动作(上坡或速度增加 [UP] )； 
     *      E：处于STOP状态时，说明动作(下坡或速度减少)；处于Idel_Stop状态时，说明动作(下坡或速度减少)；处于Running状态时，说明动作(下坡或速度减少 [DOWN] )
     * @return 生成按键命令字节数组 
     */
    public byte[] cmdSendKeyCommand(byte key_id) {
    	ADHandler handler = getHandler();
    	return (handler != null) ? handler.cmdSendKeyCommand(key_id) : null;
    }
    
    /**
     * 生成发送iRoute信息命令
     * @param incline
     * @param distance
     * @return 生成发送iRoute信息命令字节数组
     */
    public byte[] cmdSendIRouteInfo(int incline, double distance) {
    	ADHandler handler = getHandler();
    	return (handler != null) ? handler.cmdSendIRouteInfo(incline, distance) : null;
    }

    /**
     * 辨认回应资料
     * @param data
     * @return  辨认结果
     */
	public int recognizeResponse(byte[] data) {
    	ADHandler handler = getHandler();
    	// -1 is also what the route handler returns for null or too-short data, so callers see the
    	// same code either way.
    	return (handler != null) ? handler.recognizeResponse(data) : -1;
	}

	/**
	 * 信息处理
	 */
    public void handleMessage(byte[] data) {
    	ADHandler handler = getHandler();
    	if (handler != null) {
    		handler.handleMessage(data);
    	}
    }
}
