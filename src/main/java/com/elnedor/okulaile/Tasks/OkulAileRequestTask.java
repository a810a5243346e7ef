package com.elnedor.okulaile.Tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.MainApplication;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OkulAileRequestTask extends AsyncTask<Void, Void, JSONObject> {

    private DataHandler<JSONObject> _dataHandler;
    String _appVersionCode;
    String _httpMethod;
    String _path;
    List<NameValuePair> _parameters;
    MainApplication _mainApplication;

    public OkulAileRequestTask(Application mainApplication, String path, String httpMethod, List<NameValuePair> parameters, DataHandler<JSONObject> okulAileDataHandler) {
        _dataHandler = okulAileDataHandler;
        _mainApplication = (MainApplication)mainApplication;
        _httpMethod = httpMethod;
        _path = path;
        _parameters = parameters;
        // Sent as the app-version header on every request; it matches the installed version code
        // used in the update check.
        _appVersionCode = String.valueOf(4);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try{
            String domain = _mainApplication.getOkulAileDomain();
            // A missing domain is replaced by an empty string so the concatenation below does not
            // insert the text null.
            if (domain==null)domain="";
            // The cookie store built from the app's cookie manager is attached so the request
            // carries the cookies stored for that domain.
            BasicCookieStore cookieStore = CookieHelpers.getCookieStoreFromCookieManager(_mainApplication, domain);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.setCookieStore(cookieStore);
            String uri="https://"+domain;
            if(_path.contains("?"))
                uri += _path + "&responseType=json";
            else
                uri += _path + "?responseType=json";
            // absolute URLs are used as given
            if(_path.startsWith("http://") || _path.startsWith("https://")){
                // An absolute path replaces the built URI entirely, so responseType=json is not
                // added, yet the domain's cookies are still attached.
                uri = _path;
            }
                try {
                if(_httpMethod.equals("POST")){
                    HttpPost httpPost = new HttpPost(uri);
                    if (_parameters !=null)
                        httpPost.setEntity(new UrlEncodedFormEntity(_parameters));
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("app-version", _appVersionCode);
                    httpPost.setHeader("su-platform", "android");
                    HttpResponse httpResponse = httpclient.execute(httpPost);
                    return HttpResultToJsonObject(httpResponse);
                }
                else if (!_httpMethod.equals("DELETE")){
                    HttpGet httpGet = new HttpGet(uri);
                    httpGet.setHeader("Accept", "application/json");
                    httpGet.setHeader("app-version", _appVersionCode);
                    httpGet.setHeader("su-platform", "android");
                    HttpResponse httpResponse = httpclient.execute(httpGet);
                    return HttpResultToJsonObject(httpResponse);
                }
                else
                {
                    HttpDelete httpDelete = new HttpDelete(uri);
                    httpDelete.setHeader("Accept", "application/json");
                    httpDelete.setHeader("app-version", _appVersionCode);
                    httpDelete.setHeader("su-platform", "android");
                    HttpResponse httpResponse = httpclient.execute(httpDelete);
                    return HttpResultToJsonObject(httpResponse);
                }

            } catch (ClientProtocolException e) {
                L.e("okulAile", e);
            } catch (IOException e) {
                L.e("okulAile", e);
            } finally {
                // The response is fully read inside HttpResultToJsonObject before this finally
                // runs, so shutting the connection manager here does not cut off the body.
                httpclient.getConnectionManager().shutdown();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // Reached after any caught exception.
        return null;
    }

    /**
     * Returns null for any status other than 200, for an unreadable body, or for a body that is
     * not a JSON object. For example, a 404 or a JSON array body both give null.
     */
    private JSONObject HttpResultToJsonObject(HttpResponse httpResponse){
        JSONObject jsonObject = null;

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
           return null;
        }
        String response = "";
        try {
            response = EntityUtils.toString(httpResponse.getEntity());
            JSONTokener jsonTokener = new JSONTokener(response);
            jsonObject = new JSONObject(jsonTokener);
            return jsonObject;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        // This is the only path that calls onFailure; request errors do not come here.
        _dataHandler.onFailure("onCancelled");
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        // A failed request is still delivered through onSuccess, with a null argument, so handlers
        // must check for null.
        if(result == null){
            _dataHandler.onSuccess(null);
        }
        else {
            _dataHandler.onSuccess(result);
        }
    }
}
