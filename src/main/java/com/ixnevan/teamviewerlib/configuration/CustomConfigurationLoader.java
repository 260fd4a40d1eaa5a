/*
 * Fetches a named configuration archive over HTTPS and unpacks it into a tvcfg_ folder under a
 * given directory, skipping the download when the local copy is not older than the remote one.
 * load starts a LoadTask whose background step runs loadConfiguration. That step asks needsUpdate,
 * which compares a remote revision number with the revision field of the local JSON file, then
 * downloads the archive to a temporary file and extracts it with unzip. The result goes back
 * through onPostExecute and notifyListener, along with the folder path. The listener is read only
 * when a task finishes, and with none set the result is dropped.
 */
package com.ixnevan.teamviewerlib.configuration;

import android.os.AsyncTask;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class downloads a configuration by its ID and extracts the contents
 * to "tvcfg_[ID]" in the given directory.
 */
public class CustomConfigurationLoader {
    /** Result of this loader */
    public enum LoadResult { Success, NonExistent, IOError }

    public interface ResultListener {
        /** called when configuration for id has finished loading */
        void onResult(LoadResult result, String configFolder);
    }

    private ResultListener listener;

    private final String configName;

    private final String directory;

    /**
     * configName names both the remote files and the tvcfg_ folder, and directory is the parent of
     * that folder and of the temporary file; for example, abc and /data give /data/tvcfg_abc.
     */
    public CustomConfigurationLoader(String configName, String directory) {
        this.configName = configName;
        this.directory = directory;
    }

    /**
     * This listener will be notified when the loading is finished.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /** start loading the configuration */
    public void load() {
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        LoadTask task = new LoadTask();
        task.execute();
    }

    private void notifyListener(LoadResult result) {
        // Copying the field to a local keeps the null check and the call on the same reference
        // even if setListener runs in between.
        ResultListener listener = this.listener;
        if (listener != null) {
            // The folder path is passed for every result, failures included, so callers must check
            // the result before they use the folder.
            listener.onResult(result, directory + File.separatorChar + "tvcfg_" + configName);
        }
    }

    /**
     * doInBackground runs off the main thread, and onPostExecute runs on the main thread, so the
     * listener is called there.
     */
    class LoadTask extends AsyncTask<Object, Void, LoadResult> {

        private LoadTask() {
        }

        @Override
        protected LoadResult doInBackground(Object... params) {
            return loadConfiguration(params);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            deliverResult(result);
        }

        protected LoadResult loadConfiguration(Object... args) {
            // This stays Success on both the download path and the local-copy path, because every
            // failure returns early.
            LoadResult result = LoadResult.Success;

            String configPath = directory + File.separatorChar + "tvcfg_" + configName;
            // The presence of this JSON file decides whether a revision check is done at all.
            String jsonConfFile = configPath + File.separatorChar + "TeamViewer.json";

            if (needsUpdate(jsonConfFile)) {
                URL url;
                try {
                    url = new URL("https://configdl.example/configs/" + configName + ".zip");
                } catch (MalformedURLException e) {
                    Logging.error("CustomConfigurationLoader", "Downloading failed due to invalid url.");
                    return LoadResult.IOError;
                }

                Logging.info("CustomConfigurationLoader", "Downloading " + url.toString());

                // The archive goes to configName.tmp beside the folder, the same file that
                // needsUpdate used for the revision text, so that file is overwritten here.
                File outputFile = new File(directory + File.separatorChar + configName + ".tmp");
                boolean downloadSuccess = downloadFile(url, outputFile);
                if (!downloadSuccess) {
                    // Any failed download, whether a timeout, an HTTP error or a missing file, is
                    // reported as NonExistent rather than IOError.
                    return LoadResult.NonExistent;
                }

                // The result of mkdirs is not checked; a folder that cannot be created makes the
                // file writes in unzip fail, and that gives IOError.
                File path = new File(configPath);
                if (!path.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    path.mkdirs();
                }

                if (!unzip(outputFile, path.getAbsolutePath())) {
                    Logging.error("CustomConfigurationLoader", "Extracting config file failed.");
                    return LoadResult.IOError;
                }

                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            } else {
                Logging.debug("CustomConfigurationLoader", "Using local config");
            }

            return result;
        }

        protected void deliverResult(LoadResult result) {
            notifyListener(result);
        }

        /**
         * Compares the revisions from the remote and the local configuration and determines
         * if an update is needed.
         * @param localPath path of the local configuration file
         * @return true if there is no local configuration, the remote revision could not be
         *         downloaded, or the local revision is lower than the remote.
         */
        private boolean needsUpdate(String localPath) {
            // With no local JSON file an update is always needed, and once the file exists, any
            // failure to fetch the remote revision also forces a full download.
            if (new File(localPath).exists()) {
                // get current revision
                URL url;
                try {
                    url = new URL("https://configdl.example/rev/" + configName + ".txt");
                } catch (MalformedURLException e) {
                    Logging.warning("CustomConfigurationLoader",
                            "Downloading revision failed due to invalid url.");
                    return true;
                }

                File outputFile = new File(directory + File.separatorChar + configName + ".tmp");
                boolean downloadSuccess = downloadFile(url, outputFile);
                if (!downloadSuccess) {
                    return true;
                }

                // For example, remote 7 against local 5 gives true and a download, while equal
                // revisions keep the local copy; the defaults of the two readers both lean towards
                // updating.
                return readRemoteRevision(outputFile.getAbsolutePath()) > readLocalRevision(localPath);
            }
            return true;
        }

        /**
         * Downloads the file from the given url
         *
         * @param fileUrl url to file
         * @param output name of downloaded file
         * @return true if it was successfully downloaded
         */
        private boolean downloadFile(URL fileUrl, File output) {
            // Copies the response body in 1 KB chunks into output, replacing any earlier content;
            // success becomes true only after the whole body has been copied.
            HttpsURLConnection urlConnection = null;
            OutputStream out = null;
            InputStream in = null;
            boolean success = false;

            try {
                urlConnection = (HttpsURLConnection)fileUrl.openConnection();
                // Both connecting and reading time out after 20 seconds, and the
                // SocketTimeoutException that follows is logged apart from other I/O errors.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);

                in = new BufferedInputStream(urlConnection.getInputStream());
                out = new BufferedOutputStream(new FileOutputStream(output, false));

                byte data[] = new byte[1024];
                int count;

                while ((count = in.read(data)) != -1) {
                    out.write(data, 0, count);
                }

                success = true;
            } catch (SocketTimeoutException e) {
                Logging.error("CustomConfigurationLoader", "Timeout while downloading " + fileUrl.toString());
            } catch (IOException e) {
                Logging.error("CustomConfigurationLoader", "Downloading file " + fileUrl.toString() + " failed: " + e.getMessage());
            } finally {
                // Cleanup runs on every path, and a failure to close is logged without changing
                // the returned flag.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Logging.error("CustomConfigurationLoader", "Error while closing download file streams.");
                }
            }

            return success;
        }

        /**
         * Joins all lines of the local JSON and reads its integer revision field; a missing file,
         * malformed JSON or a missing field leaves 0.
         */
        private int readLocalRevision(String path) {
            int revision = 0;
            List<String> fileLines = HelperFuncs.readFileLines(path);
            if (fileLines != null) {
                StringBuilder jsonContents = new StringBuilder();
                for (String line : fileLines) {
                    jsonContents.append(line);
                }
                try {
                    JSONObject info = new JSONObject(jsonContents.toString());
                    revision = info.getInt("revision");
                } catch (JSONException e) {
                    Logging.warning("CustomConfigurationLoader", "Error at parsing local revision: " + e.getMessage());
                }
            }
            return revision;
        }

        private int readRemoteRevision(String path) {
            // Integer.MAX_VALUE is the default, so an empty or non-numeric remote file makes
            // needsUpdate choose to update.
            int revision = Integer.MAX_VALUE;
            List<String> fileLines = HelperFuncs.readFileLines(path);
            if (fileLines != null && fileLines.size() > 0) {
                try {
                    // Only the first line is parsed, and it must be a bare integer such as 12,
                    // because surrounding spaces make parseInt throw.
                    revision = Integer.parseInt(fileLines.get(0));
                } catch (NumberFormatException e) {
                    Logging.warning("CustomConfigurationLoader", "Error at parsing remote revision: " + e.getMessage());
                }
            }
            return revision;
        }

        /**
         * Writes each archive entry under path, creating directories for directory entries and
         * overwriting existing files; it returns false on any I/O error and leaves what was
         * already extracted in place.
         */
        private boolean unzip(File file, String path) {
            boolean success = true;
            ZipInputStream zipStream = null;
            try {
                byte[] data = new byte[1024];
                zipStream = new ZipInputStream(new FileInputStream(file));
                // The base is made canonical once, so that each entry can be compared after ..
                // segments and links are resolved.
                String basePath = new File(path).getCanonicalPath();

                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String filePath = path + File.separatorChar + entry.getName();
                    // An entry that resolves outside the target, such as ../x.json, stops the
                    // whole extraction through the IOException caught below.
                    if (!isInsideDirectory(basePath, new File(filePath).getCanonicalPath())) {
                        throw new IOException("Zip entry outside target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        File dir = new File(filePath);
                        if (!dir.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            dir.mkdirs();
                        }
                    } else {
                        FileOutputStream fos = new FileOutputStream(filePath, false);

                        int count;
                        // read returns -1 at the end of the current entry, which ends this loop
                        // before the next getNextEntry.
                        while ((count = zipStream.read(data)) > 0) {
                            fos.write(data, 0, count);
                        }

                        fos.close();
                    }
                }
            } catch (FileNotFoundException e) {
                Logging.error("CustomConfigurationLoader", "File not found during unzip.");
                success = false;
            } catch (IOException e) {
                Logging.error("CustomConfigurationLoader", "Error reading zip file.");
                success = false;
            } finally {
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                        Logging.error("CustomConfigurationLoader", "Error while closing zip file stream.");
                    }
                }
            }
            return success;
        }

        private boolean isInsideDirectory(String basePath, String targetPath) {
            // The appended separator keeps a sibling such as /data/tvcfg_abc2 from matching the
            // base /data/tvcfg_abc, and the equality test accepts the base itself.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        }

    }
}
