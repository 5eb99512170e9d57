package com.android.volley.toolbox;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnonex.download.DownloadHelper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Helper that handles loading and caching files from remote URLs.
 * 
 */
public class FileLoader {

    private static final String LOGTAG = "FileLoader";

    private RequestQueue mQueue;

    private File mDirectory = null;

    /** Checks we should time out load tasks. */
    private MyHandler sHandler = new MyHandler(Looper.getMainLooper());

    private static FileLoader sInstance;

    private RequestQueue newRequestQueue(HttpStack stack) {
        // Channel 1208 uses the HttpClient stack, all others use HttpURLConnection.
        if (stack == null) {
            if (DownloadHelper.channelId != 1208) {
                stack = new HurlStack();
            } else {
                String userAgent = "volley/0";
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        Network network = new MyBasicNetwork(stack);
        // Volley's thread pool size, so at most two downloads run at once.
        RequestQueue queue = new RequestQueue(new FileCache(mDirectory), network, 2);
        queue.start();

        return queue;
    }

    /**
     * Lazy singleton. The synchronized keyword makes concurrent first calls get the same instance.
     */
    public static synchronized FileLoader getInstance() {
        if (sInstance == null) {
            sInstance = new FileLoader();
        }
        return sInstance;
    }

    /** Returns whether the request queue still has pending tasks. */
    public boolean hasTasks() {
        // Reads mQueue under the same lock that stopTasks uses to null it.
        synchronized (mHandlerLock) {
            return (mQueue != null && mQueue.hasTasks());
        }
    }

    /** Stops the request queue, forgets its in-flight requests and releases the timeout handler. */
    public void stopTasks() {
        Log.d(LOGTAG, "FileLoader stopTasks");
        synchronized (mHandlerLock) {
            if (mQueue != null) {
                mQueue.stop();
                mQueue = null;
            }
            mInFlightRequests.clear();
            // checkTimeOut creates a new handler when this one is null.
            this.sHandler = null;
        }
    }

    /**
     * Runs on the main looper, so timeout checks run on the main thread.
     */
    class MyHandler extends Handler {
        final static int TIMEOUT = 3;

        /**
         * Stays -1 until timeOut first runs.
         */
        long startTime = -1;

        public MyHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages other than TIMEOUT are ignored.
            if (msg.what == TIMEOUT) {
                if (FileLoader.this.hasTasks()) {
                    Log.d(LOGTAG, "Handler Intend to stop task, but has unfinished tasks");
                    // This must run before timeOut: stopTasks may have nulled sHandler, and
                    // clearing earlier TIMEOUT messages keeps only one pending.
                    FileLoader.this.checkTimeOut();
                    FileLoader.this.timeOut();
                } else {
                    FileLoader.this.stopTasks();
                }
            }
        }
    }

    /** Object to synchronize lock. **/
    Object mHandlerLock = new Object();

    /**
     * Private, so instances come only from getInstance().
     */
    private FileLoader() {
    }

    private void createQueueIfNecessary() {
        synchronized (mHandlerLock) {
            if (mQueue == null) {
                mQueue = newRequestQueue(null);
            }
        }
    }

    private void checkTimeOut() {
        synchronized (mHandlerLock) {
            if (sHandler == null) {
                sHandler = new MyHandler(Looper.getMainLooper());
            }
            sHandler.removeMessages(MyHandler.TIMEOUT);
        }
    }

    private void timeOut() {
        // Only used for the log line below, which prints it in seconds.
        sHandler.startTime = System.currentTimeMillis();
        Log.w(LOGTAG, "Worker send time out. Thread id " + Thread.currentThread().getId()
                + " time " + sHandler.startTime / 1000);
        // The check re-arms itself every 10000 ms while hasTasks() is true. Once the queue is
        // idle, the next TIMEOUT stops it.
        sHandler.sendEmptyMessageDelayed(MyHandler.TIMEOUT, 10000);
    }

    public FileContainer loadFile(String requestUrl, String fileDir, boolean forceUpdate,
            final FileListener imageListener) {
        // Delegates to work and arms the timeout check; the container is returned before the
        // file exists.
        final FileContainer imageContainer = work(requestUrl, fileDir, forceUpdate, imageListener);
        checkTimeOut();
        timeOut();

        return imageContainer;
    }

    /** Local file loading task. **/
    private FileContainer work(final String requestUrl, String fileDir,
            boolean forceUpdate, final FileListener imageListener) {
        // Only the first fileDir is kept: the FileCache is built from it, and later calls with
        // another directory still use it for the cache.
        if (mDirectory == null) {
            mDirectory = new File(fileDir);
        }
        final String cacheKey = getCacheKey(requestUrl);
        final FileContainer imageContainer = new FileContainer(null, requestUrl, cacheKey,
                imageListener);
        // Notify the caller immediately with a container that has no file yet.
        imageListener.onResponse(imageContainer, true);

        // A second load of the same key while the first is in flight joins that batch, and its
        // forceUpdate flag is ignored.
        BatchedFileRequest request = mInFlightRequests.get(cacheKey);
        if (request != null) {
            request.addContainer(imageContainer);
        } else {
            // The file name is the text after the last "/"; with no "/" the whole URL is used, and
            // a trailing "/" gives an empty name, so the path is fileDir itself.
            String path = new File(new File(fileDir), requestUrl.substring(requestUrl
                    .lastIndexOf("/") + 1)).getAbsolutePath();
            Request<File> futureRequest = makeFileRequest(requestUrl, path,
                    cacheKey,
                    forceUpdate);
            // The queue is null at first and again after stopTasks, so it is rebuilt here.
            createQueueIfNecessary();
            mQueue.add(futureRequest);
            mInFlightRequests.put(cacheKey, new BatchedFileRequest(futureRequest,
                    imageContainer));
        }
        return imageContainer;
    }

    /**
     * The default cache key creator.
     * 
     * @param requestUrl
     * @return The cache key of the requestUrl.
     */
    private static String getCacheKey(String requestUrl) {
        // The key is "#" plus the URL's hashCode, so "a" gives "#97" and a negative hash gives
        // "#-..."; URLs with equal hashes share one key and one batch.
        return new StringBuilder(requestUrl.length() + 12).append("#").append(requestUrl.hashCode())
                .toString();
    }

    protected Request<File> makeFileRequest(String requestUrl, final String path,
            final String cacheKey, boolean forceUpdate) {
        FileRequest r = new FileRequest(path, requestUrl, new Response.Listener<File>() {
            @Override
            public void onResponse(File response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        });
        // forceUpdate turns off the cache for this request only.
        r.setShouldCache(!forceUpdate);
        Log.d("DownloadHelper", "makeFileRequest shouldCache " + r.shouldCache());
        return r;
    }

    protected void onGetImageSuccess(String cacheKey, File response) {
        // remove the request from the list of in-flight requests.
        BatchedFileRequest request = mInFlightRequests.remove(cacheKey);

        if (request != null) {
            // Update the response file.
            request.mResponseFile = response;

            // Send the batched response
            batchResponse(cacheKey, request);
        }
    }

    protected void onGetImageError(String cacheKey, VolleyError error) {
        // Remove this request from the list of in-flight requests.
        BatchedFileRequest request = mInFlightRequests.remove(cacheKey);

        if (request != null) {
            // Set the error for this request
            request.setError(error);

            // Send the batched response
            batchResponse(cacheKey, request);
        }
    }

    /**
     * HashMap of Cache keys -> BatchedFileRequest objects.
     **/
    private final HashMap<String, BatchedFileRequest> mInFlightRequests = new HashMap<String, BatchedFileRequest>();

    /**
     * HashMap of the currently pending responses (waiting to be delivered).
     */
    private final HashMap<String, BatchedFileRequest> mBatchedResponses = new HashMap<String, BatchedFileRequest>();

    /**
     * One network request shared by every container whose URL maps to the same cache key.
     */
    class BatchedFileRequest {
        /** The request being tracked */
        private final Request<?> mRequest;

        /** The result of the request being tracked by this item */
        File mResponseFile;

        /** The error if one occurred for this response */
        private VolleyError mError;

        /** List of all of the active FileContainers that are interested in the request */
        final LinkedList<FileContainer> mContainers = new LinkedList<FileContainer>();

        public BatchedFileRequest(Request<?> request, FileContainer container) {
            mRequest = request;
            mContainers.add(container);
        }

        /**
         * Set the error for this response
         */
        public void setError(VolleyError error) {
            mError = error;
        }

        /**
         * Get the error for this response
         */
        public VolleyError getError() {
            return mError;
        }

        /**
         * Adds another FileContainer to the list of existing containers.
         */
        public void addContainer(FileContainer container) {
            mContainers.add(container);
        }

        /**
         * Detaches the file container from the request and cancels the request if no one is left
         * listening.
         * 
         * @param container The container to remove from the list
         * @return True if the request was canceled, false otherwise.
         */
        public boolean removeContainerAndCancelIfNecessary(FileContainer container) {
            mContainers.remove(container);
            // Removing the last container cancels the shared network request and returns true, so
            // the caller can drop the map entry.
            if (mContainers.size() == 0) {
                mRequest.cancel();
                return true;
            }
            return false;
        }
    }

    /**
     * Delivers all batched responses to their waiting containers right away.
     * 
     * @param cacheKey The cacheKey of the response being delivered.
     * @param request The in-flightrequest being executed.
     */
    private void batchResponse(String cacheKey, BatchedFileRequest request) {
        // Every pending batch is delivered at once, and the map is always empty afterwards.
        mBatchedResponses.put(cacheKey, request);
        for (BatchedFileRequest bir : mBatchedResponses.values()) {
            for (FileContainer container : bir.mContainers) {
                // Skip containers without a listener.
                if (container.mListener != null) {
                    // On error, listeners get only onErrorResponse, and mFile stays null.
                    if (bir.getError() == null) {
                        container.mFile = bir.mResponseFile;
                        container.mListener.onResponse(container, false);
                    } else {
                        container.mListener.onErrorResponse(bir.getError());
                    }
                }
            }
        }
        mBatchedResponses.clear();
    }

    /**
     * Container object for all of the data surrounding a file request.
     */
    public class FileContainer {
        /**
         * The downloaded file, or null until the request has completed.
         */
        File mFile;

        /** The url that was requested for the file */
        private final String mRequestUrl;

        /** The cache key that was associated with the request */
        private final String mCacheKey;

        /** The listener to inform when the file is loaded */
        final FileListener mListener;

        /**
         * Constructs a FileContainer object.
         * 
         * @param file The final file (if it exists).
         * @param requestUrl The requested URL for this container.
         * @param cacheKey The cache key that identifies the requested URL for this container.
         */
        public FileContainer(File file, String requestUrl, String cacheKey, FileListener listener) {
            mFile = file;
            mRequestUrl = requestUrl;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /**
         * Releases interest in the in-flight request (and cancels it if no one else is listening).
         */
        public void cancelRequest() {
            // A container with no listener has nothing to release.
            if (mListener == null) {
                return;
            }

            BatchedFileRequest request = mInFlightRequests.get(mCacheKey);
            if (request != null) {
                boolean canceled = request.removeContainerAndCancelIfNecessary(this);
                if (canceled) {
                    mInFlightRequests.remove(mCacheKey);
                }
            } else {
                // check to see if it is already batched for delivery.
                request = mBatchedResponses.get(mCacheKey);
                if (request != null) {
                    request.removeContainerAndCancelIfNecessary(this);
                    // The cancel result is not used here; the entry is dropped once no containers
                    // remain.
                    if (request.mContainers.size() == 0) {
                        mBatchedResponses.remove(mCacheKey);
                    }
                }
            }
        }

        /**
         * Returns the file associated with the request URL if it has been loaded, null otherwise.
         */
        public File getFile() {
            return mFile;
        }

        /**
         * Returns the requested URL for this container.
         */
        public String getRequestUrl() {
            return mRequestUrl;
        }
    }
}
