package com.galdador.aop.util;

public class AopIntent {
	/**
	 * Uses the com.galdador.ccd prefix unlike the other actions; receivers must match these strings
	 * exactly.
	 */
	public static final String ACTION_LOGIN_FINISH = "com.galdador.ccd.action.LOGIN_FINISH";
	public static final String ACTION_LOGOUT_START = "com.galdador.aop.action.LOGOUT_START";
	public static final String ACTION_LOGOUT_FINISH = "com.galdador.aop.action.LOGOUT_FINISH";
	public static final String ACTION_LOGOUT_INVALID_SESSION = "com.galdador.aop.action.LOGOUT_INVALID_SESSION";

	public static final String EXTRA_LOGOUT_REASON_CODE = "com.galdador.aop.extra.LOGOUT_REASON_CODE";
	
	/**
	 * Reason values start at 1, so 0 is not one of them.
	 */
	public static class LogoutReasonCodes {
		/**
		 * User triggered logout
		 */
		public static final int LOGOUT_REASON_USER_TRIGGERED = 1; 
		
		/**
		 * The device is unlinked with the user.
		 */
		public static final int LOGOUT_REASON_DEVICE_UNLNKED = 2;
		
		/**
		 * Session for user is invalid, e.g. password is changed by another device, 
		 * user should login with the new credential.  
		 */
		public static final int LOGOUT_REASON_INVALID_SESSION = 3;
	}
}
