/*
 * Shows a browsable list or grid of remote devices, drives and folders from which the user picks
 * an upload destination, backed by the hosting UploadActivity's RemoteDataManager. Queries start
 * from startQuery, item clicks or breadcrumb clicks through browseFileItem. Results arrive in
 * QueryDataListener, which posts them to MyHandler; the handler filters them into
 * mAdapterFileList, adds group headers at device root in list mode, refreshes the adapter and
 * rebuilds the breadcrumb gallery. The list and grid adapters share the one mAdapterFileList, and
 * getCurrentAdapter picks which one to notify from mAdapterType. onAttach must run before
 * onCreate, because the adapters are built with the activity that onAttach stores.
 */
package com.galdador.remotefiles.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.UploadActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadRemoteDeviceFrag extends Fragment {
	private final String TAG = "UploadRemoteFilesDeviceFrag";
	/**
	 * Message code that QueryDataListener posts and MyHandler dispatches on.
	 */
	private static final int MESSAGE_QUERY_COMPLETE = 1;
	private UploadActivity mFragActivity = null;
	private RemoteDataManager mRemoteDataManager = null;
	private RemoteFilesListAdapter mListLayoutAdapter = null;
	private RemoteFilesListAdapter mGridLayoutAdapter = null;
	/**
	 * Read from the activity in onAttach; it decides which view setupUI shows and which adapter
	 * getCurrentAdapter returns.
	 */
	private int mAdapterType = Def.ADAPTER_LAYOUT_TYPE_LIST;
	private QueryDataListener mQueryDataListener = null;
	private View mRootView = null;
	private ListView mListView = null;
	private GridView mGridView = null;
	private View mNoItem = null;
	/**
	 * Backing list shared by both the list and grid adapters, so any clear or add here changes
	 * what both show; updateDeviceStatus also locks on it.
	 */
	ArrayList<FileInfo> mAdapterFileList = null;
	private DirGallery mDirGallery = null;
	private DirGalleryAdapter mDirGalleryAdapter = null;
	private ArrayList<FileInfo> mDirAdapterList = null;
	/**
	 * Owned by the activity and keyed by FileInfo hashCode; device clicks keep at most one entry
	 * in it.
	 */
	private HashMap<Integer, FileInfo> mMultiSelectItemMap = null;
	private boolean mFirstQuery = true;
	/**
	 * Path length seen at the last breadcrumb rebuild; generateDirGalleryList skips the rebuild
	 * while the length is unchanged.
	 */
	private int mDirAdapterSize = 0;
	/**
	 * -1 means no filter; a value of 0 or more makes MyHandler keep only the result items with
	 * that drive id.
	 */
	private long mCurrentDeviceDriveId = -1;
	private Dialog mDialog = null;
	private SharedPreferences mSharedPreferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mQueryDataListener = new QueryDataListener();
		mAdapterFileList = new ArrayList<FileInfo>();
		// Both adapters wrap the same list in upload mode; mFragActivity is already set here
		// because Android calls onAttach before onCreate.
		mListLayoutAdapter = new RemoteFilesListAdapter(mFragActivity,
				mAdapterFileList, Def.ADAPTER_LAYOUT_TYPE_LIST, null,Def.ADAPTER_UPLOAD_REMOTE_DEVICE_FRAG,mINewFeatureTip);
		mListLayoutAdapter.setEnableUploadMode(true);
		mGridLayoutAdapter = new RemoteFilesListAdapter(mFragActivity,
				mAdapterFileList, Def.ADAPTER_LAYOUT_TYPE_GRID, null,Def.ADAPTER_UPLOAD_REMOTE_DEVICE_FRAG,mINewFeatureTip);
		mGridLayoutAdapter.setEnableUploadMode(true);
		mDirAdapterList = new ArrayList<FileInfo>();
		// The breadcrumb starts with the root item only when onAttach obtained a data manager.
		if (mRemoteDataManager != null) {
			mDirAdapterList.add(mRemoteDataManager.getRootFileItem());
		}
		mDirGalleryAdapter = new DirGalleryAdapter(mFragActivity,
				mDirAdapterList);
		mSharedPreferences  = PreferenceManager.getDefaultSharedPreferences(mFragActivity);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach");
		super.onAttach(activity);
		// The cast requires an UploadActivity host; any other activity throws ClassCastException
		// here.
		mFragActivity = (UploadActivity) activity;
		mRemoteDataManager = mFragActivity.getRemoteDataManager();
		mAdapterType = mFragActivity.getAdapterType();
		mMultiSelectItemMap = mFragActivity.getMultiSelectDeviceMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.remote_files_frag, container,
				false);
		mNoItem = mRootView.findViewById(R.id.no_item);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These pixel sizes feed setGridViewItemSize, which the layout listener below calls.
		mGridViewItemSize = getResources().getDimensionPixelSize(
				R.dimen.gridview_item_size);
		mGridViewDeviceSize = getResources().getDimensionPixelSize(
				R.dimen.gridview_device_size);
		mGridViewItemSpacing = getResources().getDimensionPixelSize(
				R.dimen.gridview_item_spacing);
		// The default is false, so the tip shows until the upload favorite is first clicked.
		Utils.sNewFeatureTipUpload = mSharedPreferences
				.getBoolean("PREFERENCE_SHOW_TIPS_UPLOAD", false);

		mListView = (ListView) mRootView.findViewById(R.id.listView);
		mListView.setAdapter(mListLayoutAdapter);
		mListView.setOnItemClickListener(mListOnItemClickListener);

		mGridView = (GridView) mRootView.findViewById(R.id.gridView);
		mGridView.setAdapter(mGridLayoutAdapter);
		mGridView.setOnItemClickListener(mListOnItemClickListener);
		// The column count depends on the grid's measured width, which is known only after layout,
		// so sizing is redone on every global layout pass.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						setGridViewItemSize();
					}
				});

		mDirGallery = (DirGallery) mRootView.findViewById(R.id.dir_gallery);
		mDirGallery.setAdapter(mDirGalleryAdapter);
		mDirGallery.setOnItemClickListener(mGalleryOnItemClickListener);

		// setupUI uses mListView and mGridView, so it must run after both are looked up.
		setupUI();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onBackPressed() {
		// With two or more path entries, the second-to-last is the parent and gets browsed; for
		// example, path [root, A, B] browses A. With [root] the list is emptied and the activity
		// closes this fragment; a null path only empties the list.
		ArrayList<FileInfo> dirPathList = mRemoteDataManager.getDirPathList();
		if (dirPathList != null && dirPathList.size() > 1) {
			FileInfo item = dirPathList.get(dirPathList.size() - 2);
			if (item != null) {
				browseFileItem(item);
			}
		} else {
			mAdapterFileList.clear();
			getCurrentAdapter().notifyDataSetChanged();
			if (dirPathList != null && dirPathList.size() <= 1) {
				mFragActivity.onFragmentClosed(this);
			}
		}
	}

	/**
	 * Only changes the view when the requested state differs; an INVISIBLE view counts as not
	 * visible, so a false request leaves it INVISIBLE rather than GONE.
	 */
	private void setNoItemVisibility(boolean visibility) {
		boolean visibilityOri = false;
		if (mNoItem.getVisibility() == View.VISIBLE) {
			visibilityOri = true;
		}

		if (visibility && !visibilityOri) {
			mNoItem.setVisibility(View.VISIBLE);
		} else if (!visibility && visibilityOri) {
			mNoItem.setVisibility(View.GONE);
		}
	}

	private void checkSeparator() {
		// Acts only at device root: list layout gets group headers, grid layout has them stripped;
		// any other layout type or directory leaves the list as it is.
		if (mRemoteDataManager.getCurrentDirCategoryType() == Def.TYPE_DEVICE_ROOT) {
			switch (mAdapterType) {
			case Def.ADAPTER_LAYOUT_TYPE_LIST:
				insertSeparator();
				break;
			case Def.ADAPTER_LAYOUT_TYPE_GRID:
				removeSeparator();
				break;
			}
		}
	}

	private void insertSeparator() {
		if (mRemoteDataManager.getCurrentDirCategoryType() == Def.TYPE_DEVICE_ROOT) {
			boolean insertSep = true;
			if (mAdapterFileList != null) {
				if (mAdapterFileList.size() > 0) {
					FileInfo fileInfoFirst = mAdapterFileList.get(0);
					if (fileInfoFirst.getCategoryType() == Def.TYPE_DEVICE_ROOT) {
						insertSep = false;
					}
				}
				// No headers when the first item is a device, or in cloud node and IoT storage
				// directories.
				if (insertSep
						&& mRemoteDataManager.getCurrentDirCategoryType() == Def.TYPE_DEVICE_ROOT
						&& mRemoteDataManager.getCurrentDirType() != Def.TYPE_DEVICE_CLOUDNODE
						&& mRemoteDataManager.getCurrentDirType() != Def.TYPE_DEVICE_IOTSTORAGE) {
					// Counts the entries of each group, then inserts a header before the
					// favorites, libraries and drives groups in that order, skipping empty groups.
					// Example: 2 favorites, 3 libraries, 1 drive put headers at 0, at 3 (0+2+1)
					// and at 7 (3+3+1), giving 9 items.
					int favoritesStart = 0;
					int favoritesSize = 0;
					int librariesSize = 0;
					int drivesSize = 0;
					int categoryType = 0;
					int allDatasSize = mAdapterFileList.size();
					for (int i = 0; i < allDatasSize; i++) {
						categoryType = mAdapterFileList.get(i)
								.getCategoryType();
						if (categoryType == Def.TYPE_FAVORITE_ROOT) {
							favoritesSize++;
						} else if (categoryType == Def.TYPE_LIBRARY_ROOT) {
							librariesSize++;
						} else if (categoryType == Def.TYPE_DRIVE_ROOT) {
							drivesSize++;
						}
					}
					if (favoritesSize > 0) {
						mAdapterFileList
								.add(favoritesStart,
										new FileInfo(
												mFragActivity
														.getString(R.string.separator_favorites),
												null, 0L, 0L,
												Def.TYPE_FAVORITE_ROOT));
						favoritesStart += favoritesSize + 1;
					}
					if (librariesSize > 0) {
						mAdapterFileList
								.add(favoritesStart,
										new FileInfo(
												mFragActivity
														.getString(R.string.separator_libraries),
												null, 0L, 0L,
												Def.TYPE_LIBRARY_ROOT));
						favoritesStart += librariesSize + 1;
					}
					if (drivesSize > 0) {
						mAdapterFileList
								.add(favoritesStart,
										new FileInfo(
												mFragActivity
														.getString(R.string.separator_drives),
												null, 0L, 0L,
												Def.TYPE_DRIVE_ROOT));
					}
				}
			}
		}
	}

	private void removeSeparator() {
		if (mAdapterFileList != null && mAdapterFileList.size() > 0) {
			FileInfo item = null;
			int size = mAdapterFileList.size();
			// Walks backward so each removal shifts only indexes already visited.
			for (int i = size - 1; i >= 0; i--) {
				item = mAdapterFileList.get(i);
				if (item.isSeparator()) {
					mAdapterFileList.remove(i);
				}
			}
		}
	}

	public void setCurrentDeviceDriveId(long driveId) {
		mCurrentDeviceDriveId = driveId;
	}

	/**
	 * Records the list view's first visible row on the current directory, even in grid mode. A
	 * browsable item then empties the list and starts an unforced query with default sorting; its
	 * results come back through mQueryDataListener. Any other item is ignored after the row is
	 * recorded.
	 */
	private void browseFileItem(FileInfo item) {
		if (item == null) {
			Log.e(TAG, "browse file item is null");
			return;
		}
		if (mRemoteDataManager.getCurrentDirItem() != null) {
			mRemoteDataManager.getCurrentDirItem().firstViewPos = mListView
					.getFirstVisiblePosition();
		}
		if (item.isBrowserable()) {
			mAdapterFileList.clear();
			getCurrentAdapter().notifyDataSetChanged();
			mRemoteDataManager.queryFileList(item,
					Def.SORTING_TYPE_DEFAULT_VALUE, mQueryDataListener,
					false);
			mFragActivity.setLoadingVisibility(true);
		}
	}

	private void generateDirGalleryList(boolean setSelection) {
		ArrayList<FileInfo> dirPathList = mRemoteDataManager.getDirPathList();
		// A null path counts as length 0; when rebuilt, the crumbs are the root item followed by
		// each path entry whose type is not device root.
		int size = (dirPathList != null) ? dirPathList.size() : 0;
		if (mDirAdapterSize == size) {
			return;
		}

		mDirAdapterSize = size;
		if (dirPathList != null && size > 0) {
			mDirAdapterList.clear();
			// The root is always the first crumb. Device root entries are left out after it.
			mDirAdapterList.add(mRemoteDataManager.getRootFileItem());
			FileInfo item = null;
			for (int idx = 0; idx < size; idx++) {
				item = dirPathList.get(idx);
				if (item.getType() != Def.TYPE_DEVICE_ROOT) {
					mDirAdapterList.add(item);
				}
			}
			mDirGalleryAdapter.notifyDataSetChanged();
			mDirGallery.alignToRight();
		}
	}

	/**
	 * Forwards query results to mHandler so list updates run on the handler's thread; errorCode is
	 * not passed on, and both download callbacks do nothing.
	 */
	class QueryDataListener implements DataListener {
		@Override
		public void onQueryComplete(ArrayList<FileInfo> fileList, int errorCode) {
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERY_COMPLETE,
					fileList));
		}

		@Override
		public void onDownloadProgressUpdate(FileInfo fileInfo,
				long totalDownloadSize) {
		}

		@Override
		public void onDownloadComplete(ArrayList<FileInfo> fileList,
				int errorCode) {
		}
	}

	/**
	 * With no current directory, the root is queried; at device root, the device list is read into
	 * a fresh list; otherwise the current directory is re-queried. isForce reaches only the
	 * queryFileList calls. The loading indicator shown here is hidden again by MyHandler.
	 */
	public void startQuery(boolean isForce) {
		if (mRemoteDataManager != null) {
			FileInfo currDir = mRemoteDataManager.getCurrentDirItem();
			if (currDir == null) {
				mRemoteDataManager
						.queryFileList(mRemoteDataManager.getRootFileItem(),
								Def.SORTING_TYPE_DEFAULT_VALUE,
								mQueryDataListener, isForce);
			} else {
				// A device root directory reloads the device list instead of querying files.
				if (currDir.getType() == Def.TYPE_DEVICE_ROOT) {
					mRemoteDataManager.readDeviceList(mQueryDataListener,
							new ArrayList<FileInfo>(), false);
				} else {
					mRemoteDataManager.queryFileList(
							mRemoteDataManager.getCurrentDirItem(),
							Def.SORTING_TYPE_DEFAULT_VALUE,
							mQueryDataListener, isForce);
				}
			}
			mFragActivity.setLoadingVisibility(true);
		}
	}

	public void updateDeviceStatus(long driveId) {
		// Locks the shared list while statuses change. Statuses are updated only in the device root
		// directory.
		synchronized (mAdapterFileList) {
			// The state is read once and written to every entry with that drive id; the adapter is
			// notified even when the directory is not device root and nothing changed.
			int currentState = Utils.getDeviceConnectionState(driveId);
			if (mRemoteDataManager.getCurrentDirType() == Def.TYPE_DEVICE_ROOT) {
				for (FileInfo item : mAdapterFileList) {
					if (item.getDriveId() == driveId) {
						item.mDeviceStatus = currentState;
					}
				}
			}
			getCurrentAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Scans backward and removes only the last entry matching driveId, dropping it from the
	 * selection map by its hashCode. Acts only at device root; an emptied list tells the activity
	 * there is no source device.
	 */
	public void deleteDeviceItem(long driveId) {
		if (mAdapterFileList != null
				&& mRemoteDataManager.getCurrentDirType() == Def.TYPE_DEVICE_ROOT) {
			int size = mAdapterFileList.size();
			for (int i = size - 1; i >= 0; i--) {
				if (mAdapterFileList.get(i).mDriveId == driveId) {
					int hashKey = mAdapterFileList.get(i).hashCode();
					if (mMultiSelectItemMap.containsKey(hashKey)) {
						mMultiSelectItemMap.remove(hashKey);
					}
					mAdapterFileList.remove(i);
					break;
				}
			}
			if (mAdapterFileList.size() == 0) {
				mFragActivity.onNoSourceDevice();
			}
			getCurrentAdapter().notifyDataSetChanged();
			setupUI();
		}
	}

	/**
	 * Any unknown layout type falls back to the list adapter.
	 */
	private RemoteFilesListAdapter getCurrentAdapter() {
		RemoteFilesListAdapter currentAdapter = mListLayoutAdapter;
		switch (mAdapterType) {
		case Def.ADAPTER_LAYOUT_TYPE_LIST:
			currentAdapter = mListLayoutAdapter;
			break;
		case Def.ADAPTER_LAYOUT_TYPE_GRID:
			currentAdapter = mGridLayoutAdapter;
			break;
		}
		return currentAdapter;
	}

	/**
	 * Shared by the list and grid views, since both show mAdapterFileList. Clicking a device that
	 * is not yet selected replaces the selection with it. An offline device shows a dialog and
	 * returns without browsing; every other item falls through to browseFileItem.
	 */
	private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			if (pos < mAdapterFileList.size()) {
				FileInfo item = mAdapterFileList.get(pos);
				if (item != null) {
					if (item.getCategoryType() == Def.TYPE_DEVICE_ROOT) {
						if (!mMultiSelectItemMap.containsKey(item.hashCode())) {
							mMultiSelectItemMap.clear();
							mMultiSelectItemMap.put(item.hashCode(), item);
						}
						// Device is not connected (status 2 is online)
						if (item.mDeviceStatus != 2) {
							String deviceName = item.getDisplayName();
							// Syncbox and IoT storage devices pass the device name twice. Others
							// pass "Mobile Uploads" as the second argument.
							if (item.getType() == Def.TYPE_DEVICE_SYNCBOX || item.getType() == Def.TYPE_DEVICE_IOTSTORAGE ){
								mFragActivity.showUploadOfflineDialog(deviceName,
										deviceName);
							}else{
								mFragActivity.showUploadOfflineDialog(deviceName,
										"Mobile Uploads");
							}
							
							return;
						}
					}
					if (!Utils.sNewFeatureTipUpload
							&& item.getType() == Def.TYPE_FAVORITE_UPLOAD) {
						// The flag is saved before the dialog opens, so the tip appears only on
						// the first click on the upload favorite. Browsing still goes on below.
						mSharedPreferences
								.edit()
								.putBoolean(
										"PREFERENCE_SHOW_TIPS_UPLOAD",
										true).commit();
						Utils.sNewFeatureTipUpload = true;
						
						String newFeatureTipTitle = "<b>"
								+ getString(R.string.new_feature_tip_title)
								+ "</b>";
						String newFeatureTipUpload = newFeatureTipTitle
								+ "<p>"
								+ getString(R.string.new_feature_tip_upload);
						
						CharSequence sequenceNFT = Html.fromHtml(newFeatureTipUpload);
						mDialog = Utils.showOneButtonDialog(mFragActivity, -1,
								R.string.wizard_got_it, sequenceNFT,
								mCloseDialogClickListener);
						
					}
					
					browseFileItem(item);
				}
			}
		}
	};

	/**
	 * Breadcrumb taps are ignored while the gallery is disabled or when the tapped crumb has the
	 * same hashCode as the current directory; otherwise it browses there and sends a
	 * "click_breadcrumb" analytics event labelled with the path.
	 */
	private final AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> gallery, View view, int position,
				long id) {
			if (position < mDirAdapterList.size()) {
				if (mDirGallery.isEnabled()) {
					FileInfo curItem = mRemoteDataManager.getCurrentDirItem();
					FileInfo item = mDirAdapterList.get(position);
					if (item != null) {
						if (curItem != null && curItem.hashCode() == item.hashCode()) {
							
						}else{
							browseFileItem(item);
							String label = "path_" + item.getPath();
							AnalyticsUtil
									.getInstance()
									.sendEvent(
											"click_breadcrumb",
											label, 0L);
						}
					}
				}
			}
		}
	};

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * fragment; messages are dropped once the activity is finishing.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mFragActivity.isFinishing())
				return;

			switch (msg.what) {
			case MESSAGE_QUERY_COMPLETE:
				mFragActivity.setLoadingVisibility(false);
				// A null result only hides the loading indicator. Otherwise the drive-id filter
				// takes precedence over the upload-favorite filter; for example, with
				// mCurrentDeviceDriveId 5, only the items with drive id 5 are kept.
				if (msg.obj != null) {
					mAdapterFileList.clear();
					ArrayList<FileInfo> fileList = (ArrayList<FileInfo>) msg.obj;
					if (fileList != null && fileList.size() > 0) {
						if (mCurrentDeviceDriveId >= 0) {
							int size = fileList.size();
							FileInfo item = null;
							for (int i = 0; i < size; i++) {
								item = fileList.get(i);
								if (item.getDriveId() == mCurrentDeviceDriveId) {
									mAdapterFileList.add(item);
								}
							}
						} else if (mRemoteDataManager.getCurrentDirType() == Def.TYPE_FAVORITE_UPLOAD) {
							// Skip the shared history item
							for (FileInfo item : fileList) {
								if (item.getType() != Def.TYPE_SHARED_HISTORY) {
									mAdapterFileList.add(item);
								}
							}
						} else {
							mAdapterFileList.addAll(fileList);
						}
						// Headers are considered only when there were results.
						checkSeparator();
					}
					getCurrentAdapter().notifyDataSetChanged();
					// The empty-view message shows when nothing is left after filtering.
					setNoItemVisibility(mAdapterFileList.size() <= 0);
					mFragActivity.updateActionBtn();
					// Runs after the adapter refresh, so the breadcrumb follows the path recorded
					// by the completed query.
					generateDirGalleryList(mFirstQuery);
					mFirstQuery = false;
					mFragActivity.setNewFolderVisibility();
				}
				break;
			}
		}
	};

	private Handler mHandler = new MyHandler();

	private void setupUI() {
		switch (mAdapterType) {
		case Def.ADAPTER_LAYOUT_TYPE_LIST:
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.INVISIBLE);
			break;
		case Def.ADAPTER_LAYOUT_TYPE_GRID:
			mListView.setVisibility(View.INVISIBLE);
			mGridView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private int mGridViewItemSize = 0;
	private int mGridViewDeviceSize = 0;
	private int mGridViewItemSpacing = 0;

	private void setGridViewItemSize() {
		if (mRemoteDataManager != null) {
			int itemSize = mGridViewItemSize;
			if (mRemoteDataManager.getCurrentDirType() == Def.TYPE_DEVICE_ROOT) {
				itemSize = mGridViewDeviceSize;
			}
			// Example: width 1080, item size 300 and spacing 20 give 1080/320 = 3 columns, each
			// 1080/3 - 20 = 340 wide. A grid narrower than one item plus spacing gives 0 columns
			// and is left unchanged.
			int itemNumColumns = (int) Math.floor(mGridView.getWidth()
					/ (itemSize + mGridViewItemSpacing));
			if (itemNumColumns > 0) {
				int columnWidth = (mGridView.getWidth() / itemNumColumns)
						- mGridViewItemSpacing;
				mGridView.setColumnWidth(columnWidth);
				mGridView.setNumColumns(itemNumColumns);
			}
		}
	}

	public boolean isEmpty() {
		// Reflects the empty view set by the last handled query, not the current list contents.
		return (mNoItem.getVisibility() == View.VISIBLE);
	}

	private final View.OnClickListener mCloseDialogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog reference is cleared only when it was showing at the time of the click.
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		}
	};

	
	/**
	 * Both adapters ask this for each row to decide whether to draw the new-feature marker.
	 */
	private RemoteFilesListAdapter.INewFeatureTip mINewFeatureTip = new RemoteFilesListAdapter.INewFeatureTip() {

		@Override
		public boolean isShow(FileInfo item) {
			// Upload favorite items get the tip marker until the tip has been seen once.
			return (!Utils.sNewFeatureTipUpload && item.getType() == Def.TYPE_FAVORITE_UPLOAD);
		}
		
	};
}
