package com.rendador.streaming;

import android.net.Uri;

import com.rendador.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Proxies a remote http stream through a local loopback socket server on 127.0.0.1:port.
 * The server response, status line and headers included, is passed on to the client.
 * While the client stays connected, the server connection is reopened after it ends.
 */
public abstract class StreamProxyBase implements StreamProxy {
  /**
   * Pause in milliseconds before reopening the server connection after it ends while the client is
   * still connected.
   */
  private static final int         RETRY_DELAY           = 1000;
  /**
   * 128 KiB, used as the client socket send buffer and the server socket buffer.
   */
  private static final int         DEFAULT_SOCK_BUFFER_SIZE    = 131072;
  private static final int         DEFAULT_BUFFER_SIZE   = 32*1024;
  private static final String      HTTP_EOL              = "\r\n";

  private Logger                   log                   = Logger.getRootLogger();
  
  /**
   * Serializes open(). close() and serverClose() lock on this instead.
   */
  private Object lock = new Object();
  private ProxyThread              thread;
  private HttpClient               serverHttp;
  /** The client stream the status line and headers went to; a reconnect does not send them again. */
  private OutputStream             headersSentTo;
  protected  Uri                     serverUri;

  
  /**
   * Both timeouts are in milliseconds. The read timeout ends a stalled server read, which counts
   * as a server end and leads to a reconnect.
   */
  private int connTimeout = 60000;
  private int sockTimeout = 60000; //default 1 minute

  private int clientBufsize = DEFAULT_BUFFER_SIZE;
  private int clientSockBufsize = DEFAULT_SOCK_BUFFER_SIZE;

  protected int serverBufsize = DEFAULT_BUFFER_SIZE;
  protected int serverSockBufsize = DEFAULT_SOCK_BUFFER_SIZE;

  
  /* (non-Javadoc)
 * @see com.rendador.streaming.StreamProxy#open(java.lang.String)
 */
@Override
public String open(String serverUrl){
	  String result = null;
	  
	  
	  // Any earlier thread and server connection are closed before the new URI is stored and a new
	  // listener starts.
	  synchronized(lock){
		  close();
		  this.serverUri = Uri.parse(serverUrl);	 
		  ProxyThread thread = new ProxyThread(this);
		  this.thread = thread;
		  thread.start();
		  
		  String localUrl = "";
		  
		  localUrl += thread.getURL();
		  localUrl += "/";
		  localUrl += serverUrl;
		  result = localUrl;
		  
		  //lets wait until it's ready
		  while (!thread.running) {
			  try{
				  Thread.sleep(50);
			  } catch(Exception e) { //NOSONAR
			  }
		  }
	  }
	  return result;
	}
  
  /**
   * Returns true only when a write to the client failed. A non-200 status, any exception, or end
   * of the server stream returns false, which the caller treats as a reason to reconnect.
   */
  private boolean connect(OutputStream client){
	  boolean result = false;
	  HttpClient http = null;
	  
	  try{
		  HttpParams params = getParams();
		  serverHttp = http = getHttpClient(params);
		  
		  HttpRequest req = getRequest(serverUri.toString());
		  
		  // A URI without an explicit port gives -1, which HttpHost takes as the scheme's default
		  // port.
		  HttpHost host = new HttpHost(serverUri.getHost(), serverUri.getPort(), serverUri.getScheme());
		  HttpResponse server = http.execute(host,req);
		  StatusLine status = server.getStatusLine();
		  if(status.getStatusCode() == HttpStatus.SC_OK){
			  // This runs on every successful connect; the status line and header block go to a
			  // client stream only once.
			  processHeaders(server, client);
	    		    		    	  
			  // buffer the server stream
			  InputStream serverStream = server.getEntity().getContent();
			  BufferedInputStream proxyServer = new BufferedInputStream(serverStream, serverBufsize);
	    	  
			  // start proxy loop
			  // true means the client could not be written to
			  result = proxy(client, proxyServer);
		  }
       } catch(IOException e) { //NOSONAR
		   // ignore - connection broken or server killed
      } catch(Throwable e){ //NOSONAR
      } finally {
		  // Shuts down this attempt's connection manager, so every attempt builds a new
		  // HttpClient. A newer open's connection is left alone.
		  serverClose(http);
      }
      return result;
    }
  
  protected HttpParams getParams() {
	  HttpParams params = new BasicHttpParams();
	  
	  HttpConnectionParams.setConnectionTimeout(params, connTimeout);
	  HttpConnectionParams.setSoTimeout(params, sockTimeout);
	  HttpConnectionParams.setSocketBufferSize(params, serverSockBufsize);
	    
	  return params;
  }

  protected HttpClient getHttpClient(HttpParams params) { 
	  return new DefaultHttpClient(params);
  }
  
  protected HttpRequest getRequest(String serverUri) { 
	  HttpGet req = new HttpGet(serverUri.toString());
	  return req; 
  }

  
  /**
   * Writes the status line, for example "HTTP/1.1 200 OK", then each header unchanged but
   * Transfer-Encoding (the body goes on already de-chunked), each ending in CRLF, then an empty
   * line. Nothing is written to a client stream that already has them.
   */
  protected void processHeaders(HttpResponse server, OutputStream client) throws IOException{
	  if (client == headersSentTo) {
		  return;
	  }
	  StatusLine status = server.getStatusLine();
	  StringBuilder buf = new StringBuilder(status.toString());
	  buf.append(HTTP_EOL);

	  // return all response headers as key:value lines
	  for(Header header: server.getAllHeaders()) {
		  if (!"Transfer-Encoding".equalsIgnoreCase(header.getName())) {
			  buf.append(header.toString());
			  buf.append(HTTP_EOL);
		  }
	  }

	  // end headers
	  buf.append(HTTP_EOL);
	  client.write(buf.toString().getBytes("UTF-8"));
	  headersSentTo = client;
	  
  }
  
  /**
   * Returns false on server end or read error, true on client write error. The client is flushed
   * only at end of stream. Otherwise the buffered stream flushes when it fills.
   */
  protected boolean proxy(OutputStream client, InputStream server){
	  byte[] buf = new byte[serverBufsize];
	  while(true){
		  int len;
		  try{
			  if((len = server.read(buf, 0, buf.length)) < 0) {
				  client.flush();
				  break;
			  }
		  }catch(Exception e) { //NOSONAR
			  break; //NOSONAR
		  }
		  try{
			  client.write(buf, 0, len);
		  } catch(Exception e) { //NOSONAR
			  // client gone
			  return true;
		  }
	  }
	  return false;
	}
  
  
  
  private synchronized void serverClose(HttpClient http) {
  	  if (http != null) {
	  	  try{
	  		  http.getConnectionManager().shutdown();
	  	  } catch(Exception e) { //NOSONAR
	  	  }
	  	  if (serverHttp == http) {
	  		  serverHttp = null;
	  	  }
  	  }
  }

  
  @Override
  synchronized public void close() {
      serverClose(serverHttp);
  	  if (thread != null) {
  		thread.close();
  		thread = null;
  	  }  	  
  }
  
  private static class ProxyThread extends Thread {
		  private static final Logger log = Logger.getRootLogger();
		  private ServerSocket socket;
		  private boolean running;
		  private Socket client;
		  private StreamProxyBase proxy;
		  
 	  	  private ProxyThread(StreamProxyBase proxy) {
 	  		setName("Proxy" + getName());
 	  		this.proxy = proxy;
		  	try {
			  	  byte[] addr = new byte[4];

			  	  addr[0] = 0x7F;
			  	  addr[1] = 0x00;
			  	  addr[2] = 0x00;
			  	  addr[3] = 0x01;
			  	  InetAddress localIP = InetAddress.getByAddress(addr);
			  	  
			      ServerSocket socket = new ServerSocket(0, 0, localIP); 
			      // Zero means accept() blocks with no timeout. Only closing the socket unblocks
			      // it.
			      socket.setSoTimeout(0); 
			      this.socket =  socket;
		  	} catch(Exception ex) {
		  		log.error("ProxyThread.init:", ex);
		  	}
	 	  }
  			      
	      @Override
	      public void run() {
	    	  running = true;
	    	  while(running && socket.isBound() && !socket.isClosed()){
	    		  try{
	    			  // Each accepted socket replaces the field, and a new client is served only
	    			  // after the previous one's loop ends.
	    			  client = socket.accept();
	    		      client.setSendBufferSize(proxy.clientSockBufsize);
	    	    	  OutputStream clientStream = new BufferedOutputStream(client.getOutputStream(), proxy.clientBufsize);
	    	    	  
	    	    	  //keep opening connections to server until client closed
	    	    	  boolean maintain;
	    	    	  do {
	    	    		  maintain = proxy.connect(clientStream);
	    	    		  // server closed and/or timeout - restart after a delay if client still connected
	    	    		  if (!maintain) { 
	    	    			// isClosed and isConnected reflect only local state, so a client that
	    	    			// hung up is noticed only when a write to it fails.
	    	    			if (!(client.isClosed() || !client.isConnected())){
		    	    			try { //NOSONAR
			    	    			Thread.sleep(RETRY_DELAY); 
			    	    		} catch(Exception e) { //NOSONAR
			    	    		}
	    	    			} else {
	    	    				// Setting this to true here ends the retry loop.
	    	    				maintain = true;
	    	    			}
	    	    		  }
	    	    	  } while (!maintain);
	    		  } catch(Exception e) { //NOSONAR
	    		  }
	    	  }
	    	  
	    	  //something unexpected happened..
	    	  if(running){
	    		  log.error("ProxyThread.listen: socket bound/closed = " + socket.isBound() + '/' +  socket.isClosed());
	    	  }
	    	  close();
	      }
	      
 	      private synchronized void close() {
 	    	  // Cleared first so run() exits without logging an error.
 	    	  running = false;
	          if (client != null) {
	          	  if (!client.isClosed()) {
	          	  	try { //NOSONAR
	          	  		client.close(); 
	          	  	} catch(Exception e){ //NOSONAR
	          	  		
	          	  	}
	          	  }
	          	  client = null;
	          }
	          if (socket != null) {
	          	try { //NOSONAR
	          	  	socket.close(); 
	          	} catch(Exception e){ //NOSONAR
  	          	}
	          	socket = null;
	          }
	       }
	      
	      private String getURL() {
	    	int port = this.socket.getLocalPort();
	    	// getLocalPort returns -1 when the socket is unbound, in which case this returns null.
	    	return (port >= 0) ? ("http://127.0.0.1" + ":" + port) : null;
	      }
	  }
}
