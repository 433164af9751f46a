// Stand-in for com.androidnetworking.AndroidNetworking (Fast Android Networking), which no registry
// here serves: only the file download the app calls, over HttpURLConnection.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
	public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
		return new ANRequest.DownloadBuilder(url, dirPath, fileName);
	}
}
