package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one download request at a time on the IntentService worker thread, reporting start,
 * progress, completion, cancellation and errors as local broadcasts that carry the request's own
 * extras.
 */
public class FileDownloader extends IntentService {
	// The [broadcast] name of the download started action
	private static final String ACTION_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.DOWNLOADING",
	                            // The [broadcast] name of the progress action
	                            ACTION_PROGRESS = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.PROGRESS",
	                            // The [broadcast] name of the completed action
	                            ACTION_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.DOWNLOADED",
	                            // The [broadcast] name of the cancelled action
	                            ACTION_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.CANCELLED",
	                            // The [broadcast] name of the error action
	                            ACTION_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.ERROR";
	// The name of the cancel download action
	public static final String ACTION_CANCEL =
		                           "com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.action.CANCEL",
	                           // The name of the extra used for the file source path
	                           EXTRA_FROM_URI = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI",
	                           // The name of the extra used for the timestamp of the request
	                           EXTRA_TIMESTAMP = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TIMESTAMP",
	                           // The name of the extra used for the file destination path
	                           EXTRA_TO_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH",
	                           // The name of the extra used for the 'accept' header to send to the source server
	                           EXTRA_ACCEPT_HEADER = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.ACCEPT_HEADER",
	                           /*
                               * The name of the extra used to specify a list of mime types that are not acceptable, if found in the response
                               * from the source server.
                               */
	                           EXTRA_UNACCEPTABLE_MIME_TYPES =
		                           "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.UNACCEPTABLE_MIME_TYPES",
	                           // The name of the extra used to indicate if the file should be overwritten if it already exists
	                           EXTRA_OVERWRITE =
		                           "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.OVERWRITE",
	                           // The name of the extra used for the error message
	                           EXTRA_ERROR_MESSAGE =
		                           "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.ERROR_MESSAGE",
	                           // The name of the extra used to indicate bytes downloaded
	                           EXTRA_PROGRESS_BYTES =
		                           "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.PROGRESS_BYTES",
	                           // The name of the extra used to indicate total bytes to be downloaded
	                           EXTRA_TOTAL_BYTES =
		                           "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TOTAL_BYTES";

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy set or read these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile String sourceUri;
	private volatile long timestamp;
	DownloadProgressListener progressListener;

	/**
	 * Constructor
	 */
	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Downloads the file specified by sourceUri, if possible
	 * @param sourceUri            The URI of the file to download
	 * @param destinationPath      The path to where the file should be saved
	 * @param acceptHeader         The 'accept' header to send to the server; can be null
	 * @param unacceptableTypes    A collection of mime type strings that should trigger an error
	 *                             if the server responds with one of them; can be null
	 * @param overwriteIfExists    Set to true to overwrite the file if it already exists; otherwise, set to
	 *                             false
	 * @param requestIntent        The Intent object used to request the download
	 * @return The java.io.File object to the downloaded file, if successful, otherwise null
	 */
	private File downloadFile(String sourceUri, String destinationPath, String acceptHeader,
	                          Collection<String> unacceptableTypes, boolean overwriteIfExists, Intent requestIntent)
	{
		// Returns null without sending any broadcast; onHandleIntent checks the same fields first
		// and sends the error itself.
		if (sourceUri == null ||
		    destinationPath == null)
		{
			return (null);
		}

		File result = null;
		File toFile = new File(destinationPath);

		// A directory destination gets a file name guessed from the source URI.
		if (toFile.isDirectory())
		{
			String filename = URLUtil.guessFileName(sourceUri, null, null);

			if (filename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			toFile = new File(toFile, filename);
		}

		// An existing file is reported as downloaded without contacting the server and without a
		// started broadcast.
		if (!overwriteIfExists &&
		    toFile.exists())
		{
			return (toFile);
		}

		// The Wi-Fi lock keeps the radio awake for the whole transfer and is released in finally,
		// on both success and IOException.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
			"Andromo-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so one release fully drops the lock whatever happened to
				// acquire.
				wifiLock.setReferenceCounted(false);

				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			// Keeps the started broadcast's TO_PATH equal to the file actually written when a file
			// name was appended to a directory.
			destinationPath = toFile.getAbsolutePath();
			Intent startedIntent = new Intent();

			startedIntent.setAction(ACTION_DOWNLOADING);
			startedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (requestIntent != null)
			{
				// Request extras are copied first so the FROM_URI and TO_PATH put afterwards win
				// over any same-named request values.
				startedIntent.putExtras(requestIntent.getExtras());
			}

			startedIntent.putExtra(EXTRA_FROM_URI, sourceUri);
			startedIntent.putExtra(EXTRA_TO_PATH, destinationPath);
			broadcastManager.sendBroadcast(startedIntent);
			// Stored in a field so onDestroy and a cancel request can reach it and stop the
			// transfer from another thread.
			progressListener = new DownloadProgressListener(sourceUri, new Intent(requestIntent));
			ContentDownloader.download(sourceUri, toFile, acceptHeader, unacceptableTypes, progressListener);
			result = toFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Only IOException is caught here; the IllegalArgumentException thrown above and other
			// runtime exceptions leave this method.
			broadcastError(sourceUri, e.getMessage(), requestIntent);
		}
		finally
		{
			if (wifiLock != null &&
			    wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}

		return (result);
	}

	/**
	 * Sends an intent to notify that the download was cancelled
	 * @param sourceUri        The source URI of the file being downloaded
	 * @param requestIntent    The initial request intent
	 */
	private void broadcastCancelled(String sourceUri, Intent requestIntent)
	{
		Intent cancelledIntent = new Intent();

		cancelledIntent.setAction(ACTION_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null)
		{
			cancelledIntent.putExtras(requestIntent);
		}

		cancelledIntent.putExtra(EXTRA_FROM_URI, sourceUri);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Sends an intent to notify that the download failed
	 * @param sourceUri        The source URI of the file being downloaded
	 * @param errorMessage     A brief error message
	 * @param requestIntent    The initial request intent
	 */
	private void broadcastError(String sourceUri, String errorMessage, Intent requestIntent)
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null)
		{
			errorIntent.putExtras(requestIntent);
		}

		errorIntent.putExtra(EXTRA_FROM_URI, sourceUri);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks both flags so an ongoing transfer stops at its next progress callback.
		cancelled = true;

		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel requests were handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}

		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A timestamp of 0 means none was given, which makes any later cancel request count as
		// current.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String destinationPath = intent.getStringExtra(EXTRA_TO_PATH),
		       acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
			EXTRA_UNACCEPTABLE_MIME_TYPES);
		// The file is overwritten unless the request says otherwise.
		boolean overwriteIfExists = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (sourceUri == null ||
		    destinationPath == null)
		{
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		}
		else
		{
			File downloadedFile = downloadFile(sourceUri, destinationPath, acceptHeader,
				unacceptableMimeTypes, overwriteIfExists, intent);

			// Checked after the transfer returns; a cancelled download sends only the cancelled
			// broadcast, even if a file came back.
			if (cancelled)
			{
				broadcastCancelled(sourceUri, intent);
			}
			else if (downloadedFile != null)
			{
				Intent completedIntent = new Intent();

				completedIntent.setAction(ACTION_DOWNLOADED);
				completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null)
				{
					completedIntent.putExtras(intent.getExtras());
				}

				completedIntent.putExtra(EXTRA_FROM_URI, sourceUri);
				completedIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
				broadcastManager.sendBroadcast(completedIntent);
			}
		}
	}

	/**
	 * Cancel requests are handled here, on the main thread, because onHandleIntent would queue
	 * them behind the running download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (action != null)
			{
				if (action.equals(ACTION_CANCEL))
				{
					/*
					 * If the "download cancel" request has a timestamp, make sure that it is only used
					 * if it is not older than the current download; otherwise, the request is
					 * ignored.
					 */
					String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// Example: a download started at 1000 is cancelled by a request stamped 1000
					// or later, but not by one stamped 999.
					boolean cancelRequestCurrent = timestamp == 0 ||
					                               this.timestamp == 0 ||
					                               timestamp >= this.timestamp;

					// A cancel without a source URI cancels whatever is current; otherwise the URI
					// must be non-empty and match the current download.
					if (sourceUri == null ||
					    (sourceUri.length() > 0 &&
					     sourceUri.equals(this.sourceUri) &&
					     cancelRequestCurrent))
					{
						cancelled = true;

						if (progressListener != null)
						{
							progressListener.cancelled = true;
						}

						broadcastCancelled(this.sourceUri, intent);
						stopSelf();
					}
				}
			}
		}

		// Cancel intents are still passed on, for IntentService's own bookkeeping; onHandleIntent
		// leaves them alone.
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Callback that sends progress broadcasts and tells ContentDownloader whether to stop.
	 */
	final class DownloadProgressListener implements ContentDownloader.DownloadCallback
	{
		/**
		 * Volatile because it is written from the main thread and read on the worker thread.
		 */
		volatile boolean cancelled;
		private long totalBytes;
		private String url;
		private Intent requestIntent;

		/**
		 * Constructor
		 * @param url            The URL of this download
		 * @param requestIntent  The "DOWNLOAD" intent associated with this download
		 */
		DownloadProgressListener(String url,
		                         Intent requestIntent)
		{
			this.url = url;
			this.requestIntent = requestIntent;
		}

		/**
		 * Returns the bytes that tell when to return control to the caller
		 * @return The bytes that indicate when the caller can process the file downloaded so far
		 */
		@Override
		public final int getProgressInterval()
		{
			final double FIVE_PERCENT = .05;
			final int MINIMUM_BYTES = 1024 * 1024 * 2;  // 2MB

			// Example: a 100 MB file gives 5 MB steps, and a 10 MB file gives the 2 MB minimum.
			// While totalBytes is still 0, the 2 MB minimum applies.
			return (Math.max((int) (FIVE_PERCENT * totalBytes), MINIMUM_BYTES));
		}

		/**
		 * Indicates the number of bytes downloaded so far and determines if the download should continue
		 * @param progressBytes    The cumulative number of bytes downloaded
		 * @return A Boolean value that indicates if the download should be cancelled
		 */
		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{
				Intent progressIntent = new Intent();

				progressIntent.setAction(ACTION_PROGRESS);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (requestIntent != null)
				{
					progressIntent.putExtras(requestIntent.getExtras());
				}

				progressIntent.putExtra(EXTRA_FROM_URI, url);
				progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}

			// True means stop the download; no progress broadcast is sent once cancelled.
			return (cancelled);
		}

		/**
		 * Sets the total number of bytes to be downloaded
		 * @param totalBytes    The total number of bytes to be downloaded
		 */
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
