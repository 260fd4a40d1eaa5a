package com.ixnevan.teamviewerlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class which gets triggered as soon as an Crash occurs and writes the crash logs.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Writes the crash report to one of MAX_CRASH_FILES rotating files, sets a preference flag,
     * then forwards to the previous handler.
     */
    private static final String LOG_TAG = "TVExceptionHandler";
    private static final int MAX_CRASH_FILES=3;
    private static CrashExceptionHandler instance= null;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static List<String> extraLogPaths = new ArrayList<>(0); //additional log paths which are shared in a crashlog report

    public CrashExceptionHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        instance = this;
    }

    public static CrashExceptionHandler getInstance() {
        return instance;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // The report is written before the preference flag and the forwarding, so it is on disk
        // even if the previous handler ends the process.
        String crashDump= buildHeader();
        crashDump+= buildStackTrace(ex);
        crashDump+= buildCauseChain(ex);
        writeCrashLog(crashDump);
        SharedPreferences prefs= PreferenceStore.getPreferences();
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean("CRASH_OCCURED",true);
        // commit() writes synchronously, so the flag is stored before the process can die.
        editor.commit();
        Logging.error(LOG_TAG,"got uncaught exception: "+ex.getMessage());
        // forward the crash to the previous default handler
        if(defaultHandler!=null) defaultHandler.uncaughtException(thread, ex);
    }

    /**
     * Function for building a header, containing software id and build and
     * the current date of the exception.
     */
    private String buildHeader()
    {
	    /* get current time */
        Date now = new Date();
        String ret;

        Settings settings=Settings.getInstance();
        long idLong= settings.getClientId();
        String id=String.valueOf(idLong);
        // Same build number as in ProductVariant and VersionInfoLogger; these must change
        // together.
        int buildNumber= 4392;

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss", Locale.US);
        ret = "Date: " + dateFormat.format(now) + "\n";
        ret+= "ID: " + id + "\n";
        ret+= "Build: "+buildNumber+"\n";
        ret+= "===========\n";
        return ret;
    }

    /*
     * Convert the stacktrace into a string which is written into file later.
     */
    private String buildStackTrace(Throwable ex)
    {
        StringWriter writer = null;
        PrintWriter printWriter = null;

        String header = "Stacktrace:\n";
        String body = "\n";

        // dumping stacktrace
        writer = new StringWriter();
        printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        body += writer.toString();
        body += "===========\n";
        printWriter.close();
        return header+body;
    }

    /**
     * Adds the cause chain of this exception to the exception dump, if there is one.
     */
    private String buildCauseChain(Throwable ex)
    {
        //make it possible to dump a cause-chain
        String ret="Cause:\n\n";

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Each cause is printed into the same writer and the whole buffer is appended after every
        // step. Causes therefore repeat: with two causes, the first appears three times.
        Throwable nextThrowable = ex.getCause();
        while (nextThrowable != null)
        {
            nextThrowable.printStackTrace(printWriter);
            ret+=writer.toString();
            ret+="\n";
            nextThrowable=nextThrowable.getCause();
        }
        ret+=writer.toString();
        ret+="===========\n";
        printWriter.close();
        return ret;
    }

    /**
     * Writes the dump to a new dump file. Looks for known log files, if these don't exist,
     * create the log file and write dump there. If files already exist, choose the oldest
     * log file and overwrites it.
     */
    private void writeCrashLog(String dump)
    {
        int maxCrashFiles=MAX_CRASH_FILES;
        context = AppContextHelper.getContext();
        // Starting from the current time means any existing file counts as older, so with all
        // slots full the least recently modified one is chosen.
        long oldest=System.currentTimeMillis();
        int index=0;
        boolean freeSlotFound=false;
        String freeSlotName="";
        // The first missing slot wins. For example, if dumplog1 is missing, it is used even when
        // dumplog0 exists.
        for (int i=0;i<maxCrashFiles;++i)
        {
            freeSlotName="dumplog"+String.valueOf(i)+".trace";

            // If the files dir is null, no slot is free and index stays 0, so dumplog0.trace is
            // overwritten.
            File dir = context.getFilesDir();
            if (dir!=null)
            {
                File curFile = new File(dir.getAbsolutePath(),freeSlotName);
                if (curFile.exists()==false) // the current slot is free
                {
                    freeSlotFound=true;
                    index=i;
                    break;
                }
                else // this is one of the already written logs
                {
                    if(oldest > curFile.lastModified())
                    {
                        // current slot is the oldest yet
                        index=i;
                        oldest=curFile.lastModified();
                    }
                }
            }
        }
        if(freeSlotFound)
        {
            //there is a free slot, use it
            try
            {
                FileOutputStream outputStream = context.openFileOutput(freeSlotName, Context.MODE_PRIVATE);
                // getBytes() uses the platform default charset.
                outputStream.write(dump.getBytes());
                outputStream.close();
            }
            catch (IOException e)
            {
                Logging.error(LOG_TAG, "IOException when writing crashlog: "+e.getMessage());
                e.printStackTrace();
            }
        }
        else //no freeslot left, overwrite oldest file
        {
            Logging.warning(LOG_TAG, "maximum crashlog filecount reached - "+String.valueOf(maxCrashFiles));
            String oldestSlotName="dumplog"+String.valueOf(index)+".trace";
            try
            {
                FileOutputStream outputStream = context.openFileOutput(oldestSlotName, Context.MODE_PRIVATE);
                outputStream.write(dump.getBytes());
                outputStream.close();
            }
            catch (FileNotFoundException e)
            {
                Logging.error(LOG_TAG, "could not overwrite crashlogfile: "+oldestSlotName+" "+e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Logging.error(LOG_TAG, "IOException when writing crashlog: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static List<String> getCrashLogFiles()
    {
        List<String> result = new ArrayList<>();
        //crashlogs
        for (int i=0;i< MAX_CRASH_FILES;++i)
        {
            // Same file names as writeCrashLog; only files that exist are listed, followed by the
            // log files and any extra paths that exist.
            String fileName="dumplog"+String.valueOf(i)+".trace";

            File dir= AppContextHelper.getContext().getFilesDir();
            File curFile = new File(dir.getAbsolutePath(),fileName);
            if (curFile.exists())
            {
                result.add(curFile.getAbsolutePath());
            }
        }
        //log files
        result.addAll(Logging.getLogFiles());

        //additional logs
        for (String path : extraLogPaths)
        {
            if (new File(path).exists())
            {
                result.add(path);
            }
        }

        return result;
    }
}
