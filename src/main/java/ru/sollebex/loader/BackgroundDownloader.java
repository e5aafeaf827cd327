/*
 * Bridges a Unity host to Android's DownloadManager. Init stores the activity and publishes this
 * object as the static instance. On the UI thread it then creates a headless BackgroundFragment
 * and a broadcast receiver that turns download-finished broadcasts into MessageSender callbacks.
 * Per-URL bookkeeping lives in Infos as DownloadFileInfo records, while pause, resume, cancel,
 * progress and byte counts go to the fragment. Start, Pause, Resume, Stop and the progress getters
 * dereference that fragment, so Init must have run first. GetTotalUrls gathers running downloads
 * into urls, which GetDownloadUrls then reads by index to register and track each one.
 */
package ru.sollebex.loader;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class BackgroundDownloader
{
	public static final String Tag = "Unity DTILoaderPlugin";
	/**
	 * Set only by Init, so Instance returns null until Init has been called.
	 */
	private static BackgroundDownloader instance;

	public static BackgroundDownloader Instance()
	{
		return instance;
	}

	public interface IBackgroundDownloaderListener
	{
		abstract void OnProgress( String url, float progress );
		abstract void OnCompleted( String url, String filePath );
		abstract void OnError( String url, String error );
	};

	/**
	 * Non-static inner class, so each record belongs to the BackgroundDownloader that created it;
	 * Id holds the full download URL that lookups compare against.
	 */
	public class DownloadFileInfo
	{
		public String Id;
		public String LocalPath;
		public String Error = "Not error";
		public String Title = "Default title";
		public String Description = "Default description";
		public DownloadState State = DownloadState.NotStarted;

		public DownloadFileInfo( String id, String assetsDir )
		{
			this.Id = id;
			this.LocalPath = assetsDir;
		}
	};

	public enum DownloadState
	{
		NotStarted,
		Downloading,
		Paused,
		Succeeded,
		Failed
	};

	public Activity currentActivity;
	/**
	 * Filled by GetTotalUrls and read by index in GetDownloadUrls; entries are only ever appended.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	public ArrayList<DownloadFileInfo> Infos = new ArrayList<DownloadFileInfo>();
	
	BackgroundFragment fragment;
	
	public void Init( final Activity activity, final IBackgroundDownloaderListener backgroundDownloaderListener )
	{
		Log.w(Tag, "Init plugin...");
		Log.w(Tag, "activity=" + activity.getPackageName());
		Log.w(Tag, "backgroundDownloaderListener=" + backgroundDownloaderListener.toString());   
		currentActivity = activity;
		instance = this;
		
		try {
			// Fragment creation and receiver setup are posted to the UI thread, so fragment can
			// still be null for a moment after Init returns when called from another thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageSender.Init( backgroundDownloaderListener );
					
					fragment = new BackgroundFragment();
					fragment.context = activity;
					fragment.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

					FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
					fragmentTransaction.add(fragment, BackgroundFragment.class.getCanonicalName());
					fragmentTransaction.commit();

					//Creating BroadcastReceiver to receive callback on download completion
		    		fragment.completeReceiver = new BroadcastReceiver() {
		    		    @Override
		    		    public void onReceive(Context context, Intent intent) { 

		    		    	Log.w(Tag, "context:" + context.toString() + " " + intent.toString());
		    		    	
		    		    	// A broadcast that arrives before the fragment reports itself
		    		    	// initialised is reported as an error with a null URL and otherwise
		    		    	// ignored.
		    		    	if(!fragment.inited)
		    		    	{
		    		    		MessageSender.SendError(null, "Callback received when plugin is not initialized");
		    		    		Log.e(Tag, "Not inited in receiver");
		    		    		
		    		    		return;
		    		    	}
		    		    	
	    		    		String filePath = "";
	    		    		// -1 is used when the broadcast carries no download id.
	    		    		long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			            	DownloadManager.Query query = new DownloadManager.Query();
			            	query.setFilterById(refId);
			            	Cursor cursor = fragment.downloadManager.query(query);
			            	
			            	cursor.moveToFirst();
			            	if (cursor.getCount() > 0) {

			            		// COLUMN_URI is the remote URL the download was enqueued with; it
			            		// is the key passed to listeners and to GetDownloadFileInfo.
			            		String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	    		    			Log.w(Tag, "fileUri= " + fileUri);
			            		
			            		filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			            		// The local URI is null when the download failed before its file was created.
			            		if (filePath != null)
			            			filePath = filePath.replace("file://", "");
			            		Log.w(Tag, "filePath= " + filePath);
			            		
			            		int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			            		Log.w(Tag, "Status= " + status);
			            		
			    		    	int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
			    		    	
					            switch (status){
					            case DownloadManager.STATUS_SUCCESSFUL:
		    		    			Log.v(Tag,"STATUS_SUCCESSFUL");
		    		    			
		    		    			if(GetDownloadFileInfo(fileUri) != null)
		    		    				GetDownloadFileInfo(fileUri).State = DownloadState.Succeeded;
					            	
		    		    			fragment.RemoveRegisterUrl(fileUri);
		    		    			
		    		    			if(fragment.registeredUrls.size() == 0)
				    	    			Log.v(Tag,"All Download Complete");
					            	
					            	MessageSender.SendComplete( fileUri, filePath );
					            	
					                break;
					            case DownloadManager.STATUS_FAILED:
		    		    			Log.w(Tag, "1. STATUS_FAILED");
	    		    				
		    		    			DownloadFileInfo info = GetDownloadFileInfo(fileUri);
	    		    				if(info != null)
	    		    				{
	    		    					info.State = DownloadState.Failed;
	    		    					info.Error = "Error download url - 1";
	    		    				}
		    		    			
		    		    			Log.w(Tag, "2. Error download url=" + (info != null ? info.Id : fileUri));
		    		    			String error = "";
		    		    			// Each listed DownloadManager reason becomes its constant's
		    		    			// name; an unlisted reason leaves error empty.
		    		    			switch(reason){
		    		    				case DownloadManager.ERROR_CANNOT_RESUME: error = "ERROR_CANNOT_RESUME"; break;
		    		    				case DownloadManager.ERROR_DEVICE_NOT_FOUND:error = "ERROR_DEVICE_NOT_FOUND"; break;
		    		    				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:error = "ERROR_FILE_ALREADY_EXISTS"; break;
		    		    				case DownloadManager.ERROR_FILE_ERROR:error = "ERROR_FILE_ERROR"; break;
		    		    				case DownloadManager.ERROR_HTTP_DATA_ERROR:error = "ERROR_HTTP_DATA_ERROR"; break;
		    		    				case DownloadManager.ERROR_INSUFFICIENT_SPACE:error = "ERROR_INSUFFICIENT_SPACE"; break;
		    		    				case DownloadManager.ERROR_TOO_MANY_REDIRECTS:error = "ERROR_TOO_MANY_REDIRECTS"; break;
		    		    				case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:error = "ERROR_UNHANDLED_HTTP_CODE"; break;
		    		    				case DownloadManager.ERROR_UNKNOWN:error = "ERROR_UNKNOWN"; break;
		    		    				default: break;
		    		    			};
		    		    			Log.e(Tag, "3. Error reason= "+error);
	    		    				fragment.RemoveRegisterUrl(fileUri);
	    		    				MessageSender.SendError( fileUri, error);
					                
					                break;	

					                
					            // Paused, pending and running statuses are only logged with no
					            // listener callback, while any unrecognised status is reported as
					            // an error.
					            case DownloadManager.STATUS_PAUSED:
					            case DownloadManager.STATUS_PENDING:
					            	Log.v(Tag, "Incorrect status for "+fileUri);
					                break;
					            case DownloadManager.STATUS_RUNNING:
					            	Log.v(Tag, "Incorrect status for "+fileUri);
					                break;
					            default:
					            	Log.e(Tag, "Incorrect status for "+fileUri);
					            	MessageSender.SendError( fileUri, "Incorrect status url");
					                break;					                	
					            }
			            	}
			            	else
			            		MessageSender.SendError(null, "cursor count is empty");
			            	cursor.close();
		    		    }
		    		};
				}
			});
		}
		catch(Exception ex)
		{
			// Only exceptions thrown while posting the runnable land here; the runnable itself
			// runs later on the UI thread, outside this try.
			MessageSender.SendError( null, ex.getMessage() );
			ex.printStackTrace();
			Log.e(Tag, ex.getMessage());		   				
		}
	}

	/**
	 * Returns the stored error text, "Not error" for a record that never failed, or a "not find
	 * url=" message when no record matches.
	 */
	public String GetError (String url) {
		
		if(GetDownloadFileInfo(url) != null)
			return GetDownloadFileInfo(url).Error;
		
		Log.e(Tag, "not find url="+url);
		return "not find url="+url;
	}
	
	public int GetTotalUrls(final Activity activity) {
		
    	// Queries through currentActivity rather than the activity argument, and lists only
    	// downloads whose status is currently running.
    	DownloadManager dm = (DownloadManager) currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		Cursor cursor = dm.query(query);
		try {
			while(cursor.moveToNext()) {
				String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
				urls.add(url);
			};
		}
		catch(Exception ex) {
			MessageSender.SendError(null, "Exception thrown in progress task: " +  ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{			
			cursor.close();
		}
		
		return urls.size();
	}

	public String GetDownloadUrls ( int index ) {
		// Index must be below the count GetTotalUrls returned, otherwise ArrayList throws
		// IndexOutOfBoundsException.
		String url = urls.get(index);
		
		fragment.AddRegisterUrl(url);
		
		// A fresh record is appended even when one for this URL already exists; since
		// GetDownloadFileInfo returns the last match, this new record is the one later lookups
		// see.
		DownloadFileInfo info = new DownloadFileInfo(url, "");
		info.State = DownloadState.Downloading;
		
		info.LocalPath = fragment.GetLocalPath(url);
		info.Title = fragment.GetTitle(url);
		info.Description = fragment.GetDescription(url);
		
		Infos.add(info);
		
		if(GetDownloadFileInfo(url) != null)
			GetDownloadFileInfo(url).State = DownloadState.Downloading;
		
		return url;	
	}
	
	public void AddDownload(String url)
	{
		Log.w(Tag,"AddDownload");
		Log.w(Tag, "url=" + url);
		
		// Records start NotStarted with an empty LocalPath and default title and description;
		// duplicate URLs are not checked.
		Infos.add(new DownloadFileInfo(url, ""));
	}
	
	public void RemoveDownload( String url )
	{
		DownloadFileInfo info = GetDownloadFileInfo( url );
		if( info != null )
		{
			// Cancels using the record's stored full URL before dropping it; an unknown URL does
			// nothing.
			Stop(info.Id);
			
			Infos.remove( info ); 
		}
	}
	
	public void Start( String url)
	{
		Log.w(Tag,"Start download url= "+url);
		DownloadFileInfo info = GetDownloadFileInfo( url );
		
		if(GetDownloadFileInfo( url ) == null)
		{
			Log.w(Tag, "Url is not registred "+url);
		}
		
		fragment.DownloadFile(info);
	}

	public void Pause( String url )
	{
		fragment.PauseDownload(url);
	}
	
	public void Resume( String url )
	{
		fragment.ResumeDownload(url);
	}
	
	public void Stop( String url )
	{
		fragment.CancelDownload(url);
	}
	
	public float GetDownloadProgress( String url )
	{
		return fragment.GetProgress(url);
	}
	
	public float GetDownloadByte( String url )
	{
		return fragment.GetDownloadByte(url);
	}
	
	public float GetTotalByte( String url )
	{
		return fragment.GetTotalByte(url);
	}
	
	/**
	 * An unknown URL reports NotStarted, whereas GetDescription, GetTitle and GetLocalPath return
	 * "error" in that case.
	 */
	public String GetDownloadState( String url )
	{
		DownloadState state = DownloadState.NotStarted;
		DownloadFileInfo info = GetDownloadFileInfo( url );
		if(GetDownloadFileInfo( url ) == null)
		{
			Log.w(Tag, "Url is not registred "+url);
			return state.toString();
		}

        return info.State.toString();
	}
	
	public String GetDescription( String url )
	{
		DownloadFileInfo info = GetDownloadFileInfo( url );
		if(GetDownloadFileInfo( url ) == null)
		{
			Log.w(Tag, "Url is not registred "+url);
			return "error";
		}

        return info.Description;
	}
	
	public void SetDescription( String url, String description )
	{		
		DownloadFileInfo info = GetDownloadFileInfo( url );
		if(GetDownloadFileInfo( url ) == null)
		{
			Log.w(Tag, "Url is not registred "+url);
			return;
		}
		
		info.Description = description;
	}
	
	public String GetTitle( String url )
	{
		DownloadFileInfo info = GetDownloadFileInfo( url );
		if(GetDownloadFileInfo( url ) == null)
		{
			Log.w(Tag, "Url is not registred "+url);
			return "error";
		}
		
        return info.Title;
	}
	
	public String GetLocalPath( String url )
	{
		DownloadFileInfo info = GetDownloadFileInfo( url );
		if(GetDownloadFileInfo( url ) == null)
		{
			Log.w(Tag, "Url is not registred "+url);
			return "error";
		}

        return info.LocalPath;
	}
	
	public void SetLocalPath( String url, String path )
	{
		DownloadFileInfo info = GetDownloadFileInfo( url );
		if(GetDownloadFileInfo( url ) == null)
		{
			Log.w(Tag, "Url is not registred "+url);
			return;
		}

		info.LocalPath = path;
	}
	
	public DownloadFileInfo GetDownloadFileInfo( String url )
	{
		URL checkUrl = null;
		DownloadFileInfo ret = null;
		try {
			checkUrl = new URL(url);

		    Iterator<DownloadFileInfo> iterator = Infos.iterator();
		    while (iterator.hasNext()) {
		    	DownloadFileInfo obj = iterator.next();
		    	if(new URL(obj.Id).getFile().equals(checkUrl.getFile()))
		        ret = obj; 
		    }
		} catch(Exception ex){
			MessageSender.SendError( null, ex.getMessage() );
		}
		return ret;
	}
	
	/**
	 * Unlike GetDownloadFileInfo, this compares the full Id string exactly, so a URL that differs
	 * only in host or scheme is not removed.
	 */
	public void  RemoveFileInfo(String url)
	{
		DownloadFileInfo DFI = null;
	    for (DownloadFileInfo obj : Infos) {
	    	if(obj.Id.equals(url))
	    		DFI = obj;
	    }
		
		if(DFI != null)
			Infos.remove(DFI);
		else
			Log.w(Tag, "Url is not registred "+url);
	}
}
