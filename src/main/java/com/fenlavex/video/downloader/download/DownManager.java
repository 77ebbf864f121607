/*
 * Runs a queue of video downloads one at a time and reports each step to a UI Handler and to the
 * notification bar. Callers queue items with addItem and then call requestDownload, which launches
 * a DownloadFileAsync for the first item. Each task's onPostExecute either starts the next item
 * or, once the number of started tasks reaches the queue size, posts the closing notification and
 * resets all state. All state lives in static fields shared by the singleton, the tasks and
 * cancelIndex. The queue and context exist only after init or getInstance has run, and status
 * messages are dropped until setHandler is called.
 */
package com.fenlavex.video.downloader.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.fenlavex.video.downloader.MainActivity;
import com.fenlavex.video.downloader.R;
import com.fenlavex.video.downloader.common.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class DownManager {
	
	/**
	 * Single instance; its constructor fills the static fields, so creating it is what makes the
	 * static methods usable.
	 */
	public static DownManager downloadManager;
	/**
	 * Context used to resolve the video directory, strings, the notification service and the
	 * media-scan broadcast.
	 */
	private static Context mContext;
	/**
	 * Task for the item now downloading; cancelIndex cancels this one, and each finishing task
	 * replaces it with the task for the next item.
	 */
	static DownloadFileAsync downloadAsync;
	
	public static AsyncHttpClient mAsyncHttpClient;
	
	/**
	 * Pending items in order, indexed by itemIndex; at the end of a batch or on cancel it is
	 * replaced by a fresh empty list rather than drained.
	 */
	public static LinkedList<DownItem> linkedList ;
	
	
	/**
	 * Message what codes for the whole batch; the codes from 11 up are per item and carry the item
	 * index in arg1.
	 */
	public static final int DOWNLOAD_START = 0;
	public static final int DOWNLOAD_SUCCESS = 1;
	public static final int DOWNLOAD_FAIL = 2;
	public static final int DOWNLOAD_CANCEL = 3;
	
	public static final int DOWNLOAD_ITEM_START = 11;
	public static final int DOWNLOAD_ITEM_PROGRESS = 12;
	public static final int DOWNLOAD_ITEM_SUCCESS = 13;
	public static final int DOWNLOAD_ITEM_FAIL = 14;
	
	/**
	 * Set by a task's onPreExecute and cleared when the batch ends or is cancelled; while it is
	 * set, requestDownload launches nothing.
	 */
	public static boolean NOW_DOWNLOAD = false;
	/**
	 * Number of tasks that have entered doInBackground in this batch, compared with the queue size
	 * to detect the last item.
	 */
	static int downloadCount = 0;
	static int itemIndex = 0;
	
	/**
	 * Name of the item most recently launched; onPostExecute builds the media-scan path from it.
	 */
	static String downloadFileName = "VID";
	
	static Handler mHandler;
	
	/**
	 * Cleared when any item is rejected, stopped or fails, and used to choose the final
	 * notification.
	 */
	static boolean isComplete;

	public DownManager(Context context){
		linkedList = new LinkedList<DownItem>();
		mAsyncHttpClient = new AsyncHttpClient();
		downloadManager = this;
		mContext = context;
	}
	
	/**
	 * Polled by the running task's read loop so a cancel stops the copy between 1024-byte chunks;
	 * each task's onPreExecute resets it.
	 */
	static boolean isStop = false;
	
	/**
	 * Creates the singleton only on first use; later calls keep the first context.
	 */
	public static void init(Context context)
	 {	
		if ( downloadManager == null)
		{
			new DownManager(context);			
		}	
		
	 }
	
	public static DownManager getInstance(Context context)
	 {
		
		if ( downloadManager == null)
		{
			new DownManager(context);	
			
		}
		return downloadManager;
		
	 }
	
	public static void setHandler(Handler handler){
		mHandler = handler;
	}
	
	/**
	 * Compares canonical paths so "..", "." and symlinks are resolved first, and appends a
	 * separator so that base "/v" does not match "/v2/a.mp4"; any IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
		
	/**
	 * onPostExecute reads the queue size after each item, so an item added during a running batch
	 * is downloaded in that batch.
	 */
	public static void addItem(DownItem item){
		linkedList.addLast(item);
	}
	
	public static boolean requestDownload(){

		if(!NOW_DOWNLOAD){
			
			sendStatus(DOWNLOAD_START, 0, 0);
			// A batch is complete only while none of its items has failed.
			isComplete = true;
			
			// Expects at least one queued item; only the first is launched here, and the rest
			// follow from onPostExecute.
			DownItem item = linkedList.get(0);
			downloadAsync = new DownloadFileAsync();
			downloadAsync.execute(item.getName(),item.getURL());
			downloadFileName = item.getName();

		}
		
		// Runs whether or not a task was launched, refreshing the count in the notification;
		// notification errors are ignored, and the method always returns true.
		try {
			startNotification();
		} catch (Exception e) {
		}
		return true;

	}
	
	/**
	 * Stops the running item and discards the rest of the queue.
	 */
	public static void cancelIndex()
	{
		isStop = true;

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the chain of items
		// stops here and the state has to be reset by hand; isStop is set first so the read loop
		// ends even if cancel returns false.
		if ( downloadAsync.cancel(true) )
		{
			NOW_DOWNLOAD = false;
			cancelNotification();
			linkedList = new LinkedList<DownItem>();
			downloadCount = 0;
			itemIndex = 0;				
			sendStatus(DOWNLOAD_CANCEL, 0, 0);
		}
		
		
		
	}
	
	/**
	 * arg1 carries the item index and arg2 the percentage, or the content length in bytes for
	 * DOWNLOAD_ITEM_START; nothing is sent while no handler is set.
	 */
	public static void sendStatus(int status,int index, int progress)
	{
		if ( mHandler != null)
		{
			Message msg = new Message();
			msg.what = status;
			msg.arg1 = index;
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

	}
	
	/**
	 * All four notification methods post under Common.NOTI_ID, so each replaces the previous
	 * entry; tapping it reopens MainActivity with the frag_video extra, and CLEAR_TOP with
	 * SINGLE_TOP reuses an existing instance.
	 */
	public static void startNotification() {
		int icon = R.drawable.icon_download;		
		CharSequence tickerText = mContext.getResources().getString(R.string.noti_start_download);
		long when = System.currentTimeMillis();
		Notification notificationMsg = new Notification(icon, tickerText, when);	
	    Intent i = new Intent(mContext, MainActivity.class)
	    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.putExtra("frag_video", true);
	    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, 0);				
		NotificationManager notiManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Shows the current queue size as the number of videos.
		notificationMsg.setLatestEventInfo(mContext,tickerText , linkedList.size() + " videos..", pendingIntent);
		notiManager.notify(Common.NOTI_ID, notificationMsg);
		
	}
	
	public static void endNotification() {
		int icon = R.drawable.icon_download_complete;		
		CharSequence tickerText = mContext.getResources().getString(R.string.noti_download_complete);
		long when = System.currentTimeMillis();
		Notification notificationMsg = new Notification(icon, tickerText, when);	
	    Intent i = new Intent(mContext, MainActivity.class)
	    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.putExtra("frag_video", true);
	    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, 0);						
		NotificationManager notiManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMsg.setLatestEventInfo(mContext,tickerText , downloadCount + " videos download", pendingIntent);
		notiManager.notify(Common.NOTI_ID, notificationMsg);
		
	}
	
	public static void cancelNotification() {
		int icon = R.drawable.icon_fail;		
		CharSequence tickerText = mContext.getResources().getString(R.string.noti_download_cancel);
		long when = System.currentTimeMillis();
		Notification notificationMsg = new Notification(icon, tickerText, when);	
	    Intent i = new Intent(mContext, MainActivity.class)
	    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.putExtra("frag_video", true);
	    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, 0);						
		NotificationManager notiManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reports one less than the number of tasks started in this batch.
		notificationMsg.setLatestEventInfo(mContext,tickerText , (downloadCount-1) + " videos download", pendingIntent);
		notiManager.notify(Common.NOTI_ID, notificationMsg);
		
	}
	
	public static void failNotification() {
		int icon = R.drawable.icon_fail;		
		CharSequence tickerText = mContext.getResources().getString(R.string.noti_download_fail);
		long when = System.currentTimeMillis();
		Notification notificationMsg = new Notification(icon, tickerText, when);	
	    Intent i = new Intent(mContext, MainActivity.class)
	    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.putExtra("frag_video", true);
	    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, 0);					
		NotificationManager notiManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMsg.setLatestEventInfo(mContext,tickerText , (downloadCount-1) + " videos download", pendingIntent);
		notiManager.notify(Common.NOTI_ID, notificationMsg);
		
	}
	
	/**
	 * Downloads one item per instance; an AsyncTask can execute only once, so each item gets a new
	 * task.
	 */
	static class DownloadFileAsync extends AsyncTask<String, String, String> {
		
		/**
		 * Next percentage at which progress is reported; it is per task, so each item starts again
		 * from 0.
		 */
		int nextProgress = 0;
		 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            NOW_DOWNLOAD = true;
            isStop = false;
            
        }
 
        @Override
        protected String doInBackground(String... nameAndUrl) {
            int count;
            int fileLength;
            // Counted before any check, so rejected or failed items still count towards finishing
            // the batch.
            downloadCount++;
            String filePath = Common.getVideoDir(mContext) + nameAndUrl[0];
 
            // A null name, or one whose canonical path leaves the video directory such as
            // "../x.mp4", is skipped: nothing is written, the batch is marked incomplete, and
            // onPostExecute still moves on to the next item.
            if (nameAndUrl[0] == null || !isInsideDir(Common.getVideoDir(mContext), filePath)) {
            	isComplete = false;
            	return null;
            }
 
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(nameAndUrl[1]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                fileLength = connection.getContentLength();
                
                sendStatus(DOWNLOAD_ITEM_START, itemIndex, fileLength);
 
                // download the file; the folder is missing when a browser link comes before the splash
                new File(filePath).getParentFile().mkdirs();
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(filePath);
 
                byte data[] = new byte[1024];
                long total = 0;
 
                // Each chunk is counted and reported before it is written; for example, 512000 of
                // 2048000 bytes gives (512000*100)/2048000 = 25, and the long total keeps
                // total*100 from overflowing int on large files.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    onProgressUpdate((int)((total*100)/fileLength));
                    output.write(data, 0, count);
                    
                    // On cancel the partial file is deleted on a separate thread and the loop
                    // ends; the streams are still flushed and closed below.
                    if ( isStop )
                    {
                    	final File f = new File(filePath);
                		if (f.exists()) {                	
                		Thread thr = new Thread(new Runnable() {
                		public void run() {
                		f.delete();
                		         }
                		    } );
                		thr.start();
                		isComplete = false;
                		}      
                		break;
                    }
                }
 
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
            	// close what the failed step left open before the partial file is deleted
            	try { if (output != null) output.close(); } catch (IOException closeFailed) {}
            	try { if (input != null) input.close(); } catch (IOException closeFailed) {}

            	// Any failure, such as a bad URL, a connection error or a write error, removes the
            	// partial file on another thread and marks the batch incomplete; the task then
            	// returns normally, so onPostExecute continues the queue.
            	final File f = new File(filePath);
        		if (f.exists()) {
        		Thread thr = new Thread(new Runnable() {
        		public void run() {
        		f.delete();
        		          }
        		     } );
        		thr.start();
        		}
        		
        		isComplete = false;        		
            }
            return null;
 
        }

        /**
         * Called directly from the read loop on the worker thread, not through publishProgress; it
         * has its own int signature, and the Handler message is what carries progress to the
         * handler's thread.
         */
        protected void onProgressUpdate(int progress) {
            
            // Progress is reported once it reaches the next threshold, which then moves 3 points
            // on from the value reported.
            if ( progress >= nextProgress )
            {
            	nextProgress = progress + 3;
            	sendStatus(DOWNLOAD_ITEM_PROGRESS, itemIndex, progress);     
            }
        }

        @Override
        protected void onPostExecute(String unused) {
        	
        	// Asks the media scanner to index the finished file, using the name recorded when the
        	// latest task was launched.
        	mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
				    Uri.parse("file://"+ Common.getVideoDir(mContext) + downloadFileName)));  
        	// item count & download count 
        	if( linkedList.size() ==  downloadCount ){
        		
        		// Reached when the started-task count equals the queue size, such as the third
        		// task of a three-item queue; the notification depends on whether any item cleared
        		// isComplete.
        		if ( isComplete )
        		{
        			// complete
					try {
						endNotification();
					} catch (Exception e) {
					}        			
        		}
        		else
        		{
        			// fail
					try {
						failNotification();
					} catch (Exception e) {
					}        			
        		}

        		
        		// DOWNLOAD_SUCCESS ends every batch, including one with failed items; the reset
        		// that follows lets the next requestDownload start a new batch.
        		sendStatus(DOWNLOAD_SUCCESS, 0, 0);
        		
        		NOW_DOWNLOAD = false;
        		linkedList = new LinkedList<DownItem>();
        		downloadCount = 0;
        		itemIndex = 0;		
        			
        	}
        	else{
        		// Otherwise the next item by index is launched in a new task, which keeps
        		// downloads strictly sequential.
        		sendStatus(DOWNLOAD_ITEM_SUCCESS, itemIndex, 0);
        		itemIndex++;
        		DownItem item = linkedList.get(itemIndex);
        		downloadAsync = new DownloadFileAsync();
				downloadAsync.execute(item.getName(),item.getURL());
				downloadFileName = item.getName();
        		
        	}
           
        }
    }

}
