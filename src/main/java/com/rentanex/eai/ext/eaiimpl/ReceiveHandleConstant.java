/*
 * Handling states stored for received messages; the runners only process messages in state 0 and
 * record 1 or -1 afterwards.
 */
package com.rentanex.eai.ext.eaiimpl;

public class ReceiveHandleConstant {
	public static int STATE_READY_TO_HANDLE=0;
	public static int STATE_HANDLE_COMPLETE=1;
	public static int STATE_HANDLE_FAILED=-1;
	public static int STATE_HANDLING=4;
	public static int STATE_RECEIVING=5;
}
