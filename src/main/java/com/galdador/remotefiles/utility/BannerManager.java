package com.galdador.remotefiles.utility;

import android.content.res.Configuration;
import android.view.View;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BannerManager {
    private final String TAG = "BannerManager";

    //Predefined banner id,all banner id is > 0
    public static final int BANNER_NONE = 0;
    /**
     * Lower id means higher priority. The wait list is kept ascending, so the highest-priority
     * waiting banner is pulled first.
     */
    public static final int BANNER_SHARING = 1;
    public static final int BANNER_REMIND = 3;

    private MainActivity mMainActivity = null;
    private int mCurrentBannerShow = BANNER_NONE;
    private boolean mIsPrimePurchaseReady = false;   
    private BannerRemind mRemindBanner = null;
    private BannerSharing mSharingBanner = null;
    private ArrayList<Integer> mWaitList = null;

    public BannerManager(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * Every banner that exists is forwarded the change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if(mRemindBanner != null) {
            mRemindBanner.onConfigurationChanged(newConfig);
        }
        if(mSharingBanner != null) {
            mSharingBanner.onConfigurationChanged(newConfig);
        }
    }

    public void closeAllBanner() {

        if(mRemindBanner != null) {
            mRemindBanner.closeBanner();
        }

        if(mSharingBanner != null) {
            mSharingBanner.closeBanner();
        }

        if (mWaitList != null) {
            mWaitList.clear();
        }
    }

    /**
     * Creates each banner once and reuses it afterwards; unknown ids return null.
     */
    public Bannerbase getBanner(int bannerID) {
        Bannerbase bbBanner = null;
        switch(bannerID) {
            case BANNER_SHARING:
                if(mSharingBanner == null) {
                    mSharingBanner = new BannerSharing(mMainActivity, R.layout.banner_sharing, R.id.root);
                }
                bbBanner = mSharingBanner;
                break;
            case BANNER_REMIND:
                if(mRemindBanner == null) {
                    mRemindBanner = new BannerRemind(mMainActivity, R.layout.banner, R.id.banner_default);
                }
                bbBanner = mRemindBanner;
                break;
        }
        return bbBanner;
    }

    /**
     * Ids of zero or below, including the -1 from an empty wait list, show nothing.
     */
    public synchronized void bannerShow(int bannerID) {
        if(bannerID > BANNER_NONE) {
            Bannerbase bannerBase = getBanner(bannerID);
            if(bannerBase != null) {

                // Re-showing the current banner skips the priority checks and the view reload; it
                // only refreshes content and layout.
                if(mCurrentBannerShow != bannerID) {
                    if(bannerID < mCurrentBannerShow) {
                        //Show another banner that has higher priority
                        pushToWaitList(mCurrentBannerShow);
                    } else if(mCurrentBannerShow > BANNER_NONE && bannerID > mCurrentBannerShow) {
                        //Show an other banner that cannot replace the showing status banner
                        pushToWaitList(bannerID);
                        return;
                    }

                    // The remind banner stays queued until setPrimePurchaseReady; that call only
                    // sets the flag, so a later bannerShow or bannerHide must bring it out.
                    if(bannerID == BANNER_REMIND && !mIsPrimePurchaseReady) {
                        //Wait for prime info query
                        pushToWaitList(bannerID);
                        return;
                    }

                    bannerBase.loadBannerView();
                }
                bannerBase.setupUI();
                if(!bannerBase.isShow()) {
                    bannerBase.show();
                } else {
                    //if banner isn't show, don't call invalidate, otherwise the width & height of the banner would be incorrect.
                    bannerBase.invalidate();
                }
                // Drop the shown id from the wait list so a later hide does not show it again.
                mCurrentBannerShow = bannerID;
                if(mWaitList != null && mWaitList.contains(mCurrentBannerShow)) {
                    mWaitList.remove(Integer.valueOf(mCurrentBannerShow));
                }
            }
        }
    }

    public synchronized void bannerHide(int bannerID) {
        Bannerbase bannerBase = getBanner(bannerID);
        if(bannerBase != null) {
            bannerBase.hide();

            // A banner other than the current one was hidden, so the current banner stays and only
            // the head of the wait list is dropped.
            if(mCurrentBannerShow > BANNER_NONE && bannerID != mCurrentBannerShow) {
                //Not currently showing banner was hidden
                pullFromWaitList();
            } else {

                mCurrentBannerShow = BANNER_NONE;

                int needToShowID = pullFromWaitList();
                // The remind text is reset to the sign-in prompt before it comes back from the
                // wait list.
                if(needToShowID == BANNER_REMIND) {
                    bannerUpdateContent(BANNER_REMIND, mMainActivity.getString(R.string.remind_user_signin), null, null);
                }

                bannerShow(needToShowID);
            }
        }
    }

    public void bannerUpdateContent(int bannerID, String description, String buttonTitle, View.OnTouchListener onTouchListener) {
        Bannerbase bannerBase = getBanner(bannerID);
        if(bannerBase != null) {
            switch (bannerID) {
                case BANNER_REMIND:
                    bannerBase.setBannerDesctiption(description);
                    break;
            }
        }
    }

    public void setPrimePurchaseReady() {
        mIsPrimePurchaseReady = true;
    }

    private void pushToWaitList(int bannerID) {
        if(mWaitList == null) {
            mWaitList = new ArrayList<Integer>();
        }
        if(!mWaitList.contains(bannerID)) {
            mWaitList.add(bannerID);
            // Sorting after each insert keeps index 0 the highest-priority waiting id.
            Collections.sort(mWaitList, mASCComparator);
        }
    }

    //Returns -1 when no banner is waiting
    private int pullFromWaitList() {
        int bID = -1;
        if(mWaitList != null) {
            int size = mWaitList.size();
            if(size > 0) {
                bID = mWaitList.remove(0);
            }
        }
        return bID;
    }

    private Comparator<Integer> mASCComparator = new Comparator<Integer>() {

        @Override
        public int compare(Integer int_1, Integer int_2) {
            // Subtraction is fine only because banner ids are small positive ints.
            return int_1.intValue() - int_2.intValue();
        }
    };
}
