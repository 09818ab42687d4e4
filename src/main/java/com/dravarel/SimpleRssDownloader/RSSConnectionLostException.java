/*
 * Carries a network-timeout message formatted at construction from a time value, a byte count and
 * the starting and current network type names; getMessage and getError both return that text.
 */
package com.dravarel.SimpleRssDownloader;

import java.net.SocketTimeoutException;

public class RSSConnectionLostException extends Exception {
	String _Message ;
	String _networkTypeNameStart ;
	String _networkTypeNameCurr ;

	public RSSConnectionLostException( long _nanoTime,
									long _byte_count,
									String networkTypeNameStart,
									String networkTypeNameCurr,
									SocketTimeoutException e ) {
		_Message = String.format( "RSS Network Timeout at time %d, bytes %d, Network Start Name %s, Network Current Name %s.",
						_nanoTime, _byte_count, networkTypeNameStart, networkTypeNameCurr ) ;
		_networkTypeNameStart = networkTypeNameStart ;
		_networkTypeNameCurr = networkTypeNameCurr ;		
	}
	
	@Override
	public String getMessage()
	{
		return _Message ;
	}

	public String getError() {
		return _Message ;
	}
	
}
