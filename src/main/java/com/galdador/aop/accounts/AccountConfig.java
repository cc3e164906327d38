package com.galdador.aop.accounts;

/**
 * This class defines variables which used in AOP account operations.
 *
 */
public class AccountConfig {
	
	/**
	 * the aop sign in activity action for starting up the aop account activity
	 */
	public static final String ACTION_ACERCLOUD_SIGNIN_PAGE = "com.galdador.aop.SIGNIN";

	/**
	 * the aop tutorial activity action for starting up the aop account activity
	 */
	public static final String ACTION_ACERCLOUD_TUTORIAL_PAGE = "com.galdador.ccd.TUTORIALPAGE";
	
   /**
	* Key for extra value 
	* to indicate if the account activity is launched from Out-Of-Box-Experience
	*/
	public static final String EXTRA_KEY_REQUEST_FROM_OOBE = "com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE";

	/**
	 * the values for key {@link #EXTRA_KEY_REQUEST_FROM_OOBE} to indicate
	 * which page should be launched
	 */
	public static class OobePagerType {
		/**
		 * the value indicates OOBE tutorial page
		 */
		public static final int EXTRA_VALUE_END_BEFORE_TUTORIAL = 0;
		/**
		 * the value indicates OOBE main page
		 */
		public static final int EXTRA_VALUE_END_BEFORE_MAINPAGE = 1;
		/**
		 * the value indicates no limitation on UI, e.g. tutorial or main page
		 */
		public static final int EXTRA_VALUE_END_NO_LIMIT = 2;
		/**
		 * the value indicates remote account management UI
		 */
		public static final int EXTRA_VALUE_END_REMOTE_SIGNIN = 3;
		/**
		 * the value indicates OOBE end
		 */
		public static final int EXTRA_VALUE_END_OOBE = 4;
	}

	/**
	 * AOP defines value strings for expected device types
	 */
	public static class DeviceClass {
		/**
		 * These strings are compared and sent exactly as written, so changing their case or
		 * spelling changes the value.
		 */
		public static final String DEVICE_CLASS_PHONE = "Phone";
		public static final String DEVICE_CLASS_TABLET = "Tablet";
	}
	
	/**
	 * This class defines account type strings
	 */
	public static class AccountType {
		/**
		 * getAccountMgrAccountType returns this value for recognised title ids.
		 */
		public static final String ACCOUNT_TYPE_ACER_CLOUD = "com.galdador.accounts.ACERCLOUD";
		public static final String ACCOUNT_TYPE_AOPDEMOS = "com.galdador.accounts.AOPDEMOS";
	}
	
	/**
	 * This class defines keys for getting account information from SharedPreference file
	 */
	public static class SharedAccountInfomation
	{
		/**
		 * These keys name entries in a SharedPreferences file, so renaming one loses access to
		 * data already stored under the old key.
		 */
		public static final String KEY_USER_ID = "USER_ID";
		public static final String KEY_DEVICE_ID = "DEVICE_ID";
		public static final String KEY_DISPLAY_NAME = "DISPLAY_NAME";
	}
	
	/**
	 * This class defines key-value for broadcast account information back
	 */
	public static class AccountExtraInfo {
		/**
		 * The two CCD extras carry long ids in the ACTION_DATA_SYNC broadcast.
		 */
		public static final String EXTRA_CCD_USER_ID = "com.galdador.ccd.extra.EXTRA_CCD_USER_ID";
		public static final String EXTRA_CCD_DEVICE_ID = "com.galdador.ccd.extra.EXTRA_CCD_DEVICE_ID";
		public static final String EXTRA_ACCOUNT_TYPE = "com.galdador.ccd.extra.EXTRA_ACCOUNT_TYPE";
		public static final String EXTRA_ACCOUNT_SHARED = "com.galdador.ccd.extra.ACCOUNT_SHARED";
		/**
		 * relogin puts the email string under this key, while EXTRA_CCD_USER_ID carries the
		 * numeric id.
		 */
		public static final String EXTRA_USER_ID = "com.galdador.ccd.extra.EXTRA_USER_ID";
		public static final String EXTRA_USER_PASSWORD = "com.galdador.ccd.extra.EXTRA_USER_PASSWORD";
	}
}
