/*
 * Concrete OBDLogger that writes through the snowdream Log library to the console and, when a log
 * name is given, to a size-capped file. The constructor configures the library globally, installs
 * this object as the default uncaught-exception handler and keeps the previous handler for
 * chaining. Each level method hands off to doLogging, which filters by LOG_LEVEL, applies
 * String.format to any arguments and calls the matching Log method. File lines are shaped by
 * CompactFormatter, and MaxSizeFilePathGenerator rotates the file into a single "_1" backup once
 * it grows past maxSize. The log-parameter map lives here and is read by Logger.sendLog.
 */
package com.tordefen.mobile.shared.logger;

import android.content.Context;

import com.github.snowdream.android.util.FilePathGenerator;
import com.github.snowdream.android.util.Log;
import com.github.snowdream.android.util.LogFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.time.FastDateFormat;

public class LoggerImpl implements Thread.UncaughtExceptionHandler, OBDLogger  {
	
		private static final String ACRO_DEBUG =  "[DEBUG]";
		private static final String ACRO_INFO  =  "[INFO ]";
		private static final String ACRO_WARN  =  "[WARN ]";
		private static final String ACRO_ERROR =  "[ERROR]";
		
		public boolean LOG_ENABLED = true;
		/**
		 * Messages whose level constant is below this are dropped; with the default LEVEL_INFO,
		 * debug output is discarded.
		 */
		private int LOG_LEVEL = LEVEL_INFO;
		public static String GLOBAL_TAG = "CobraOBD";

		private boolean initialized = false;
		private Context ctx;
		private Thread.UncaughtExceptionHandler prevExcHandler;
		private String serverUrl;
		/**
		 * logDir, logName and logSuffix are read back by Logger.sendLog to locate the rotated
		 * backup file.
		 */
		private String logDir;
		private String logName;
		private String logSuffix;
		private int maxSize;
		private boolean log2Console;

		// Level, timestamp and message per entry
		public class CompactFormatter extends LogFormatter {
			/**
			 * FastDateFormat is thread-safe, so this one instance serves calls from every thread.
			 */
			private final FastDateFormat formatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
			/**
			 * Line layout is level string, tab, millisecond timestamp, tab, message, and for a
			 * throwable a newline plus its stack trace; the tag is not written.
			 */
			public String format(Log.LEVEL level, String tag, String msg, Throwable tr) {
				StringBuilder sb = new StringBuilder();
				sb.append(level.getLevelString());
				sb.append("\t");
				sb.append(formatter.format(System.currentTimeMillis()));
				sb.append("\t");
				sb.append(msg);
				if(tr!=null) {
					sb.append("\n");
					sb.append(android.util.Log.getStackTraceString(tr));
				}
				return sb.toString();
			}
		}
		
		// Max file size 
		public class MaxSizeFilePathGenerator extends FilePathGenerator {

		    private int maxSize = 0;

		    public MaxSizeFilePathGenerator(String dir, String filename, String suffix, int maxSize) {
		    	super(dir, filename, suffix);
		    	this.maxSize = maxSize;
		    }

		    public Boolean isGenerate() {
		        // A new path is requested when no file is open, the file was deleted, or it has
		        // reached maxSize bytes.
		        return (file == null || !file.exists() || file.length() >= maxSize);
		    }

		    /**
		     * Always resolves to dir/filename+suffix, creating the folder if needed, so the active
		     * file name never changes.
		     */
		    public String generateFilePath() {
		    	
		        File folder = new File(dir);

		        if (!folder.exists()) {
		            folder.mkdirs();
		        }

		        Date date = new Date();
		        FastDateFormat.getInstance("yyyy-MM-dd-HH-mm-ss").format(date);
		        StringBuffer stringBuffer = new StringBuffer();
		        stringBuffer.append(filename);
		        stringBuffer.append(suffix);

		        file = new File(folder, stringBuffer.toString());

		        if (!file.exists()) {
		            try {
		                file.createNewFile();
		            } catch (IOException e) {
		                android.util.Log.e(GLOBAL_TAG, "Cannot create log file " + file.getAbsolutePath(), e);
		            }
		        } else if (file.length() > maxSize) {
		        	// Only one backup is kept: with filename "app", suffix ".log" and maxSize
		        	// 1048576, an app.log of 1048577 bytes replaces any existing app_1.log and a
		        	// new empty app.log is created.
		        	File fileOld = new File(folder, filename + "_1" + suffix);
		            try {
		            	if(fileOld.exists()) fileOld.delete();
						file.renameTo(fileOld);
						
						// A new File object is needed because renameTo leaves the old object
						// holding the pre-rename path.
						file = new File(folder, stringBuffer.toString());
						file.createNewFile();
					} catch (IOException e) {
						android.util.Log.e(GLOBAL_TAG, "Cannot rotate log file " + file.getAbsolutePath(), e);
					}
		        }
		        return file.getAbsolutePath();
		    }

		    public void onGenerate(String path, String name) {

		    }
		}
		
		/**
		 * Each construction sets global library state (enabled, console output, tag, file
		 * generator, formatter) and installs itself as the default handler, so the last instance
		 * built decides the settings and sits in front of earlier handlers.
		 */
		public LoggerImpl(Context ctx, String serverUrl, boolean log2Console, String logDir, String logName, String logSuffix, int maxSize) {
			if(initialized) {
				System.out.println("Logger already initialized.");
			}

			this.ctx = ctx;
			
			prevExcHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			
			this.serverUrl = serverUrl;
			this.log2Console = log2Console;
			this.logDir = logDir;
			this.logName = logName;
			this.logSuffix = logSuffix;
			this.maxSize = maxSize;
			
			// Log configuration
			Log.setEnabled(true);
		    Log.setLog2ConsoleEnabled(log2Console);
		    Log.setGlobalTag("MyConnectedCar");

		    // Log to file
		    if(logName!=null) {
		    	// File output, rotation and the compact line format are set up only when a log
		    	// name is given.
		    	Log.setLog2FileEnabled(true);
			    Log.setFilePathGenerator(new MaxSizeFilePathGenerator(logDir, this.logName, logSuffix, maxSize));
			    Log.setLogFormatter(new CompactFormatter());
			    System.out.println("Log file:"+Log.getPath());
		    }
		}
		
		/**
		* Disable loggin against file/console
		*/
		public void disableLog() {
			Log.setEnabled(false);
		}
	
		public void setLogLevel(int logLevel) {
			this.LOG_LEVEL =  logLevel;
		}
	
		public int getLogLevel() {
			return LOG_LEVEL;
		}
	
		public String getLogDir() {
			return logDir;
		}
	
		public String getLogName() {
			return logName;
		}
	
		public String getLogSuffix() {
			return logSuffix;
		}
	
		
		/* Log params */
		private HashMap<String, String> logParams = new HashMap<String, String>( );
		  
		/**
		 * Null values are stored, but sendLog skips them when uploading.
		 */
		public void setLogParam(String name, String value) {
			logParams.put(name, value);
		}

		public String getLogParam(String name) {
			return logParams.get(name);
		}
		  
		/**
		 * Returns the live map rather than a copy, so sendLog sees current values and changes made
		 * through it affect this logger.
		 */
		public HashMap<String, String> getLogParams() {
			return logParams;
		}
		  		
		public void clearLogParams() {
			logParams.clear();
		}

		public String removeLogParam(String name) {
			return logParams.remove(name);
		}
		
		
		/* Logging functions */
		public final void debug(String tag, String msg, Object... values) {
			// This LOG_ENABLED is the instance's own flag, separate from Logger.LOG_ENABLED and
			// from the library switch set by disableLog.
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_DEBUG, ACRO_DEBUG, tag, null, msg, values);
		}
		
		public final void debug(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_DEBUG, ACRO_DEBUG, tag, t, msg, values);
		}
		
		
		public final void info(String tag, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_INFO, ACRO_INFO, tag, null, msg, values);
		}
		
		public final void info(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_INFO, ACRO_INFO, tag, t, msg, values);
		}
		
		
		public final void warn(String tag, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_WARN, ACRO_WARN, tag, null, msg, values);
		}
		
		public final void warn(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_WARN, ACRO_WARN, tag, t, msg, values);
		}
		
		
		public final void error(String tag, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_ERROR, ACRO_ERROR, tag, null, msg, values);
		}
		
		public final void error(String tag, Throwable t, String msg, Object... values) {
			if(!LOG_ENABLED) return;
			doLogging(LEVEL_ERROR, ACRO_ERROR, tag, t, msg, values);
		}
		

		private final void doLogging(int level, String acroLevel, String tag, Throwable t, String msg, Object... values) {
			
			// The whole body sits in a catch-all so that no failure in formatting or in the
			// library ever reaches the caller.
			try	{

			// Skip process if desired log level is not reached
			if(level<LOG_LEVEL) return;
			
			// Formatting runs only when arguments exist, so "100%" with no arguments is logged
			// unchanged; if formatting fails the raw message is kept, e.g. "speed %d" with 42
			// gives "speed 42".
			if(values!=null && values.length!=0) {
				try	{ msg = String.format(msg, values); } catch(Exception ex) {}
			}
			
			switch(level) {
			case (LEVEL_DEBUG):
					if(t==null) { Log.d(tag, msg); } 
					else { Log.d(tag, msg, t); }
					break;
			case (LEVEL_INFO):
					if(t==null) { Log.i(tag, msg); } 
					else { Log.i(tag, msg, t); }
					break;
					
			case (LEVEL_WARN):
					if(t==null) { Log.w(tag, msg); } 
					else { Log.w(tag, msg, t); }
					break;
					
			case (LEVEL_ERROR):
					if(t==null) { Log.e(tag, msg); } 
					else { Log.e(tag, msg, t); }
					break;
			}
			
			} catch (Throwable ex) {
			}
		}

		
		/**
		 * Writes straight to Log, bypassing LOG_LEVEL and LOG_ENABLED, then hands over to the
		 * previous handler so the usual crash processing still happens.
		 */
		public void uncaughtException(Thread t, Throwable e) {
			Log.e("*****************************");
			Log.e("* UNCAUGHT EXCEPTION RAISED *");
			Log.e("*****************************");
			Log.e("Source Thread:"+t, e);
			
			// Invoke previous exception Handler
			if(prevExcHandler!=null ) {
				prevExcHandler.uncaughtException(t, e);
			}
		}
	}
