package uk.ac.calvidor.cs.img.cohse.proxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
* Used to write all the user-actions on the web proxy to a log file.
* Each line is written individually.
*
* <P>
* The log-file is unique for each user and this class requires this user-id
* and uses it to create the file. The log-file is created in the predefined
* relative directory {@link UserLog#RELATIVE_LOG_DIR_PATH} which must be accessible
* from the output path.
*
*/
class UserLog
{
	/**
	 * Resolved through the class loader, so it is relative to a classpath root, not the working
	 * directory.
	 */
	private static final String RELATIVE_LOG_DIR_PATH = "../../logs";
	private static final String LOG_FILE_NAME_FORMAT = "user-%s.log";
	/**
	 * %S upper-cases the title: "Started Session" is written as "STARTED SESSION:".
	 */
	private static final String ENTRY_START_FORMAT = "%S:";
	/**
	 * %tc writes the full date, time and time zone of the calendar.
	 */
	private static final String DATE_TIME_FORMAT = "    [%1$tc]";
	private static final String INFO_FORMAT = "    -> %s";
	private static final char DIVIDER_CHAR = '*';
	private static final int DIVIDER_LENGTH = 100;
	
	private static final String DIVIDER = createDivider();
	
	private static String createDivider()
	{
		char[] chars = new char[DIVIDER_LENGTH];
		Arrays.fill(chars,DIVIDER_CHAR);
		
		return(String.copyValueOf(chars));
	}
	
	private File logFile = null;

	UserLog(String userId)
	{
		// With no user-id the log file stays null and every write is silently skipped.
		if (userId!=null)
		{
			logFile = getLogFilePath(userId);

			// The header is written only when the file is new, so later sessions for the same user
			// append below it.
			if (logFile!=null && !logFile.exists()) writeLogHeader(userId);
		}
	}

	/********************
		LOG-ACTION-METHODS
	********************/
	
	void logAction(String action)
	{
		writeLine("");
		writeEntryHeader(action);
	}
	
	void logActionInfo(String info)
	{
		writeEntryInfo(info);
	}

	void logActionAttribute(String attribute, List<String> values)
	{
		logActionInfo(attribute+" = "+values);
	}
	
	void logActionAttribute(String attribute, String value)
	{
		logActionInfo(attribute+" = "+value);
	}
	
	void writeSectionDivider()
	{
		writeLine("");
		writeLine(DIVIDER);
	}
	
	private File getLogFilePath(String userId)
	{
		URL dirURL = getLogDirURL();
		
		if (dirURL==null) return(null);
		
		File dir = new File(dirURL.getFile());
		File file = new File(dir,String.format(LOG_FILE_NAME_FORMAT,userId));
		
		try
		{
			// the log-file must lie directly within the log directory
			
			if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
			{
				System.err.println("ERROR: Invalid user-id for cohse log-file \""+userId+"\"");
				
				return(null);
			}
		}
		catch (IOException exception)
		{
			System.err.println("ERROR: Cannot resolve user log-file \""+file+"\""+": "+exception.getMessage());
			
			return(null);
		}
		
		return(file);
	}
	
	private URL getLogDirURL()
	{
		URL url = getClass().getClassLoader().getResource(RELATIVE_LOG_DIR_PATH);
	
		// An empty file part is treated the same as a missing directory.
		if (url==null || url.getFile().length()==0)
		{
			System.err.println("ERROR: Cannot access cohse log directory");
			
			return(null);
		}
		
		// decode the supplied URL
		
		return(decodeURL(url));
	}

	private URL decodeURL(URL url)
	{
		try
		{
			// Decoding turns escapes such as %20 back into characters, so the File path matches
			// the one on disk.
			return(new URL(URLDecoder.decode(url.toString(),"UTF-8")));
		}
		catch (UnsupportedEncodingException exception)
		{
			// this should never happen
			
			throw new Error("Unexpected exception: "+exception);
		}
		catch (MalformedURLException exception)
		{
			// this should never happen
			
			throw new Error("Unexpected exception: "+exception);
		}
	}
	
	private void writeLogHeader(String userId)
	{
		writeLine(DIVIDER);
		writeEntryHeader("Cohse User Log");
		writeEntryInfo("User-ID: "+userId);
	}

	private void writeEntryHeader(String title)
	{
		writeLine(String.format(ENTRY_START_FORMAT,title));
		writeLine(getDateTimeString());
	}
	
	private void writeEntryInfo(String info)
	{
		writeLine(String.format(INFO_FORMAT,info));
	}

	private void writeLine(String text)
	{
		// Every write is a no-op when no log file could be resolved.
		if (this.logFile==null) return;
		
		try
		{
			// The file is opened in append mode and closed for each line; no handle is kept
			// between writes.
			FileWriter logFile = new FileWriter(this.logFile,true);
			
			try
			{
				logFile.append(text+"\n");
				logFile.flush();
			}
			finally
			{
				logFile.close();
			}
		}
		catch (IOException exception)
		{
			// A failed write is reported and dropped, and later lines are still attempted.
			System.err.println("ERROR: Cannot write to user log-file \""+this.logFile+"\""+": "+exception.getMessage());
		}
	}
	
	private String getDateTimeString()
	{
		return(String.format(DATE_TIME_FORMAT,new GregorianCalendar()));
	}
}
