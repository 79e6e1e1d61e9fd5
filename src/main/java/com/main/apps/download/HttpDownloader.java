/*
 * Streams an HTTP response body into an OutputStream, retrying failed attempts with byte-range
 * requests that resume at the partial length already written. download(OutputStream) drives the
 * retries and wraps the caller's stream in a CloseShieldOutputStream for each attempt, and
 * download(OutputStream, long) runs one request. That single request checks the status code,
 * copies the body in 4096-byte chunks and reports to an optional DownloadListener. cancel() shares
 * the mcancel and mRequest flags with the running attempt, so it can abort the request that is in
 * flight. When a DownloadTask is given, its size is kept in step with the server's reported size.
 */
package com.main.apps.download;

import android.content.Context;

import com.main.apps.App;
import com.main.apps.entity.DownloadTask;
import com.main.apps.log.Log;
import com.main.apps.net.MyHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpDownloader {

	
	/**
	 * Counts every attempt, the first one included: download(OutputStream) rethrows once attemp
	 * reaches 3.
	 */
	private static final int MAX_RETRY = 3;
	private static final int DEFAULT_CHUNK_SIZE = 4096;
	private static final int DEFAULT_REFRESH_RATE = 1000; //update part per 1000 ms
	
	/**
	 * Set on each request to the response content length plus the resume offset, for example 4000
	 * + 1000 = 5000.
	 */
	private long totalSize;
	/**
	 * Cleared at the start of every single-attempt download, so a cancel affects only an attempt
	 * that is already running.
	 */
	private boolean mcancel=false;
	private DownloadTask mDownloadTask;
	private MyHttpClient mHttpApi;
	/*
	 * the http request is kept here so that it can be aborted
	 */
	private HttpRequestBase mHttpRequest;
	private Context mContext;
	private DownloadListener listener=null;
	/**
	 * Per attempt, downloadStarted fires before the status code is checked, downloadProgress is
	 * throttled by DEFAULT_REFRESH_RATE, and downloadEnded fires only when the copy finishes
	 * normally.
	 */
	public interface DownloadListener{
		public void downloadEnded(DownloadTask task);
		public void downloadProgress(DownloadTask task,long currenttLength,long totalLength);
		public void downloadStarted(DownloadTask task,long size);
	}
	
	public void setDownloadListener(DownloadListener listener){
		this.listener=listener;
	}
	
	public HttpDownloader(DownloadTask task,MyHttpClient httpApi,HttpRequestBase request,DownloadListener listener ){
		mHttpApi=httpApi;
		mHttpRequest=request;
		mDownloadTask=task;
		this.listener=listener;
		// The context is used only to persist task state through updateState.
		mContext = App.getInstance().getApplicationContext();
	}
	
	public HttpDownloader(MyHttpClient httpApi,HttpRequestBase request){
		// With a null task, task syncing is skipped and the listener receives a null task.
		this(null,httpApi,request);
	}
	
	public HttpDownloader(DownloadTask task,MyHttpClient httpApi,HttpRequestBase request){
        this(task, httpApi, request, null);
    }
	 
	/*
	 * retries up to MAX_RETRY times, resuming from the partial length of the failed attempt
	 */
    public long download(OutputStream os) throws Exception {
        boolean resume = false;
        int attemp = 0;
        
		long size = 0L;
		do {
			attemp++;
			try {
				// each attempt closes only its shield: the caller's stream stays open for the next one
				if (size == 0L)
					size = download(new CloseShieldOutputStream(os), -1L);
				else {
					Log.debug(HttpDownloader.class, "Resuming download at " + size);
					size = download(new CloseShieldOutputStream(os), size);
                }

                resume = false;
            } catch (DownloadException e) {
                if (attemp >= MAX_RETRY || isDownloadCancelled()) {
                    os.close();
                    throw e;
                }

                resume = true;
				// The partial length counts from the start of the file, because downloadedSize
				// begins at the offset.
				size = e.getPartialLength();
			}
		} while (resume);
		os.close();

		return size;
	}

	
	/**
	 * Makes a single attempt with no retries, and the call closes os itself.
	 */
	public long resume(OutputStream os, long startOffset) throws Exception
	  {
	    return download(os, startOffset);
	 }
    
    public void cancel() {
        Log.debug(HttpDownloader.class, "Cancelling current download");
		mcancel = true;
		// mRequest is true only between setting up the request and the finally block, so abort
		// targets an in-flight request.
		if(mRequest)
			mHttpRequest.abort();	
	}
    
    
	  private boolean isDownloadCancelled()
	  {
		return mcancel;
	  }
	  
	  private boolean mRequest = false;
	  public long download(OutputStream output, long startOffset) throws Exception
	  {
		mcancel=false;
	    InputStream is=null;
	    boolean errOutput=false;
	    // An offset of zero or below, such as the -1 passed by the retry loop, means a full
	    // download with no Range header.
	    long baseOffset=startOffset>0?startOffset:0;
	    long downloadedSize=baseOffset;
      
      try {
            // If we have bytes to skip, send a range request
            // Most servers don't include "Accept-Range" header so we test for
            // partial content code instead
            if (startOffset > 0) {
                mHttpRequest.setHeader("Range", "bytes=" + startOffset + "-");
            }

            mRequest = true;
            Class c = HttpDownloader.class;
            // A concurrent cancel() may abort this request; the resulting IOException is reported
            // as a cancellation with code 1.
            HttpResponse httpResponse = mHttpApi.executeHttpRequest(mHttpRequest);
            int respCode = httpResponse.getStatusLine().getStatusCode();
            Log.debug(c, "Response is: " + respCode);
            
            HttpEntity httpEntity = httpResponse.getEntity();
            long respLength = httpEntity.getContentLength();
            totalSize = respLength + baseOffset;
            
            //whether the task has size ?
            if (mDownloadTask == null) {
                // no task to keep in sync
            } else if (mDownloadTask.taskSize > 0) {
                if (mDownloadTask.taskSize != totalSize) {
                    mDownloadTask.taskSize = totalSize;
                    mDownloadTask.updateState(mContext, DownloadTask.STATE_ONGOING);
                }
            } else {
                mDownloadTask.taskSize = totalSize;
                mDownloadTask.updateState(mContext, DownloadTask.STATE_ONGOING);
            }

            if (listener != null) {
                listener.downloadStarted(mDownloadTask, totalSize);
            }
            
            //check the response code
            boolean responseOK = false;
            if (startOffset > 0) {
                if (respCode == 206) {
                    responseOK = true;
                } else if (respCode == 416) {
                    //the requested range is not satisfiable, nothing more to download
                    httpEntity.consumeContent();
                    // A 416 response means nothing remains beyond the offset, so it counts as
                    // complete. The finally block still closes the output, but downloadEnded is
                    // not called.
                    return startOffset;
                } else {
                    Log.debug(HttpDownloader.class, "Server refused resuming download");
                    httpEntity.consumeContent();
                    // This is a plain Exception, so the retry loop in download(OutputStream) does
                    // not catch it.
                    throw new Exception("Cannot resume download");
                }
            } else {
                if (respCode == 200)
                    responseOK = true;
            }
            
            if (!responseOK) {
                Log.error(HttpDownloader.class, "Http request failed. Server replied: " + respCode);
                httpEntity.consumeContent();
                // A failed status yields a partial length of 0, so a retry restarts from the
                // beginning.
                throw new DownloadException("HTTP error code: " + respCode, 0L, 7, respCode);
            }
            
            is = new InputStreamWrapper(httpEntity.getContent(), httpEntity);

            
            byte buffer[] = new byte[DEFAULT_CHUNK_SIZE];
            int count;
             
          
            long lastListened = 0L;
            // The cancel flag is checked after each read, so a chunk read after cancellation is
            // not written.
            while ((count = is.read(buffer)) != -1 && !isDownloadCancelled()) {
                try {
                    output.write(buffer, 0, count);
                } catch (IOException ioe) {
                    Log.error(HttpDownloader.class, "Cannot write output stream", ioe);
                    errOutput=true;
                    break;
                }
                downloadedSize += count;
                long currTime = System.currentTimeMillis();
                // lastListened starts at 0, so the first chunk always triggers a progress report.
                if (listener != null && currTime - lastListened > DEFAULT_REFRESH_RATE) {
                    lastListened = currTime;
                    listener.downloadProgress(mDownloadTask, downloadedSize, totalSize);
                }
      }
    }catch (IOException e) {
        if(isDownloadCancelled()){
            // Because the flag is set, an abort from cancel() lands here rather than in the I/O
            // error branch below.
            throw new DownloadException("Download cancelled", downloadedSize, 1);
        }else{
            Log.error(HttpDownloader.class, 
                      "Http download failed with a io error " + downloadedSize, e);
            throw new DownloadException(e.getMessage(), downloadedSize, 6);
        }
      }finally{
          mRequest = false;
          if (output != null) {
              try {
                  // On the retry path this closes only the shield, and the caller's stream stays
                  // open.
                  output.close();
              } catch (IOException ignored) {
              }
          }
          if (is != null) {
              try {
                  // Closing the wrapper also consumes the entity.
                  is.close();
              } catch (IOException ignored) {
              }
          }
      }
    
    if (isDownloadCancelled()) {
        throw new DownloadException("Download cancelled", downloadedSize,
                                    1);
    }
    if (errOutput) {
        throw new DownloadException("Cannot write output stream",
                                    6L);
    }
    if (listener != null)
        listener.downloadEnded(mDownloadTask);
    // The value counts from the start of the file, offset included: resuming at 1000 and reading
    // 4000 bytes returns 5000.
    return downloadedSize;
  }

 
  public long getTotalSize()
  {
    return this.totalSize;
  }
  
  /*
   * consumes the entity's content when the stream is closed
   */
  private class InputStreamWrapper extends InputStream
  {
    private InputStream is;
    private org.apache.http.HttpEntity entity;
    
    
    public InputStreamWrapper(InputStream is, org.apache.http.HttpEntity entity){
        this.is=is;
        this.entity=entity;
    }

    public int available() throws IOException
    {
      return this.is.available();
    }

    public void close() throws IOException
    {
      this.is.close();
      // Consuming the content after closing drains whatever is left of the entity, so an early
      // stop still finishes the response.
      this.entity.consumeContent();
    }

    public void mark(int readlimit)
    {
      this.is.mark(readlimit);
    }

    public boolean markSupported()
    {
      return this.is.markSupported();
    }

    public int read() throws IOException
    {
      return is.read();
    }

    public int read(byte[] buffer) throws IOException
    {
      return is.read(buffer);
    }

    public int read(byte[] buffer, int offset, int len) throws IOException
    {
      return is.read(buffer, offset, len);
    }

    public void reset() throws IOException
    {
      this.is.reset();
    }

    public long skip(long lskip) throws IOException
    {
      return this.is.skip(lskip);
    }
    
  }
}
