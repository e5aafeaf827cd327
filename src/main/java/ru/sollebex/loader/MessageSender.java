/*
 * Carries download events from any thread to a listener on the main thread in two hops. SendError,
 * SendComplete and OnProgress pack a type and its fields into a Bundle and send it to
 * callbackHandler. The handler's handleMessage, created by Init, unpacks the Bundle by type and
 * calls the listener overloads, which post the listener call to the main looper of
 * BackgroundDownloader's current activity. Init must run before any sender, since callbackHandler
 * is used without a null check.
 */
package ru.sollebex.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MessageSender
{
    /**
     * Bundle key for the message kind; the values stored under it are the Error, Progress and
     * Complete constants, whose text equals the TypeMessage names that handleMessage parses.
     */
    public static final String Type = "Type";

    public static final String Error = "Error";
    public static final String Progress = "Progress";
    public static final String Complete = "Complete";
    public static final String Load = "Load";
    public static final String Total = "Total";
    public static final String Url = "Url";
    public static final String Path = "Path";
    public static final String Reason = "Reason";

    /**
     * Static, so one handler and its listener serve the whole process, and each Init call replaces
     * them.
     */
    public static Handler callbackHandler;

    /**
     * FileLoading has no case of its own in handleMessage and falls to the default branch.
     */
    public static enum TypeMessage
    {
        Progress,
        Error,
        Complete,
        FileLoading
    }

    /**
     * A null or empty url is sent as "Unknown"; BackgroundFragment's polling and query methods
     * pass null here.
     */
    public static void SendError (String url, String reason)
    {
        Message message = callbackHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(Type, Error);

        if (url == null || url.isEmpty())
        {
            bundle.putString(Url, "Unknown");
        }
        else
        {
            bundle.putString(Url, url);
        }

        bundle.putString(Reason, reason);
        message.setData(bundle);

        callbackHandler.sendMessage(message);
    }

    public static void SendComplete(String url, String path)
    {
        Message message = callbackHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(Type, Complete);
        bundle.putString(Url, url);
        bundle.putString(Path, path);
        message.setData(bundle);

        callbackHandler.sendMessage(message);
    }

    public static void OnProgress(String url, long downloaded, long total)
    {
        Message message = callbackHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(Type, Progress);
        bundle.putString(Url, url);
        bundle.putLong(Load, downloaded);
        bundle.putLong(Total, total);
        message.setData(bundle);

        callbackHandler.sendMessage(message);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that calls Init, so that thread
     * needs a looper, and handleMessage runs on it.
     */
    public static void Init(final BackgroundDownloader.IBackgroundDownloaderListener listener)
    {
        callbackHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();
                String typeString = bundle.getString(Type);

                if (typeString == null || typeString.length() == 0)
                {
                    Log.e("Unity DTILoaderPlugin", "Type message is null or empty: " + bundle.toString());
                    return;
                }

                // A string that names no constant makes valueOf throw IllegalArgumentException on
                // the handler thread.
                TypeMessage type = TypeMessage.valueOf(typeString);
                switch (type) {
                    case Progress:
                        String url = bundle.getString(Url);
                        long load = bundle.getLong(Load);
                        long total = bundle.getLong(Total);
                        // For example, 300 of 1200 bytes gives 0.25. With total 0, float division
                        // yields NaN or Infinity instead of throwing.
                        float percent = (float) load / total;

                        SendProgress(listener, url, percent);
                        break;
                    case Error:
                        url = bundle.getString(Url);
                        String reason = bundle.getString(Reason);
                        SendError(listener, url, reason);
                        break;
                    case Complete:
                        url = bundle.getString(Url);
                        String filePath = bundle.getString(Path);

                        SendCompleted(listener, url, filePath);
                        break;
                    default:
                        Log.e("Unity DTILoaderPlugin", "Message not sender type unregistred: " + typeString);
                        break;
                }
            }
        };
    }

    /**
     * Posting to the activity's main looper makes listener callbacks run on the UI thread,
     * whatever thread callbackHandler uses; BackgroundDownloader's current activity must be set at
     * that point.
     */
    public static void SendCompleted(final BackgroundDownloader.IBackgroundDownloaderListener listener, final String url, final String path)
    {
        Handler mainHandler = new Handler(BackgroundDownloader.Instance().currentActivity.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnCompleted(url, path);
            }
        });
    }

    /**
     * progress is the load/total fraction from handleMessage, so a quarter arrives as 0.25.
     */
    public static void SendProgress(final BackgroundDownloader.IBackgroundDownloaderListener listener, final String url, final float progress)
    {
        Handler mainHandler = new Handler(BackgroundDownloader.Instance().currentActivity.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnProgress(url, progress);
            }
        });
    }

    /**
     * A new main-looper Handler is built on every call, so the current activity is looked up when
     * the error is sent.
     */
    public static void SendError(final BackgroundDownloader.IBackgroundDownloaderListener listener, final String url, final String error)
    {
        Handler mainHandler = new Handler(BackgroundDownloader.Instance().currentActivity.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnError(url, error);
            }
        });
    }
}
