/*
 * Starts, tracks and cancels file downloads through the system DownloadManager, and reports their
 * progress through MessageSender. DownloadFile enqueues a request, records the returned id in
 * startedDownloads and adds the URL to registeredUrls, which starts a ProgressTask that polls
 * running downloads every 250 ms while any URL stays registered. CancelDownload and
 * RemoveRegisterUrl take URLs out again and cancel the polling once the set is empty. Downloads
 * are matched to URLs by the path and query part of the URL only, and the Get* queries read fields
 * of the matching running download. onResume must have run, registering completeReceiver, before
 * DownloadFile or CancelDownload do anything.
 */
package ru.sollebex.loader;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

public class BackgroundFragment extends Fragment
{
    /**
     * Set only by onResume, after the receiver is registered. DownloadFile and CancelDownload only
     * log while it is false. The receiver is registered once, and stays so while the activity is
     * paused, so that downloads finishing in the background are still reported.
     */
    boolean inited = false;
    /**
     * Used without a null check by the download, cancel, polling and query methods, so it has to
     * be assigned before any of them runs.
     */
    public DownloadManager downloadManager;
    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE on the first onResume and unregistered in onDestroy;
     * it is passed to registerReceiver as it stands, so it must be assigned before that first
     * onResume.
     */
    public BroadcastReceiver completeReceiver;
    /**
     * Maps the requested URL string (DownloadFileInfo.Id) to the id returned by enqueue.
     */
    public HashMap<String, Long> startedDownloads = new HashMap<String, Long>();
    /**
     * Read by the ProgressTask polling thread while the calling thread adds and removes entries;
     * once it is empty the poll loop ends.
     */
    public HashSet<String> registeredUrls = new HashSet<String>();//Хранит ссылки, которые куда-то зарегистрированны через DownloadManager и которые мы бы хотели отслеживать
    public Context context;

    @Override
    public void onResume()
    {
        super.onResume();

        // register download complete broadcast
        if (!inited)
            getActivity().registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        inited = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (inited)
            getActivity().unregisterReceiver(completeReceiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public void ResumeDownload(String url)
    {
         // The url argument is not used. This registers completeReceiver if it is not yet, and sets inited.
         onResume();
    }

    public void PauseDownload(String url)
    {
        // Pausing is not implemented, the call is only logged
        Log.w("Unity DTILoaderPlugin", "PauseDownload " + url);
    }

    /**
     * Turns one DownloadFileInfo into a DownloadManager request, with Id as the source URL and
     * LocalPath as the file name. Any exception thrown while building or enqueuing, for example
     * from an unparsable Id, is reported through MessageSender with that Id and marks the info
     * Failed with the exception message.
     */
    public void DownloadFile(BackgroundDownloader.DownloadFileInfo downloadFileInfo)
    {
        if (!inited)
        {
            Log.e("Unity DTILoaderPlugin", "Not inited in downloadfile");
            return;
        }

        try
        {
            Log.w("Unity DTILoaderPlugin", "DownloadFile="+downloadFileInfo.Id);

            Uri Download_Uri = Uri.parse(downloadFileInfo.Id);
            String localFile = downloadFileInfo.LocalPath;

            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setTitle(downloadFileInfo.Title);
            request.setDescription(downloadFileInfo.Description);

            // State is set before enqueue; if enqueue then throws, the catch block overwrites it
            // with Failed.
            downloadFileInfo.State = BackgroundDownloader.DownloadState.Downloading;

            // The null type puts the file in the root of the app-specific external files
            // directory, with LocalPath as its relative name.
            request.setDestinationInExternalFilesDir(getActivity(), null, localFile);

            // The download is hidden from the Downloads app and from notifications, so progress
            // reaches the caller only through MessageSender; both mobile and Wi-Fi networks may
            // carry it.
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            //Старт скачивания
            long id = downloadManager.enqueue(request);

            //Query для отслеживания скачек
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(id);

            Cursor cursor = downloadManager.query(q);
            cursor.moveToFirst();
            cursor.close();

            // Storing the id lets CancelDownload remove this download by id instead of scanning
            // rows by URL.
            startedDownloads.put(downloadFileInfo.Id, id);
            // Done after enqueue succeeds, so polling starts only for a download that is actually
            // queued.
            AddRegisterUrl(downloadFileInfo.Id);
        }
        catch (Exception ex)
        {
            Log.e("Unity DTILoaderPlugin", ex.toString());

            MessageSender.SendError(downloadFileInfo.Id, ex.getMessage());
            downloadFileInfo.State = BackgroundDownloader.DownloadState.Failed;
            downloadFileInfo.Error = ex.getMessage();
        }
    }

    /**
     * Removes a download either by the id stored in DownloadFile or, for URLs not in
     * startedDownloads, by scanning queued rows whose URL path and query equal those of url. Only
     * the scanning branch marks the DownloadFileInfo as Failed with "Canceled download"; both
     * branches unregister the URL so polling can stop.
     */
    public void CancelDownload(String url)
    {
        if (!inited)
        {
            Log.e("Unity DTILoaderPlugin", "Not inited in cancel download");
            return;
        }

        if (startedDownloads.containsKey(url))
        {
            Long id = startedDownloads.get(url);
            int stopped = downloadManager.remove(id);
            Log.v("Unity DTILoaderPlugin", "Remove download with id: " + id + " and url: " + url + " amount stopped: " + stopped);
            startedDownloads.remove(url);
            RemoveRegisterUrl(url);
        }
        else
        {
            DownloadManager.Query q = new DownloadManager.Query();
            // The status constants are bit flags, so OR-ing them selects rows in any of the three
            // states.
            q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            Cursor cursor = downloadManager.query(q);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    URL curUrl = new URL(curUri);
                    if(new URL(url).getFile().equals(curUrl.getFile())) {

                        if (BackgroundDownloader.Instance().GetDownloadFileInfo(url) != null){
                            BackgroundDownloader.Instance().GetDownloadFileInfo(url).State = BackgroundDownloader.DownloadState.Failed;
                            BackgroundDownloader.Instance().GetDownloadFileInfo(url).Error = "Canceled download";
                        }

                        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        int stopped = downloadManager.remove(id);
                        Log.v("Unity DTILoaderPlugin", "Find download with url: " + url + " amount stopped : " + stopped);
                        RemoveRegisterUrl(url);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Unity DTILoaderPlugin", "Cancel: " + ex.getMessage());
            } finally {
                if (cursor != null){
                    if (! cursor.isClosed() ) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Adding a URL already in the set leaves the set unchanged but still starts another
     * ProgressTask and replaces the reference in progressTask. Because execute() queues tasks on
     * one shared background thread by default, a new task starts polling only after earlier ones
     * have returned.
     */
    public void AddRegisterUrl(String url)
    {
        registeredUrls.add(url);

        progressTask = new ProgressTask();
        progressTask.execute();
    }

    /**
     * cancel(false) does not interrupt the sleeping thread, so the loop notices isCancelled() at
     * its next check, about 250 ms later at most. Only the task held in progressTask is cancelled;
     * any other task ends when it finds the set empty.
     */
    public void RemoveRegisterUrl(String url)
    {
        if (registeredUrls.contains(url))
        {
            registeredUrls.remove(url);
        }

        if (registeredUrls.size() == 0 && progressTask != null)
        {
            progressTask.cancel(false);
            progressTask = null;
        }
    }

    /**
     * The most recently started polling task, or null after RemoveRegisterUrl has emptied the
     * registered set.
     */
    ProgressTask progressTask;
    /**
     * Polls DownloadManager from a background thread, using the fragment's downloadManager and
     * registeredUrls; it keeps no state of its own.
     */
    public class ProgressTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // Ends once no URL remains registered, so that the next queued task can run.
            while (!isCancelled() && registeredUrls.size() > 0) {
                SendProgress();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // An interrupt ends the polling at once, and the task returns null.
                    break;
                }
            }
            return null;
        }

        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
        }

        /**
         * Sends one OnProgress message for each pair of a running download and a registered URL
         * whose path and query match, with the byte counts DownloadManager reports.
         */
        private void SendProgress()
        {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(q);
            try {
                while (cursor.moveToNext()) {

                    String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    URL curUrl = new URL(curUri);

                    for (String registeredUrl : registeredUrls) {

                        if(new URL(registeredUrl).getFile().equals(curUrl.getFile())) {
                            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long load = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                            MessageSender.OnProgress(registeredUrl, load, total);
                            Log.w("Unity DTILoaderPlugin", "progress url= "+registeredUrl+"  "+load+"/"+ total);

                            // The info is looked up by the DownloadManager's URI string, not by
                            // registeredUrl, so it is found only when the stored key equals that
                            // URI exactly.
                            BackgroundDownloader.DownloadFileInfo foundDownloadInfo = BackgroundDownloader.Instance().GetDownloadFileInfo(curUri);

                            if (foundDownloadInfo != null)
                            {
                                foundDownloadInfo.State = BackgroundDownloader.DownloadState.Downloading;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
                ex.printStackTrace();
                Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns loaded/total for a running download whose path and query match url, so 512 of 2048
     * bytes gives 0.25. It returns 0 if no running download matches or url is malformed. When
     * several rows match, the last one read wins.
     */
    public float GetProgress(String url)
    {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(q);
        float progress = 0;
        try {
            while (cursor.moveToNext()) {

                String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                URL curUrl = new URL(curUri);

                    if(new URL(url).getFile().equals(curUrl.getFile())) {
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long load = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        progress = (float)load / total;
                    }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursor.close();
            // A return inside finally makes the method return the value reached so far, even after
            // an exception was caught.
            return progress;
        }
    }

    /**
     * Like GetProgress, it looks only at running downloads, so a pending, paused or finished one
     * yields the empty string.
     */
    public String GetTitle(String url)
    {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(q);
        String title = "";
        try {
            while (cursor.moveToNext()) {

                String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                URL curUrl = new URL(curUri);

                if(new URL(url).getFile().equals(curUrl.getFile())) {

                    title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursor.close();
            return title;
        }
    }

    /**
     * Returns the description that DownloadFile set on the request, as stored for the matching
     * running download, or the empty string.
     */
    public String GetDescription(String url)
    {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(q);
        String description = "";
        try {
            while (cursor.moveToNext()) {

                String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                URL curUrl = new URL(curUri);

                if(new URL(url).getFile().equals(curUrl.getFile())) {

                    description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursor.close();
            return description;
        }
    }

    /**
     * COLUMN_LOCAL_FILENAME holds the absolute path of the destination file, so the result is a
     * full path rather than the LocalPath name given to DownloadFile.
     */
    public String GetLocalPath(String url)
    {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(q);
        String localUri = "";
        try {
            while (cursor.moveToNext()) {

                String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                URL curUrl = new URL(curUri);

                if(new URL(url).getFile().equals(curUrl.getFile())) {

                    localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursor.close();
            return localUri;
        }
    }

    /**
     * Bytes received so far by the matching running download, or 0 if none matches.
     */
    public long GetDownloadByte(String url)
    {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(q);
        long load = 0;
        try {
            while (cursor.moveToNext()) {

                String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                URL curUrl = new URL(curUri);

                if(new URL(url).getFile().equals(curUrl.getFile())) {

                    load = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursor.close();
            return load;
        }
    }

    /**
     * Total size of the matching running download, or 0 if none matches; DownloadManager reports
     * -1 while the size is still unknown.
     */
    public long GetTotalByte(String url)
    {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(q);
        long total = 0;
        try {
            while (cursor.moveToNext()) {

                String curUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                URL curUrl = new URL(curUri);

                if(new URL(url).getFile().equals(curUrl.getFile())) {

                    total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursor.close();
            return total;
        }
    }
}
