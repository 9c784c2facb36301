/*
 * Contract between the static Logger facade and a concrete logger such as LoggerImpl: a key/value
 * parameter store, a numeric minimum level, tagged level methods with an optional throwable and
 * format arguments, and the log file location used when logs are uploaded.
 */
package com.tordefen.mobile.shared.logger;

import java.util.HashMap;

public interface OBDLogger {
	
		/**
		 * Levels rise with severity and LoggerImpl compares them numerically, so a minimum of
		 * LEVEL_WARN lets only WARN and ERROR through.
		 */
		public static final int LEVEL_DEBUG = 0;
		public static final int LEVEL_INFO = 1;
		public static final int LEVEL_WARN = 2;
		public static final int LEVEL_ERROR = 3;
		
		/* Log params */
		public void setLogParam(String name, String value);
		
		public String getLogParam(String name);
		  
		/**
		 * Logger.sendLog iterates the returned map directly to build both its query string and its
		 * request body.
		 */
		public HashMap<String, String> getLogParams();
		  		
		public void clearLogParams();

		public String removeLogParam(String name);
		
		/* Set log type */
		public void setLogLevel(int logLevel);
		
		
		public int getLogLevel();
		
		/* Log functions */
		public void debug(String tag, String msg, Object... values);
			
		public void debug(String tag, Throwable t, String msg, Object... values);
		
		
		public void info(String tag, String msg, Object... values);
		
		public void info(String tag, Throwable t, String msg, Object... values);
		
		
		public void warn(String tag, String msg, Object... values);
	
		public void warn(String tag, Throwable t, String msg, Object... values);
		
		
		public void error(String tag, String msg, Object... values);
		
		public void error(String tag, Throwable t, String msg, Object... values);
		
		public String getLogDir();

		public String getLogName();

		public String getLogSuffix();
}
