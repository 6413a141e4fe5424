/*
 * Runs an HTTP GET on a background thread. When the reply body contains "200 Success.", it
 * broadcasts the uid and type to receivers inside the app's own package. doInBackground takes the
 * URL as its first argument and an optional uid as its second, and keeps the uid for onPostExecute
 * on the UI thread. Every response, including an empty string after a failed request, is passed to
 * a single listener held in a static field shared by all instances.
 */
package com.tutk.kalay.push;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class TPNSTask extends AsyncTask<String, Void, String> {
    private final String tag = TPNSTask.class.getSimpleName();

    private Timer timer;
    private TimerTask timerTask;
    private final int timeout = 1000 * 10; //10s
    private String uid;
    private Context context;
    private int type = -1;
    public TPNSTask(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Static, so one registration serves every task; registering again replaces the previous
     * listener, and registering null stops delivery.
     */
    private static ResponseListener responseListener;
    public static void registResponseListener(ResponseListener responseListener){
        TPNSTask.responseListener = responseListener;
    }

    @Override
    protected String doInBackground(String... params) {
        // The uid is optional; a missing or null second argument leaves uid null, and null is then
        // what goes into the broadcast.
        if (params.length > 1 && params[1] != null)
            uid = params[1];

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        // Starts empty, so an IOException before or during reading yields an empty string, or only
        // the lines read so far, rather than propagating.
        StringBuilder result = new StringBuilder();
        if (params != null && params.length != 0) {
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read are each capped at 5 seconds; a timeout surfaces as an
                // IOException caught below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //获取响应输入流
                InputStream in = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                String line;
                while((line = reader.readLine()) != null) {
                    // readLine strips line endings and each line gets a trailing newline back, so
                    // a body "a\r\nb" becomes "a\nb\n".
                    result.append(line).append("\n");
                }
                reader.close();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing again here after the close in the try is harmless, and covers the path
                // where connecting or reading threw first.
                try {
                    if(reader != null) {
                        reader.close();
                    }

                    if(connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("google", "response:" + result);
        // Runs on the UI thread; the listener gets the raw body whether or not the request
        // succeeded.
        if (responseListener != null)
            responseListener.httpResponse(result);
        // Success is judged by a substring match on the body text, not by the HTTP status code.
        if (result.contains("200 Success.")){
            cancelTimer();
            //通知
            Intent onRegistIntent = new Intent("tpns");
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putInt("type", type);
            onRegistIntent.putExtras(bundle);
            Intent statusIntent = new Intent("com.melvirex.fcm.MyFirebaseMessagingService");
            // setPackage limits delivery to receivers in this app's own package.
            statusIntent.setPackage(context.getPackageName()); // 增加指定包名(App包名)
            statusIntent.putExtras(bundle);
            context.sendBroadcast(statusIntent);

        }
    }

    @Override
    protected void onCancelled(String s) {
        // A cancelled task does not get onPostExecute, so the timer is stopped here instead.
        super.onCancelled(s);
        cancelTimer();
    }

    /**
     * Cancels both timer and task and clears them, so repeated calls do nothing; a non-null timer
     * is taken to mean timerTask is set too.
     */
    private void cancelTimer() {
        if (timer != null){
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
    }

    public interface ResponseListener{
        void httpResponse(String result);
    }
}
