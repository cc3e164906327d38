/*
 * Drives the MainActivity's support action bar and options menu through three display states:
 * normal browsing, multi-select, and either a search input bar or a search-result title. The
 * activity passes in the drawer layout and toggle at construction and the menu later through
 * setMenu. After that, createActionMenu must run before any method that looks items up by id.
 * Visibility flags set by the small setters are only stored and take effect when updateMenu runs.
 * The search-mode and search-result flags are shared state read by setDrawerEnable, so each entry
 * and exit method updates its flag before changing the drawer.
 */
package com.galdador.remotefiles.frag;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;

import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.utility.Def;

public class ActionBarHandler {
    
    private MainActivity mActivity = null;
    private ActionBar mActionBar = null;
    private DrawerLayout mDrawerLayout = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private Menu mMenu;
    /**
     * Inflated once in the constructor and reused as the custom view each time multi-select
     * begins.
     */
    private View mMultiSelectView;
    /**
     * Mirrors whether the progress item is shown; the refresh item is always given the opposite
     * visibility.
     */
    private boolean mLoadingVisible = false;
    /**
     * These visibility flags are stored by the setters below and applied only when updateMenu
     * runs.
     */
    private boolean mListVisible = true;
    private boolean mGridVisible = true;
    private boolean mMakeDirVisible = true;
    private boolean mSortVisible = true;
    private boolean mSearchVisible = false;
    private boolean mUploadSAFVisible = false;
    /**
     * True while the search input bar replaces the title. mIsSearchResult is true while results
     * are listed under a search title. Either one keeps the drawer locked closed.
     */
    private boolean mIsSearchMode = false;
    private boolean mIsSearchResult = false;
    /**
     * Starts true, so add-to-zip is offered until setPremiumServiceStatus stores false.
     */
    private boolean mIsPremiumPurchased = true;
    
    /**
     * These three are looked up in showSearchBar and stay null until it runs. The two listeners
     * below are wired to them only at that moment, so they must be set beforehand.
     */
    private KbHandleEditText mSearchInputBar = null;
    private ImageView mSearchCloseBtn = null;
    private ImageView mVoiceSearchBtn = null;
    private View.OnKeyListener mSearchInputBarKeyListener = null;
    private View.OnClickListener mVoiceSearchBtnOnClickListener = null;
    
    /**
     * Swaps the trailing button as the text changes: empty text shows the voice button and hides
     * the close button, and any text does the reverse. It is attached in setSearchInputBar only
     * after all three search views were found, so the button fields are set whenever it fires.
     */
    private final TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(mSearchInputBar != null) {
                if(s.toString().length() == 0) {
                    mSearchInputBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mVoiceSearchBtn.setVisibility(View.VISIBLE);
                    mSearchCloseBtn.setVisibility(View.GONE);
                } else {
                    mSearchInputBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mVoiceSearchBtn.setVisibility(View.GONE);
                    mSearchCloseBtn.setVisibility(View.VISIBLE);
                }
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //NOP
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            //NOP
        }
    };
    
    /**
     * Runs before the menu exists, so the menu calls reached through showNormalView find mMenu
     * null and do nothing; only mLoadingVisible is recorded as false. setMenu and createActionMenu
     * come later.
     */
    public ActionBarHandler(MainActivity activity, DrawerLayout drawerLayout, ActionBarDrawerToggle drawerToggle) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mDrawerToggle = drawerToggle;
        mActionBar = mActivity.getSupportActionBar();
        if (Sys.isTablet(mActivity)) {
            mActionBar.setIcon(R.drawable.icon);
        }
        // Inflated without a parent; it is attached when showMultiSelectView passes it to
        // setCustomView.
        mMultiSelectView = mActivity.getLayoutInflater().inflate(R.layout.action_multiselect, null);
        showOptionMenu();
        showNormalView();
    }
    
    public void setSearchInputBarKeyListener(View.OnKeyListener listener) {
        mSearchInputBarKeyListener = listener;
    }
    
    public void setVoiceSearchBtnOnClickListener(View.OnClickListener listener) {
        mVoiceSearchBtnOnClickListener = listener;
    }
    
    /**
     * Must be called before createActionMenu and every other method that reads items from the
     * menu.
     */
    public void setMenu(Menu menu) {
        mMenu = menu;
    }
    
    public void showOptionMenu(boolean value) {
        if(mMenu != null) {
            // Only group 0 is toggled. Group 1 items (loading, share, download, upload) keep their
            // own visibility, so multi-select can show them while group 0 is hidden.
            mMenu.setGroupVisible(Menu.NONE, value);
        }
    }
    
    private void showNormalView() {
        if(mActionBar != null) {
            // The two-argument call clears only the custom-view flag. The one-argument call then
            // replaces all display options, which also drops home-as-up until
            // setDrawerEnable(true) turns it back on. The view ends with the loading indicator
            // hidden and refresh shown.
            mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.action_bar_background)));
            setDrawerEnable(true);
            setLoadingVisible(false);
        }
    }
    
    /**
     * Strips home, logo, title and up so the inflated multi-select view fills the bar, switches to
     * the custom background colour and locks the drawer.
     */
    private void showMultiSelectView() {
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.custom_action_background)));
        mActionBar.setCustomView(mMultiSelectView);
        setDrawerEnable(false);
    }
    
    public View getMultiSelectView() {
        return mMultiSelectView;
    }
    
    /**
     * The bar is switched first, then group 0 is hidden and the multi-select actions for the
     * current content source are shown.
     */
    public void enterMultiSelect() {
        showMultiSelectView();
        showOptionMenu(false);
        setMultiSelectButtonsVisible(true);
    }
    
    /**
     * Returns to the view that was active before: the search-result title if results are listed,
     * otherwise the normal view. It then restores group 0 and hides the multi-select actions.
     */
    public void leaveMultiSelect() {
    	if (mIsSearchResult) {
	        showSearchResultView();
    	} else {
	        showNormalView();
    	}
        showOptionMenu(true);
        setMultiSelectButtonsVisible(false);
    }
    
    /**
     * Returns true only when the drawer at the start edge was open and has been asked to close, so
     * the caller can tell whether anything was closed.
     */
    public boolean closeDrawer() {
        boolean isClosed = false;
        if(mDrawerLayout != null) {
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                isClosed = true;
            }
        }
        return isClosed;
    }
    
    /**
     * The home button and up arrow follow enable directly, but the drawer is unlocked only when
     * enable is true and neither search mode nor a search result is active. For example, enable
     * true with mIsSearchResult true gives LOCK_MODE_LOCKED_CLOSED while the toggle indicator
     * stays enabled. Nothing changes when no drawer layout was given.
     */
    private void setDrawerEnable(boolean enable) {
        if(mDrawerLayout != null) {
            mActionBar.setHomeButtonEnabled(enable);
            mActionBar.setDisplayHomeAsUpEnabled(enable);
            
            int lockMode;
            if (enable && !isSearchMode() && !isSearchResult()) {
            	lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
            } else {
            	lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            }
            
            mDrawerLayout.setDrawerLockMode(lockMode);
            if (mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(enable);
            }
        }
    }
    
    public void createActionMenu() {
    	MenuItem item;
    	
    	// Group 0 holds the items toggled by showOptionMenu(boolean). Search starts hidden and is
    	// shown through setSearchBtnVisible followed by updateMenu.
    	item = mMenu.add(0, Def.MENU_ITEM_SEARCH, 0, R.string.search);
    	item.setIcon(R.drawable.ic_search).setVisible(false);
    	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	
    	// Also starts hidden; updateMenu later applies mUploadSAFVisible to it.
    	item = mMenu.add(0, Def.MENU_ITEM_UPLOAD_SAF, 0, R.string.upload_file_upload);
    	item.setIcon(R.drawable.ic_upload_n).setVisible(false);
    	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	item.setVisible(false);
    	}
    	
    	// The progress layout is this item's action view; the progress item and the refresh item are
    	// kept mutually exclusive.
    	item = mMenu.add(1, Def.MENU_ITEM_PROGRESS, 0, R.string.refresh).setVisible(true);
    	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	MenuItemCompat.setActionView(item, R.layout.progress);
    	
    	item = mMenu.add(0, Def.MENU_ITEM_REFRESH, 0, R.string.refresh);
    	item.setIcon(R.drawable.ic_refresh).setVisible(true);
    	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	
    	// Overflow items without icons; updateMenu sets their visibility from the stored flags.
    	mMenu.add(0, Def.MENU_ITEM_LIST_VIEW, 0, R.string.menu_text_list_view).setVisible(true);
    	mMenu.add(0, Def.MENU_ITEM_GRID_VIEW, 0, R.string.menu_text_grid_view).setVisible(true);
    	mMenu.add(0, Def.MENU_ITEM_MAKE_DIR, 0, R.string.make_directory_title).setVisible(true);
    	mMenu.add(0, Def.MENU_ITEM_SORT, 0, R.string.menu_text_sort).setVisible(true);
    	mMenu.add(0, Def.MENU_ITEM_UPLOAD_QUEUE, 0, R.string.menu_upload_queue).setVisible(true);
    	
    	// Starts visible here, but updateMenu hides it together with the other multi-select
    	// actions, and setMultiSelectButtonsVisible shows it again.
    	item = mMenu.add(0, Def.MENU_ITEM_ADD_TO_ZIP, 0, R.string.add_to_zip);
    	item.setIcon(R.drawable.ic_add_to_zip_n).setVisible(true);
    	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	
    	item = mMenu.add(0, Def.MENU_ITEM_LOCAL_SHARE, 0, R.string.share_original);
    	item.setIcon(R.drawable.ic_share_n).setVisible(true);
    	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	
    	// The share and download submenu headers sit in group 1, so they survive hiding group 0
    	// during multi-select. Their entries use group 2 and are shown or hidden one by one.
    	SubMenu shareMenu = mMenu.addSubMenu(1, Def.MENU_ITEM_SHARE_MENU, 0, R.string.share_original);
    	shareMenu.setIcon(R.drawable.ic_share_n);
        item = shareMenu.getItem();
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        shareMenu.add(2, Def.MENU_ITEM_SHARE, 0, R.string.share_original);
        shareMenu.add(2, Def.MENU_ITEM_SHARE_PDF, 0, R.string.share_as_pdf);
        shareMenu.add(2, Def.MENU_ITEM_SHARE_AS_ZIP, 0, R.string.share_as_zip);
        
        SubMenu downloadMenu = mMenu.addSubMenu(1, Def.MENU_ITEM_DOWNLOAD_MENU, 0, R.string.download_original);
        downloadMenu.setIcon(R.drawable.ic_download_n);
        item = downloadMenu.getItem();
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        downloadMenu.add(2, Def.MENU_ITEM_DOWNLOAD, 0, R.string.download_original);
        downloadMenu.add(2, Def.MENU_ITEM_DOWNLOAD_PDF, 0, R.string.download_as_pdf);
        downloadMenu.add(2, Def.MENU_ITEM_DOWNLOAD_AS_ZIP, 0, R.string.download_as_zip);
        
        // Also in group 1; this is the upload action used when the content source is local.
        item = mMenu.add(1, Def.MENU_ITEM_UPLOAD, 0, R.string.upload_file_upload);
        item.setIcon(R.drawable.ic_upload_n);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }
    
    /**
     * Read by setMultiSelectButtonsVisible when it decides whether add-to-zip is offered.
     */
    public void setPremiumServiceStatus(boolean value) {
    	mIsPremiumPurchased = value;
    }
    
    public boolean isPremiumPurchased() {
    	return mIsPremiumPurchased;
    }
    
    /**
     * Records the flag first, so updateMenu, which also reads it, matches what is shown.
     */
    public void setLoadingVisible(boolean value) {
        mLoadingVisible = value;
        setLoadingVisibility();
    }
    
    /**
     * The progress item's action view is switched through Sys.showProgressbar using the progress
     * bar id inside it. Refresh takes the opposite visibility, so the two alternate. Does nothing
     * before setMenu.
     */
    private void setLoadingVisibility() {
        if(mMenu != null) {
            Sys.showProgressbar(mMenu.findItem(Def.MENU_ITEM_PROGRESS), R.id.act_progress_loading, mLoadingVisible);
            mMenu.findItem(Def.MENU_ITEM_REFRESH).setVisible(!mLoadingVisible);
        }
    }
    
    public void showOptionMenu() {
        if(mMenu != null) {
        }
    }
    
    /**
     * Only stored; call updateMenu to apply it.
     */
    public void setListViewVisible(boolean visible) {
        mListVisible = visible;
    }
    
    public void setGridViewVisible(boolean visible) {
        mGridVisible = visible;
    }
    
    public void setMakeDirVisible(boolean visible) {
        mMakeDirVisible = visible;
    }
    
    public void setSortVisible(boolean visible) {
        mSortVisible = visible;
    }
    
    public void setUploadSAFVisible(boolean visible) {
        mUploadSAFVisible = visible;
    }
    
    /**
     * Forced to false, whatever value is passed, while the search bar is open or the activity
     * reports being inside a ZIP. The value is applied only by updateMenu.
     */
    public void setSearchBtnVisible(boolean visible) {
        if(!mIsSearchMode && !mActivity.isInZIP()) {
            mSearchVisible = visible;
        } else {
            mSearchVisible = false;
        }
    }
    
    public boolean isSearchMode() {
        return mIsSearchMode;
    }
    
    /**
     * Acts only on a submenu that is currently visible. On IoT storage the PDF entry is hidden
     * whatever visible says. The original entry is then shown only when a PDF or ZIP alternative
     * is visible: with visible false and the ZIP entry hidden, the original entry is hidden as
     * well.
     */
    public void setConvertPDFVisible(boolean visible) {
    	MenuItem shareMenu = mMenu.findItem(Def.MENU_ITEM_SHARE_MENU);
        if (shareMenu != null && shareMenu.isVisible()) {
            if (mActivity.isIotStorage()) {
                mMenu.findItem(Def.MENU_ITEM_SHARE_PDF).setVisible(false);
            } else {
                mMenu.findItem(Def.MENU_ITEM_SHARE_PDF).setVisible(visible).setEnabled(true);
            }
            
            MenuItem itemShareOri = mMenu.findItem(Def.MENU_ITEM_SHARE);
            MenuItem itemShareCvt = mMenu.findItem(Def.MENU_ITEM_SHARE_PDF);
            MenuItem itemShareZip = mMenu.findItem(Def.MENU_ITEM_SHARE_AS_ZIP);
            if (itemShareCvt.isVisible() || itemShareZip.isVisible()) {
            	itemShareOri.setVisible(true);
            } else {
            	itemShareOri.setVisible(false);
            }
        }
        
        // The download submenu follows the same rules for its original, PDF and ZIP entries.
        MenuItem downloadMenu = mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_MENU);
        if (downloadMenu != null && downloadMenu.isVisible()) {
            if (mActivity.isIotStorage()) {
            	mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_PDF).setVisible(false);
            } else {
            	mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_PDF).setVisible(visible).setEnabled(true);
            }
            
            MenuItem itemDownloadOri = mMenu.findItem(Def.MENU_ITEM_DOWNLOAD);
            MenuItem itemDownloadCvt = mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_PDF);
            MenuItem itemDownloadZip = mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_AS_ZIP);
            if (itemDownloadCvt.isVisible() || itemDownloadZip.isVisible()) {
            	itemDownloadOri.setVisible(true);
            } else {
            	itemDownloadOri.setVisible(false);
            }
        }
    }
    
    /**
     * The docs source leaves the menu untouched. The local source uses the local share and upload
     * items. Any other source uses the share and download submenus, whose ZIP and PDF entries depend
     * on being inside a ZIP or on IoT storage.
     */
    private void setMultiSelectButtonsVisible(boolean visible) {
        if(mActivity.getContentSource() == Def.CONTENT_SOURCE_DOCS) {
            return;
        } else if(mActivity.getContentSource() == Def.CONTENT_SOURCE_LOCAL) {
            mMenu.findItem(Def.MENU_ITEM_UPLOAD).setVisible(visible);
            mMenu.findItem(Def.MENU_ITEM_LOCAL_SHARE).setVisible(visible);
            mMenu.findItem(Def.MENU_ITEM_SHARE_MENU).setVisible(false);
            mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_MENU).setVisible(false);
            mMenu.findItem(Def.MENU_ITEM_ADD_TO_ZIP).setVisible(false);
        } else {
            mMenu.findItem(Def.MENU_ITEM_UPLOAD).setVisible(false);
            mMenu.findItem(Def.MENU_ITEM_LOCAL_SHARE).setVisible(false);
            mMenu.findItem(Def.MENU_ITEM_SHARE_MENU).setVisible(visible);
            mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_MENU).setVisible(visible);
            
            // Inside a ZIP the add-to-zip action is withheld, but the as-ZIP share and download
            // entries follow visible.
            if(mActivity.isInZIP()) {
                mMenu.findItem(Def.MENU_ITEM_ADD_TO_ZIP).setVisible(false);
                mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_AS_ZIP).setVisible(visible);
                mMenu.findItem(Def.MENU_ITEM_SHARE_AS_ZIP).setVisible(visible);
            } else if (mActivity.isIotStorage()) {
                mMenu.findItem(Def.MENU_ITEM_ADD_TO_ZIP).setVisible(false);
                mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_AS_ZIP).setVisible(false);
                mMenu.findItem(Def.MENU_ITEM_SHARE_AS_ZIP).setVisible(false);
                mMenu.findItem(Def.MENU_ITEM_SHARE_PDF).setVisible(false);
                mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_PDF).setVisible(false);
            } else {
            	// Add-to-zip is offered to a paid account only, as onAddToZipPressed refuses an
            	// unpaid one.
            	if (isPremiumPurchased()) {
            		mMenu.findItem(13).setVisible(visible);
            	} else {
            		mMenu.findItem(13).setVisible(false);
            	}
                // Outside a ZIP and off IoT storage, the as-ZIP variants stay hidden.
                mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_AS_ZIP).setVisible(false);
                mMenu.findItem(Def.MENU_ITEM_SHARE_AS_ZIP).setVisible(false);
            }
        }
    }
    
    /**
     * Pairs the enabled state with a normal or dimmed icon and leaves visibility as it is.
     */
    public void setMenuItemAddToZipEnable(boolean enable) {
        if(enable) {
        	mMenu.findItem(Def.MENU_ITEM_ADD_TO_ZIP).setIcon(R.drawable.ic_add_to_zip_n).setEnabled(true);
        } else {
        	mMenu.findItem(Def.MENU_ITEM_ADD_TO_ZIP).setIcon(R.drawable.ic_add_to_zip_d).setEnabled(false);
        }
    }
    
    /**
     * isLocal selects the local share item, otherwise the share submenu. Either way the item
     * is made visible.
     */
    private void setMenuItemShareEnable(boolean isLocal, boolean enable) {
        int item = Def.MENU_ITEM_SHARE_MENU;
        
        if(isLocal) {
            item = Def.MENU_ITEM_LOCAL_SHARE;
        }
        
        // A disabled item is still forced visible and is shown with the dimmed icon instead.
        if(enable) {
            mMenu.findItem(item).setIcon(R.drawable.ic_share_n).setVisible(true).setEnabled(true);
        } else {
            mMenu.findItem(item).setIcon(R.drawable.ic_share_d).setVisible(true).setEnabled(false);
        }
    }
    
    /**
     * Follows the share helper: it always makes the download submenu visible and swaps to the
     * dimmed icon when disabled.
     */
    private void setMenuItemDownloadEnable(boolean enable) {
        if(enable) {
            mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_MENU).setIcon(R.drawable.ic_download_n).setVisible(true).setEnabled(true);
        } else {
            mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_MENU).setIcon(R.drawable.ic_download_d).setVisible(true).setEnabled(false);
        }
    }
    
    /**
     * Same pattern for the local upload action.
     */
    private void setMenuItemUploadEnable(boolean enable) {
        if(enable) {
            mMenu.findItem(Def.MENU_ITEM_UPLOAD).setIcon(R.drawable.ic_upload_n).setVisible(true).setEnabled(true);
        } else {
            mMenu.findItem(Def.MENU_ITEM_UPLOAD).setIcon(R.drawable.ic_upload_d).setVisible(true).setEnabled(false);
        }
    }
    
    /**
     * The helpers it calls make the share, download and upload items visible as well as enabled or
     * disabled, so calling it also shows them. Inside a ZIP add-to-zip is disabled whatever enable
     * says, and the docs source leaves the menu untouched.
     */
    public void setMultiSelectButtonsEnable(boolean enable) {
        if(mActivity.getContentSource() == Def.CONTENT_SOURCE_DOCS) {
            return;
        } else if(mActivity.getContentSource() == Def.CONTENT_SOURCE_LOCAL) {
            mMenu.findItem(Def.MENU_ITEM_UPLOAD).setEnabled(enable);
            setMenuItemShareEnable(true, enable);
            setMenuItemUploadEnable(enable);
        } else {
            setMenuItemShareEnable(false, enable);
            setMenuItemDownloadEnable(enable);
            
            if(!mActivity.isInZIP()) {
                setMenuItemAddToZipEnable(enable);
            } else {
                setMenuItemAddToZipEnable(false);
            }
        }
    }
    
    /**
     * Applies the stored visibility flags and always hides the multi-select actions local share,
     * share, download, add to zip and upload. It needs createActionMenu to have run.
     */
    public void updateMenu() {
        mMenu.findItem(Def.MENU_ITEM_LIST_VIEW).setVisible(mListVisible);
        mMenu.findItem(Def.MENU_ITEM_GRID_VIEW).setVisible(mGridVisible);
        mMenu.findItem(Def.MENU_ITEM_MAKE_DIR).setVisible(mMakeDirVisible);
        mMenu.findItem(Def.MENU_ITEM_SORT).setVisible(mSortVisible);
        mMenu.findItem(Def.MENU_ITEM_SEARCH).setVisible(mSearchVisible);
        mMenu.findItem(Def.MENU_ITEM_UPLOAD_SAF).setVisible(mUploadSAFVisible);
        // Here the progress item itself is shown or hidden, while setLoadingVisibility goes
        // through Sys.showProgressbar on its inner view.
        mMenu.findItem(Def.MENU_ITEM_PROGRESS).setVisible(mLoadingVisible);
        mMenu.findItem(Def.MENU_ITEM_REFRESH).setVisible(!mLoadingVisible);
        mMenu.findItem(Def.MENU_ITEM_LOCAL_SHARE).setVisible(false);
        mMenu.findItem(Def.MENU_ITEM_SHARE_MENU).setVisible(false);
        mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_MENU).setVisible(false);
        mMenu.findItem(Def.MENU_ITEM_ADD_TO_ZIP).setVisible(false);
        mMenu.findItem(Def.MENU_ITEM_UPLOAD).setVisible(false);
    }
    
    /**
     * For a count of 3 the title becomes the upload_queue text followed by " (3)". A count of zero
     * or less gives the plain text. Returns false when there is no menu or no upload queue item.
     */
    public boolean updateCount(int count) {
        if (mMenu != null) {
            String uploadqueue = mActivity.getResources().getString(R.string.upload_queue);
            MenuItem item = mMenu.findItem(Def.MENU_ITEM_UPLOAD_QUEUE);
            if(count > 0) {
                uploadqueue = uploadqueue + " (" + count + ")";
            }
            if (item != null) {
                item.setTitle(uploadqueue);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * Needs showSearchBar to have found the input field first; until then mSearchInputBar is null.
     */
    public void setSearchInputBarText(String txt) {
        mSearchInputBar.setText(txt);
    }
    
    public String getSearchInputBarText() {
        return mSearchInputBar.getText().toString();
    }
    
    /**
     * setDrawerEnable(false) locks the drawer and clears home and up, so both are switched back on
     * afterwards. The up arrow is then available while the drawer stays locked closed with its
     * indicator off.
     */
    private void showSearchResultView() {
        mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.action_bar_background)));
        setDrawerEnable(false);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * The flag is set before showSearchResultView so that setDrawerEnable sees it. For the keyword
     * "report", the title becomes the search text followed by ": report". updateMenu then hides
     * the multi-select actions.
     */
    public void enterSearchResult(String keyword) {
    	mIsSearchResult = true;
    	showSearchResultView();
    	mActionBar.setTitle(mActivity.getResources().getString(R.string.search) + ": " + keyword);
    	updateMenu();
    }
    
    /**
     * Clears the flag before setDrawerEnable(true), so the drawer can unlock again unless the
     * search bar is still open. On tablets outside search mode, the normal view is restored first.
     */
    public void leaveSearchResult() {
    	mIsSearchResult = false;
    	mActionBar.setTitle(R.string.app_name);
        if(Sys.isTablet(mActivity) && !mIsSearchMode) {
            showNormalView();
            mActionBar.setHomeButtonEnabled(false);
        }
        setDrawerEnable(true);
    }
    
    public boolean isSearchResult() {
    	return mIsSearchResult;
    }
    
    /**
     * A second call while the bar is open is ignored. Search mode is marked before
     * setSearchBtnVisible and updateMenu, so the search icon is hidden, and setDrawerEnable(false)
     * locks the drawer.
     */
    public void showSearchBar(String dirName) {
        if(mActionBar != null && mActivity != null && !isSearchMode()) {
            mIsSearchMode = true;
            setSearchBtnVisible(false);
            updateMenu();
            setDrawerEnable(false);
            mActionBar.setHomeButtonEnabled(true);
            // The title flag is cleared first. The one-argument call then replaces the remaining
            // options so the custom view, home, logo and up arrow show.
            mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME
                            |ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_HOME_AS_UP);
            
            // A fresh search area is inflated on each call. Once it is set as the custom view, its
            // children belong to the activity's view hierarchy, which lets findViewById on the
            // activity reach them.
            View searchView = mActivity.getLayoutInflater().inflate(R.layout.action_search_area, null);
            mActionBar.setCustomView(searchView);
            mSearchInputBar = (KbHandleEditText)mActivity.findViewById(R.id.action_button_search_text);
            // The hint is the search text plus a space and dirName; for example, dirName "Photos"
            // gives the search string followed by " Photos".
            mSearchInputBar.setHint(mActivity.getResources().getString(R.string.search) + " " + dirName);
            mVoiceSearchBtn = (ImageView)mActivity.findViewById(R.id.action_button_voice_search);
            mSearchCloseBtn = (ImageView)mActivity.findViewById(R.id.action_button_search_close);
            
            // Listeners and the keyboard are set up only when all three views were found.
            if(mSearchInputBar != null && mVoiceSearchBtn != null && mSearchCloseBtn != null) {
                setSearchInputBar();
                // Starts empty with no compound drawables, which matches the watcher's empty-text
                // state.
                mSearchInputBar.setText("");
                mSearchInputBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mSearchInputBar.showSoftKeyBoard();
            }
        }
    }
    
    /**
     * Ignored unless the search bar is open. The flag is cleared before setSearchBtnVisible(true),
     * which would otherwise force the value to false; inside a ZIP it stays false. showNormalView
     * then calls setDrawerEnable(true), which can unlock the drawer now that search mode is off,
     * unless a search result is still listed.
     */
    public void hideSearchBar() {
        if(mActionBar != null && mActivity != null && mIsSearchMode) {
            // On tablets the display options are reset and the home button disabled before the
            // normal view is applied.
            if(Sys.isTablet(mActivity)) {
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
                mActionBar.setHomeButtonEnabled(false);
            }
            if(mSearchInputBar != null) {
                mSearchInputBar.hideSoftKeyBoard();
            }
            mIsSearchMode = false;
            setSearchBtnVisible(true);
            updateMenu();
            showNormalView();
        }
    }
    
    /**
     * Does nothing before showSearchBar has found the input field.
     */
    public void hideSoftKeyBoard() {
        if(mSearchInputBar != null) {
            mSearchInputBar.hideSoftKeyBoard();
        }
    }
    
    /**
     * Wires the stored key and voice listeners, so they must be set through their setters before
     * showSearchBar for them to apply. The voice button starts visible to match the empty text.
     */
    private void setSearchInputBar() {
        mSearchInputBar.addTextChangedListener(mSearchTextWatcher);
        mSearchInputBar.setOnKeyListener(mSearchInputBarKeyListener);
        mVoiceSearchBtn.setVisibility(View.VISIBLE);
        mVoiceSearchBtn.setOnClickListener(mVoiceSearchBtnOnClickListener);
        
        // Clearing the text lets the watcher bring back the voice button and hide this one, and
        // the keyboard is reopened for new input.
        mSearchCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchInputBar.setText("");
                mSearchInputBar.showSoftKeyBoard();
            }
        });
    }
}
