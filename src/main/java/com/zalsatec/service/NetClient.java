/*
 * Wraps one Apache HttpClient for the service's network calls. doConnect sends a form POST or a
 * plain GET and keeps the response body, while the doRead and doWrite methods move byte ranges
 * with range headers. Each request method returns true or false and, on failure, leaves a reason
 * in mErrMsg. getResult, getErrMsg and getCookie read what earlier calls left behind, so read them
 * before the next request on the same instance. shutdown closes the connection pool.
 */
package com.zalsatec.service;

import com.zalsatec.tools.LogFile;
import com.zalsatec.tools.ParseJson;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NetClient
{
	private static final String TAG = "NetClient";
	
	/**
	 * Values for doConnect's requesttype. Any value other than TYPE_GET is sent as a POST.
	 */
	public static final int TYPE_POST = 0;
	public static final int TYPE_GET = 1;

	/**
	 * Body of the last 200 response to doConnect. It is written only on success, so after a
	 * failure getResult still returns the earlier body.
	 */
	private String mResult = null;
	/**
	 * Cookies held by the client's store after the latest doConnect request, searched by
	 * getCookie.
	 */
	private List<Cookie> mCookies = null;
	/**
	 * Never cleared on success, so it describes the latest failure, which is not necessarily the
	 * latest call.
	 */
	private String mErrMsg = null;
	
    /**
     * Built once per instance by getHttpClient and reused by every request, so cookie store
     * changes carry over from one call to the next.
     */
    private DefaultHttpClient mHttpClient = null;
   	
   	public NetClient()
   	{
   		mHttpClient = getHttpClient();
   	}

   	public boolean doConnect(String url, Cookie csrfcookie, Cookie session, int requesttype, List<NameValuePair> nameValuePairs)
   	{
   		boolean ret = true;
        /* set request cookies */
        if(csrfcookie != null)
	   	{
	   		// The store is replaced only when a csrf cookie is supplied, and the session cookie is
	   		// added along with it. When csrfcookie is null, the existing store is left as it is,
	   		// including cookies set by earlier responses.
	   		BasicCookieStore cookieStore = new BasicCookieStore();
	   		cookieStore.addCookie(csrfcookie); 
	   		cookieStore.addCookie(session); 
	   		mHttpClient.setCookieStore(cookieStore);
	   	}
	
   		try
   		{    			
   			/* send request */
        	HttpResponse response;
        	// GET ignores nameValuePairs. Only the POST branch encodes them as a form body, and it
        	// also sends a fixed Accept-Language header.
        	if(requesttype == TYPE_GET)
        	{
        		HttpGet request = new HttpGet(url);
        		LogFile.info(TAG, "(GET) Request line " + request.getRequestLine());
        		response = mHttpClient.execute(request);
        	}else
        	{
        		HttpPost request = new HttpPost(url);
        		request.setHeader("Accept-Language","zh");
        		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        		LogFile.info(TAG, "(POST) Request line " + request.getRequestLine());
        		response = mHttpClient.execute(request);
        	}
            /* get cookies for login cache */
            mCookies = mHttpClient.getCookieStore().getCookies();
            /* parser http response */
            if (response.getStatusLine().getStatusCode() == 200)
            {
            	// Only status 200 counts as success. The whole body is read into mResult as a
            	// string.
            	HttpEntity resEntity = response.getEntity(); 
                mResult = EntityUtils.toString(resEntity);
        		LogFile.info(TAG, "HTTP returned 200");
        		LogFile.debug(TAG, "HTTP returned " + mResult);
            }else
            {
            	// The body of a failed response is consumed so that the pooled connection is
            	// released for reuse before the error is recorded.
            	releaseEntity(response);
            	mErrMsg = "http returned code: " + response.getStatusLine().getStatusCode();
        		LogFile.info(TAG, "HTTP returned " + response.getStatusLine().getStatusCode());
        		ret = false;
            }            
        }catch (Exception e)
        {
        	LogFile.info(TAG, "now catch exception " + e);
        	mErrMsg = "http catch: " + e.toString();
        	e.printStackTrace();
        	// An exception returns false at once, and mResult keeps its earlier value.
        	return false;
        }
		return ret;
   	}	

   	public void shutdown()
   	{
   		shutdownHttpClient(mHttpClient);
   	}

   	/**
   	 * Consuming the entity releases the connection back to the connection manager. An IOException
   	 * during this is ignored because the request has already failed.
   	 */
   	private static void releaseEntity(HttpResponse response)
   	{
   		HttpEntity entity = response.getEntity();
   		if(entity != null)
   		{
   			try
   			{
   				entity.consumeContent();
   			}catch (IOException ignored)
   			{
   			}
   		}
   	}
   	
    /**
     * Returns the value of the first stored cookie with exactly this name. Returns null when no
     * cookie matches or no doConnect has stored cookies.
     */
    public String getCookieValue(String name)
    {
    	Cookie c = getCookie(name);
    	if(c != null)
    	{
            return c.getValue();
    	}
   		return null;
    }
    
    public Cookie getCookie(String name)
    {
    	// Searches the list in order and returns the first match, comparing names
    	// case-sensitively. Null covers both an empty or unset list and no match.
    	if(mCookies != null && !mCookies.isEmpty()) 
        {
            for (int i = 0; i < mCookies.size(); i++) 
            {
                LogFile.debug(TAG, "cookie " + mCookies.get(i).getName());
                if(mCookies.get(i).getName().equals(name))
                {
                    LogFile.info(TAG, "get cookie " + name);
                    return mCookies.get(i);
                }
            }
        }else
        {
        	LogFile.info(TAG, "Cookies isEmpty");
        }
    	return null;
    }
    
    public String getResult()
    {
    	return mResult;
    }
    
    public String getErrMsg()
    {
    	return mErrMsg;
    }
   	
    /**
     * Fetches count bytes starting at offset into buf, starting at index 0. The range end is
     * inclusive: offset 1000 and count 500 give bytes=1000-1499. The range is sent both as the
     * standard header and as a custom copy.
     */
    public boolean doReadBlock(String url, Cookie csrfcookie, Cookie session, long offset, long count, byte[] buf)
   	{
   		boolean ret = true;
        /* set request cookies */
        if(csrfcookie != null)
	   	{
	   		BasicCookieStore cookieStore = new BasicCookieStore();
	   		cookieStore.addCookie(csrfcookie); 
	   		cookieStore.addCookie(session);
	   		mHttpClient.setCookieStore(cookieStore);
	   	}
   		try
   		{
   			String range = "bytes=" + offset + "-" + (offset + count - 1);
   			HttpGet request = new HttpGet(url);
   			request.setHeader("range", range);
   			request.setHeader("x-lenovo-range", range);
        	LogFile.info(TAG, "Request line " + request.getRequestLine());
        	LogFile.info(TAG, "read range " + range);
        	HttpResponse response = mHttpClient.execute(request);

            if (response.getStatusLine().getStatusCode() == 200)
            {
            	HttpEntity resEntity = response.getEntity(); 
            	InputStream in = resEntity.getContent();
            	// i tracks where the next read lands in buf. Reads of up to 4096 bytes each are
            	// placed one after another until read returns -1.
            	int i = 0;
            	int r = 0;
            	while(r != -1)
            	{
            		r = in.read(buf, i, 4096);
            		i += r;
            	}
            	in.close();
            }else
            {
            	releaseEntity(response);
            	mErrMsg = "http returned code: " + response.getStatusLine().getStatusCode();
        		LogFile.info(TAG, "HTTP returned " + response.getStatusLine().getStatusCode());
        		ret = false;
            }            
            
        }catch (Exception e)
        {
        	LogFile.info(TAG, "now catch exception " + e);
        	mErrMsg = "http catch: " + e.toString();
        	e.printStackTrace();
        	ret = false;
        }
		return ret; 
   	}
    
    /**
     * Works like doReadBlock but for a stream named by sid. The same inclusive range is also sent
     * as a chunk range, and seq is sent as the chunk sequence number.
     */
    public boolean doReadData(String url, Cookie csrfcookie, Cookie session, String sid, long offset, long count, int seq, byte[] buf)
   	{
   		boolean ret = true;
        /* set request cookies */
        if(csrfcookie != null)
	   	{
	   		BasicCookieStore cookieStore = new BasicCookieStore();
	   		cookieStore.addCookie(csrfcookie); 
	   		cookieStore.addCookie(session);
	   		mHttpClient.setCookieStore(cookieStore);
	   	}
   		try
   		{
   			String range = "bytes=" + offset + "-" + (offset + count - 1);
   			HttpGet request = new HttpGet(url);
   			request.setHeader("range", range);
   			request.setHeader("x-lenovo-range", range);
   			request.setHeader("x-lenovows-idt-chunk-range", range);
   			request.setHeader("x-lenovows-idt-chunk-sequence", String.valueOf(seq));
   			request.setHeader("x-lenovows-idt-stream-id", sid);
        	LogFile.info(TAG, "Request line " + request.getRequestLine());
        	LogFile.info(TAG, "read range " + range);
        	HttpResponse response = mHttpClient.execute(request);

        	// Every response header is logged. A status header whose value lacks the substring
        	// 2000 marks the call as failed and becomes mErrMsg, even when the HTTP code is 200.
        	Header[] retheaders = response.getAllHeaders();
        	for(int i=0; i<retheaders.length; i++)
        	{
        		LogFile.debug(TAG, "header " + i + " " + retheaders[i].getName() + " - " + retheaders[i].getValue());
        		if(retheaders[i].getName().equals("x-lenovows-idt-status") && (retheaders[i].getValue().indexOf("2000") == -1))
        		{
					LogFile.info(TAG, "read stream return " + retheaders[i].getValue());
					mErrMsg = retheaders[i].getValue();
        			ret = false;
        		}
        	}

            /* parser http response */
            if (response.getStatusLine().getStatusCode() == 200)
            {
            	// The body is copied into buf only when both the status header check and the HTTP
            	// code pass. Otherwise it is consumed so that the connection is freed.
            	if(ret)
            	{
            		HttpEntity resEntity = response.getEntity(); 
            		InputStream in = resEntity.getContent();
            		int i = 0;
            		int r = 0;
            		while(r != -1)
            		{
            			r = in.read(buf, i, 4096);
            			i += r;
            		}
            		in.close();
            	}else
            	{
            		releaseEntity(response);
            	}
        		LogFile.info(TAG, "HTTP returned 200");
            }else
            {
            	releaseEntity(response);
            	mErrMsg = "http returned code: " + response.getStatusLine().getStatusCode();            	
        		LogFile.info(TAG, "HTTP returned " + response.getStatusLine().getStatusCode());
        		ret = false;
            }            
            
        }catch (Exception e)
        {
        	LogFile.info(TAG, "now catch exception " + e);
        	mErrMsg = "http catch: " + e.toString();
        	e.printStackTrace();
        	ret = false;
        }
		return ret; 
   	}
    
    /**
     * Uploads the first count bytes of buf as a POST body for offset. Here the range end is offset
     * plus count: offset 0 and count 4096 give bytes=0-4096. Success requires a 200 and a result
     * field equal to the string 1.
     */
    public boolean doWriteBlock(String url, Cookie csrfcookie, Cookie session, long offset, long count, byte[] buf)
   	{
   		boolean ret = true;
        /* set request cookies */
        if(csrfcookie != null)
	   	{
	   		BasicCookieStore cookieStore = new BasicCookieStore();
	   		cookieStore.addCookie(csrfcookie); 
	   		cookieStore.addCookie(session); 
	   		mHttpClient.setCookieStore(cookieStore);
	   	}
   		try
   		{
   			String range = "bytes=" + offset + "-" + (offset + count);
   			HttpPost request = new HttpPost(url);

   			request.setHeader("range", range);
   			request.setHeader("x-lenovo-range", range);
			// Copying into an array of size count lets buf be larger than the data. count must fit
			// in an int and buf must hold at least count bytes; otherwise the copy throws and the
			// call returns false.
			byte[] tmp = new byte[(int)count];
        	for(int i=0; i<count; i++)
        		tmp[i] = buf[i];
   			request.setEntity(new ByteArrayEntity(tmp));

        	LogFile.info(TAG, "Request line " + request.getRequestLine());
        	LogFile.info(TAG, "read range " + range + "(" + tmp.length +")");
        	HttpResponse response = mHttpClient.execute(request);

        	// Response headers are only logged here. Unlike the stream calls, no status header is
        	// checked.
        	Header[] retheaders = response.getAllHeaders();
        	for(int i=0; i<retheaders.length; i++)
        	{
        		LogFile.debug(TAG, "header " + i + " " + retheaders[i].getName() + " - " + retheaders[i].getValue());
        	}

            /* parser http response */
            if (response.getStatusLine().getStatusCode() == 200)
            {
            	HttpEntity resEntity = response.getEntity(); 
                String result = EntityUtils.toString(resEntity);
        		LogFile.info(TAG, "HTTP returned 200, return " + result);

        		// A missing or different result field, including a null from the parser, fails the
        		// call. mErrMsg is then set to "result" followed by that value, for example
        		// "result null".
        		String r = ParseJson.getValue(result, "result");
        		if(!"1".equals(r))
        		{
        			ret = false;
        			mErrMsg = "result " + r;
        		}
            }else
            {
            	releaseEntity(response);
            	mErrMsg = "http returned code: " + response.getStatusLine().getStatusCode();            	
        		LogFile.info(TAG, "HTTP returned " + response.getStatusLine().getStatusCode());
        		ret = false;
            }            
            
        }catch (Exception e)
        {
        	LogFile.info(TAG, "now catch exception " + e);
        	mErrMsg = "http catch: " + e.toString();
        	e.printStackTrace();
        	ret = false;
        }
		return ret; 
   	}
       
    /**
     * Sends buf as one chunk of stream sid with sequence number seq. The body is all of buf, while
     * count only shapes the inclusive range header: offset 0 and count 100 give bytes=0-99.
     */
    public boolean doWriteData(String url, Cookie csrfcookie, Cookie session, String sid, long offset, long count, int seq, byte[] buf)
   	{
   		boolean ret = true;
        /* set request cookies */
        if(csrfcookie != null)
	   	{
	   		BasicCookieStore cookieStore = new BasicCookieStore();
	   		cookieStore.addCookie(csrfcookie); 
	   		cookieStore.addCookie(session); 
	   		mHttpClient.setCookieStore(cookieStore);
	   	}
   		try
   		{
   			String range = "bytes=" + offset + "-" + (offset + count - 1);
   			HttpPost request = new HttpPost(url);
   			request.setHeader("range", range);
   			request.setHeader("x-lenovo-range", range);
   			request.setHeader("x-lenovows-idt-chunk-range", range);
   			request.setHeader("x-lenovows-idt-chunk-sequence", String.valueOf(seq));
   			request.setHeader("x-lenovows-idt-stream-id", sid);
   			request.setEntity(new ByteArrayEntity(buf));
        	LogFile.info(TAG, "Request line " + request.getRequestLine());
        	LogFile.info(TAG, "read range " + range);
        	HttpResponse response = mHttpClient.execute(request);

        	// Applies the same status-header check as doReadData. A failing status keeps ret false
        	// even when the HTTP code is 200, in which case the body is only logged.
        	Header[] retheaders = response.getAllHeaders();
        	for(int i=0; i<retheaders.length; i++)
        	{
        		LogFile.debug(TAG, "header " + i + " " + retheaders[i].getName() + " - " + retheaders[i].getValue());
        		if(retheaders[i].getName().equals("x-lenovows-idt-status") && (retheaders[i].getValue().indexOf("2000") == -1))
        		{
					LogFile.info(TAG, "write stream return " + retheaders[i].getValue());
					mErrMsg = retheaders[i].getValue();
        			ret = false;
        		}
        	}

            /* parser http response */
            if (response.getStatusLine().getStatusCode() == 200)
            {
            	HttpEntity resEntity = response.getEntity(); 
            	String result = EntityUtils.toString(resEntity);
            	LogFile.info(TAG, "HTTP returned 200, return " + result);
            }else
            {
            	releaseEntity(response);
            	mErrMsg = "http returned code: " + response.getStatusLine().getStatusCode();            	
        		LogFile.info(TAG, "HTTP returned " + response.getStatusLine().getStatusCode());
        		ret = false;
            }            
            
        }catch (Exception e)
        {
        	LogFile.info(TAG, "now catch exception " + e);
        	mErrMsg = "http catch: " + e.toString();
        	e.printStackTrace();
        	ret = false;
        }
		return ret; 
   	}
       
   	/**
   	 * Builds a client that speaks HTTP/1.1 with UTF-8 content. It sends http on port 80 through
   	 * plain sockets and https on port 443 through SSLSocketFactoryEx. Connections are pooled in a
   	 * ThreadSafeClientConnManager so that one client can serve requests from several threads. If
   	 * any step throws, a DefaultHttpClient with library defaults is returned instead, so the
   	 * result is never null.
   	 */
   	public static DefaultHttpClient getHttpClient()
	{
		DefaultHttpClient ret = null;
		try
		{
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // Loading with null input creates an empty key store, which is passed to the
	        // superclass constructor. The sockets themselves come from the separate context inside
	        // SSLSocketFactoryEx.
	        trustStore.load(null, null);
	        
	        SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
	        // Uses the library's browser-compatible hostname verifier, which the layered
	        // createSocket applies explicitly to each socket.
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	        
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	        
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	        
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        ret = new DefaultHttpClient(ccm, params);
		}catch (Exception e)
		{
			ret = new DefaultHttpClient();
		}
        return ret;
	}

   	/**
   	 * Shutting down the connection manager closes the client's pooled connections. A null client
   	 * is ignored.
   	 */
   	public static void shutdownHttpClient(DefaultHttpClient client)
   	{
   		if (null != client)
   			client.getConnectionManager().shutdown();
   	}
   	
   	/**
   	 * Makes TLS sockets from its own SSLContext instead of the one the superclass builds from the
   	 * trust store. sslContext is set in a field initializer, so its checked exception from
   	 * SSLContext.getInstance must be declared by the constructor.
   	 */
   	public static class SSLSocketFactoryEx extends SSLSocketFactory 
   	{
   		SSLContext sslContext = SSLContext.getInstance("TLS");
   		public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException 
   		{
   			super(truststore);
   			/* use the platform's default trust managers */
   			sslContext.init(null, null, null);
   		}
   		@Override
   		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException 
   		{
   			// Layers TLS over an already connected socket for the given host and port, then checks
   			// the hostname. If the check fails, the socket is closed before the IOException is
   			// rethrown, so no unchecked socket is returned.
   			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
   			try
   			{
   				getHostnameVerifier().verify(host, sslSocket);
   			}catch (IOException e)
   			{
   				try
   				{
   					sslSocket.close();
   				}catch (IOException ignored)
   				{
   				}
   				throw e;
   			}
   			return sslSocket;
   		}
   		@Override
   		public Socket createSocket() throws IOException 
   		{
   			// Returns an unconnected socket from the same context, for the caller to connect.
   			return sslContext.getSocketFactory().createSocket();
   		}
   	}	
}
