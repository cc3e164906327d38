/*
 * Wraps a premium-service API that is built once in the constructor, and runs each request on a
 * background thread that posts its outcome to a caller-supplied Handler. The three request methods
 * each start a worker unless one of the same kind is still running. The worker calls the API, then
 * posts either a result message or MSG_PURCHASE_FAILED. mTitleId, chosen by setAppType, is read by
 * the pricing and upgrade-status workers when they run. Static helpers turn upgrade-status
 * expiration ticks into a latest date and a day count. getPrimeStatusDetail compares a fresh
 * upgrade-status list with an earlier snapshot to pick an upgrade state and a banner type.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.os.Handler;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.httpclient.PremiumServiceApi.ApplicationUpgradeStatusDetail;
import com.galdador.aop.httpclient.PremiumServiceApi.PricingInformation;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.premium.Purchase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AcerPrimeManager {
	private static String TAG = "AcerPrimeManager";
	/**
	 * Milliseconds in one day (86,400,000); dayToExpire divides a millisecond difference by this
	 * to get whole days.
	 */
	private static long MILLISECOND_OF_A_DAY = 24 * 60 * 60 * 1000;
	private CcdiClient mCcdiClient = null;
	private PremiumServiceApi mPremiumServiceApi = null;

	private Handler mHandler;
	/**
	 * Message "what" codes posted to mHandler. The obj carries a list of
	 * ApplicationUpgradeStatusDetail for the upgrade-status code, a list of PricingInformation for
	 * the purchase-info code, the Purchase for the redeem code, and nothing for the failure code.
	 */
	public static final int MSG_APPLICATION_UPGRADE_STATUS = 600012;
	public static final int MSG_PURCHASE_INFO = 600013;
	public static final int MSG_REDEEM_STORE_RECEIPT = 600014;
	public static final int MSG_PURCHASE_FAILED = 600015;
	public static final String ITEM_ID = "10001";
	/**
	 * Reference IDs matched against itemReferenceId in getPrimeBannerType to tell beta, purchased
	 * and the two auto-grant kinds apart.
	 */
	public static final String ITEM_REFERENCE_ID_BETA_SUBSCRIPTION = "00000000000000000000000000000000";
	public static final String ITEM_REFERENCE_ID_NON_ACER_AUTO_GRANT = "00000000000000000000000000000001";
	public static final String ITEM_REFERENCE_ID_PURCHASED = "00000000000000000000000000000002";
	public static final String ITEM_REFERENCE_ID_ACER_AUTO_GRANT = "00000000000000000000000000000003";
	
	public static final String SKU_PHOTO = "abph02at30d";
	public static final String SKU_REMOTE_FILE = "abrf02at30d";
	/**
	 * Store ID sent with every receipt redemption.
	 */
	private final String PREMIUM_STORE_ID_GOOGLE = "GOOGLEPLAY";
	
	public static final String OPS_PHOTO_PURCHASED_TITLEID = "0006000380010001";
	public static final String OPS_REMOTEFILES_PURCHASED_TITLEID = "0006000380010002";
	private GetApplicationUpgradeStatusThread mGetApplicationUpgradeStatusThread;
	private GetPricingInformationThread mGetPricingInformationThread;
	private RedeemStoreReceiptThread mRedeemStoreReceiptThread;
	/**
	 * Title ID used by the pricing and upgrade-status requests; it starts as the photo title and
	 * changes only through setAppType.
	 */
	private String mTitleId = OPS_PHOTO_PURCHASED_TITLEID;
	
	/**
	 * If the builder throws AcerCloudIllegalStateException, mPremiumServiceApi stays null and
	 * every worker then posts MSG_PURCHASE_FAILED instead of calling the API. The builder's title
	 * ID comes from the package name, separate from mTitleId.
	 */
	public AcerPrimeManager(Context context, CcdiClient ccdiClient, Handler handler)
	{
		mHandler = handler;
		mCcdiClient = ccdiClient;
		if (mPremiumServiceApi == null) {
			L.d(TAG,"mPremiumServiceApi == null , init");
			MediaObjectBuilder builder = new MediaObjectBuilder(context);
			builder.setCcdiClient(mCcdiClient);
			builder.setTitleId(Sys.getTitleIdByPackageName(context.getPackageName()));
			try {
				mPremiumServiceApi = builder.buildPremiumServiceApi();
			} catch (AcerCloudIllegalStateException e) {
				L.e(TAG,"exception not init: "+ e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Workers read mHandler at the moment they post, so a worker already running posts to
	 * whichever handler is set by then.
	 */
	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	/**
	 * 2 selects the photo title and 3 the remote-files title; any other value leaves mTitleId as
	 * it was.
	 */
	public void setAppType(int appType)
	{
		switch(appType)
		{
			case 2:
				mTitleId = OPS_PHOTO_PURCHASED_TITLEID;
				break;
			case 3:
				mTitleId = OPS_REMOTEFILES_PURCHASED_TITLEID;
				break;
		}
	}
	
	/**
	 * A new thread starts only if none exists or the last one has finished. A call made while one
	 * is running is dropped, and the caller gets only the running thread's reply.
	 */
	public void getApplicationUpgradeStatus()
	{
		if (mGetApplicationUpgradeStatusThread == null || !mGetApplicationUpgradeStatusThread.isAlive()) {
			mGetApplicationUpgradeStatusThread = new GetApplicationUpgradeStatusThread();
			mGetApplicationUpgradeStatusThread.start();
		}
	}
	
	/**
	 * Same single-flight guard; the country code of a dropped call is never used.
	 */
	public void getPurchaseInfo(String countryCode)
	{
		if (mGetPricingInformationThread == null || !mGetPricingInformationThread.isAlive()) {
			mGetPricingInformationThread = new GetPricingInformationThread(countryCode);
			mGetPricingInformationThread.start();
		}
	}
	
	/**
	 * Same guard; a Purchase passed while a redemption is running is not redeemed and gets no
	 * message.
	 */
	public void redeemStoreReceipt(Purchase purchase)
	{
		if (mRedeemStoreReceiptThread == null || !mRedeemStoreReceiptThread.isAlive()) {
			mRedeemStoreReceiptThread = new RedeemStoreReceiptThread(purchase);
			mRedeemStoreReceiptThread.start();
		}
	}
	
	class GetPricingInformationThread extends Thread {
		String mCountryCode = null;
		public GetPricingInformationThread(String countryCode)
		{
			mCountryCode = countryCode;
		}
		public void run() {
			L.d(TAG,"GetPricingInformationThread start...");
			if (mPremiumServiceApi == null) {
				L.e(TAG, "GetPricingInformationThread error with mPremiumServiceApi null");
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_FAILED));
				return;
			}
			ArrayList<PricingInformation> priceInformationList = null;
			String titleId = "";
			try {
				// The title ID is URL-encoded before it goes to the pricing call; the string is
				// read from mTitleId at run time, not at construction.
				titleId = URLEncoder.encode(mTitleId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				L.i(TAG, "getPurchaseInfo with titleId: " + titleId + ", countryCode: " + mCountryCode);

				priceInformationList = mPremiumServiceApi.getPricingInformation(titleId, mCountryCode);
			} catch (AcerCloudException e) {
				L.e(TAG, "getPurchaseInfo exception");
				e.printStackTrace();
			}

			// The list is null both when the API threw and when it returned null; either way the
			// handler gets MSG_PURCHASE_FAILED with no detail.
			if (priceInformationList != null) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_INFO, priceInformationList));
			} else {
				L.w(TAG, "priceInformationList is null");
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_FAILED));
			}
		}
	}
	
	class GetApplicationUpgradeStatusThread extends Thread {
		public void run() {
			if (mPremiumServiceApi == null) {
				L.e(TAG, "GetApplicationUpgradeStatusThread error with mPremiumServiceApi null");
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_FAILED));
				return;
			}
			
			L.d(TAG,"GetApplicationUpgradeStatusThread start...");
			
			ArrayList<ApplicationUpgradeStatusDetail> upgradeList = null;
			try {
				// The exception is only logged, so failure is signalled solely by upgradeList
				// staying null.
				upgradeList = mPremiumServiceApi.getApplicationUpgradeStatus(mTitleId);
			} catch (AcerCloudException e) {
				L.e(TAG, "AcerCloudException: " + e.getMessage());
			}
			if (upgradeList != null) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_APPLICATION_UPGRADE_STATUS, upgradeList));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_FAILED));
			}
		}
	}
	
	class RedeemStoreReceiptThread extends Thread
	{
		Purchase mPurchase;
		
		public RedeemStoreReceiptThread(Purchase purchase)
		{
            mPurchase = purchase;
		}
		
		public void run()
		{
			L.d(TAG,"RedeemStoreReceiptThread start...");
			try {
                String orgPurchaseData = mPurchase.getOriginalJson();
				String orgDataSignature = mPurchase.getSignature();
				
				L.d(TAG,"orgPurchaseData: " + orgPurchaseData);
				L.d(TAG,"orgDataSignature: " + orgDataSignature);
				
				// The purchase JSON and the signature are both URL-encoded before being passed to
				// the redemption call.
				String encoePurchaseData = java.net.URLEncoder.encode(orgPurchaseData,"UTF-8");
				String encodeDataSignature = java.net.URLEncoder.encode(orgDataSignature,"UTF-8"); 
				
				L.d(TAG,"encoePurchaseData:" + encoePurchaseData);
				L.d(TAG,"encodeDataSignature:" + encodeDataSignature);
				
				if (mPremiumServiceApi == null) {
					L.e(TAG, "mPremiumServiceApi == null don't called redeemStoreReceipt()");
					mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_FAILED));
					return;
				}
				
				int redeemCode = mPremiumServiceApi.redeemStoreReceipt(encoePurchaseData, encodeDataSignature, PREMIUM_STORE_ID_GOOGLE);
				// The redeem code is stored on the Purchase so the handler receives it inside the
				// message's obj.
				mPurchase.setRedeemResult(redeemCode);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_REDEEM_STORE_RECEIPT, mPurchase));
				
				L.d(TAG,"redeemCode:" + redeemCode);
		
			} catch (AcerCloudException e) {
				L.e(TAG,"AcerCloudException: " + e.getMessage());
				// Both caught exception types end in the same failure message, so the handler
				// cannot tell an API error from an encoding error.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_FAILED));
			} catch (UnsupportedEncodingException e) {
				L.e(TAG,"UnsupportedEncodingException: " + e.getMessage());
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PURCHASE_FAILED));
			} 

		}
	}
	
	/**
	 * Returns the largest expirationDate in the list, or 0 for an empty list. For example, ticks
	 * 100, 250 and 180 give 250.
	 */
	public static long getExpirationDate(ArrayList<ApplicationUpgradeStatusDetail> detailList) {
		long expiration = 0;
		for (ApplicationUpgradeStatusDetail detail : detailList) {
			if (detail.expirationDate > expiration) {
				expiration = detail.expirationDate;
			}
		}
		return expiration;
	}
	
	/**
	 * The tick is in seconds and is scaled to milliseconds. A time already past gives -1;
	 * otherwise the result is whole days left plus one. For example, 36 hours ahead gives
	 * 129,600,000 / 86,400,000 = 1, plus one = 2, and exactly now gives 1.
	 */
	public static long dayToExpire(long expireDateTick) {
		long expiration = expireDateTick * 1000;
		long current = System.currentTimeMillis();
		long diff = expiration - current;
		
		return (diff < 0) ? -1 : diff / MILLISECOND_OF_A_DAY + 1;
	}
	
	/**
	 * Request parameter names and endpoint paths for the premium service.
	 */
	public static final String PREMIUM_TITLE_ID = "titleId";
	public static final String PREMIUM_PAYMENT = "payment";
	public static final String PREMIUM_SIGNATURE = "signature";
	public static final String PREMIUM_TID = "titleIdentificationNumber";
	public static final String PREMIUM_LIMITS = "limits";
	public static final String PREMIUM_APPLICATION_ID = "applicationId";
	public static final String PREMIUM_ACCOUNT_ID = "accountId";
	public static final String PREMIUM_ITEM_ID = "itemId";
	public static final String PREMIUM_SERVICE_ID_PARAM = "serviceIdParam";
	public static final String PREMIUM_COUNTRY_CODE = "countryCode";
	public static final String PREMIUM_STORE_RECEIPT = "storeReceipt";
	public static final String PREMIUM_STORE_ID = "storeId";
	public static final String OPS_API_GET_PURCHASE_INFO = "json/getPurchaseInfo";
	public static final String OPS_API_REDEEM_STORE_RECEIPT = "json/redeemStoreReceipt";
	public static final String OPS_API_HANDLE_APP_PURCHASE = "json/handleAppPurchase";
	public static final String OPS_API_GET_APPLICATITON_UPGRADE_STATUS = "json/getApplicationUpgradeStatus";
	public static final String OPS_SERVICE_ID_PARAM = "OPS";
	/**
	 * Compared against ApplicationUpgradeStatusDetail.status, so these numbers have to equal the
	 * status codes the service returns.
	 */
	public static class UpgradeState {
		public final static int Current = 0;
		public final static int None = 1;
		public final static int Expired = 2;
    }

	/**
	 * Results of getPrimeBannerType; None means no banner is called for.
	 */
	public static class PrimeBannerType {
		public final static int None = 0;
		public final static int BetaEndTrial = 1;
		public final static int StartTrial = 2;
		public final static int PrimeExpired = 3;
		public final static int TrialExpired = 4;
	}
	
	/**
	 * Snapshot of one evaluation; its refCurrent, refExpired and expirationDate are meant to be
	 * passed back as the *Ori arguments of the next getPrimeStatusDetail call.
	 */
	public class PrimeStatusDetail {
		public ArrayList<String> refCurrent;
		public ArrayList<String> refExpired;
		public long expirationDate;
		public int upgradeState;
		public int bannerType;
	}
	
	/**
	 * Tracks the largest expiration tick and sorts each itemReferenceId into current or expired;
	 * statuses other than those two are skipped. The state is Current if any entry is current,
	 * else Expired if any is expired, else None. An empty list gives None, expiration 0 and banner
	 * None. The *Ori lists must be non-null whenever getPrimeBannerType reaches a contains call on
	 * them.
	 */
	public PrimeStatusDetail getPrimeStatusDetail(ArrayList<ApplicationUpgradeStatusDetail> upgradeStatusList, 
			ArrayList<String> refCurrentOri, ArrayList<String> refExpiredOri, long expirationDateOri) {
		ArrayList<String> refCurrent = new ArrayList<String>();
		ArrayList<String> refExpired = new ArrayList<String>();
		long expirationDate = 0;
		
		int upgradeState = UpgradeState.None;
		//get Prime Status Detail
		for (ApplicationUpgradeStatusDetail upgradeStatus : upgradeStatusList) {
			// expirationDate is in seconds, hence the multiplication by 1000 before formatting in
			// the device's default time zone.
			L.i(TAG, "upgrade status: " + upgradeStatus.status + ", expirationDate: " + 
					(new SimpleDateFormat("yyyy/MM/dd")).format(upgradeStatus.expirationDate * 1000L)
					+ ", itemReferenceId: " + upgradeStatus.itemReferenceId);
			//get the latest expiration date
			if (upgradeStatus.expirationDate > expirationDate) {
				expirationDate = upgradeStatus.expirationDate;
			}
			//record refCurrent or refExpired with the corresponding itemReferenceId
			if (upgradeStatus.status == UpgradeState.Current) {
				refCurrent.add(upgradeStatus.itemReferenceId);
			} else if (upgradeStatus.status == UpgradeState.Expired) {
				refExpired.add(upgradeStatus.itemReferenceId);
			}
		}
		
		//get current upgrade state
		upgradeState = (!refCurrent.isEmpty()) ? UpgradeState.Current :
			(!refExpired.isEmpty()) ? UpgradeState.Expired : UpgradeState.None;
		
		//get banner type depends on upgrade state and originalPrimeStatusDetail
		int bannerType = getPrimeBannerType(upgradeState, refCurrent, refExpired, expirationDate, 
				refCurrentOri, refExpiredOri, expirationDateOri);
		
		//new and return the Prime Status Detail
		PrimeStatusDetail primeStatusDetail = new PrimeStatusDetail();
		primeStatusDetail.refCurrent = refCurrent;
		primeStatusDetail.refExpired = refExpired;
		primeStatusDetail.bannerType = bannerType;
		primeStatusDetail.upgradeState = upgradeState;
		primeStatusDetail.expirationDate = expirationDate;
		
		return primeStatusDetail;
	}
	
	/**
	 * A banner is returned only for a change against the earlier snapshot, so passing the same
	 * snapshot twice yields None. While Current, a beta or purchased entry suppresses any banner.
	 * Otherwise an auto-grant entry gives BetaEndTrial if the old snapshot held beta, or else
	 * StartTrial if the expiration moved later. While Expired, a newly expired purchase gives
	 * PrimeExpired, and a newly expired auto-grant gives TrialExpired. For example, an old current
	 * list of [beta] and a new one of [auto-grant] gives BetaEndTrial.
	 */
	private int getPrimeBannerType(int upgradeState, ArrayList<String> refCurrent, ArrayList<String> refExpired, 
			long expirationDate, ArrayList<String> refCurrentOri, ArrayList<String> refExpiredOri, long expirationDateOri) {
		int bannerType = PrimeBannerType.None;
		
		if (upgradeState == UpgradeState.Current) {
			if (refCurrent.contains(ITEM_REFERENCE_ID_BETA_SUBSCRIPTION) 
					|| refCurrent.contains(ITEM_REFERENCE_ID_PURCHASED)) {
				bannerType = PrimeBannerType.None;
			}
			else if (refCurrent.contains(ITEM_REFERENCE_ID_ACER_AUTO_GRANT)
					|| refCurrent.contains(ITEM_REFERENCE_ID_NON_ACER_AUTO_GRANT)) {
				//was beta user and is now auto granted
				if (refCurrentOri.contains(ITEM_REFERENCE_ID_BETA_SUBSCRIPTION)
						&& !refCurrent.contains(ITEM_REFERENCE_ID_BETA_SUBSCRIPTION)) {
                    bannerType = PrimeBannerType.BetaEndTrial;
                }
				//expiration date was extended
				else if (expirationDate > expirationDateOri) {
					bannerType = PrimeBannerType.StartTrial;
				}
			} 
		} 
		else if (upgradeState == UpgradeState.Expired) {
			//Prime expired or trial expired
			if (!refExpiredOri.contains(ITEM_REFERENCE_ID_PURCHASED)
					&& refExpired.contains(ITEM_REFERENCE_ID_PURCHASED)) {
				bannerType = PrimeBannerType.PrimeExpired;
			}
			else if (!refExpiredOri.contains(ITEM_REFERENCE_ID_NON_ACER_AUTO_GRANT)
					&& refExpired.contains(ITEM_REFERENCE_ID_NON_ACER_AUTO_GRANT) 
					||!refExpiredOri.contains(ITEM_REFERENCE_ID_ACER_AUTO_GRANT)
					&& refExpired.contains(ITEM_REFERENCE_ID_ACER_AUTO_GRANT)) {
				bannerType = PrimeBannerType.TrialExpired;
			}
		}
		
		return bannerType;
	}
}
