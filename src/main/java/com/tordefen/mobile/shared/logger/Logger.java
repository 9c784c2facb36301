/*
 * Static facade that forwards logging, log-parameter and level calls to one OBDLogger supplied by
 * init, and also acts as the process-wide handler for uncaught exceptions. init must run first:
 * the logging wrappers silently drop messages while no delegate is set, but the parameter methods
 * and sendLog dereference it directly. sendLog reads the delegate's parameters and log file
 * location, then uploads the rotated and the current log file in one HTTP POST to serverUrl.
 * LOG_ENABLED and GLOBAL_TAG are static switches read on every call.
 */
package com.tordefen.mobile.shared.logger;

import com.github.snowdream.android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class Logger implements Thread.UncaughtExceptionHandler  {
	
		/**
		 * Must be set before sendLog; it becomes the part of the upload URL before the "?".
		 */
		public static String serverUrl;		
		public static boolean LOG_ENABLED = true;
		public static String GLOBAL_TAG = "MCC";

		private static boolean initialized = false;
		private static OBDLogger _instance;
		private static Thread.UncaughtExceptionHandler prevExcHandler;

		private Logger() {
		}
		
		/**
		* Disable loggin against file/console
		*/
		public static void disableLog() {
			// Acts on the shared Log library switch directly, so it silences output without
			// touching the delegate or LOG_ENABLED.
			Log.setEnabled(false);
		}
	
	  
		/**
		 * A repeated call only swaps the delegate; the handler is installed once, so
		 * prevExcHandler keeps the handler that was active before the first call instead of
		 * pointing back at this class.
		 */
		public static void init(OBDLogger instance) {
			if(initialized) {
				System.out.println("Logger already initialized.");
			}
			
			_instance = instance;
			
			if(!initialized) {
				prevExcHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(new Logger());
				initialized = true;
			}
		}
		
		/**
		 * The four parameter methods have no null check on _instance, so calling them before init
		 * throws NullPointerException.
		 */
		public static void setLogParam(String name, String value) {
			_instance.setLogParam(name, value);
		}

		public static String getLogParam(String name) {
			return _instance.getLogParam(name);
		}
		
		public static void clearLogParams() {
			 _instance.clearLogParams();
		}

		public static String removeLogParam(String name) {
			return _instance.removeLogParam(name);
		}
		
		
		public static void setLogLevel(int logLevel) {
			if (_instance != null){
				_instance.setLogLevel(logLevel);
			}
		}

		
		/**
		 * -1 means no delegate yet; real levels run from LEVEL_DEBUG (0) to LEVEL_ERROR (3).
		 */
		public static int getLogLevel() {
			if (_instance == null){
				return -1;
			} else {
				return _instance.getLogLevel();
			}
		}
		
		/* Logging functions using default tag */
		public static final void debug(String msg, Object... values) {
			// Calls without a tag use GLOBAL_TAG; every wrapper checks LOG_ENABLED first and then
			// drops the message when no delegate is set.
			if(!LOG_ENABLED) return;
			if(_instance!=null ) _instance.debug(GLOBAL_TAG, msg, values);
		}

		public static final void debug(String tag, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.debug(tag, msg, values);
		}
		
		public static final void debug(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.debug(tag, t, msg, values);
		}
		
		
		public static final void info(String tag, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.info(tag, msg, values);
		}
		
		public static final void info(String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.info(GLOBAL_TAG, msg, values);
		}

		public static final void info(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.info(tag, t, msg, values);
		}
		
		
		public static final void warn(String tag, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.warn(tag, msg, values);
		}
		
		public static final void warn(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.warn(tag, t, msg, values);
		}
		
		
		public static final void error(String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.error(GLOBAL_TAG, msg, values);
		}

		
		public static final void error(String tag, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.error(tag, msg, values);
		}
		
		public static final void error(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			if(_instance!=null )_instance.error(tag, t, msg, values);
		}

		/**
		 * Installed by init as the default handler: writes a banner through error with the default
		 * tag, then chains to the handler that was active before init so the usual crash handling
		 * still runs.
		 */
		public void uncaughtException(Thread t, Throwable e) {
			error("*****************************");
			error("* UNCAUGHT EXCEPTION RAISED *");
			error("*****************************");
			error("Source Thread:"+t, e);
			
			// Invoke previous exception Handler
			if(prevExcHandler!=null ) prevExcHandler.uncaughtException(t, e);
		}
		
		 /**
		  * Requires init and serverUrl. Parameters with a null value are left out of both the
		  * query string and the body.
		  */
		 public static void sendLog() throws Exception {

	             System.out.println("********** Sending app log **********");
	             
	             // Get params
	             StringBuilder params = new StringBuilder();
	             HashMap<String, String> paramMap = _instance.getLogParams();
	             for(String key : paramMap.keySet()) {
	            	 String value = paramMap.get(key);
	            	 if(value==null) continue;
	            	 // Each pair becomes "&key=encoded value", e.g. user "a b" gives "&user=a+b";
	            	 // the leading "&" of the first pair is cut when the URL is built with
	            	 // substring(1).
	            	 params.append("&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
	             }
	             // With no usable parameters the builder would be empty and substring(1) would
	             // throw, so a fixed demo=true pair is used instead.
	             if(params.length()==0) {
	            	 params.append("&demo=true");
	             }
 
	             URL url = new URL(serverUrl+"?"+params.toString().substring(1));
	             HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	             try {

	             int bytesRead;
	             byte[] buffer;
	             int maxBufferSize = 8192;

	             // Allow Inputs & Outputs
	             conn.setDoInput(true);
	             // Output must be enabled before getOutputStream is called, so that the request
	             // carries a body.
	             conn.setDoOutput(true);
	             conn.setUseCaches(false);

	             // Enable POST method
	             conn.setRequestMethod("POST");

	             conn.setRequestProperty("Connection", "Keep-Alive");
	             
	             DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
	             try {

	             // Send parameters in request body
	             for(String key : paramMap.keySet()) {
	            	 String value = paramMap.get(key);
	            	 if(value==null) continue;
	            	 dos.write(key.getBytes());
	            	 dos.write('=');
	            	 dos.write(value.getBytes());
	            	 dos.write('\n');
	             }
	             
	             dos.write("\n\n********** LOG **********\n\n".getBytes());
	             
	             // read file
	             buffer = new byte[maxBufferSize];

						// The rotated backup (name + "_1" + suffix, the name LoggerImpl rotates
						// into) is sent first when it exists, so the body runs from older to newer
						// entries.
						File oldFile = new File(_instance.getLogDir(), _instance.getLogName() + "_1"+ _instance.getLogSuffix());
						if (oldFile.exists()) {
		                System.out.println("Send old file log:"+oldFile.getAbsolutePath()+", size:"+oldFile.length());
							FileInputStream ifs = new FileInputStream(oldFile);
							try {
		                
		                bytesRead = ifs.read(buffer);
		                while (bytesRead > 0) {
		                    dos.write(buffer, 0, bytesRead);
		                    bytesRead = ifs.read(buffer);
		                }
							} finally {
		                ifs.close();
							}
						}

						// Log.getPath() is the file currently being written; unlike the backup it
						// is opened without an existence check, so a missing file throws.
						File actualFile = new File(Log.getPath());
	             FileInputStream ifs = new FileInputStream(actualFile);
	             try {
				  	  System.out.println("Send last file log:"+actualFile.getAbsolutePath()+", size:"+actualFile.length());

	             bytesRead = ifs.read(buffer);
	             while (bytesRead > 0) {
	                 dos.write(buffer, 0, bytesRead);
	                 bytesRead = ifs.read(buffer);
	             }

	             dos.writeBytes("\r\n");

	             // responses from the server (code and message)
	             int serverResponseCode = conn.getResponseCode();
	             conn.getResponseMessage();

	             // close the streams //
	             ifs.close();
	             dos.flush();
	             dos.close();
	             System.out.println("response code:" + serverResponseCode);
	             } finally {
	                 ifs.close();
	             }
	             } finally {
	                 dos.close();
	             }
	             } finally {
	                 // The nested finally blocks close the file, the body stream and the
	                 // connection even when a read or write throws, and the exception still
	                 // reaches the caller.
	                 conn.disconnect();
	             }
		 }
}
