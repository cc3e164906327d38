/*
 * Shows the results of a remote file search and lets the user browse into result folders and back
 * out again. startSearch records the directory depth at the start and asks the data manager to
 * search, which reports results, completion and failure through mHandler. The latest results are
 * also kept in mSearchRootList, so the results level can be restored after the user leaves a
 * folder. Back navigation and sorting compare the current depth with that starting depth to tell
 * which level is shown. onStop cancels any running search.
 */
package com.galdador.remotefiles.frag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ListComparator;
import com.galdador.remotefiles.utility.ReportEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SearchResultFrag extends RemoteFilesFrag {

	private final String TAG = "SearchResultFrag";

	/**
	 * Saved copy of the latest search results, used to refill the visible list when the user
	 * returns from a folder to the results level.
	 */
	private ArrayList<FileInfo> mSearchRootList = null;
	/**
	 * The current depth equals this value at the results level; for example, if the search starts
	 * at depth 3, a depth of 4 means one result folder is open.
	 */
	private int mRootDirSize; // directory depth at the time the search was started.
	private String mKeyword = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDirGallery.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSearchRootList = new ArrayList<FileInfo>();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// stop search when activity is not in foreground.
		if (mDataManager != null)
			mDataManager.cancelSearch();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open toolbar, then leaves multi-select mode, and only after that
		// navigates between levels.
		if (mToolBarController.getToolBarPos() >= 0) {
			mToolBarController.closeToolBar(mListView);
		} else {
			if (mMultiSelectController.isMultiSelectMode()) {
				leaveMultiSelectMode();
			} else {
				boolean hiddenToChange = false;
				mActionBarHandler.setSearchBtnVisible(true);
				ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();
				// A depth above the starting depth means the user is inside a folder opened from
				// the results.
				if (dirPathList != null && dirPathList.size() > mRootDirSize) {
					// one level below the search root
					if (dirPathList.size() == (mRootDirSize + 1)) {
						mDataManager.backToPreviousDir();
						// restore root list.
						mAdapterFileList.clear();
						mAdapterFileList.addAll(mSearchRootList);
						mListLayoutAdapter.notifyDataSetChanged();
						// list is still visible but show no result if
						// search root list is empty.
						setNoResultVisible();
					} else if (dirPathList.size() > mRootDirSize) {
						// The second-to-last path entry is the parent of the current folder; with
						// a starting depth of 2 and a current depth of 5, the entry at index 3 is
						// browsed.
						FileInfo backTo = dirPathList.get(dirPathList.size() - 2);
						if (backTo != null) {
							String filePath = backTo.getPath();
							ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
							reportEvent.sendEvent("back_key",
							        new HashMap<String, String>() {
								        {
									        put("pathOrig", filePath);
								        }
							        });

							browseFileItem(backTo, hiddenToChange); // hiddenToChange
																	// is false.
						}
					}
				} else {
					// At the results level, back discards both the visible and the saved results
					// before leaving the search page.
					mSearchRootList.clear();
					mAdapterFileList.clear();
					getCurrentAdapter().notifyDataSetChanged();
					mFragActivity.leaveSearchResult(true); // go back to the file list page from the search result page.
				}
			}
		}
	}

	public void setDataManager(RemoteDataManager dataManager) {
		mDataManager = dataManager;
	}

	public void setActionBarHandler(ActionBarHandler actionBarHandler) {
		mActionBarHandler = actionBarHandler;
	}

	/**
	 * Clears the visible and saved results so results from an earlier search don't mix with new
	 * ones; nothing is started when no data manager is set.
	 */
	public void startSearch(long driveId, String searchKey, ArrayList<String> searchRoots) {
		if (mAdapterFileList != null && mListView != null) {
			mAdapterFileList.clear();
			mListLayoutAdapter.notifyDataSetChanged();
		}
		if (mSearchRootList != null)
			mSearchRootList.clear();

		mKeyword = searchKey;
		if (mDataManager != null) {
			// The depth is captured before the search starts, so every handler message is compared
			// against the level the search began from.
			mRootDirSize = mDataManager.getDirPathList().size();
			mDataManager.startSearch(driveId, mKeyword, searchRoots, mHandler);
			if (mActionBarHandler != null) {
				mActionBarHandler.setLoadingVisible(true);
			}
		}
	}

	private void setNoResultVisible() {
		if (mAdapterFileList.isEmpty()) {
			mNoItem.setVisibility(View.VISIBLE);
		} else {
			// hide if have search result.
			mNoItem.setVisibility(View.GONE);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case Def.MESSAGE_GET_SEARCH_RESULT: // search result
					// Each result message replaces the saved list instead of appending to it. The
					// visible list is refreshed only at the results level, so results that arrive
					// while a folder is open don't overwrite that folder's contents.
					ArrayList<FileInfo> searchFileList = (ArrayList<FileInfo>) msg.obj;
					if (searchFileList != null) {
						mSearchRootList.clear();
						mSearchRootList.addAll(searchFileList);

						ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();
						// still at the search root
						if (dirPathList.size() == mRootDirSize) {
							mAdapterFileList.clear();
							mAdapterFileList.addAll(searchFileList);
							mListLayoutAdapter.notifyDataSetChanged();
						}
					}
					break;
				case Def.MESSAGE_GET_SEARCH_RESULT_COMPLETE: // search finished
					if (mActionBarHandler != null)
						mActionBarHandler.setLoadingVisible(false);
					// The empty-result view is updated only when the search ends, not on each
					// partial result.
					setNoResultVisible();
					break;
				case Def.MESSAGE_GET_SEARCH_RESULT_FAILED: // search failed
					if (mActionBarHandler != null)
						mActionBarHandler.setLoadingVisible(false);
					setNoResultVisible();
					// The error toast is shown only when the failure message carries an object.
					if (msg.obj != null) {
						String errorMsg = "search error: " + msg.obj;
						Toast.makeText(mFragActivity, errorMsg, Toast.LENGTH_LONG).show();
						Log.e(TAG, errorMsg);
					}
					break;
				default:
					break;
			}
		};
	};

	@Override
	public void changeSortingList() {
		// An empty list is left unsorted at every level.
		if (mAdapterFileList.size() > 0) {
			ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();
			// still at the search root
			if (dirPathList.size() == mRootDirSize) {
				// The visible list and the saved root list are both sorted, so going back to the
				// results level restores the sorted order.
				Collections.sort(mAdapterFileList, new ListComparator(mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE",
				        Def.SORTING_TYPE_DEFAULT_VALUE)));
				Collections.sort(mSearchRootList, new ListComparator(mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE",
				        Def.SORTING_TYPE_DEFAULT_VALUE)));
				// Inside a result folder, sorting is left to the base class instead.
				setFirstVisiblePosition();
				getCurrentAdapter().notifyDataSetChanged();
			} else if (dirPathList.size() > mRootDirSize)
				super.changeSortingList();
		}
	}
}
