/*
 * Uploads one local file over HTTP POST as a single multipart form part and reports progress,
 * failure or success to the task's listeners. The outer task only owns a background AsyncTask and
 * starts it on a shared single-thread executor, so uploads from all instances run one after
 * another. The background task measures the file before it starts, streams the file in chunks
 * while publishing byte counts, then reads the server's JSON reply. Any failure is returned as an
 * Exception rather than thrown, and the main-thread callbacks turn that result into an error or
 * finish notification.
 */
package com.velmeren.Syncronization.Specific;

import android.os.AsyncTask;
import android.util.Log;

import com.velmeren.UserSession;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FileUploadTask extends WebTask {
    private static final String REQUEST_METHOD = "POST";
    private static final String TAG = "UPLOADER";
    /**
     * Multipart boundary used both in the Content-Type header and around the file part in the
     * body.
     */
    private static final String boundary = "*****";
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private static final int MAX_BUFFER_SIZE = 2048;

    /**
     * Static and single-threaded, so every FileUploadTask in the process shares one queue and
     * uploads never overlap.
     */
    private static final ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor();

    private FileUploadAsyncTask mFileUploadAsyncTask;

    public FileUploadTask(String sourcePath, String urlString) {
        mFileUploadAsyncTask = new FileUploadAsyncTask();
        this.mFileUploadAsyncTask.setFilePath(sourcePath);
        this.mFileUploadAsyncTask.setUrlString(urlString);
        this.mFileUploadAsyncTask.setFileUploadTask(this);
    }

    @Override
    protected void performHttpRequest() {
        // An AsyncTask can be executed only once, so each FileUploadTask instance can perform its
        // upload a single time.
        mFileUploadAsyncTask.executeOnExecutor(sSerialExecutor);
    }

    @Override
    public void stop() {
        // Passing true interrupts the worker thread. After cancellation the AsyncTask delivers its
        // result to onCancelled instead of onPostExecute.
        mFileUploadAsyncTask.cancel(true);
    }

    /**
     * Performs the actual transfer. The string arguments are not used; the result is null on
     * success or the Exception that describes the failure.
     */
    private static class FileUploadAsyncTask extends AsyncTask<String, Long, Exception> {
        private FileUploadTask mFileUploadTask;
        private String mFilePath;
        private String mUrlString;

        private File mFileToSend;
        private long mFileLength;

        private float mProgressPercentage = 0;

        /**
         * Runs on the calling thread before the background work, so the file length used for the
         * body size and for progress is fixed when the upload starts. A missing file gives a
         * length of 0.
         */
        @Override
        protected void onPreExecute() {
            mFileToSend = new File(getFilePath());
            mFileLength = mFileToSend.length();
            mProgressPercentage = 0;
        }

        @Override
        protected Exception doInBackground(String... strings) {
            if (mFileToSend == null) {
                return new Exception("No file to send");
            }

            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(mFileToSend);
            } catch (FileNotFoundException e) {
                return new Exception("Failed to create a file input stream", e);
            }

            HttpURLConnection connection;
            try {
                URL url = new URL(getUrlString());
                connection = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                return new Exception("Failed to create http connection from the url: " + getUrlString(), e);
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Only the connect timeout comes from the owning task; no read timeout is set here.
            connection.setConnectTimeout(mFileUploadTask.getTimeout());
            try {
                connection.setRequestMethod(REQUEST_METHOD);
            } catch (ProtocolException e) {
                return new Exception("Failed to set request method", e);
            }
            connection.setRequestProperty("SessionKey", UserSession.getInstance().getSessionKey());
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            String partHeader = TWO_HYPHENS + boundary + LINE_END + "Content-Disposition: post-data; name=uploadedfile;filename=" + mFileToSend.getName() + LINE_END + LINE_END;
            String partFooter = LINE_END + TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END;
            // Fixed-length streaming sends the body without buffering it all. The declared length
            // is the header text plus the file bytes plus the footer text, so what is written
            // below must match these pieces exactly.
            connection.setFixedLengthStreamingMode(partHeader.length() + mFileLength + partFooter.length());

            DataOutputStream outputStream;
            try {
                outputStream = new DataOutputStream(connection.getOutputStream());
                // These three writes produce the same text as partHeader counted above.
                outputStream.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                outputStream.writeBytes("Content-Disposition: post-data; name=uploadedfile;filename=" + mFileToSend.getName() + LINE_END);
                outputStream.writeBytes(LINE_END);
            } catch (IOException e) {
                return new Exception("Failed to get and setup an output stream", e);
            }

            Log.v(TAG, "Headers are written");

            int size;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];

            try {
                // Each pass reads at most 2048 bytes, writes them, and publishes the byte count so
                // that onProgressUpdate can accumulate a percentage.
                while((size = fileInputStream.read(buffer, 0, Math.min(fileInputStream.available(), MAX_BUFFER_SIZE))) > 0) {
                    outputStream.write(buffer, 0, size);
                    publishProgress((long) size);

                    try {
                        // The short pause between chunks is where an interrupt from cancel(true)
                        // surfaces, ending the upload with an exception.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return new Exception("File uploading has been stopped", e);
                    }
                }
            } catch (IOException e) {
                return new Exception("Failed to send the next portion of data to the server", e);
            }

            try {
                // Writes the same text as partFooter, closing the multipart body.
                outputStream.writeBytes(LINE_END);
                outputStream.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            } catch (IOException e) {
                return new Exception("Failed to send the ending of data to the server", e);
            }

            Log.v(TAG, "File is written");

            // Closing the output stream completes the fixed-length body before the response is
            // requested.
            try {
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                return new Exception("Failed to close streams", e);
            }

            try {   // Response from the server
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();

                Log.e(TAG, "Response: " + responseBuilder);

                // Success requires a JSON body whose isSuccess is true; a missing flag counts as
                // false. A missing or empty message is replaced by a generic text. Any read or
                // parse error is wrapped as a response failure.
                JSONObject jsonResponse = new JSONObject(responseBuilder.toString());
                boolean isSuccess = jsonResponse.optBoolean("isSuccess");
                if (!isSuccess) {
                    String message = jsonResponse.optString("message");
                    if (message.length() == 0) {
                        message = "Unknown server error";
                    }

                    return new Exception("From server: " + message);
                }
            } catch (Exception e) {
                return new Exception("Failed to get a response after the uploading", e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Long... count) {
            // A zero-length file would divide by zero, so no progress is reported for it.
            if (mFileLength == 0) return;
            // Progress accumulates per chunk. For a 4096-byte file sent as two 2048-byte chunks,
            // each chunk adds 50, giving 50 and then 100.
            mProgressPercentage += count[0].floatValue() / (float) mFileLength * 100;
            Log.v(TAG, String.format("%.2f%%", mProgressPercentage));
            mFileUploadTask.notifyListenerOfProgress(mProgressPercentage);
        }

        @Override
        protected void onCancelled(Exception e) {
            mFileUploadTask.notifyListenerOfError(e);
        }

        @Override
        protected void onPostExecute(Exception e) {
            // Null means the whole upload and the server check succeeded.
            if (e != null) {
                mFileUploadTask.notifyListenerOfError(e);
            } else {
                mFileUploadTask.notifyListenerOfFinish();
            }
        }

        String getUrlString() {
            return mUrlString;
        }

        void setUrlString(String mUrlString) {
            this.mUrlString = mUrlString;
        }

        String getFilePath() {
            return mFilePath;
        }

        void setFilePath(String mFilePath) {
            this.mFilePath = mFilePath;
        }

        void setFileUploadTask(FileUploadTask fileUploadTask) {
            this.mFileUploadTask = fileUploadTask;
        }
    }
}
