package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches the content at a URI into a file, reporting its progress to a {@link DownloadCallback}.
 */
final class ContentDownloader
{
	/**
	 * Receives the size and the progress of a download, and tells whether to stop it
	 */
	interface DownloadCallback
	{
		/**
		 * @return The number of bytes after which onProgress is called again
		 */
		int getProgressInterval();

		/**
		 * @param progressBytes    The cumulative number of bytes downloaded
		 * @return true to stop the download
		 */
		boolean onProgress(long progressBytes);

		/**
		 * @param totalBytes    The length of the content; -1 if the server did not give it
		 */
		void setTotalBytes(long totalBytes);
	}

	private ContentDownloader()
	{
	}

	/**
	 * Downloads the content at sourceUri into toFile. A download that is stopped or fails leaves no
	 * file behind.
	 * @param sourceUri            The URI of the content
	 * @param toFile               The file to write
	 * @param acceptHeader         The 'accept' header to send to the server; can be null
	 * @param unacceptableTypes    Mime types that fail the download if the server answers with one
	 *                             of them; can be null
	 * @param callback             Receives the size and progress; can be null
	 * @throws IOException when the server can't be reached, answers other than 2xx, answers with an
	 *                     unacceptable type, or the file can't be written
	 */
	static void download(String sourceUri, File toFile, String acceptHeader,
	                     Collection<String> unacceptableTypes, DownloadCallback callback) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(sourceUri).openConnection();

		try
		{
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}

			int responseCode = connection.getResponseCode();

			// HttpURLConnection follows redirects only within the same protocol, so a 3xx that
			// reaches this point fails the download; one example is http to https.
			if (responseCode < 200 ||
			    responseCode > 299)
			{
				throw new IOException("The server answered " + responseCode + " " + connection.getResponseMessage() +
				                      " for " + sourceUri);
			}

			String contentType = connection.getContentType();

			if (contentType != null &&
			    unacceptableTypes != null)
			{
				// For example, "text/html; charset=utf-8" becomes "text/html" before it is
				// compared.
				String mimeType = contentType.split(";")[0].trim();

				for (String type : unacceptableTypes)
				{
					if (mimeType.equalsIgnoreCase(type))
					{
						throw new IOException("The server answered with the unacceptable type " + mimeType +
						                      " for " + sourceUri);
					}
				}
			}

			if (callback != null)
			{
				// getContentLength gives -1 when the length is unknown and also when it exceeds
				// Integer.MAX_VALUE.
				callback.setTotalBytes(connection.getContentLength());
			}

			InputStream in = connection.getInputStream();
			// The file is opened only after the status and type checks, so a rejected answer
			// creates no file.
			OutputStream out = new FileOutputStream(toFile);
			boolean complete = false;

			try
			{
				byte[] buffer = new byte[8192];
				long progressBytes = 0,
				     nextProgressBytes = callback != null ? callback.getProgressInterval() : Long.MAX_VALUE;
				int count;

				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progressBytes += count;

					// A single read can pass the threshold by up to one buffer. For example, with
					// an interval of 10000 and 8192-byte reads, the first report comes at 16384
					// and the next threshold is 26384.
					if (progressBytes >= nextProgressBytes)
					{
						if (callback.onProgress(progressBytes))
						{
							// Returning leaves complete false, so the finally block deletes the
							// partial file.
							return;
						}

						nextProgressBytes = progressBytes + callback.getProgressInterval();
					}
				}

				// The final report carries the total, and stopping here still deletes the finished
				// file.
				complete = callback == null || !callback.onProgress(progressBytes);
			}
			finally
			{
				out.close();
				in.close();

				if (!complete)
				{
					// This also runs when a read or write throws.
					toFile.delete();
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
