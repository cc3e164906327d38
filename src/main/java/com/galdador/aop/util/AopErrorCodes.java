/*
 * Gathers the integer result codes and message strings shared by the SDK, grouped into nested
 * classes by area (SSO, software update, SDK init, account, network) plus top-level application
 * and dataset codes. Callers compare plain int constants, and the same number can appear in
 * several groups: -1 means an invalid user id in SsoResult, a CCD setting failure in
 * SoftwareUpdate and a connection timeout in SdkInitResult. A code therefore only has meaning
 * together with the group it came from. isError treats every value other than 0 as a failure, and
 * ErrorMsg holds separate human-readable texts.
 */
package com.galdador.aop.util;

/**
 * Error codes and error messages.
 *
 */
public class AopErrorCodes {

	/**
	 * The single success value; SsoResult.SSO_OK and SdkInitResult.SDK_INIT_OK are also 0, so
	 * isError gives the right answer for those results too.
	 */
	public static final int AOP_SUCCESS = 0;
	
	/**
	 * Base of the application range; the application codes below count down from it, -10001
	 * through -10007, so a new one would take -10008.
	 */
	public static final int APP_ERROR_CODE_START = -10000;
	
	public static final int APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION = -10001;
	
	/**
	 * From -10004 to -10007 each code has a like-named text in ErrorMsg (invalid title id, invalid
	 * parameter, time limit reached, interrupted exception), but nothing in this class links a
	 * code to its text.
	 */
	public static final int AOP_ERROR_API_LEVEL_NOT_GRANTED = -10002;
	public static final int AOP_ERROR_INTERNAL_PROBLEM = -10003;
	public static final int AOP_ERROR_INVALID_TITLE_ID = -10004;
	public static final int AOP_ERROR_INVALID_PARAMETER = -10005;
	public static final int AOP_ERROR_TIME_LIMIT_IS_REACHED = -10006;
	public static final int AOP_ERROR_INTERRUPTED_EXCEPTION = -10007;
	
	/**
	 * The codes from here to the end of the top level lie outside the -10000 application range.
	 */
	public static final int CCDI_ERROR_NO_PASSWORD = -14048;
	
	public static final int VPL_ERR_FAIL = -9099;
	
	public static final int CCD_ERROR_PARAMETER = -13901;
	public static final int CCD_ERROR_DATASET_NOT_FOUND = -14157;
	public static final int CCD_ERROR_NO_QUEUE = -14162;
	public static final int CCD_ERROR_ALREADY_INIT = -14142;
	
	/**
	 * Dataset and user-device codes; none of these values repeats a value from the Account group,
	 * whose numbers lie nearby (-32202 to -32262).
	 */
	public static final int ERROR_DATASET_NOT_SUBSCRIBED = -32254;
	public static final int ERROR_DATASET_ALREADY_SUBSCRIBED = -32228;
	public static final int ERROR_USER_DEVICE_LINKED = -32233;
	public static final int ERROR_INVALID_DATASET_ID = -32236;
	public static final int ERROR_INVALID_USER_ID = -32238;
	public static final int ERROR_INVALID_DEVICE = -32235;
	public static final int ERROR_USER_DEVICE_UNLINKED = -32234;
	
	
	/**
	 * Error codes for SSO.
	 *
	 */
	public static class SsoResult {
		
		public static final int SSO_OK = 0;
		
		public static final int SSO_ERROR_INVALID_USER_ID = -1;
		
		public static final int SSO_ERROR_EXCEPTION = -2;
	}
	
	/**
	 * Error codes for SoftwareUpdate 
	 *
	 */
	public static class SoftwareUpdate {
		public static final int SWU_ERR_SET_CCD_FAIL = -1;
		
		public static final int SWU_ERR_NOT_FOUND = -14325;
		
	}
	
	/**
	 * Initialization results.
	 * 
	 */
	public static class SdkInitResult {
		/**
		 * Only 0 means initialization succeeded; every negative value is a distinct failure, from
		 * connection timeout (-1) to an invalid SDK (-5).
		 */
		public static final int SDK_INIT_OK = 0;
		public static final int SDK_INIT_CONNECTION_TIMEOUT = -1;
		public static final int SDK_INIT_INVALID_TITLE_ID = -2;
		
		public static final int SDK_CRITICAL_UPDATE = -3;
		public static final int SDK_OPTIONAL_UPDATE = -4;
		public static final int SDK_INVALID = -5;
	}
	
	/**
	 * CCD_ERROR
	 */
	public static class Account {
		public static final int CCD_ERROR_SIGNED_IN = -14117;
		
		public static final int CCD_ERROR_NOT_SIGNED_IN = -14118;
		
		public static final int CCD_ERROR_USER_PENDING_VALIDATION = -30918;
		
		public static final int CCD_ERROR_NOT_ACTIVITED = -30909;

		public static final int CCD_ERROR_NEED_PASSWORD = -14149;
		
		public static final int CCD_ERROR_NEED_EULA_AGREE = -30440;
		
		public static final int CCD_ERROR_TOO_MANY_DEVICES_NON_ACER = -32240;
		
		public static final int CCD_ERROR_TOO_MANY_DEVICES = -32262;
		
		/**
		 * Unlike most codes here, this one and several below (5099, 999, 5002, 5006, 440) are
		 * positive; isError still reports them as failures because it only tests for 0.
		 */
		public static final int CCD_ERROR_USERNAME_ALREADY_EXISTS = 914;
		
		/**
		 * Password has been changed
		 */
		public static final int CCD_ERROR_PASSWORD_CHANGED = -32202; 

		/**
		 * 1st device non-ACER
		 */
		public static final int CCD_ERROR_FIRST_DEVICE_NON_ACER = -32239;
		
		public static final int CCD_ERROR_OPS_DEFAULT_ERROR_CODE = 5099;
		
		public static final int CCD_ERROR_CCDB_DOWN = -436;
		
		public static final int IAS_ERROR_INTERNAL_ERROR = 999;
		
		public static final int VPL_ERROR_INVALID_LOGIN = -9607;
		
		public static final int CCD_ERROR_SIGNUP_INVALID_EMAIL_PARAMETER = 5002;
		
		public static final int CCD_ERROR_SIGNUP_INVALID_EMAIL = 5006;
		
		public static final int CCD_ERROR_DUPLICATE_ACCOUNT_IN_CCDB = 440;
	}
	
	/**
	 * Network VPL error codes
	 */
	public static class Network {
		// The connection has been aborted.
		public static final int VPL_ERR_CONNABORT = -9031;
		
		// The connection was reset by remote end.
		public static final int VPL_ERR_CONNRESET = -9010;
		
		// The connection was refused by the server.
		public static final int VPL_ERR_CONNREFUSED = -9039;
		
		// A socket operation encountered a dead network.
		public static final int VPL_ERR_NETDOWN = -9033;
		
		// The host name could not be found.
		public static final int VPL_ERR_HOSTNAME = -9028;
		
		// A socket operation was attempted to an unreachable network.
		public static final int VPL_ERR_UNREACH = -9032;
		
		// The error occurs when an I/O Operation has timed out.
		public static final int VPL_ERR_TIMEOUT = -9096;
		
		public static final int VPL_ERR_IO = -9003;
		
		// The network dropped connection while an attempt was in progress.
		public static final int VPL_ERR_NETRESET = -9034;
		
		public static final int VPL_ERR_NOT_SIGNED_IN = -9048;
		
		// The access to a resource in not allowed.
		public static final int VPL_ERR_ACCESS = -9091;
		
		public static final int VPL_ERR_SOCKET = -9029;
		
		public static final int VPL_ERR_SSL = -9610;
		
		public static final int VPL_ERR_SSL_DATETIME = -9611;
	}

	/**
	 * Returns true for any non-zero value, negative or positive: isError(-9096) and isError(914)
	 * are both true, and only isError(0) is false.
	 */
	public static boolean isError(int errorCode) {
		return errorCode != AopErrorCodes.AOP_SUCCESS;		
	}
	
	/**
	 * The texts are independent string constants, not looked up from the int codes, so a caller
	 * must pick the matching message itself.
	 */
	public static class ErrorMsg {
		public static final String AOP_ERROR_MSG_NOT_INITIALIZED = "sdk not initialized";
		/**
		 * Unlike AOP_ERROR_MSG_NOT_INITIALIZED, this text tells the caller to wait for
		 * OnSDKInitListener.onResult() before using the SDK.
		 */
		public static final String AOP_ERROR_MSG_INIT_NOT_COMPLETED = "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned";
		
		public static final String AOP_ERROR_MSG_API_DEPRECATED = "API is deprecated";

		public static final String AOP_ERROR_MSG_OPERATION_DENY = "operation is denied";

		public static final String AOP_ERROR_MSG_INVALID_VENDOR_ID = "invalid application Vendor ID";
		public static final String AOP_ERROR_MSG_INVALID_TITLE_ID = "invalid application Title ID";
		public static final String AOP_ERROR_MSG_INVALID_PARAMETER = "invalid parameter";
		public static final String AOP_ERROR_MSG_TIME_LIMIT_IS_REACHED = "time limit is reached";
		public static final String AOP_ERROR_MSG_INTERRUPTED_EXCEPTION = "interrupted exception";

		public static final String AOP_ERROR_MSG_CHECK_FOR_UPDATE = "check udpate error";
		public static final String AOP_ERROR_MSG_CRITICAL_UPDATE = "invalid sdk version";
	}
}
