/*
 * Send states stored in fd_message_state of sys_message_send, as read and written by SenderJob and
 * the sending session.
 */
package com.rentanex.eai.ext.eaiimpl;

public class SendConstant {
	public static int STATE_READY_TO_SEND=0;
	public static int STATE_SEND_COMPLETE=1;
	public static int STATE_SEND_FAILED_WAITING_RESEND=-1;
	public static int STATE_SEND_FAILED=-2;
	public static int STATE_SENDING=4;
	public static int STATE_WRITING_CACHE=5;
}
