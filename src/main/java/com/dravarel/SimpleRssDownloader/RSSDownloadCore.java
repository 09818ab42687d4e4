package com.dravarel.SimpleRssDownloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.SortedMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Download steps shared by the main screen's background loop and RSSItemView. _Open_URL leaves
 * the response's length, encoding and type in the fields for the output file that follows.
 */
public class RSSDownloadCore {

	int _buffer_size = 512; // 512 bytes per buffer

	long _ContentLength = -1L;
	Header _ContentEncoding = null;
	Header _ContentType = null;

	/**
	 * The enclosure URL when the item has one, else its link; "" when both are empty or absent.
	 */
	static String _calc_URI_String(String _link, String _enclosure_url) {
		if (_enclosure_url != null && _enclosure_url.length() > 0) {
			return _enclosure_url;
		}
		return (_link != null) ? _link : "";
	}

	/** Connect and read timeout in milliseconds: a stalled network ends in SocketTimeoutException. */
	static int _Timeout_ms = 30000;

	static HttpParams _Http_Params() {
		HttpParams _params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(_params, _Timeout_ms);
		HttpConnectionParams.setSoTimeout(_params, _Timeout_ms);
		return _params;
	}

	/** An error status, such as 404 Not Found, brings no file to save. */
	static void _Check_Status(HttpResponse _response) throws HttpResponseException {
		StatusLine _status = _response.getStatusLine();
		if (_status.getStatusCode() >= 300) {
			throw new HttpResponseException(_status.getStatusCode(), _status.getReasonPhrase());
		}
	}

	BufferedInputStream _Open_URL(String _url) throws Exception {
		HttpResponse _response = new DefaultHttpClient(_Http_Params()).execute(new HttpGet(_url));
		_Check_Status(_response);
		HttpEntity _Entity = _response.getEntity();
		_ContentLength = _Entity.getContentLength();
		_ContentEncoding = _Entity.getContentEncoding();
		_ContentType = _Entity.getContentType();
		return new BufferedInputStream(_Entity.getContent(), _buffer_size);
	}

	/**
	 * The main screen hands on an item's fields as parsed, so a link the item lacks arrives as null.
	 */
	static String _calc_FileFull(String _feed_Url, String _URI_String, String _title, String _Item_Link,
			String _Feed_Link, SortedMap<String, String> _ItemList) throws Exception {
		return new _Util()._calc_FileFull(_feed_Url, _URI_String, _title,
				_Util.Convert_null_to_empty_string(_Item_Link), _Util.Convert_null_to_empty_string(_Feed_Link));
	}

	static BufferedOutputStream _Open_Output_File(String _Output_FileFull, int _buffer_size, long _ContentLength,
			Header _ContentEncoding, Header _ContentType) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(_Output_FileFull), _buffer_size);
	}

	static void _Open_File_with_Intent(Activity _activity, String _FileFull) {
		Uri _uri = Uri.fromFile(new File(_FileFull));
		Intent _intent = new Intent(Intent.ACTION_VIEW);
		_intent.setDataAndType(_uri, _Util._Get_Mime_type(_uri));
		_activity.startActivity(_intent);
	}

	/**
	 * The enclosure's length; -1 when it has no URL or no number for a length.
	 */
	static long _Calc_Download_Length(String _enclosure_url, String _enclosure_len) {
		long _result = -1L;
		try {
			if (_enclosure_url.length() > 0) {
				_result = Long.parseLong(_enclosure_len.trim());
			}
		} catch (Exception e) {
			// no usable length
		}
		return _result;
	}

	static String _Calc_Download_URI(String _enclosure_url, String _enclosure_len, String _URI_String) {
		if (_enclosure_url != null && _enclosure_url.length() > 0) {
			return _enclosure_url;
		}
		return _URI_String;
	}
}
