/*
 * Downloads text from URLs with Volley GET requests and saves each response as a file in the app's
 * hardFiles folder on external storage. Each download method queues a request with a 40-second
 * timeout and no retries. On success, an AsyncTask overwrites or appends to the named file off the
 * main thread, and outcomes go either to the loading splash or to a CompletionCallback. removeFile
 * deletes a file from the same folder, which is resolved once in the constructor together with the
 * preferences holding the session ID.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import util.CompletionCallback;

public class DLManager {

    Connectivity connectivity;
    File pathToExternalStorage;
    File appDirectory;
    SharedPreferences prefs;
    /**
     * Incremented once per successful response in every download method.
     */
    private int count =0;


    public DLManager(){
        connectivity = new Connectivity(UILApplication.getAppContext());
        pathToExternalStorage = Environment.getExternalStorageDirectory();
        prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        appDirectory = new File( pathToExternalStorage.getAbsolutePath() +  "/Android/data/com.lorrotia.erezmobile/hardFiles" );
    }
    /**
     * Sends the session cookie. Failures go to the loading splash, but success is signalled to no
     * one, so callers cannot tell when the file is written.
     */
    public void downloadFiles(String url, final String filename) {

        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        count++;
                        // WriteToAppDirectory takes the filename first and the body second.
                        new WriteToAppDirectory().execute(filename, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadingSplash.getInstance().syncFailed();
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Cookie",  "PHPSESSID=" + prefs.getString("SessionId", ""));
                return headers;
            }
        };
        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(4 * 10000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }
    
    /**
     * Sends no session cookie. onSuccess(true) fires once the file is written.
     */
    public void downloadForms(String url, final String filename, final CompletionCallback completionCallback) {

        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        count++;
                        new WriteToAppDirectory() {
                            @Override
                            protected void onPostExecute(String result) {
                                // onPostExecute runs on the main thread after doInBackground, so
                                // the callback sees the finished file; a swallowed write error
                                // still reports true.
                                completionCallback.onSuccess(true);
                            }
                        }.execute(filename, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // onSuccess(false) signals a network or HTTP error.
                completionCallback.onSuccess(false);
            }
        }) {
        };
        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(4 * 10000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    public void downloadAndAppendToFile(String url, final String filename, final CompletionCallback completionCallback) {

        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        count++;
                        new AppendToAppDirectory().execute(filename, response);
                        // The callback fires as soon as the append task is started, so the
                        // appended text may not be on disk yet when it runs.
                        completionCallback.onSuccess(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                completionCallback.onSuccess(false);
            }
        }) {
        };
        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(4 * 10000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }
    
    public class WriteToAppDirectory extends  AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            // params[0] is a name relative to hardFiles.
            File infoFile = new File(appDirectory, params[0]);
            try {
                // commons-io creates missing parent folders, replaces existing content and writes
                // in the platform default charset; failures are swallowed and the task returns
                // null.
                FileUtils.write(infoFile, params[1]);
            } catch (Exception e){

            }

            return null;
        }
    }

    public class AppendToAppDirectory extends  AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            File infoFile = new File(appDirectory, params[0]);
            try {
                // The true argument appends instead of replacing, so repeated calls add up text in
                // the same file, and a missing file is created.
                FileUtils.write(infoFile, params[1], true);
            } catch (Exception e){

            }

            return null;
        }
    }


    public void removeFile(String fileName, CompletionCallback completionCallback) {
        try {
            File fileToDelete = new File(appDirectory, fileName);
            // The result of delete is ignored and the catch also reports true, so the callback
            // gets true whether or not a file was removed.
            if (fileToDelete.exists()){
                fileToDelete.delete();
            }
            completionCallback.onSuccess(true);
        } catch (Exception e) {
            completionCallback.onSuccess(true);
            Log.e("removeFiles", "Exception while deleting file " + e.getMessage());
        }

    }

}
