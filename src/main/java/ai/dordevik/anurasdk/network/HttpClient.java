/*
 * Sends JSON requests over HTTP (GET, POST, PATCH, DELETE) through one shared client and reports
 * back through a Listener, echoing the caller's integer token so replies can be matched to
 * requests. Each public call records the request in previousRequest, except POSTs with tokens 2304
 * or 705 and synPost, so that redoPreviousRequest can replay it with a new token. The call then
 * starts an AsyncTask whose background step opens an HttpURLConnection while holding the static
 * lock, so only one exchange runs at a time. A 200 body is read into a string and passed to
 * onResult once the task finishes. Any other status, or an I/O failure, goes to onError from the
 * background step instead.
 */
package ai.dordevik.anurasdk.network;

import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient
{
    private static final String TAG = "anu_HttpClient";
    /**
     * Every background request path holds this lock, including GET, POST, PATCH, DELETE and
     * synPost on the caller's thread. As a result, a slow request delays all the others, for as
     * long as its timeouts allow.
     */
    private static final Object lock = new Object();

    /**
     * Created lazily by getInstance and then reused. The listener and expiry settings are static,
     * so they hold for the whole process.
     */
    private static HttpClient instance;
    /**
     * Holds the last request recorded by get, post, patch or delete. Each new call overwrites it,
     * and redoPreviousRequest replays whatever it holds at that moment.
     */
    RequestHolder previousRequest;

    /**
     * Default listener for every overload that takes none. Each task keeps the listener it was
     * given, so a later setListener does not redirect a request already started.
     */
    private static Listener mListener;
    /**
     * Read without a null check by login-type POSTs in postDoInBackground, so
     * setTokenExpirySettings must run before any such POST.
     */
    private static TokenStore.TokenExpirySetting tokenExpirySetting;

    /**
     * Creates the client on the first call and returns that same instance from then on.
     */
    public static HttpClient getInstance()
    {
        if (instance == null)
        {
            instance = new HttpClient();
        }
        return instance;
    }

    private HttpClient() {
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setTokenExpirySettings(TokenStore.TokenExpirySetting tokenExpirySetting) {
        HttpClient.tokenExpirySetting = tokenExpirySetting;
    }

    public void get(int token, String urlString, String authorization)
    {
        get(token, urlString, authorization, mListener);
    }

    public void get(int token, String urlString, String authorization, Listener listener)
    {
        // Recorded before the task starts, so a replay after a failure reuses this URL, token,
        // authorization and listener.
        previousRequest = new RequestHolder(RequestHolder.RequestType.GET, token, urlString, authorization, listener, null);
        GetTask mGetTask = new GetTask(token, authorization, listener);
        mGetTask.execute(urlString);
    }

    public void post(int token, String urlString, Map<String, String> params, String authorization){
        post(token, urlString, params, authorization, mListener);
    }

    public void post(int token, String urlString, Map<String, String> params, String authorization, Listener listener)
    {

        // Tokens 2304 and 705 are not recorded, so a replay after one of them repeats the request
        // made before it. postDoInBackground also gives these two tokens the login-type body with
        // expiry fields.
        if(token == 2304 || token == 705){
            /*these requests are not stored for request rebuild*/
            PostTask mPostTask = new PostTask(token, params, authorization, listener);
            mPostTask.execute(urlString);
        }else{
            /*to store all the request for possible request rebuild later*/
            previousRequest = new RequestHolder(RequestHolder.RequestType.POST, token, urlString, authorization, listener, params);
            PostTask mPostTask = new PostTask(token, params, authorization, listener);
            mPostTask.execute(urlString);
        }

    }

    /**
     * The server's error body is read as JSON with "Code" and "Message" fields, and missing fields
     * become empty strings. A body that is not JSON or cannot be read to its end is reported as
     * code "IO_EXCEPTION" with an empty message, keeping the real HTTP status.
     */
    private static void extractErrorCodeAndMessage(Listener listener, int token, HttpURLConnection urlConnection, int responseCode) {
        AnuLogUtil.d(TAG, "token: " + token + ",responseCode: " + responseCode);
        AnuLogUtil.d(TAG, "urlConnection: " + urlConnection);

        // getErrorStream holds the body the server sent with the non-200 status.
        InputStream in = new BufferedInputStream(urlConnection.getErrorStream());

        /*extract error code and error message sent by server */
        try{
            String s = readStream(in);
            // For example, a 400 reply with body {"Code":"E1","Message":"bad"} calls
            // onError(token, "E1", "bad", 400).
            JSONObject obj = new JSONObject(s);
            String errorCode = obj.optString("Code");
            String errorMessage = obj.optString("Message");
            AnuLogUtil.e(TAG, "Error responseCode: " + responseCode);
            AnuLogUtil.e(TAG, "Error code: " + errorCode);
            AnuLogUtil.e(TAG, "Error message: " + errorMessage);

            if(listener!=null)
                listener.onError(token, errorCode, errorMessage, responseCode);

        }catch(JSONException | IOException e){
            e.printStackTrace();
            AnuLogUtil.e(TAG, "Error parsing error code and message: ", e);
            if(listener!=null)
                listener.onError(token, "IO_EXCEPTION", "", responseCode);
        }
    }

    /**
     * Performs the GET under the lock and returns the body for status 200. On failure it reports
     * to the listener itself and returns null, which GetTask then drops. No request method is set,
     * so the connection uses its default, GET.
     */
    private static String getDoInBackground(int token, String urlString, String authorization, Listener listener) {
        String returnData = null;
        synchronized(lock) {
            HttpURLConnection urlConnection = null;
            try {
                AnuLogUtil.d(TAG, "    Performing GET: " + urlString);
                URL url = new URL(urlString);

                urlConnection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds. GET waits 20 s to connect and 20 s to read. POST
                // and PATCH wait 10 s to connect and 20 s to read, and DELETE sets only a 30 s
                // read timeout.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);

                // A null or empty authorization sends no header. Otherwise the value is sent as a
                // Bearer token.
                if(authorization != null && !authorization.isEmpty()){
                    urlConnection.setRequestProperty("Authorization", "Bearer " + authorization);
                }

                int responseCode = urlConnection.getResponseCode();
                urlConnection.getResponseMessage();
                AnuLogUtil.d(TAG, " After urlConnection.getResponseCode(): " + responseCode);

                // Only 200 counts as success. Any other status, including other 2xx codes, takes
                // the error path.
                if (responseCode==HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    returnData = readStream(in);

                } else {
                    extractErrorCodeAndMessage(listener, token, urlConnection, responseCode);
                }

            } catch (MalformedURLException e) {

                // These failures have no HTTP status, so each exception type is reported with a
                // fixed code: 500 for a bad URL, 505 for FileNotFoundException and 501 for other
                // I/O errors. MalformedURLException and FileNotFoundException are subclasses of
                // IOException, so they must be caught before it to keep those codes.
                AnuLogUtil.e(e);

                if(listener!=null)
                    listener.onError(token, "IO_EXCEPTION", e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);

            } catch (FileNotFoundException fe) {

                AnuLogUtil.e(fe);

                if (listener != null)
                    listener.onError(token, "IO_EXCEPTION", fe.getMessage(), HttpURLConnection.HTTP_VERSION);

            } catch (IOException e) {

                AnuLogUtil.e(e);

                if (listener != null)
                    listener.onError(token, "IO_EXCEPTION", e.getMessage(), HttpURLConnection.HTTP_NOT_IMPLEMENTED);

            } finally {
                // Runs on success and failure alike, after the body or error body has been read.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return returnData;
    }

    /**
     * Carries one GET's token, authorization and listener to the background thread. The URL
     * arrives as the single argument to execute.
     */
    public static class GetTask extends AsyncTask<String, Integer, String> {

        private final int token;
        private final String authorization;
        private final Listener listener;

        GetTask(int token, String authorization,Listener listener) {
            this.token = token;
            this.authorization = authorization;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... values) {
            // Any other argument count returns null. onPostExecute drops null, so the listener
            // hears nothing at all.
            if(values.length!=1){
                return null;
            }else{
                return HttpClient.getDoInBackground(this.token, values[0], this.authorization, listener);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground. A null result means the failure was
            // already reported through onError, so nothing is sent twice. A 200 with an empty body
            // yields "", which still reaches onResult.
            if (listener != null && result != null) {
                AnuLogUtil.d(TAG, "  token= " + token);
                AnuLogUtil.d(TAG, "  result= " + result);
                listener.onResult(token, result);
            }
        }
    }

    /**
     * Builds and sends a JSON POST while holding both the class monitor and the lock. It returns
     * the body on 200, or null after reporting a failure. With a null listener, as from synPost,
     * failures are only logged and the caller just sees null.
     */
    private static synchronized String postDoInBackground(int token, String urlString, Map<String, String> params, String authorization, Listener listener) {
        String returnData = null;
        synchronized(lock){

            HttpURLConnection urlConnection = null;
            try
            {
                AnuLogUtil.d(TAG, "    Performing POST: " + urlString);
                URL url = new URL(urlString);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(20000);

                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                if (null!= authorization && !authorization.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + authorization);
                }
                // Tokens 2304 and 705 and login actions get a copy of params with expiry fields
                // added, so the caller's map is left unchanged. Here params must not be null,
                // because its keys are iterated.
                if(token == 2304 || token == 705 || RestClient.getInstance().isLoginAction(token)){
                    Iterator<String> iterator = params.keySet().iterator();
                    Map<String, String> newParams = new HashMap<String, String>();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        newParams.put(key,params.get(key));
                    }

                    // Token 2304 gets only RefreshTokenExpiresIn, while 705 and login actions may
                    // get both fields. For example, with TokenExpiresIn 3600 and
                    // RefreshTokenExpiresIn null, a 705 body gains "TokenExpiresIn":"3600" and
                    // nothing else.
                    if(token != 2304 ) {
                        if (tokenExpirySetting.getTokenExpiresIn() != null) {
                            newParams.put("TokenExpiresIn", String.valueOf(tokenExpirySetting.getTokenExpiresIn()));
                        }
                    }
                    if (tokenExpirySetting.getRefreshTokenExpiresIn() != null) {
                        newParams.put("RefreshTokenExpiresIn", String.valueOf(tokenExpirySetting.getRefreshTokenExpiresIn()));
                    }

                    // Gson writes the map as a flat JSON object of string values, such as
                    // {"user":"a"}. HashMap iteration decides the key order.
                    String param = new Gson().toJson(newParams, HashMap.class);
                    // The length must be set before getOutputStream opens the body, because
                    // request headers cannot change after that.
                    setContentLength(urlConnection, param);
                    // only the keys are logged, the values may hold credentials
                    AnuLogUtil.d(TAG, "    with newParams: " + newParams.keySet());
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.write(param.getBytes(StandardCharsets.UTF_8));
                    wr.flush();
                    wr.close();
                }
                else if (params != null)
                {
                    String param = new Gson().toJson(params, HashMap.class);
                    setContentLength(urlConnection, param);
                    AnuLogUtil.d(TAG, "    with param: " + param);
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.write(param.getBytes(StandardCharsets.UTF_8));
                    wr.flush();
                    wr.close();

                }

                AnuLogUtil.d(TAG, "    Before urlConnection.getResponseCode()");

                // Sends the request if it has not gone yet, then waits for the status, bounded by
                // the timeouts set above.
                int responseCode = urlConnection.getResponseCode();
                AnuLogUtil.d(TAG, " After urlConnection.getResponseCode(): " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    returnData = readStream(in);
                } else {
                    extractErrorCodeAndMessage(listener, token, urlConnection, responseCode);
                }

            }catch (MalformedURLException e) {

                // Reported as 500, as in GET. Every other I/O failure in this method is reported
                // as 505.
                AnuLogUtil.e(e);
                AnuLogUtil.d(TAG, "Malformed URL Exception: " + e);

                if(listener!=null)
                    listener.onError(token, "IO_EXCEPTION", e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);

            } catch (IOException e) {
                e.printStackTrace();

                if (listener != null) {
                    // This log line sits inside the listener check, so without a listener the
                    // printed stack trace is the only trace.
                    AnuLogUtil.e(TAG, "IO Exception: " + e + "token " + token);
                    listener.onError(token, "IO_EXCEPTION", e.getMessage(), HttpURLConnection.HTTP_VERSION);
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return returnData;
    }

    /**
     * Follows the same flow as GetTask, but also holds the params map and delegates to
     * postDoInBackground.
     */
    public static class PostTask extends AsyncTask<String, Integer, String> {

        private int token;
        private String authorization;
        private Map<String, String> params;
        private Listener listener;

        PostTask(int token, Map<String, String> params, String authorization, Listener listener) {
            this.authorization = authorization;
            this.token = token;
            this.params = params;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... values) {
            if(values.length!=1){
                return null;
            }else{
                return HttpClient.postDoInBackground(this.token, values[0], params, this.authorization, listener);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (listener != null && result != null) {
                AnuLogUtil.d(TAG, "  token= " + token);
                AnuLogUtil.d(TAG, "  result= "+ result);
                listener.onResult(token, result);
            }
        }
    }

    /**
     * Runs the POST on the calling thread and returns its body, or null on any failure. It
     * notifies no listener and records nothing for replay. It still waits for the lock, so it
     * queues behind running tasks. Android forbids network access on the main thread, so call it
     * from a worker thread.
     */
    public String synPost(int token, String url, Map<String, String> params, String authorization){
        return postDoInBackground(token, url, params, authorization, null);
    }

    public void patch(int token, String url, Map<String, String> params, String authorization){
        patch(token, url, params, authorization, mListener);
    }


    public void patch(int token, String url, Map<String, String> params, String authorization, Listener listener) {

        /*to store all the request for possible request rebuild later*/
        previousRequest = new RequestHolder(RequestHolder.RequestType.PATCH, token, url, authorization, listener, params);

        PatchTask mPatchTask = new PatchTask(token, params, authorization, listener);
        mPatchTask.execute(url);
    }

    /**
     * Holds its own copy of the connection steps rather than a shared helper. Bad URLs are
     * reported as 500 and other I/O errors as 505, as in POST.
     */
    public static class PatchTask extends AsyncTask<String, Integer, String> {

        private int token;
        private String authorization;
        private Map<String, String> params;
        private Listener listener;

        PatchTask(int token, Map<String, String> params, String authorization, Listener listener) {
            this.authorization = authorization;
            this.token = token;
            this.params = params;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... values) {
            synchronized(lock){
                // The argument check sits inside the lock, so even a rejected call waits for any
                // running request.
                if(values.length!=1){
                    return null;
                }
                String returnData = null;
                HttpURLConnection urlConnection = null;
                try{
                    AnuLogUtil.d(TAG, "    Performing PATCH: " + values[0]);
                    URL url = new URL(values[0]);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(20000);

                    urlConnection.setRequestMethod("PATCH");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    if (authorization != null && !authorization.isEmpty()) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + authorization);
                    }

                    if (params != null) {
                        String param = new Gson().toJson(params, HashMap.class);
                        setContentLength(urlConnection, param);
                        AnuLogUtil.d(TAG, "    with params: " + param);
                        DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
                        // The writer encodes as UTF-8, which matches the byte count that
                        // setContentLength computed.
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(writer, StandardCharsets.UTF_8));
                        bufferedWriter.write(param);
                        bufferedWriter.flush();
                        bufferedWriter.close();
                    }

                    AnuLogUtil.d(TAG, "    Before urlConnection.getResponseCode()");
                    int responseCode = urlConnection.getResponseCode();
                    AnuLogUtil.d(TAG, " After urlConnection.getResponseCode(): " + responseCode);

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        returnData = readStream(in);
                    } else {
                        extractErrorCodeAndMessage(listener, token, urlConnection, responseCode);
                    }

                } catch (MalformedURLException e) {

                    AnuLogUtil.e(e);
                    if (listener != null)
                        listener.onError(token, "IO_EXCEPTION", e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);


                } catch (IOException e) {

                    AnuLogUtil.e(e);
                    if (listener != null)
                        listener.onError(token, "IO_EXCEPTION", e.getMessage(), HttpURLConnection.HTTP_VERSION);

                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return returnData;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (listener != null && result != null) {
                AnuLogUtil.d(TAG, "  token= " + token);
                AnuLogUtil.d(TAG, "  result= "+ result);
                listener.onResult(token, result);
            }
        }
    }

    public void delete(int token, String urlString, String authorization){
        delete(token, urlString, authorization, mListener);
    }

    public void delete(int token, String urlString, String authorization, Listener listener) {

        /*to store all the request for possible request rebuild later*/
        previousRequest = new RequestHolder(RequestHolder.RequestType.DELETE, token, urlString, authorization, listener, null);

        DeleteTask mDeleteTask = new DeleteTask(token, authorization, listener);
        mDeleteTask.execute(urlString);
    }

    /**
     * Sends a DELETE with a JSON body built from params, reporting to the shared listener current
     * at call time.
     */
    public void delete(int token, String urlString, String authorization, Map<String, String> params) {

        /*to store all the request for possible request rebuild later*/
        previousRequest = new RequestHolder(RequestHolder.RequestType.DELETE, token, urlString, authorization, null,
                params);

        DeleteTask mDeleteTask = new DeleteTask(token, authorization, params, mListener);
        mDeleteTask.execute(urlString);
    }

    /**
     * The three-argument constructor leaves params null, so that form writes no body.
     */
    public static class DeleteTask extends AsyncTask<String, Integer, String> {
        private int token;
        private String authorization;
        private Map<String, String> params;
        private Listener listener;

        DeleteTask(int token, String authorization, Listener listener) {
            this.token = token;
            this.authorization = authorization;
            this.listener = listener;
        }

        DeleteTask(int token, String authorization, Map<String, String> params, Listener listener) {
            this.token = token;
            this.authorization = authorization;
            this.params = params;
            this.listener = listener;
        }
        @Override
        protected String doInBackground(String... values) {
            synchronized(lock){
                if (values.length!=1) return null;
                String returnData = null;
                HttpURLConnection urlConnection = null;
                try {
                    AnuLogUtil.d(TAG, "Performing DELETE: " + values[0]);
                    URL url = new URL(values[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Only a 30 s read timeout is set. Connecting uses the connection's default
                    // timeout.
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setRequestMethod("DELETE");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    urlConnection.setRequestProperty("Authorization", "Bearer " + authorization);

                    if (params != null) {
                        String param = new Gson().toJson(params, HashMap.class);
                        setContentLength(urlConnection, param);
                        AnuLogUtil.d(TAG, "    with param: " + param);
                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                        wr.write(param.getBytes(StandardCharsets.UTF_8));
                        wr.flush();
                        wr.close();

                    }

                    int responseCode = urlConnection.getResponseCode();
                    AnuLogUtil.d(TAG, " After urlConnection.getResponseCode(): " + responseCode);

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        returnData = readStream(in);
                        in.close();
                    } else {
                        extractErrorCodeAndMessage(listener, token, urlConnection, responseCode);
                    }

                } catch (IOException e) {
                    // This catch also covers MalformedURLException. It reports the error string
                    // "IO Exception" with 500, while the other tasks use "IO_EXCEPTION", so a
                    // listener comparing error strings sees a different value for DELETE.
                    AnuLogUtil.e(e);
                    if (listener != null) {
                        listener.onError(token, "IO Exception", e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return returnData;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (listener != null && result != null) {
                AnuLogUtil.d(TAG, "  token= " + token);
                AnuLogUtil.d(TAG, "  result= " + result);
                listener.onResult(token, result);
            }
        }
    }

    /**
     * token is the caller's value, echoed back unchanged. onResult runs on the main thread from
     * onPostExecute, while onError runs on the background thread during doInBackground.
     */
    public interface Listener {
        void onResult(int token, String result);

        /**
         * error is the server's Code field or a fixed string for local failures, and message may
         * be empty, or null when an exception has no message. responseCode is either the HTTP
         * status or the fixed code chosen for that exception type.
         */
        void onError(int token, String error, String message, int responseCode);
    }

    /**
     * Every line, including the last, gets a trailing '\n', and CR LF endings are normalised. For
     * example, "a\r\nb" becomes "a\nb\n", and an empty body gives "". If reading fails partway,
     * the failure is thrown, so a cut-off body is never taken for the whole.
     */
    private static String readStream(InputStream is) throws IOException {
        // No charset is named, so the platform default applies, which is UTF-8 on Android.
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        try {
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
        } catch (IOException ex) {
            AnuLogUtil.e(ex);
            throw ex;
        }
        return total.toString();
    }

    /**
     * Does nothing if no request has been recorded. previousRequest is not cleared here.
     */
    public void redoPreviousRequest(String newToken) {
        if(previousRequest != null){
            previousRequest.rebuildAsyncTaskRequest(newToken);
        }
    }

    /**
     * Counts UTF-8 bytes, not characters. For example, {"a":"é"} is 9 characters but 10 bytes, so
     * the header says 10.
     */
    private static void setContentLength(HttpURLConnection urlConnection, String params) {
        String length = String.valueOf(params.getBytes(StandardCharsets.UTF_8).length);
        AnuLogUtil.d(TAG, "Content-Length: length=" + length);
        urlConnection.setRequestProperty("Content-Length", length);
    }

}
