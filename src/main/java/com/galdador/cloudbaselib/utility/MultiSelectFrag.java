/*
 * Runs a multi-select mode over a list of ImageDLItem rows for a fragment whose views sit in the
 * host activity's layout. The abstract fragment owns the listeners for row taps, cancel, the title
 * and the menu buttons and popups. Its inner controller holds the shared state: the list and list
 * view, the selected count, the positions of null rows chosen by select-all, the menu buttons with
 * their enable flags, and a pending storage change shown against the disk's free space.
 * setRequiredInfo must run before the mode is entered, because entering swaps the list view's item
 * click listener and leaving restores the one passed there. Each selection change updates the
 * count and the title, may leave the mode, then asks the subclass which menu buttons to enable.
 */
package com.galdador.cloudbaselib.utility;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Subclasses choose the enabled buttons in updateFunctionBarItem, fill the "more" popup in
 * updateMultiSelectMenuItem and handle chosen actions in onMenuItemClick.
 */
public abstract class MultiSelectFrag extends Fragment {
    
    /**
     * Created in onCreate, so no mode method may run before the fragment is created. It is an
     * inner instance and calls back into this fragment's listeners and helpers.
     */
    protected MultiSelectController mController;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller keeps this activity and looks up every menu, title, cancel and
        // function-area view through it, so those views must be in the activity's layout.
        mController = new MultiSelectController(getActivity());
    }
    
    /**
     * Leaves automatically only when the mode was entered by a long press and nothing is left
     * selected. A mode entered another way stays open at a count of zero until cancel is pressed.
     */
    private void checkLeaveMultiSelectMode() {
        if (mController.getIsEnterMultiSelectFromLongPress() && mController.getSelectedCount() == 0) {
            leaveMultiSelectMode();
        }
    }

    /**
     * Default select type; subclasses override it to report their own SELECT_TYPE_ value.
     */
    protected int getSelectType() {
        return MultiSelectController.SELECT_TYPE_NONE;
    }
    
    protected void enterMultiSelectMode(boolean enterFromLongPress) {
        // The flag is set first, so anything reading getIsMultiSelectMode during the steps below
        // already sees the mode as on.
        mController.setIsMultiSelectMode(true, enterFromLongPress);
        // This looks up the menu buttons and must come before the visibility call below and before
        // any updateFunctionBar, which dereference them. Buttons start enabled only for a
        // long-press entry and are otherwise disabled until the subclass enables them.
        mController.setOptionMenuView(enterFromLongPress);
        mController.setOptionMenuSelectVisibility(enterFromLongPress);
        // The count is cleared and then every selectable row is unchecked, so leftover checks from
        // an earlier session never carry over.
        mController.resetSelectedCount();
        mController.setAllItemCheck(false);
        // This also captures the title TextView; it has to run before updateActionBarTitle, which
        // does nothing while that view is unknown.
        mController.showMultiSelectView();
        mController.getFuncAreaView().setVisibility(View.VISIBLE);
        // Row taps now toggle selection instead of doing the list's usual action;
        // leaveMultiSelectMode puts the original listener back.
        mController.getCurrentListView().setOnItemClickListener(mMultiselectListItemClick);
        mController.updateActionBarTitle();
    }

    /**
     * Item check flags and the count are left as they are; the next enterMultiSelectMode clears
     * them.
     */
    protected void leaveMultiSelectMode() {
        mController.setIsMultiSelectMode(false, false);
        mController.getFuncAreaView().setVisibility(View.GONE);
        mController.restoreOriginalOnClickListener();
        mController.releaseOptionMenuView();
    }
    
    protected void updateFunctionBar() {
        // All four enable flags are cleared first, so only the buttons the subclass turns on again
        // in updateFunctionBarItem end up enabled when setOptionMenuVisibility applies them.
        mController.resetFlag();
        updateFunctionBarItem();
        mController.setOptionMenuVisibility();
    }

    protected abstract void updateFunctionBarItem();
    
    protected AdapterView.OnItemClickListener mMultiselectListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            
            // The position is used directly as an index into the controller's list, so adapter
            // positions must match list indices.
            ImageDLItem item = mController.getCurrentList().get(position);
            //we used a empty item to fake get more item , so when this item as checked
            //we not need to handle this case
            if (item == null || item.id == Long.MIN_VALUE) {
                // Null rows cannot be toggled by a tap either; they become selected only through
                // select-all.
                return;
            }
            // The flipped checked flag is read right after this; the count is changed before the
            // checkbox image, so it changes even when the row has no checkbox view.
            item.changeCheckStatus();
            ImageView checkBox = (ImageView) view.findViewById(mController.getCheckBoxRes());
            mController.updateCheckBoxAndSelectCount(checkBox, item.checked);
            mController.updateActionBarTitle();
            // The title shows the new count before the mode may close; unchecking the last item
            // after a long-press entry leaves the mode here.
            checkLeaveMultiSelectMode();
            updateFunctionBar();
            // Redraws every visible row so their checkboxes match the item flags.
            if (mController.getCurrentListView() != null)
                mController.getCurrentListView().invalidateViews();
        }
        
    };
    
    protected View.OnClickListener mMultiselectCancelBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            leaveMultiSelectMode();
        }
    };
    
    protected abstract void onMenuItemClick(View v, int itemId, int value);

    /**
     * Every menu button shares this listener and tells itself apart by the Integer tag set in
     * setOptionMenuView.
     */
    protected View.OnClickListener mMultiselectMenuItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int itemId = (Integer) view.getTag();
            // For "more", the list of text resources is emptied, refilled by the subclass through
            // addOptionItem, then shown as a popup. Delete first asks for confirmation in a popup.
            // Any other tag goes straight to the subclass with a position of 0.
            if (itemId == MultiSelectController.MENU_MORE) {
                mController.resetResList();
                updateMultiSelectMenuItem();
                mController.showOptionItems(view);
            } else if (itemId == MultiSelectController.MENU_DELETE) {
                mController.showDeletePopupMenu(view);
            } else {
                onMenuItemClick(view, itemId, 0);
            }
        }
        
    };
    
    protected abstract void updateMultiSelectMenuItem();
    
    /**
     * Opens a one-item popup whose id is the string resource of its label. It offers "deselect
     * all" when every selectable row is chosen and "select all" otherwise.
     */
    protected View.OnClickListener mMultiSelectTitleClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            int txtResource = mController.isSelectAll()?
                    R.string.deselect_all : R.string.select_all;
            
            QuickActionItem item = new QuickActionItem();
            item.setId(txtResource);
            item.setTitle(getActivity().getString(txtResource));
            item.setTextSize(18);
            item.setOnClickListener(mMultiSelectTitleItemClick);
            mController.showTitleOptionItem(view, item);
                   
        }
    };
    
    protected QuickActionPopupWindow.OnQuickItemClickListener mMultiSelectTitleItemClick
        = new QuickActionPopupWindow.OnQuickItemClickListener() {

        @Override
        public void onClick(View view, int itemId, int position) {
            mController.dismissTitleOptionItem();
            // Only the select-all label selects; the deselect label clears everything, and after a
            // long-press entry the check below then leaves the mode.
            mController.setAllItemCheck(itemId == R.string.select_all);
            mController.updateActionBarTitle();
            checkLeaveMultiSelectMode();
            updateFunctionBar();
            if (mController.getCurrentListView() != null)
                mController.getCurrentListView().invalidateViews();
        }
    };
    
    /**
     * Handles both the delete confirmation and the "more" popup. The item id passed on is the
     * string resource of the chosen label, not a MENU_ constant, together with its position in the
     * popup.
     */
    protected QuickActionPopupWindow.OnQuickItemClickListener mSubMenuItemClick
        = new QuickActionPopupWindow.OnQuickItemClickListener() {

        @Override
        public void onClick(View view, int itemId, int position) {
            mController.dismissOptionItem();
            onMenuItemClick(view, itemId, position);
        }
    };

    /**
     * One instance per fragment; it is not thread-aware and is meant to be used from UI callbacks.
     */
    public class MultiSelectController {
        private static final String TAG = "MultiSelectController";

        /** Select Type */
        public static final int SELECT_TYPE_NONE = 0;
        public static final int SELECT_TYPE_CLOUD = 1;
        public static final int SELECT_TYPE_CLOUD_PHOTO = 2;
        public static final int SELECT_TYPE_CLOUD_VIDEO = 3;
        public static final int SELECT_TYPE_LOCAL = 4;
        public static final int SELECT_TYPE_LOCAL_PHOTO = 5;
        public static final int SELECT_TYPE_LOCAL_VIDEO = 6;
        public static final int SELECT_TYPE_DLNA = 7;
        public static final int SELECT_TYPE_PLAYLIST_WITH_RECENTLY = 8;
        public static final int SELECT_TYPE_PLAYLIST_ONLY_RECENTLY = 9;
        public static final int SELECT_TYPE_PLAYLIST = 16;
        public static final int SELECT_TYPE_PIC_STREAM = 17;
        public static final int SELECT_TYPE_UPLOAD = 18;
        public static final int SELECT_TYPE_ALL = 19;

        /** Menu Item*/
        public static final int MENU_PLAY = 19;
        public static final int MENU_SHARE = 21;
        public static final int MENU_DELETE = 20;
        public static final int MENU_MORE = 22;
        public static final int MENU_NONE = 23;

        private long mDiskTotalSize = 0;
        private long mDiskUsedSize = 0;
        private long mChangesSize = 0;
        private int mSelectedCount = 0;
        /**
         * Images used for a checked or unchecked row when mSwitchCheckBoxRes is true;
         * setCheckBoxImgRes replaces them.
         */
        private int mUncheckedRes = R.drawable.btn_check_off;
        private int mCheckedRes = R.drawable.btn_check_on;

        /**
         * A view id looked up inside each tapped row to find its checkbox image.
         */
        private int mCheckBoxResId = 0;
        /**
         * A string resource used as a MessageFormat pattern for the title, with the selected count
         * as argument {0}.
         */
        private int mTxtResId = 0;
        
        private View mFuncAreaView;
        private TextView mTxtSpinnerTitle;
        private TextView mTextPinSize;
        private ProgressBar mProgressBarPinSize;
        private AbsListView mCurrentListView;
        private ArrayList<? extends ImageDLItem> mCurrentList;
        /**
         * Number of non-null placeholder rows (id Long.MIN_VALUE) in mCurrentList, kept out of the
         * select-all total.
         */
        private int mFakeItemCount = 0;
        private AdapterView.OnItemClickListener mOriginalClickListener;

        private ImageView mMenuItemPlay;
        private ImageView mMenuItemDelete;
        private ImageView mMenuItemShare;
        private ImageView mMenuItemMore;
        private ImageView mMenuItemUnknown;
        /**
         * Text resource ids for the next option popup; stays null until resetResList first runs.
         */
        private ArrayList<Integer> mResList;
        private Activity mActivity;
        private StateListDrawable mStateListDrawable;
        private boolean mIsMultiSelectMode = false;
        private boolean mFromLongPress = false;
        private boolean mMenuPlay = false;
        private boolean mMenuShare = false;
        private boolean mMenuDelete = false;
        private boolean mMenuMore = false;
        private QuickActionPopupWindow mSubMenuPopupWindow;
        private QuickActionPopupWindow mTitlePopupWindow;				

        /**
         * Positions of null rows counted as selected. Only setAllItemCheck(true) fills it, and the
         * count includes its size.
         */
        private ArrayList<Integer> mSelectdNullPos = new ArrayList<Integer>();

        /**
         * True swaps the checkbox image between two resources; false shows or hides the checkbox
         * view instead.
         */
        private boolean mSwitchCheckBoxRes = true;
        private int mDeleteStringResource;

        public MultiSelectController(Activity context) {
            mActivity = context;
            // The delete confirmation label defaults to this resource until
            // setDeleteStringResource changes it.
            mDeleteStringResource = R.string.confirm_delete;
        }

        /**
         * Expects four drawables in the order pressed, focused, enabled, disabled. A
         * StateListDrawable uses the first state set that matches, so a pressed enabled button
         * shows list[0] even though it also matches the enabled entry.
         */
        private StateListDrawable getSelector(int[] list) {

            mStateListDrawable = new StateListDrawable();
            mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                    mActivity.getResources().getDrawable(list[0]));
            mStateListDrawable.addState(new int[]{android.R.attr.state_focused},
                    mActivity.getResources().getDrawable(list[1]));
            mStateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                    mActivity.getResources().getDrawable(list[2]));
            mStateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                    mActivity.getResources().getDrawable(list[3]));
            return mStateListDrawable;
        }
        
        private void setActionBarTitle(TextView txt) {
            mTxtSpinnerTitle = txt;
        }
        
        /**
         * Each of the five buttons gets its tag, a fresh selector drawable and the shared click
         * listener. All but the unknown button take the given enabled state.
         */
        public void setOptionMenuView(boolean enable) {
            
            mMenuItemPlay = (ImageView) mActivity.findViewById(R.id.img_menu_play);
            mMenuItemPlay.setTag(MenuTypes.OPTION_PLAY);
            mMenuItemPlay.setImageDrawable(getSelector(getSelectorRes(MenuTypes.OPTION_PLAY)));
            mMenuItemPlay.setOnClickListener(mMultiselectMenuItemClick);
            mMenuItemPlay.setEnabled(enable);

            mMenuItemShare = (ImageView) mActivity.findViewById(R.id.img_menu_share);
            mMenuItemShare.setTag(MenuTypes.OPTION_SHARE);
            mMenuItemShare.setImageDrawable(getSelector(getSelectorRes(MenuTypes.OPTION_SHARE)));
            mMenuItemShare.setOnClickListener(mMultiselectMenuItemClick);
            mMenuItemShare.setEnabled(enable);

            mMenuItemDelete = (ImageView) mActivity.findViewById(R.id.img_menu_delete);
            mMenuItemDelete.setTag(MenuTypes.OPTION_DELETE);
            mMenuItemDelete.setImageDrawable(getSelector(getSelectorRes(MenuTypes.OPTION_DELETE)));
            mMenuItemDelete.setOnClickListener(mMultiselectMenuItemClick);
            mMenuItemDelete.setEnabled(enable);

            mMenuItemMore = (ImageView) mActivity.findViewById(R.id.img_menu_more);
            mMenuItemMore.setTag(MenuTypes.OPTION_MORE);
            mMenuItemMore.setImageDrawable(getSelector(getSelectorRes(MenuTypes.OPTION_MORE)));
            mMenuItemMore.setOnClickListener(mMultiselectMenuItemClick);
            mMenuItemMore.setEnabled(enable);

            mMenuItemUnknown = (ImageView) mActivity.findViewById(R.id.img_menu_unknown);
            mMenuItemUnknown.setTag(MenuTypes.OPTION_NONE);
            mMenuItemUnknown.setImageDrawable(getSelector(getSelectorRes(MenuTypes.OPTION_NONE)));
            mMenuItemUnknown.setOnClickListener(mMultiselectMenuItemClick);
        }

        /**
         * Looks the buttons up again and removes their listeners, leaving their images, tags and
         * visibility as they were.
         */
        public void releaseOptionMenuView() {
            mMenuItemPlay = (ImageView) mActivity.findViewById(R.id.img_menu_play);
            mMenuItemPlay.setOnClickListener(null);
            mMenuItemShare = (ImageView) mActivity.findViewById(R.id.img_menu_share);
            mMenuItemShare.setOnClickListener(null);
            mMenuItemDelete = (ImageView) mActivity.findViewById(R.id.img_menu_delete);
            mMenuItemDelete.setOnClickListener(null);
            mMenuItemMore = (ImageView) mActivity.findViewById(R.id.img_menu_more);
            mMenuItemMore.setOnClickListener(null);
            mMenuItemUnknown = (ImageView) mActivity.findViewById(R.id.img_menu_unknown);
            mMenuItemUnknown.setOnClickListener(null);

        }

        /**
         * Wires the cancel button to leave the mode and the title area to the select-all popup,
         * then keeps the title TextView for updateActionBarTitle.
         */
        public void showMultiSelectView() {
            View view = mActivity.findViewById(R.id.btn_cancel);
            view.setOnClickListener(mMultiselectCancelBtnOnClick);
            view = mActivity.findViewById(R.id.layout_spinner);
            view.setOnClickListener(mMultiSelectTitleClick);
            TextView txtView = (TextView)mActivity.findViewById(R.id.spinner_title);
            mController.setActionBarTitle(txtView);
        }

        /**
         * Aliases of the MENU_ values; being compile-time constants, they can serve as switch
         * labels in getSelectorRes.
         */
        private class MenuTypes {
            public static final int OPTION_PLAY = MENU_PLAY;
            public static final int OPTION_SHARE = MENU_SHARE;
            public static final int OPTION_DELETE = MENU_DELETE;
            public static final int OPTION_MORE = MENU_MORE;
            public static final int OPTION_NONE = MENU_NONE;

        }

        /**
         * Each array follows getSelector's order of pressed, focused, enabled, disabled. Play and
         * delete reuse the pressed image for focus. Any other type gets null, so only these five
         * are passed in.
         */
        private int[] getSelectorRes(int type) {
            int[] res = null;
            switch (type) {
                case MenuTypes.OPTION_PLAY :
                    res = new int[]{
                        R.drawable.btn_play_p,
                        R.drawable.btn_play_p,
                        R.drawable.btn_play_n, 
                        R.drawable.btn_play_d    
                    };
                    break;
                case MenuTypes.OPTION_DELETE :
                    res = new int[]{
                        R.drawable.btn_del_p,
                        R.drawable.btn_del_p,
                        R.drawable.btn_del_n, 
                        R.drawable.btn_del_d    
                    };
                    break;
                case MenuTypes.OPTION_SHARE :
                    res = new int[]{
                        R.drawable.btn_share_p,
                        R.drawable.btn_share_f,
                        R.drawable.btn_share_n, 
                        R.drawable.btn_share_d    
                    };
                    break;
                case MenuTypes.OPTION_MORE :
                    res = new int[]{
                        R.drawable.btn_more_p,
                        R.drawable.btn_more_f,
                        R.drawable.btn_more_n, 
                        R.drawable.btn_more_d    
                    };
                    break;
                case MenuTypes.OPTION_NONE:
                    res = new int[]{
                        R.drawable.btn_cancel,
                        R.drawable.btn_cancel,
                        R.drawable.btn_cancel,
                        R.drawable.btn_cancel   
                    };
                    break;
            }

            return res;
        }

        /**
         * Counts non-null rows with id Long.MIN_VALUE; a null list gives 0. For example, [A, null,
         * fake] gives 1.
         */
        private void calculateFakeCount() {
            mFakeItemCount = 0;

            if (mCurrentList != null) {
                for (ImageDLItem listItem : mCurrentList) {
                    if (listItem == null) {
	                    continue;
	                }

                    if (listItem.id == Long.MIN_VALUE) {
                        ++mFakeItemCount;
                    }
                }
            }
        }
        
        public boolean isSelectAll() {
            // Fake "get more" rows (id Long.MIN_VALUE) are not selectable, so they are taken out
            // of the total. Null rows stay in the total, because select-all counts them through
            // mSelectdNullPos. For example, 10 rows with 1 fake row are all selected at a count of
            // 9. mFakeItemCount is computed in setRequiredInfo and setCurrentList, and this throws
            // if no list was set.
            return mSelectedCount == (mCurrentList.size() - mFakeItemCount);
        }
        
        /**
         * Rebuilds the count from scratch as the selected null rows plus every non-null checked
         * item. For example, two null positions and three checked items give 5. The title, the
         * auto-leave check and the function bar then refresh.
         */
        public void updateSelectedCount() {
            
            mSelectedCount = mSelectdNullPos.size();
            
            if (mCurrentList != null) {
                int listSize = mCurrentList.size();
                for (int i = 0; i < listSize; i++) {
                    ImageDLItem item = mCurrentList.get(i);
                    if (item == null) {
                        continue;
                    }
                    
                    if (item.checked) {
                        mSelectedCount++;
                    }
                }
            }

            updateActionBarTitle();
            checkLeaveMultiSelectMode();
            updateFunctionBar();
        }

        /**
         * Must run before enterMultiSelectMode. funAreaId is found in the activity, checkboxId is
         * found in each row, and txtActionBarId is the title pattern. The listener is the one
         * restored on leaving. Selection is not reset here, unlike setCurrentList.
         */
        public void setRequiredInfo(int funAreaId, int checkboxId, int txtActionBarId ,ArrayList<? extends ImageDLItem> list, AbsListView listView, AdapterView.OnItemClickListener listener) {
            mFuncAreaView = mActivity.findViewById(funAreaId);
            mCheckBoxResId = checkboxId;
            mTxtResId = txtActionBarId;
            mCurrentList = list;
            mCurrentListView = listView;
            mOriginalClickListener = listener;
            calculateFakeCount();
            
        }

        /**
         * A replaced list starts with nothing selected: placeholder rows are recounted, then every
         * row is unchecked and the count goes to 0.
         */
        public void setCurrentList(ArrayList<? extends ImageDLItem> list) {
            mCurrentList = list;
            calculateFakeCount();
            setAllItemCheck(false);
        }

        public View getFuncAreaView() {
            return mFuncAreaView;
        }
        
        public int getCheckBoxRes() {
        	return mCheckBoxResId;
        }
        
        public int getTxtRes() {
            return mTxtResId;
        }
        
        public int getDeleteStringResource() {
            return mDeleteStringResource;
        }

        public void setDeleteStringResource(int str) {
            mDeleteStringResource = str;
        }
        
        public ArrayList<? extends ImageDLItem> getCurrentList() {
            return mCurrentList;
        }
        
        public AbsListView getCurrentListView() {
            return mCurrentListView;
        }
        
        /**
         * Needs the list view from setRequiredInfo; it puts back the listener given there.
         */
        public void restoreOriginalOnClickListener() {
        	mCurrentListView.setOnItemClickListener(mOriginalClickListener);
        }
        
        
        public void resetResList() {
            if (mResList == null) {
                mResList = new ArrayList<Integer>();
            } else {
                mResList.clear();
            }
        }

        /**
         * resetResList must run first, because mResList starts as null.
         */
        public void addOptionItem(int txt) {
            mResList.add(txt);
        }

        /**
         * The confirmation popup holds two entries, the delete label and cancel. Choosing either
         * reaches onMenuItemClick with that string resource as its id.
         */
        public void showDeletePopupMenu(View view) {
            resetResList();
            addOptionItem(mDeleteStringResource);
            addOptionItem(R.string.control_cancel);
            showOptionItems(view);
        }
        
        /**
         * A new popup is built on each call, one item per text resource, each with its resource as
         * id. It is shown only when there is at least one entry.
         */
        public void showOptionItems(View view) {
            mSubMenuPopupWindow = new QuickActionPopupWindow(view);
            mSubMenuPopupWindow.changeToOptionMenuType();
            for (Integer res : mResList) {
                QuickActionItem item = new QuickActionItem();
                CharSequence txtRes = mActivity.getText(res);
                item.setTitle(txtRes.toString());
                item.setTextSize(18);
                item.setId(res);
                item.setOnClickListener(mSubMenuItemClick);
                mSubMenuPopupWindow.addActionItem(item);
            }

            if (mResList.size() > 0) {
                mSubMenuPopupWindow.show();
            }
        }
        
        /**
         * The null check covers a dismiss before any popup was shown.
         */
        public void dismissOptionItem() {
            if (mSubMenuPopupWindow != null) {
                mSubMenuPopupWindow.dismiss();
            }
        }
        
        public void showTitleOptionItem(View view, QuickActionItem item) {
            mTitlePopupWindow = new QuickActionPopupWindow(view);
            mTitlePopupWindow.addActionItem(item);
            mTitlePopupWindow.show();
        }
        
        public void dismissTitleOptionItem() {
            if (mTitlePopupWindow != null) {
                mTitlePopupWindow.dismiss();
            }
        }

        public boolean isSelectedNullItem(int position) {
            return mSelectdNullPos.contains(position);
        }

        /**
         * Takes an Integer, so ArrayList.remove(Object) removes the matching position value rather
         * than the entry at that index; it returns false when the position is not there.
         */
        public boolean removeSelectedNullItem(Integer pos) {
            return mSelectdNullPos.remove(pos);
        }

        public boolean hasNullSelectedNullItem() {
            return mSelectdNullPos.size() > 0;
        }

        /**
         * Returns a new list, so changing it leaves the controller's positions as they are.
         */
        public ArrayList<Integer> getSelectedNullPos() {
            ArrayList<Integer> selectedNullItem = new ArrayList<Integer>();
            selectedNullItem.addAll(mSelectdNullPos);
            return selectedNullItem;
        }
        
        /**
         * Placeholder rows are skipped and keep their flag. Null rows count only when selecting,
         * by position. For example, [A, null, fake, B] with true checks A and B and stores
         * position 1, giving a count of 3; isSelectAll then compares 3 with 4 - 1 and returns
         * true. The list must already be set.
         */
        public void setAllItemCheck(boolean useSelectAll) {

            int selectCount = 0;
            int index = 0;

            mSelectdNullPos.clear();

            ArrayList<? extends ImageDLItem> list = getCurrentList();
            
            for (ImageDLItem item : list) {
                if (item == null) {
                    if (useSelectAll) {
                        selectCount++;
                        mSelectdNullPos.add(index);
                    }

                    index++;
                    continue;
                }
                
                if (item.id == Long.MIN_VALUE) {
                    index++;
                    continue;
                }
                
                item.checked = useSelectAll;
                selectCount++;
                index++;
            }
            if (useSelectAll == true) {
                setSelectedCount(selectCount);
            } else {
                resetSelectedCount();
            }
        }

        /**
         * Clears the four enable flags ahead of the subclass's showMenu calls; nothing reaches the
         * buttons until setOptionMenuVisibility.
         */
        public void resetFlag() {
            mMenuPlay = false;
            mMenuShare = false;
            mMenuDelete = false;
            mMenuMore = false;
        }

        public void showMenuPlay() {
            mMenuPlay = true;
        }

        public void showMenuShare() {
            mMenuShare = true;
        }

        public void showMenuDelete() {
            mMenuDelete = true;
        }

        public void showMenuMore() {
            mMenuMore = true;
        }

        /**
         * Needs the buttons found by setOptionMenuView. The unknown button is not touched here.
         */
        public void setOptionMenuVisibility() {

            mMenuItemPlay.setEnabled(mMenuPlay);
            mMenuItemShare.setEnabled(mMenuShare);
            mMenuItemDelete.setEnabled(mMenuDelete);
            mMenuItemMore.setEnabled(mMenuMore);
        }
        
        public void setOptionMenuSelectVisibility(boolean fromLongPress) {
            // Share is shown only when the Sys check on the application info returns non-zero. The
            // unknown button is always hidden in this mode.
            boolean hasShare = Sys.getAcerCloudAppType(getActivity().getApplicationInfo()) != 0;

            mMenuItemPlay.setVisibility(View.VISIBLE);
            mMenuItemShare.setVisibility(hasShare ? View.VISIBLE : View.GONE);
            mMenuItemDelete.setVisibility(View.VISIBLE);
            mMenuItemMore.setVisibility(View.VISIBLE);
            mMenuItemUnknown.setVisibility(View.GONE);
        }

        public void setIsMultiSelectMode(boolean isMultiselectMode, boolean fromLongPress) {
            mIsMultiSelectMode = isMultiselectMode;
            mFromLongPress = fromLongPress;
        }

        public boolean getIsMultiSelectMode() {
            return mIsMultiSelectMode;
        }
        
        public boolean getIsEnterMultiSelectFromLongPress() {
            return mFromLongPress;
        }
        
        public void setCheckBoxImgRes(int uncheckId, int checkId) {
            mUncheckedRes = uncheckId;
            mCheckedRes = checkId;
        }
		
		/**
		 * The count changes before the image, so it changes even when checkImg is null and
		 * updateCheckBox only logs.
		 */
		public void updateCheckBoxAndSelectCount(ImageView checkImg, boolean isChecked) {
            if (isChecked) {
                increaseSelectedCount();
            } else {
                decreaseSelectedCount();
            }
			updateCheckBox(checkImg, isChecked);
        }

        public void setSwitchCheckBoxRes(boolean useRes) {
            mSwitchCheckBoxRes = useRes;
        }
		
		public void updateCheckBox(ImageView checkImg, boolean isChecked) {
            if (checkImg == null) {
				Log.i(TAG, "checkImg is null");
				return;
			}

            if (mSwitchCheckBoxRes) {
                if (isChecked) {
                    checkImg.setImageResource(mCheckedRes);
                } else {
                    checkImg.setImageResource(mUncheckedRes);
                }
            } else {
                if (isChecked) {
                    checkImg.setVisibility(View.VISIBLE);
                } else {
                    checkImg.setVisibility(View.GONE);
                }
            }

			checkImg.invalidate();
		}
        
        /**
         * No upper bound is applied; callers keep the count in step with the rows.
         */
        public int increaseSelectedCount() {
            
            mSelectedCount++;
            
            return mSelectedCount;
        }
        
        public int decreaseSelectedCount() {
            
            // Stops at zero, so an extra uncheck when the count is already 0 leaves it at 0.
            if (mSelectedCount > 0) {
                mSelectedCount--;
            }
            
            return mSelectedCount;
        }
        
        public void resetSelectedCount() {
            mSelectedCount = 0;
        }
        
        public int getSelectedCount() {
            return mSelectedCount;
        }

        public void setSelectedCount(int count) {
            mSelectedCount = count;
        }

        /**
         * Returns null when no list is set, otherwise only the checked non-null items. Null rows
         * chosen by select-all are not included; getSelectedNullPos reports them.
         */
        public ArrayList<ImageDLItem> getSelectedItem() {
            ArrayList<ImageDLItem> selectedItemList = new ArrayList<ImageDLItem>();
            
            if (mCurrentList == null) {
                selectedItemList = null;
            } else {
                int count = mCurrentList.size();
                ImageDLItem item;
                for (int i = 0; i < count; i++) {
                    item = mCurrentList.get(i);
                    if (item == null) {
                        continue;
                    }
                    
                    if (item.checked == true) {
                        selectedItemList.add(item);
                    }
                }
            }
            return selectedItemList;
        }
        
        /**
         * MessageFormat puts the count into {0} of the pattern, so a pattern such as "{0}
         * selected" with 3 gives "3 selected". Numbers use locale grouping, so 1234 shows as
         * "1,234" in an English locale.
         */
        public void updateActionBarTitle() {
            if (mTxtSpinnerTitle != null) {
                String fmtTxt = mActivity.getResources().getString(mTxtResId);
                String txt = MessageFormat.format(fmtTxt, mSelectedCount);
                if (txt != null) {
                    mTxtSpinnerTitle.setText(txt);
                }
            }
            
        }

        /**
         * Either view may be null; each is updated only when present. The disk sizes are read
         * again at once.
         */
        public void setPinSizeComponent(ProgressBar progress, TextView pinSize) {
            mProgressBarPinSize = progress;
            mTextPinSize = pinSize;
            resetPinViews();
        }

        /**
         * Clears the pending change and reads the disk's total and used sizes again through Sys.
         */
        public void resetPinViews() {
            mChangesSize = 0;
            mDiskTotalSize = Sys.getSDTotalSpace();
            mDiskUsedSize = Sys.getSDUsedSpace();
            calcFreeSizeAndShowText();
        }

        /**
         * The pending change is added to the used size. With total 1000, used 600 and change 300,
         * free is 100 and progress is 90. With a change of 500, free would be -100, so it shows 0
         * and progress stays at 100.
         */
        public void calcFreeSizeAndShowText() {
            long usedSize = mDiskUsedSize + mChangesSize;
            long freeSize = mDiskTotalSize - usedSize;
            float progress = 100;
            if (freeSize >= 0) {
                progress = (float)usedSize / mDiskTotalSize * 100;
            } else {
                freeSize = 0;
            }
            
            if (mProgressBarPinSize != null)
                mProgressBarPinSize.setProgress((int)progress);

            String diskFreeString = String.format("%s %s", Sys.getSizeString(mActivity, freeSize), mActivity.getText(R.string.disk_free));
            if (mTextPinSize != null) {
                mTextPinSize.setText(diskFreeString);
            }
        }

        /**
         * Exactly full counts as enough: with free equal to 0 this still returns true.
         */
        public boolean checkSDFreeSpaceEnough() {
            long usedSize = mDiskUsedSize + mChangesSize;
            long freeSize = mDiskTotalSize - usedSize;
            if (freeSize >= 0) {
                return true;
            }

            return false;
        }

        /**
         * Passing false lets several sizes be added before one refresh.
         */
        public void incPinSize(long size, boolean showTxt) {
            mChangesSize += size;

            if (showTxt) {
                calcFreeSizeAndShowText();
            }
        }

        /**
         * Shrinks the pending change, for example when an item is taken back out; the value may go
         * below zero.
         */
        public void decPinSize(long size, boolean showTxt) {
            mChangesSize -= size;

            if (showTxt) {
                calcFreeSizeAndShowText();
            }
        }

        
    }
}
