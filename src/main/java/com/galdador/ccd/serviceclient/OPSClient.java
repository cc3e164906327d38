/*
 * Lists the files a logged-in user keeps in the Doc Save and Go cache dataset by combining CCDI
 * RPC calls with HTTP JSON requests to the OPS service. recentlyFiles drives the flow: it resolves
 * the user id, the InfraHttp url prefix and credentials, the cache dataset and the linked devices
 * over CCDI, reads the dataset root, and queues one BrowseTask per top-level folder.
 * BrowseTaskManager then runs up to six worker threads that walk each folder's files subtree
 * recursively through browse and doInfraHttpRequest. Each file becomes a map of download and
 * thumbnail urls plus metadata. A shared volatile stop flag lets onDestroy cut the walk short, and
 * recentlyFiles reports results as integer codes rather than exceptions.
 */
package com.galdador.ccd.serviceclient;

import android.util.Log;

import com.galdador.ccd.util.belvolia.Dataset;

import belvolia.gvm.pb.CcdiRpc.GetInfraHttpInfoInput;
import belvolia.gvm.pb.CcdiRpc.GetInfraHttpInfoOutput;
import belvolia.gvm.pb.CcdiRpc.GetSystemStateInput;
import belvolia.gvm.pb.CcdiRpc.GetSystemStateOutput;
import belvolia.gvm.pb.CcdiRpc.InfraHttpService_t;
import belvolia.gvm.pb.CcdiRpc.ListLinkedDevicesInput;
import belvolia.gvm.pb.CcdiRpc.ListLinkedDevicesOutput;
import belvolia.gvm.pb.CcdiRpc.ListOwnedDatasetsInput;
import belvolia.gvm.pb.CcdiRpc.ListOwnedDatasetsOutput;
import belvolia.gvm.pb.CcdiRpcClient.CCDIServiceClient;
import belvolia.protobuf.ProtoRpcException;
import belvolia.vplex.pb.VsDirectoryServiceTypes.DatasetDetail;
import belvolia.vplex.pb.VsDirectoryServiceTypes.DatasetType;
import belvolia.vplex.pb.VsDirectoryServiceTypes.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPSClient {
	
	private static final String LOG_TAG = "OPS Client";
	
	public final static int OPS_OK = 0;
	
	/**
	 * Status codes handed back by recentlyFiles and stored per BrowseTask; runBrowseTasks treats
	 * OPS_NO_ELEMENT_IN_DIR like OPS_OK when choosing the overall result.
	 */
	public final static int OPS_ACTION_ERROR = -20005;
	public final static int OPS_NO_LOGIN_USER = -20001;
	public final static int OPS_NO_DSNG_DATASET = -20004;
	public final static int OPS_NO_ELEMENT_IN_DIR = -20006;
	
	public final static int OPS_OTHER_ERROR = -21099;
	public final static int OPS_CCDI_ERROR = -20099;
	public final static int OPS_ACTIVITY_STOPPED = -21098;
	
	public final static int OPS_CONNECTION_ERROR = -21001;
	public final static int OPS_SERVER_ERROR = -21002;
	public final static int OPS_JSON_PARSING_ERROR = -21003;
	
	/** How many parallel browsing threads at most. */
	public final static int MAX_NUMBER_OF_THREADS = 6;
	
	private static final String OPS_TEMPLATE_DOWNLOAD = "%s/ops/json/download?%s";
	private static final String OPS_TEMPLATE_READDIRECTORY = "%s/ops/json/readdirectory?%s";
	private static final String OPS_TEMPLATE_READDIRECTORYTREE = "%s/ops/json/readdirectorytree?%s";
	private static final String OPS_TEMPLATE_OWNEDDATASETS = "%s/ops/json/owneddatasets?%s";
	
	/**
	 * The single shared instance; getInstance reuses it and onDestroy clears it, so the task
	 * manager and stop flag live as long as the instance.
	 */
	private static OPSClient me = null;
	
	/** The CCD Service Client for making RPC call */
	private CCDIServiceClient mCcdiClient;
	/**
	 * Url prefix, service ticket and session handle used by browse and listOwnedDataSets; it is
	 * only assigned in recentlyFiles, so that call must come first or these methods find it null.
	 */
	private InfraHttpInfo mInfraHttpInfo;
	private final BrowseTaskManager mBrowseTaskManager;
	/**
	 * Set by stop and read by worker threads through checkActivityIsStopped; volatile makes the
	 * write visible to those threads without locking. Nothing in this class sets it back to false.
	 */
	private volatile boolean isStopped;
	
	/**
	 * Create the client around the given CCD Service Client.
	 * @param ccdiClient CCD Service Client.
	 * @throws ProtoRpcException
	 * @throws CCDReturnErrorException
	 * @throws NoUserLoginException
	 */
	private OPSClient(CCDIServiceClient ccdiClient) 
			throws ProtoRpcException, CCDReturnErrorException, NoUserLoginException{
		// Only stores the client; no RPC is made here, so mInfraHttpInfo stays null until
		// recentlyFiles runs.
		this.mCcdiClient = ccdiClient;
		mBrowseTaskManager = new BrowseTaskManager();
		isStopped = false;
	}
	
	/** Make sure we have only one OPSClient instance, so always update the
	 * CCD Service Client in OPSClient.
	 * */
	private void setCCDIServiceClient(CCDIServiceClient ccdiClient){
		// Only the RPC client is swapped; the task manager, stop flag and cached InfraHttp info
		// carry over to the next call.
		this.mCcdiClient = ccdiClient;
	}
	/**
	 * Create OPSClient instance.
	 * @param ccdiClient
	 * @return
	 * @throws ProtoRpcException
	 * @throws CCDReturnErrorException
	 * @throws NoUserLoginException
	 */
	public static OPSClient getInstance(CCDIServiceClient ccdiClient) 
			throws ProtoRpcException, CCDReturnErrorException, NoUserLoginException{
		// A repeated call keeps the existing object and just points it at the newly passed CCDI
		// client.
		if(me == null){
			me = new OPSClient(ccdiClient);
		}else{
			me.setCCDIServiceClient(ccdiClient);
		}
		return me;
	}
	
	/**
	 * Performs no action; browsing halts only through stop, which onDestroy calls.
	 */
	public static void onStop(){
	}
	
	public static void onDestroy(){
		if(me != null){
			// The flag is raised before the reference is dropped so worker threads still holding
			// the old instance see it and end their walk.
			me.stop();
			me = null;
		}
	}
	
	/** Mark the client as stopped so that running browse work stops. */
	public void stop(){
		this.isStopped = true;
	}
	
	/**
	 * Throws if the client has been stopped.
	 * @throws ActivityStoppedException
	 */
	private void checkActivityIsStopped() throws ActivityStoppedException{
		// Called between network steps and JSON entries so a long browse stops within one request
		// or entry of stop being called.
		if(isStopped) throw new ActivityStoppedException();
	}
	
	/**
	 * List the owned datasets of the user through OPS.
	 * @return All owned datasets.
	 */
	public Dataset[] listOwnedDataSets() throws OPSServerException, ProtoRpcException, 
			CCDReturnErrorException, NoUserLoginException, ActivityStoppedException {		
		Log.i(LOG_TAG, "call listOwnedDataSets();");
		Dataset[] datasets;
		try {
			List<Dataset> datasetList = new ArrayList<Dataset>();
			
			URLParameterFactory parameterFactory = new URLParameterFactory();
			// getUserId makes a GetSystemState RPC each time it is called, so this line costs one
			// CCDI round trip.
			parameterFactory.addParameter("userId", String.valueOf(this.getUserId()));
			parameterFactory.addParameter("serviceTicket", String.valueOf(mInfraHttpInfo.getServiceTicket()));
			parameterFactory.addParameter("sessionHandle", String.valueOf(mInfraHttpInfo.getSessionHandle()));
			parameterFactory.addParameter("noFilter", "true");

			// Strip the ":443" port from the base URL
			String json_response = doInfraHttpRequest(OPS_TEMPLATE_OWNEDDATASETS,
					mInfraHttpInfo.getBaseUrl().replace(":443", ""),
					parameterFactory);
			// The stop check follows the blocking request so a result that arrives after stop is
			// discarded instead of parsed.
			checkActivityIsStopped();
			JSONObject jsonobject = new JSONObject(json_response);
			JSONArray datasetArrayList = jsonobject.getJSONArray("datasetOwnedList");
			for(int i=0; i<datasetArrayList.length();i++){
				checkActivityIsStopped();
				JSONObject jsonDataset = datasetArrayList.getJSONObject(i);
				long datasetId = jsonDataset.getLong("datasetId");
				String datasetName = jsonDataset.getString("datasetName");

				Dataset dataset = new Dataset(datasetId, datasetName);
				datasetList.add(dataset);
			}
			
			datasets = datasetList.toArray(new Dataset[0]);
		} catch (JSONException e1) {
			e1.printStackTrace();
			// A malformed or missing "datasetOwnedList" gives an empty array rather than an
			// exception; HTTP failures still propagate as OPSServerException.
			datasets = new Dataset[0];
		}
		return datasets;
	}
	
	/**
	 * Get Doc Save and Go cache dataset of the user.
	 * @return Doc Save and Go cache dataset.
	 */
	protected Dataset docSaveGoDataset() 
			throws ProtoRpcException, CCDReturnErrorException, 
			NoUserLoginException, NoDocSaveAndGoDatasetException, ActivityStoppedException {
		Log.i(LOG_TAG, "call docSaveGoDataset();");
		// Reads the dataset list from the CCD cache only, so no server call is forced here.
		ListOwnedDatasetsInput input = 
				ListOwnedDatasetsInput.newBuilder().setUserId(getUserId()).setOnlyUseCache(true).build();
		ListOwnedDatasetsOutput.Builder output_builder = ListOwnedDatasetsOutput.newBuilder();
		
		int return_code = mCcdiClient.ListOwnedDatasets(input, output_builder);

		// Unlike the other CCDI helpers, which reject only negative codes, any non-zero return
		// code is treated as failure here.
		if (return_code != 0)
			throw new CCDReturnErrorException(return_code);

		ListOwnedDatasetsOutput response = output_builder.build();

		for (int i = 0; i < response.getDatasetDetailsCount(); i++) {
			DatasetDetail datasetDetail = response.getDatasetDetails(i);
			// The first dataset of type CACHE is taken; others after it are ignored, and having
			// none raises NoDocSaveAndGoDatasetException.
			if (datasetDetail.getDatasetType().equals(DatasetType.CACHE)) {
				Dataset dsng_dataset = new Dataset(datasetDetail.getDatasetId(),
						datasetDetail.getDatasetName());
				return dsng_dataset;
			}
		}
		throw new NoDocSaveAndGoDatasetException();
	}
	
	/**
	 * List all files under the Doc Save and Go cache dataset of the user.
	 * Each device folder is browsed as a separate task, and the tasks are
	 * run by several threads.
	 * @param fileList file list under Doc Save and Go cache
	 * @return if run OK. return to this.OPS_OK.
	 */
	public int recentlyFiles(List<HashMap<String, Object>> fileList){
		Log.i(LOG_TAG, "call recentlyFiles();");
		try {
			// getUserId, getInfraHttpInfo, docSaveGoDataset and getLinkedDevicesMap each issue
			// their own GetSystemState call, so the user id is fetched four times during this
			// setup.
			long userId = getUserId();
			// The InfraHttp info is stored on the instance before any browse, because browse reads
			// mInfraHttpInfo rather than taking it as a parameter.
			this.mInfraHttpInfo = getInfraHttpInfo();
			
			long datasetId = docSaveGoDataset().getDatasetId();
			Map<Long, DeviceInfo> linkedDevicesMap = getLinkedDevicesMap();
			
			// Only directories at the dataset root become tasks; plain files there are skipped.
			Entry[] firstLevelEntries = browse(userId, datasetId, "/");
			for(Entry entry : firstLevelEntries){
				if(entry.isDir()){
					String deviceName = null;
					long device_id = -1;
					try{
						// Folder names are read as hexadecimal device ids, e.g. "1a" gives 26; a
						// name such as "misc" fails to parse and keeps -1, so no device name is
						// found unless the map holds -1.
						device_id = Long.parseLong(entry.getEntryName(), 16);
					}catch(NumberFormatException e){
						// not a hex device id, keep -1
					}
					
					if(linkedDevicesMap.containsKey(device_id)){
						deviceName = linkedDevicesMap.get(device_id).getDeviceName();
					}
					// The file list we finally need to retrieve is located under /xxxx/files
					mBrowseTaskManager.appendBrowseTask(
							this.mInfraHttpInfo, 
							userId, 
							datasetId, 
							device_id,
							deviceName,
							String.format("/%s/%s", entry.getEntryName(), "files"));
				}
			}
			// All queued tasks run here and this call blocks until each has finished, returning
			// the first failing code or OPS_OK.
			return mBrowseTaskManager.runBrowseTasks(fileList);
		} catch (NoUserLoginException e) {
			// The more specific OPS exceptions are caught ahead of OPSServerException so each maps
			// to its own code; CCDReturnErrorException passes the CCD return code through
			// unchanged.
			Log.e(LOG_TAG, "NoUserLoginException:" + e.toString());
			e.printStackTrace();
			return OPS_NO_LOGIN_USER;
		} catch (NoDocSaveAndGoDatasetException e) {
			Log.e(LOG_TAG, "NoDocSaveAndGoDatasetException:" + e.toString());
			e.printStackTrace();
			return OPS_NO_DSNG_DATASET;
		} catch (OPSConnectionFailException e) {
			Log.e(LOG_TAG, "OPSConnectionFailException:" + e.toString());
			e.printStackTrace();
			return OPS_CONNECTION_ERROR;
		} catch (OPSStatusCodeErrorException e) {
			Log.e(LOG_TAG, "OPSStatusCodeErrorException:" + e.toString());
			e.printStackTrace();
			return OPS_SERVER_ERROR;
		} catch (OPSUnexpectedResponseErrorException e){
			Log.e(LOG_TAG, "OPSUnexpectedResponseErrorException:" + e.toString());
			e.printStackTrace();
			return OPS_SERVER_ERROR;
		} catch (OPSActionErrorException e){
			Log.e(LOG_TAG, "OPSActionErrorException:" + e.toString());
			e.printStackTrace();
			return OPS_ACTION_ERROR;
		} catch (OPSServerException e){
			Log.e(LOG_TAG, "OPSServerException:" + e.toString());
			e.printStackTrace();
			return OPS_SERVER_ERROR;
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "ProtoRpcException:" + e.toString());
			e.printStackTrace();
			return OPS_CCDI_ERROR;
		} catch (CCDReturnErrorException e) {
			Log.e(LOG_TAG, "CCDReturnErrorException:" + e.toString());
			e.printStackTrace();
			return e.getReturnCode();
		} catch (ActivityStoppedException e) {
			Log.i(LOG_TAG, "Main activity is stopped, OPSClient stop browse.");
			return OPS_ACTIVITY_STOPPED;
		}
	}
	
	/**
	 * Browse one dir.
	 * 
	 * @param userId User id.
	 * @param datasetId Dataset id.
	 * @param fullPath the full path of the browsing dir.
	 * @return the Entrys that <tt>fullPath</tt> has.
	 * @throws OPSServerException 
	 * @throws ActivityStoppedException 
	 */
	public Entry[] browse(long userId, long datasetId, String fullPath) 
			throws OPSServerException, ActivityStoppedException{
		Log.i(LOG_TAG, "call browse();");
		// Starts empty so the warning logs below still have a value if the request itself throws
		// before a body is read.
		String json_response = ""; // save for report while OPSServerException occur.
		try{
			List<Entry> list = new ArrayList<Entry>();
			
			URLParameterFactory parameterFactory = new URLParameterFactory();
			parameterFactory.addParameter("userId", String.valueOf(userId));
			parameterFactory.addParameter("datasetId", String.valueOf(datasetId));
			parameterFactory.addParameter("path", fullPath);
			parameterFactory.addParameter("serviceTicket", String.valueOf(mInfraHttpInfo.getServiceTicket()));
			parameterFactory.addParameter("sessionHandle", String.valueOf(mInfraHttpInfo.getSessionHandle()));
			parameterFactory.addParameter("noFilter", "true");
			
			// Strip the ":443" port from the base URL
			json_response = doInfraHttpRequest(OPS_TEMPLATE_READDIRECTORY,
					mInfraHttpInfo.getBaseUrl().replace(":443", ""),
					parameterFactory);
			// Checked after the request returns, so a stop during the network wait is honoured
			// before parsing.
			checkActivityIsStopped();

			JSONObject jsonobject = new JSONObject(json_response);
			
			/** If has an action error, throw it out */
			if(jsonobject.has("actionErrors")){
				JSONArray jsonActionErrors = jsonobject.getJSONArray("actionErrors");
				if(jsonActionErrors.length() > 0){
					// Only the first action error message is kept; an empty "actionErrors" array
					// is ignored and parsing continues.
					String acrionError = jsonActionErrors.getString(0);
					throw new OPSActionErrorException(acrionError);
				}
			}
			
			// A response without "directory", with a non-object directory value, or without
			// "entryList" yields an empty array rather than an error.
			if(jsonobject.has("directory")){			
				Object objectDirectory = jsonobject.get("directory");
				/** The directory value may not be a JSONObject; skip it then. */
				if(objectDirectory instanceof JSONObject){
				
					JSONObject jsonDirectory = (JSONObject) objectDirectory;
					if(jsonDirectory.has("entryList")){			
						JSONArray jsonEntryList = jsonDirectory.getJSONArray("entryList");
						for(int i=0; i<jsonEntryList.length();i++){
							checkActivityIsStopped();
							JSONObject jsonEntry = jsonEntryList.getJSONObject(i);
							Entry entry = new Entry();
							entry.setEntryName(jsonEntry.getString("entryName"));
							// Child paths are joined with a slash, e.g. "/1a/files" and "doc.txt"
							// give "/1a/files/doc.txt".
							entry.setFullPath(String.format("%s/%s", fullPath, jsonEntry.getString("entryName")));
							entry.setModifyTime(jsonEntry.getLong("modifyTime"));
							entry.setSize(jsonEntry.getLong("size"));
							// Only the exact entryType "dir" marks a directory; every other type
							// is handled as a file.
							entry.setDir(jsonEntry.getString("entryType").equals("dir"));
							list.add(entry);
						}
					}
				}
			}
			return list.toArray(new Entry[0]);
		}catch(OPSStatusCodeErrorException e){
			Log.w(LOG_TAG, String.format("Browse \"%s\" get response: %s", fullPath, json_response));
			throw e;
		} catch (JSONException e) {
			Log.w(LOG_TAG, String.format("Browse \"%s\" get response: %s", fullPath, json_response));
			throw new OPSServerException("Unexpected Server Response", 
											String.format("Get an unexpected server response while browsing %s, Response: %s", fullPath, json_response));
		} 
		
	}
	
	/**
	 * Do general http request
	 * @param template http query url template.
	 * @param baseURL http query url base url piece.
	 * @param parameterFactory http query url paramters piece.
	 * @return JSON string
	 */
	private String doInfraHttpRequest(String template, String baseURL, URLParameterFactory parameterFactory) 
			throws OPSServerException{			
		HttpClient httpClient = null;
		InputStream in = null;
		try{
			HttpParams parameters = new BasicHttpParams();
		    // A new client is built for every request and its connection manager is shut down in
		    // finally, so no connection is reused between calls.
		    httpClient = new MyHttpClient(parameters);
			String url = String.format(template, baseURL, parameterFactory.toString());
			HttpGet httpget = new HttpGet(url);

			// Execute HTTP Get Request
			HttpResponse response = httpClient.execute(httpget);

			in = response.getEntity().getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			final int BUFFER_SIZE = 2048;
			byte[] buffer = new byte[BUFFER_SIZE];
			int available;
			// Reads until read returns zero or -1, collecting the whole body in memory before the
			// status is checked.
			while( (available = in.read(buffer)) > 0){
				out.write(buffer, 0, available);
			}
			out.flush();
			// The bytes are decoded with the platform default charset.
			String json_response = out.toString();
			in.close();
			out.close();
			// The status is checked only after the body has been read so the server's reply can be
			// attached to the exception; any code other than 200 fails.
			if(response.getStatusLine().getStatusCode() != 200){
				throw new OPSStatusCodeErrorException(
						String.format("Server Error - %d",response.getStatusLine().getStatusCode()),
						json_response);
			}
			return json_response;
		}catch(IOException e){
			// Any IOException, from execute or from reading the stream, is reported as a
			// connection failure without its original message.
			throw new OPSConnectionFailException();
		}finally{
			// Closing again here covers the paths that throw before the explicit close above; a
			// close failure is ignored.
			if(in != null){
				try{ in.close(); }catch(IOException e){}
			}
			if(httpClient != null){
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Call CCDI service to retrieve the id of the logged-in user.
	 * @return user id of the first player
	 * @throws ProtoRpcException
	 * @throws CCDReturnErrorException
	 * @throws NoUserLoginException
	 */
	private long getUserId() throws ProtoRpcException, CCDReturnErrorException, NoUserLoginException{
		Log.i(LOG_TAG, "call getUserId();");
		GetSystemStateInput input = GetSystemStateInput.newBuilder().setGetPlayers(true).build();
		GetSystemStateOutput.Builder output_builder = GetSystemStateOutput.newBuilder();
		
		int rv = mCcdiClient.GetSystemState(input, output_builder);
		if(rv < 0){
			throw new CCDReturnErrorException(rv);
		}
		
		GetSystemStateOutput response = output_builder.build();
		// The first player in the system state is taken as the logged-in user; an empty or missing
		// player list means no user is logged in.
		if(response.hasPlayers() && response.getPlayers().getPlayersCount() >= 1)
			return response.getPlayers().getPlayers(0).getUserId();
		
		throw new NoUserLoginException();
	}

	/**
	 * Use ListLinkedDevices to map each linked device id to its DeviceInfo.
	 * @return map from device id to DeviceInfo, which contains deviceId & deviceName.
	 * @throws ProtoRpcException
	 * @throws CCDReturnErrorException
	 * @throws NoUserLoginException
	 */
	private Map<Long, DeviceInfo> getLinkedDevicesMap() throws ProtoRpcException, CCDReturnErrorException, NoUserLoginException{
		Log.i(LOG_TAG, "call getLinkedDevicesMap();");
		ListLinkedDevicesInput input = 
			ListLinkedDevicesInput.newBuilder().setUserId(getUserId()).setOnlyUseCache(true).build();
		ListLinkedDevicesOutput.Builder output_builder = ListLinkedDevicesOutput.newBuilder();
		
		int rv = mCcdiClient.ListLinkedDevices(input, output_builder);
		if(rv < 0){
			throw new CCDReturnErrorException(rv);
		}
		
		ListLinkedDevicesOutput response = output_builder.build();
		List<DeviceInfo> deviceInfoList = response.getLinkedDevicesList();

		Map<Long, DeviceInfo> map;
		if(deviceInfoList == null){
			map = new HashMap<Long, DeviceInfo>();
		}else{
			map = new HashMap<Long, DeviceInfo>();
			for(DeviceInfo deviceInfo : deviceInfoList){
				// If two entries share a device id, the later one replaces the earlier in the map.
				map.put(deviceInfo.getDeviceId(), deviceInfo);
			}
		}
		return map;
	}
	
	/**
	 * Get additional InfraHttp information for browsing OPS files.
	 * @return InfraHttpInfo Infra Http information necessary of browsing.
	 * @throws ProtoRpcException
	 * @throws CCDReturnErrorException
	 * @throws NoUserLoginException
	 */
	private InfraHttpInfo getInfraHttpInfo() throws ProtoRpcException, CCDReturnErrorException, NoUserLoginException{
		Log.i(LOG_TAG, "call getInfraHttpInfo();");
		// Requests the OPS service with secure set; the returned prefix may include ":443", which
		// callers strip before read requests.
		GetInfraHttpInfoInput input =
			GetInfraHttpInfoInput.newBuilder().setUserId(getUserId()).setSecure(true)
							.setService(InfraHttpService_t.INFRA_HTTP_SERVICE_OPS).build();
		
		GetInfraHttpInfoOutput.Builder output_builder = GetInfraHttpInfoOutput.newBuilder();
		
		int rv = mCcdiClient.GetInfraHttpInfo(input, output_builder);
		if(rv < 0){
			throw new CCDReturnErrorException(rv);
		}
		
		GetInfraHttpInfoOutput output = output_builder.build();
		InfraHttpInfo infraHttpInfo = new InfraHttpInfo(output.getUrlPrefix(), output.getServiceTicket(), output.getSessionHandle());
		return infraHttpInfo;
	}
	
	/**
	 * Walks one folder depth first, issuing one readdirectory request per directory and appending
	 * a map per file to the caller's list. If a request fails partway, the maps already appended
	 * stay in the list and the exception propagates.
	 */
	protected void browseDocSaveAndGo_Files(long userId, long datasetId, long deviceId, String deviceName,
			String fullPath, InfraHttpInfo infraHttpInfo, List<HashMap<String, Object>> output_files_of_this_device) 
					throws OPSServerException, ActivityStoppedException{
		Log.i(LOG_TAG, "call browseDocSaveAndGo_Files();");
		Entry[] entries = this.browse(userId, datasetId, fullPath);
		
		for(Entry entry : entries){
			if(entry.isDir()){
				browseDocSaveAndGo_Files(userId, datasetId, deviceId, deviceName, 
						String.format("%s/%s", fullPath, entry.getEntryName()), infraHttpInfo, output_files_of_this_device);
			}else{
				HashMap<String, Object> fileInfo = new HashMap<String, Object>();
				
				String fullpath = entry.getFullPath();
				// A leading slash is removed for the download path, e.g. "/1a/files/x.doc" becomes
				// "1a/files/x.doc"; a bare "/" is left as is.
				if(fullpath.length() > 1 && fullpath.charAt(0) == '/'){
					fullpath = fullpath.substring(1);
				}
				
				URLParameterFactory parameterFactory = new URLParameterFactory();
				parameterFactory.addParameter("userId", String.valueOf(userId));
				parameterFactory.addParameter("datasetId", String.valueOf(datasetId));
				parameterFactory.addParameter("path", fullpath);
				parameterFactory.addParameter("serviceTicket", String.valueOf(infraHttpInfo.getServiceTicket()));
				parameterFactory.addParameter("sessionHandle", String.valueOf(infraHttpInfo.getSessionHandle()));
				// Download urls use the base url as returned by CCDI, without the ":443" stripping
				// applied to read requests.
				fileInfo.put("_url", String.format(OPS_TEMPLATE_DOWNLOAD, 
						infraHttpInfo.getBaseUrl(), parameterFactory.toString()));
				fileInfo.put("_name", entry.getEntryName());
				fileInfo.put("_fullpath", entry.getFullPath());
				fileInfo.put("_isDir", false);
				// The server's modifyTime is multiplied by 1000, e.g. 1500 is stored as 1500000.
				fileInfo.put("_modify_time", entry.getModifyTime()*1000);
				fileInfo.put("_size", entry.getSize());
				fileInfo.put("_device_id", deviceId);
				fileInfo.put("_device_name", deviceName);
				
				/** Point the path to the thumbnail and construct the thumb url */
				parameterFactory.addParameter("path", fullpath.replace("/files/", "/thumbs/"));
				fileInfo.put("_thumb_url", String.format(OPS_TEMPLATE_DOWNLOAD, 
						infraHttpInfo.getBaseUrl(), parameterFactory.toString()));
				// No thumbnail size is measured here, so -1 is stored.
				fileInfo.put("_thumb_size", -1);
				
				output_files_of_this_device.add(fileInfo);
			}
		}
	}
	
	/**
	 * Browse a path, check if this path has a sub-dir named "files".
	 * @param userId
	 * @param datasetId
	 * @param canonical_parent_path parent path without "files"
	 * @return true if a "files" entry is found under the path.
	 * @throws OPSServerException
	 * @throws ActivityStoppedException 
	 */
	protected boolean browseDocSaveAndGo_checkHasFilesDir(long userId, long datasetId, 
			String canonical_parent_path) throws OPSServerException, ActivityStoppedException{
		// Any entry named exactly "files" counts, whether the server reports it as a file or a
		// directory.
		boolean hasFilesDir = false;
		Entry[] entries;
		entries = this.browse(userId, datasetId, canonical_parent_path);
		for(Entry entry : entries){
			if(entry.getEntryName().equals("files")){
				hasFilesDir = true;
				break;
			}
		}
		return hasFilesDir;
	}
	
	/**
	 * Task manager for browing folders
	 */
	class BrowseTaskManager {
		
		/**
		 * One unit of work per top-level folder, holding the request inputs, the maps produced by
		 * its worker and a status code that starts at OPS_OK.
		 */
		private final class BrowseTask{
			private InfraHttpInfo infraInfo;
			private long userId;
			private long datasetId;
			private long deviceId;
			private String deviceName;
			private String fullpath;
			private List<HashMap<String, Object>> browseResult;
			private int returnCode;
			
			public BrowseTask(InfraHttpInfo infraInfo, long userId, long datasetId, long deviceId, String deviceName,
					String fullpath) {
				super();
				this.infraInfo = infraInfo;
				this.userId = userId;
				this.datasetId = datasetId;
				this.deviceId = deviceId;
				this.deviceName = deviceName;
				this.fullpath = fullpath;
				returnCode = OPS_OK;
			}
			public InfraHttpInfo getInfraInfo() {
				return infraInfo;
			}
			public long getUserId() {
				return userId;
			}
			public long getDatasetId() {
				return datasetId;
			}
			public long getDeviceId() {
				return deviceId;
			}
			public String getDeviceName() {
				return deviceName;
			}
			public String getFullpath() {
				return fullpath;
			}
			public List<HashMap<String, Object>> getBrowseResult() {
				return browseResult;
			}
			public void setBrowseResult(List<HashMap<String, Object>> browseResult) {
				this.browseResult = browseResult;
			}
			public int getReturnCode() {
				return returnCode;
			}
			public void setReturnCode(int returnCode) {
				this.returnCode = returnCode;
			}
			
		}

		/**
		 * Pending tasks are taken under the manager's own lock in getOneBrowseTask, while finished
		 * tasks are guarded by the completedTasksQueue monitor, which also carries the completion
		 * signal.
		 */
		private Queue<BrowseTask> tasksQueue;
		private Queue<BrowseTask> completedTasksQueue;

		protected BrowseTaskManager() {
			this.tasksQueue = new LinkedList<BrowseTask>();
			this.completedTasksQueue = new LinkedList<BrowseTask>();
		}

		/**
		 * Not synchronized; recentlyFiles adds every task before runBrowseTasks starts any worker,
		 * so no thread reads the queue during these additions.
		 */
		public void appendBrowseTask(InfraHttpInfo infraInfo, long userId, long datasetId, long deviceId,
				String deviceName, String fullpath){
			Log.i(LOG_TAG, "call BrowseTaskManager.appendBrowseTask();");
			this.tasksQueue.add(new BrowseTask(infraInfo, userId, datasetId, deviceId, deviceName, fullpath));
		}

		/**
		 * Get One Browse task, the caller may be the producer or worker that
		 * handle the requests
		 * 
		 * @return the next task, or null if none is left.
		 */
		public synchronized BrowseTask getOneBrowseTask() {
			Log.i(LOG_TAG, "call BrowseTaskManager.getOneBrowseTask();");
			// Synchronized so each task goes to exactly one worker; a null return tells the worker
			// to exit.
			return tasksQueue.size() > 0 ? tasksQueue.remove() : null;
		}
		
		public void appendCompletedBrowseTask(BrowseTask task){
			Log.i(LOG_TAG, "call BrowseTaskManager.appendCompletedBrowseTask();");
			synchronized (completedTasksQueue) {
				completedTasksQueue.add(task);
				// Wakes the thread blocked in waitingForAllTaskCompleted so it can recount the
				// finished tasks.
				completedTasksQueue.notify();
			}
		}
		
		/**
		 * Wait until the given number of tasks have been completed.
		 * @param tasks
		 * @throws InterruptedException 
		 */
		public void waitingForAllTaskCompleted(int tasks) throws InterruptedException{
			Log.i(LOG_TAG, "call BrowseTaskManager.waitingForAllTaskCompleted();");
			synchronized (completedTasksQueue) {
				// The count is rechecked after each wake-up, so the wait ends only once the target
				// is reached; a target of zero returns at once.
				while(completedTasksQueue.size() < tasks){
					Log.w(LOG_TAG, "completedTasksQueue.size():"+completedTasksQueue.size() );
					completedTasksQueue.wait();
				}
			}
		}

		/**
		 * Start to browse all folders using multi-thread.
		 * @param fileList
		 * @return OPS_OK while all browse process is OK, or if there is some http error code return.
		 */
		public int runBrowseTasks(final List<HashMap<String, Object>> fileList) throws ActivityStoppedException{
			Log.i(LOG_TAG, "call BrowseTaskManager.runBrowseTasks();");
			int rv = OPS_OK;
			
			// The task count is fixed before any worker starts, e.g. 10 tasks run on 6 threads and
			// 3 tasks on 3; with 0 tasks no thread starts and OPS_OK comes back at once.
			final int number_of_tasks = tasksQueue.size();
			int number_of_threads = MAX_NUMBER_OF_THREADS;
			if(number_of_tasks < MAX_NUMBER_OF_THREADS){
				number_of_threads = number_of_tasks;
			}
			for(int i=0;i<number_of_threads;i++){
				Thread worker = new Thread(){
					public void run(){
						boolean is_activity_stopped = false;
						while(true){
							BrowseTask task = getOneBrowseTask();
							List<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
							// An empty queue ends this worker; the others exit the same way once
							// all tasks are taken.
							if(task == null) return;
							try {
								browseDocSaveAndGo_Files(task.getUserId(),
														 task.getDatasetId(),
														 task.getDeviceId(),
														 task.getDeviceName(),
														 task.getFullpath(),
														 task.getInfraInfo(),
														 temp_list);
								task.setReturnCode(OPS_OK);
							} catch (OPSConnectionFailException e) {
								task.setReturnCode(OPS_CONNECTION_ERROR);
								e.printStackTrace();
							} catch (OPSStatusCodeErrorException e) {
								task.setReturnCode(OPS_SERVER_ERROR);
								Log.w(LOG_TAG, String.format("Got an OPSStatusCodeErrorException, dir - \"%s\" may have no files.",task.getFullpath()));
							} catch (OPSUnexpectedResponseErrorException e){
								task.setReturnCode(OPS_SERVER_ERROR);
								e.printStackTrace();
							} catch (OPSActionErrorException e){
								task.setReturnCode(OPS_ACTION_ERROR);
								Log.w(LOG_TAG, String.format("Got an OPSActionErrorException, dir - \"%s\" may have no files.",task.getFullpath()));
							} catch (OPSServerException e){
								task.setReturnCode(OPS_SERVER_ERROR);
								Log.w(LOG_TAG, String.format("Got an OPSServerException, dir - \"%s\" may have no files.",task.getFullpath()));
							} catch (ActivityStoppedException e) {
								// A stop skips the check below, but the task is still marked
								// complete so the waiting thread's count can reach its target.
								is_activity_stopped = true;
							}
							// If browsing failed, check whether the parent dir really has a
							// "files" sub-dir; if it has none, the error is ignored.
							if(!is_activity_stopped){
								try{
									// The parent path is formed by deleting "/files", e.g.
									// "/1a/files" gives "/1a"; every occurrence of that text is
									// removed.
									String parent_dir_path = task.getFullpath().replace("/files", "");
									if(task.getReturnCode() != OPS_OK && task.getReturnCode() != OPS_NO_ELEMENT_IN_DIR){
										boolean has_files_dir = browseDocSaveAndGo_checkHasFilesDir(task.getUserId(),
												task.getDatasetId(),
												parent_dir_path);
										// A device folder with no "files" entry is expected to
										// fail, so its error is reset to OPS_OK and does not
										// affect the overall result.
										if(!has_files_dir){
											Log.w(LOG_TAG, String.format("Has no \"files\" dir under \"%s\", ignore this error return code (%d).",
													parent_dir_path,task.getReturnCode()));
											task.setReturnCode(OPS_OK);
										}else{
											Log.w(LOG_TAG, String.format("Has \"files\" dir under \"%s\", but browse failed!!",
													parent_dir_path));
										}
									}
								}catch(OPSServerException e){
									e.printStackTrace();
								}catch(ActivityStoppedException e){
								}
							}
							// Whatever maps were gathered, even from a failed walk, are attached
							// before the task is counted as complete.
							task.setBrowseResult(temp_list);
							appendCompletedBrowseTask(task);
						}
					}
				};
				worker.start();
			}

			try {
				// Blocks until every task counted above has been completed, then fails with
				// ActivityStoppedException if stop was called meanwhile.
				waitingForAllTaskCompleted(number_of_tasks);
				checkActivityIsStopped();
				while (completedTasksQueue.size() > 0) {
					BrowseTask task = completedTasksQueue.remove();
					// Tasks are drained in completion order, so files arrive grouped by device in
					// the order devices finished, not the order they were queued.
					fileList.addAll(task.getBrowseResult());
					task.getBrowseResult().clear();
					// Only the first non-OK code seen is kept, with OPS_NO_ELEMENT_IN_DIR treated
					// like success; later failures do not change rv.
					if(rv == OPS_OK && task.getReturnCode() != OPS_OK && task.getReturnCode() != OPS_NO_ELEMENT_IN_DIR){
						rv = task.getReturnCode();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupted wait is reported the same way as a stopped activity.
				rv = OPS_ACTIVITY_STOPPED;
			}
			return rv;
		}

	}//end BrowseTaskManager
	
	/**
	 * Entry class represent file or a directory which is a child of a directory.
	 *
	 */
	final class Entry{
		/**
		 * Filled in by browse from one element of the server's entryList; fullpath is the browsed
		 * path joined with the entry name.
		 */
		private String entryname;
		private String fullpath;
		private long modifyTime;
		private long size;
		private boolean isDir;
		
		public String getEntryName() {
			return entryname;
		}
		public void setEntryName(String entryname) {
			this.entryname = entryname;
		}
		
		public String getFullPath() {
			return fullpath;
		}
		public void setFullPath(String fullpath) {
			this.fullpath = fullpath;
		}
		
		public long getModifyTime() {
			return modifyTime;
		}
		public void setModifyTime(long modifyTime) {
			this.modifyTime = modifyTime;
		}
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
		
		public boolean isDir() {
			return isDir;
		}
		public void setDir(boolean isDir) {
			this.isDir = isDir;
		}
	}
	
	/**
	 * Holds the url prefix, service ticket and session handle from GetInfraHttpInfo, which every
	 * OPS request adds to its url.
	 */
	final class InfraHttpInfo{
		private String baseUrl;
		private String serviceTicket;
		private String sessionHandle;
		
		public InfraHttpInfo(){
			baseUrl = "";
			serviceTicket = "";
			sessionHandle = "";
		}
		public InfraHttpInfo(String baseUrl, String serviceTicket, String sessionHandle){
			this.baseUrl = baseUrl;
			this.serviceTicket = serviceTicket;
			this.sessionHandle = sessionHandle;
		}
		
		public String getBaseUrl() {
			return baseUrl;
		}
		public void setBaseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
		}	
		public String getServiceTicket() {
			return serviceTicket;
		}
		public void setServiceTicket(String serviceTicket) {
			this.serviceTicket = serviceTicket;
		}
		public String getSessionHandle() {
			return sessionHandle;
		}
		public void setSessionHandle(String sessionHandle) {
			this.sessionHandle = sessionHandle;
		}
	}

}
