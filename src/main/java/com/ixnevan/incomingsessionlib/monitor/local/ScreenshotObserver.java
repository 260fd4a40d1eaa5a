/*
 * Detects newly saved screenshots by watching screenshot folders on external storage and publishes
 * each detected file's absolute path as Screenshot data. The task looks for known screenshot
 * folder names under Pictures, DCIM and the storage root and watches every one that exists. If
 * none exists, it watches every folder below Pictures instead. Each ScreenshotFileObserver pairs a
 * file's create event with its later close-after-write event, then checks the finished file's
 * extension and image size against the screen size. Starting and stopping the task starts and
 * stops all of its file observers together.
 */
package com.ixnevan.incomingsessionlib.monitor.local;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.FileObserver;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.StringMonitorData;
import com.ixnevan.teamviewerlib.helper.LocalConstraints;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ScreenshotObserver extends ObserverBase
{

    /**
     * Each name is tried under three roots, giving six candidate folders.
     */
    static public final String[] screenshotDirNames = new String[]
    { "Screenshots", "ScreenCapture", };

    public ScreenshotObserver(MonitorHost monitorHost)
    {
        super(monitorHost, new MonitorId[] { MonitorId.Screenshot });
    }

    @Override
    protected ObserverTask createObserverTask()
    {
        return new ScreenshotTask();
    }

    class ScreenshotFileObserver extends FileObserver
    {
        private final String path;
        @SuppressWarnings("hiding")
        private final int width  = LocalConstraints.getInstance().getScreenWidth();
        @SuppressWarnings("hiding")
        private final int height = LocalConstraints.getInstance().getScreenHeight();

        /**
         * Maps an absolute path to the time its create event was seen; an entry lives until the
         * file is published, its wait times out, or watching stops.
         */
        private Map<String, Long> pendingFiles = new HashMap<String, Long>();

        private ScreenshotFileObserver(String path)
        {
            super(path, FileObserver.CREATE | FileObserver.CLOSE_WRITE);
            this.path = path;
        }

        @Override
        public void startWatching()
        {
            super.startWatching();
            Logging.info("LocalObserverScreenshot", "start observing " + path);
        }

        @Override
        public void stopWatching()
        {
            super.stopWatching();
            pendingFiles.clear();
        }

        @Override
        public void onEvent(int event, String relativePath)
        {

            String absolutePath;
            if (relativePath != null)
                absolutePath = path + File.separatorChar + relativePath;
            else
                absolutePath = path;
            // CREATE is tested first, so an event mask carrying both bits is treated as a creation
            // only.
            if ((event & FileObserver.CREATE) != 0)
            {
                pendingFiles.put(absolutePath, System.currentTimeMillis());
            }
            else if ((event & FileObserver.CLOSE_WRITE) != 0)
            {
                Long time = pendingFiles.get(absolutePath);
                if (time == null)
                {
                    // A close-after-write without a recorded creation, such as a file that existed
                    // before watching began, is ignored.
                    return;
                }
                // The file counts only if it is closed within 7000 ms of its creation. If the
                // image check fails, the entry stays, so a later write-close of the same file
                // within the window is checked again.
                if ((System.currentTimeMillis() - time) < 7000) // 7sec time out
                {
                    if (isScreenshotFile(new File(absolutePath)))
                    {
                        publishData(MonitorId.Screenshot, new StringMonitorData(absolutePath));
                        pendingFiles.remove(absolutePath);
                    }
                }
                else
                {
                    pendingFiles.remove(absolutePath);
                    Logging.warning("LocalObserverScreenshot", "Timeout");
                }

            }
        }

        private boolean isScreenshotFile(File file)
        {
            if (file == null || file.exists() == false || file.isDirectory() == true)
                return false;

            String fileName = file.getName();

            // check for valid extensions
            if ((fileName.endsWith(".png") == false) && (fileName.endsWith(".PNG") == false)
                    && (fileName.endsWith(".jpg") == false) && (fileName.endsWith(".JPG") == false))
            {
                Logging.error("LocalObserverScreenshot", "file not a png or jpeg");
                return false;
            }

            /* Image size checks. */
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image bounds are decoded, so the file's dimensions are read without
            // allocating a bitmap; a file BitmapFactory cannot read leaves -1 in both.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            if (options.outWidth == -1 || options.outHeight == -1)
                return false;

            Logging.info("LocalObserverScreenshot", "Screenshot candidate found: " + options.outWidth + "x" + options.outHeight);

            // With a hardware menu button the image must match the screen exactly in either
            // orientation; otherwise one matching side is enough. For a 1080x1920 screen, a
            // 1080x1794 image passes only in the second case, since its width matches.
            if (LocalConstraints.getInstance().hasHardwareMenuButton()) {
                return (options.outWidth == width && options.outHeight == height)
                        || (options.outWidth == height && options.outHeight == width);
            } else {
                return (options.outWidth == width || options.outWidth == height)
                        || (options.outHeight == width || options.outHeight == height);
            }
        }

    }

    class ScreenshotTask extends ObserverTask
    {
        private List<FileObserver> observers = new LinkedList<FileObserver>();

        private ScreenshotTask()
        {
            super();
            // Candidates are checked in order and every existing folder gets its own observer,
            // since one FileObserver does not watch subfolders.
            String[] paths = getCandidateDirs();

            boolean foundPath = false;
            for (String item : paths)
            {
                File dir = new File(item);

                if (dir.exists() && dir.isDirectory())
                {
                    foundPath = true;
                    observers.add(new ScreenshotFileObserver(dir.getAbsolutePath()));
                }
            }

            if (!foundPath)
            {
                Logging.info("LocalObserverScreenshot", "listening recursive for screenshots");
                // add all folders within "Pictures" directory to watch list
                List<File> files = new LinkedList<File>();
                files.add(new File(getPicturesPath()));
                while (!files.isEmpty())
                {
                    File file = files.remove(0);
                    observers.add(new ScreenshotFileObserver(file.getAbsolutePath()));
                    addFiles(files, file.listFiles(directoryFilter));
                }
            }

        }

        @Override
        protected void onStart()
        {
            for (FileObserver item : observers)
                item.startWatching();
        }

        @Override
        protected void onStop()
        {
            for (FileObserver item : observers)
                item.stopWatching();
        }

        @Override
        protected void onDestroy()
        {
            // The file observers are not stopped here, so onStop must run before onDestroy.
            if (observers != null)
                observers.clear();
            // After this, onStart and onStop must not be called again, because the observer list
            // is null.
            observers = null;
        }
        
        private String getPicturesPath()
        {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }

        private String getExternalPath()
        {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        private void addFiles(List<File> files, File[] toAdd)
        {
            // listFiles returns null for an unreadable folder, so null and empty input add
            // nothing.
            if (toAdd == null || toAdd.length == 0)
                return;
            for (int i = 0; i < toAdd.length; ++i)
                files.add(toAdd[i]);
        }

        private String[] getCandidateDirs()
        {
            String[] ret = null;
            ArrayList<String> candidates = new ArrayList<String>();

            for (String item : screenshotDirNames)
            {
                candidates.add(getPicturesPath() + File.separatorChar + item); // subdirectory
                candidates.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separatorChar
                        + item);
                candidates.add(getExternalPath() + File.separatorChar + item);
            }

            ret = new String[candidates.size()];
            candidates.toArray(ret);

            return ret;
        }

        /**
         * Keeps only folders, so the walk never tries to watch a plain file.
         */
        private final FileFilter directoryFilter = new FileFilter()
        {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
    }

}
