/*
 * Runs one HTTPS request off the UI thread and reports progress to a Handler as integer codes.
 * onPreExecute sends 1 and installs the cookie handler. doInBackground opens the connection, lets
 * a subclass write the request through prepareConnection, stores responseCode and body, then sends
 * 2. onPostExecute maps the status to 3, 4, 5 or 7. The url, connection, responseCode, body and
 * data fields carry state between these steps.
 */
package app.http;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import config.AppConfig;
import app.util.FileLogger;
import app.util.WebViewCookieManager;

/**
 * Message codes sent to the handler:
 * 1 = started, 2 = finished, 3 = success, 4 = other error,
 * 5 = 401 / 432-435, 6 = cancelled, 7 = forbidden.
 */
public abstract class BaseHttpTask extends AsyncTask<Void, Void, Void> {
    /**
     * Stays 0 when no response was read, for example when opening or reading fails; 0 then falls
     * to the default case and is reported as code 4.
     */
    protected int responseCode = 0;
    protected HttpsURLConnection connection;
    protected String body = null;
    protected Bundle data = null;
    String url;
    final Handler handler;

    protected abstract void onResult(Message msg);
    protected void prepareConnection() throws IOException {}

    protected void onRedirect(Message msg){}
    protected void onPrepare() {}

    protected BaseHttpTask(String url, Handler handler){
        this.url = url;
        this.handler = handler;
    }

    /**
     * Changes only the target, so it must run before execute, since doInBackground reads url once.
     */
    protected void appendUrl(String str){
        this.url += str;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            URL urlObject = new URL(this.url);
            FileLogger.info(url, 40);

            // The cast needs an https URL; an http one throws ClassCastException here, which the
            // outer catch logs, leaving responseCode at 0.
            connection = (HttpsURLConnection) urlObject.openConnection();
            trustPortalCertificate();

            // Failures in the subclass's request setup are dropped, so getResponseCode still runs
            // and reports whatever the server returns.
            try{
                prepareConnection();
            }
            catch (Exception ignored){}

            responseCode = connection.getResponseCode();
            body = readBody();
        }
        catch (Exception e){
            e.printStackTrace();
            FileLogger.info(FileLogger.stackTraceToString(e), 40);
            FileLogger.info(String.valueOf(this.connection), 100);
        }
        finally {
            try {
                if(connection != null) {
                    connection.disconnect();
                }
            }
            catch (Exception ignored){}
        }
        FileLogger.info(responseCode + ": - " + url, 40);
        FileLogger.info("" + body, 100);
        // Code 2 is sent from the background thread; ResultHandler has no case for it.
        Message msg = handler.obtainMessage(2);
        handler.sendMessage(msg);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Message msg;
        switch (this.responseCode){
            case HttpURLConnection.HTTP_OK:
                // onResult and onRedirect run before setData below, so anything they put into data
                // reaches the handler with code 3.
                msg = handler.obtainMessage(3, responseCode, -1);
                this.onResult(msg);
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
                msg = handler.obtainMessage(3, responseCode, -1);
                this.onRedirect(msg);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case 432:
            case 433:
            case 434:
            case 435:
                msg = handler.obtainMessage(5, responseCode, -1);
                break;
            default:
                msg = handler.obtainMessage(4, responseCode, -1);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                msg = handler.obtainMessage(7, responseCode, -1);
                break;
        }
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * With portal.certificate set, this task's connection trusts that certificate alone. The file is
     * read here, on the task's own thread.
     */
    private void trustPortalCertificate() {
        // With no certificate configured, the connection keeps the platform's default trust; a
        // failure while loading the file is only printed, with the same result.
        String certificate = AppConfig.portalCertificate();
        if(certificate != null) {
            try {
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                try (InputStream in = new FileInputStream(certificate)) {
                    trusted.setCertificateEntry("portal", CertificateFactory.getInstance("X.509").generateCertificate(in));
                }
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(trusted);
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustManagers.getTrustManagers(), new java.security.SecureRandom());
                connection.setSSLSocketFactory(sc.getSocketFactory());
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    String readBody()
    {
        String body = "";
        // Returns an empty string when cancelled, when no connection exists, or when
        // getInputStream throws, which HttpURLConnection does for error statuses such as 404.
        if(isCancelled() || connection == null) {
            return body;
        }

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;

            // Lines are joined without separators, so newlines are lost; a cancel mid-read returns
            // the text read so far.
            while (!isCancelled() && ((line = in.readLine()) != null)){
                response.append(line);
            }

            body = response.toString();
            in.close();

        } catch (IOException e) {
            return body;
        }

        return body;
    }

    /**
     * Picks the case of replace from pattern: "{id}" lowercases it, "{ID}" uppercases it, "{Id}"
     * keeps it; a pattern without letters, such as "123", counts as lowercase.
     */
    protected void replaceKeepingCase(String pattern, String replace){
        if(pattern.toLowerCase().equals(pattern)){
            url = url.replace(pattern, replace.toLowerCase());
        }
        else if(pattern.toUpperCase().equals(pattern)){
            url = url.replace(pattern, replace.toUpperCase());
        }
        else {
            url = url.replace(pattern, replace);
        }
    }

    @Override
    protected void onCancelled() {
        if(connection != null) {
            // onCancelled is called on the UI thread, so the disconnect runs on its own thread.
            // Code 6 is sent only if a connection was opened, and onPostExecute does not run after
            // a cancel.
            new Thread() {
                @Override
                public void run() {
                    connection.disconnect();
                    connection = null;
                }
            }.start();
            handler.obtainMessage(6).sendToTarget();
        }
    }

    @Override
    protected void onPreExecute() {
        Message msg = handler.obtainMessage(1);
        handler.sendMessage(msg);

        // Replaces the process-wide default cookie handler on every run, accepting all cookies.
        CookieHandler.setDefault(new WebViewCookieManager(null, CookiePolicy.ACCEPT_ALL));

        try {
            this.onPrepare();
        }
        catch (Exception ignored){

        }
    }
}
