/*
 * Integer codes for message receive and handle states, shared as static constants; receive-OK and
 * handle-ready both equal 0.
 */
package com.rentanex.eai.ext.data;

/**
 * <p>
 * 消息状态定义
 * </p>
 *
 */
public abstract class StateConstant {
    public static final int RECEIVE_STATE_OK = 0;

    public static final int HANDLE_STATE_OK = 1;

    public static final int HANDLE_STATE_READY = 0;

    // 处理中
    public static final int HANDLE_STATE_LOCKED = 4;

    // 本次处理未完成
    public static final int STATE_RETRY = -10;

}
