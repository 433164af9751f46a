// Stand-in for com.androidnetworking.common.ANRequest (Fast Android Networking): a download to a
// file on a worker thread over HttpURLConnection; listeners are called on the main thread, none
// after cancel. Obfuscated names as the app calls them: DownloadBuilder.a(tag) sets the tag,
// ANRequest.r() cancels.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {
	private final String myUrl;
	private final File myFile;
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private volatile DownloadProgressListener myProgressListener;
	private volatile boolean myIsCancelled;

	private ANRequest(DownloadBuilder builder) {
		myUrl = builder.myUrl;
		myFile = new File(builder.myDirPath, builder.myFileName);
	}

	public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
		myProgressListener = listener;
		return this;
	}

	public void startDownload(final DownloadListener listener) {
		// Each download gets a new thread here, while Fast Android Networking runs its requests on
		// a shared executor.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ANError error = download();
				deliver(new Runnable() {
					@Override
					public void run() {
						if (error == null) listener.onDownloadComplete();
						else listener.onError(error);
					}
				});
			}
		}, "ANRequest download").start();
	}

	/**
	 * Cancels the download: the partial file is deleted and no listener is called any more.
	 */
	public void r() {
		myIsCancelled = true;
	}

	private ANError download() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(myUrl).openConnection();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return new ANError("HTTP " + code + ", url=" + myUrl);
			}
			final long total = connection.getContentLengthLong();
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream(myFile);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = is.read(buffer)) != -1) {
					if (myIsCancelled) break;
					os.write(buffer, 0, n);
					done += n;
					final long bytes = done;
					deliver(new Runnable() {
						@Override
						public void run() {
							DownloadProgressListener l = myProgressListener;
							if (l != null) l.onProgress(bytes, total);
						}
					});
				}
			}
			finally {
				is.close();
				os.close();
			}
			if (myIsCancelled) myFile.delete();
			return null;
		}
		catch (IOException e) {
			myFile.delete();
			return new ANError(e);
		}
		finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void deliver(final Runnable r) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!myIsCancelled) r.run();
			}
		});
	}

	public static class DownloadBuilder {
		private final String myUrl;
		private final String myDirPath;
		private final String myFileName;

		public DownloadBuilder(String url, String dirPath, String fileName) {
			myUrl = url;
			myDirPath = dirPath;
			myFileName = fileName;
		}

		/**
		 * Sets the request's tag (obfuscated setTag); the stand-in keeps no tags.
		 */
		public DownloadBuilder a(Object tag) {
			return this;
		}

		/**
		 * The priority is ignored here, while in Fast Android Networking it orders requests
		 * waiting on its executor.
		 */
		public DownloadBuilder setPriority(Priority priority) {
			return this;
		}

		public ANRequest build() {
			return new ANRequest(this);
		}
	}
}
