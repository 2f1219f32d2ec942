/*
 * Dispatches JSON requests, passed as strings, to device, file, crypto and HTTP helpers and
 * returns each result as a plain string. sboxJavaCall parses the request, reads its "function"
 * field and runs the one matching branch. An unknown or absent function yields an empty string.
 * The HTTP branches share the NetworkClient singleton. http.getWebPage builds its own OkHttp
 * client for each call, while http.post and http.getRedirectUrl use proxies held by that client
 * and keep cookies in CookieStore across calls. Most branches swallow failures and answer with an
 * empty string or a JSON error object instead of throwing.
 */
package com.synedor.leanback.utils;

import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.Keep;
import okhttp3.ConnectionPool;

import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;

import app.channels.ContentsManager;

import okhttp3.internal.Util;

import app.util.CommonUtils;

import codec.FallbackDecoder;

import retrofit2.converter.gson.GsonConverterFactory;

import codec.ContentDecoder;

import files.FileUtils2;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okhttp3.logging.HttpLoggingInterceptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import network.HttpProxy;
import network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import storage.CookieStore;
import storage.PfxStreams;

import kotlin.text.Charsets;

import kotlin.Pair;

@Keep
public final class SboxCallJava {

    /**
     * Entry point for every request. It throws JSONException when data is not a JSON object, and
     * some branches throw it too when a required field read outside their try blocks is missing.
     * Each branch returns directly, so at most one runs per call.
     */
    public final String sboxJavaCall(String data) throws IOException, JSONException {


        String response = "";


        JSONObject src = new JSONObject(data);

        // A request without "function" returns the empty string before any work is done.
        if(!src.has("function"))return response;
        String function = src.getString("function");

        NetworkClient network;
        if(function.equals("macAddress")){

            String macAddr = "";
            // The sysfs file for wlan0 is tried first. Any read error leaves macAddr empty, so the
            // interface enumeration below is used instead.
            File wifiInterface = new File("/sys/class/net/wlan0/address");

            if(wifiInterface.exists()) {

                try {
                    macAddr = FileUtils2.readFileToString(wifiInterface, "UTF-8").trim();
                }
                catch (Exception ignored) {
                }
            }
            // When the address comes from sysfs it is returned upper-cased, e.g.
            // "0a:1b:2c:3d:4e:5f" becomes "0A:1B:2C:3D:4E:5F".
            if(macAddr != null && !macAddr.isEmpty())return macAddr.toUpperCase();

            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {

                    // Only the interface named wlan0 is considered. If there is none, macAddr
                    // stays empty and an empty string is returned.
                    if (android.text.TextUtils.equals(nif.getName(), "wlan0")) {

                        byte[] macBytes = nif.getHardwareAddress();
                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // %02X on a byte prints its unsigned value, so a byte of -1 gives
                            // "FF:". The bytes {0x0A, 0xFF} build "0A:FF:".
                            res1.append(String.format("%02X:", b));
                        }

                        if (res1.length() > 0) {
                            // Drops the trailing colon, turning "0A:FF:" into "0A:FF".
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        macAddr = res1.toString();
                    }
                }
            } catch (Exception ignored) {
            }
            // Any exception during enumeration is swallowed, so this returns whatever was built so
            // far, or an empty string.
            return macAddr.toUpperCase();
        }else if(function.equals("printLog")){

            // Accepted but does nothing; callers always get an empty string.
            return response;
        }else if(function.equals("file2string")){

            if(!src.has("path"))return response;
            String path = src.getString("path");
            File file = new File(path);
            // A missing file gives an empty string, but a read failure on an existing file
            // propagates as IOException.
            if(file.exists()){
                response = FileUtils2.readFileToString(file, "UTF-8");
            }
            return  response;
        }else if(function.equals("string2file")){

            if(!src.has("path"))return response;
            try {
                String path = src.getString("path");
                File file = new File(path);
                // "str" and "isAppend" are both required. A missing one throws JSONException,
                // which the catch turns into "false".
                String str = src.getString("str");
                boolean append = src.getBoolean("isAppend");
                // Writes with the platform default charset. With append set to false, the file's
                // contents are replaced.
                FileUtils2.writeStringToFile(file, str, Charset.defaultCharset(), append);
                return "true";
            }catch (Exception e) {
                return "false";
            }
        }else if(function.equals("encryptAes256Cbc")){

            // This read is outside any try, so a missing "data" field throws JSONException to the
            // caller.
            String data2 = src.getString("data");
            String key = null;
            try {
                // key and iv stay null when absent or JSON null, and CommonUtils.defaultKey and
                // defaultIV receive that null as it is.
                if (!src.isNull("key")) key = src.getString("key");
            } catch (Exception ignored) {
            }
            String iv = null;
            try {
                if (!src.isNull("iv")) iv = src.getString("iv");
            } catch (Exception ignored) {
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 1 is Cipher.ENCRYPT_MODE. The plaintext is turned into bytes with the
                // platform default charset.
                cipher.init(1, CommonUtils.defaultKey(key), CommonUtils.defaultIV(iv));
                byte[] encrypted = cipher.doFinal(data2.getBytes());

                // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks. Any failure
                // in key setup or encryption yields an empty string.
                response = Base64.encodeToString(encrypted, 0);
            }catch (Exception ex) {
                response = "";
            }
            return response;
        }else if(function.equals("decryptAes256Cbc")){

            String data2 = src.getString("data");
            String key = null;
            try {
                if (!src.isNull("key")) key = src.getString("key");
            } catch (Exception ignored) {
            }
            String iv = null;
            try {
                if (!src.isNull("iv")) iv = src.getString("iv");
            } catch (Exception ignored) {
            }
            try {

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 2 is Cipher.DECRYPT_MODE. "data" is Base64-decoded first and the plaintext
                // is rebuilt with the platform default charset. A wrong key, IV or padding ends in
                // the catch and returns an empty string.
                cipher.init(2, CommonUtils.defaultKey(key), CommonUtils.defaultIV(iv));
                byte[] decrypted = cipher.doFinal(Base64.decode(data2, 0));
                return new String(decrypted);
            }catch (Exception ex) {
                response = "";
            }
            return response;
        }else if(function.equals("getUserDirectoryPath")){

            try {
                // The base path is the app's external files directory. If that directory is
                // unavailable, the outer catch returns an empty string.
                String path = SboxApplication.mainActivity.getExternalFilesDir(null).getAbsolutePath();
                try {
                    // When "path" is given, whatever exists at the joined path is deleted quietly
                    // and the joined path is returned, e.g. base + "/cache". Without "path", the
                    // base directory itself is returned untouched.
                    path += "/" + src.getString("path");
                    File f = new File(path);
                    FileUtils2.deleteQuietly(f);
                }catch (Exception ignore) {
                }
                return path;
            }catch (Exception ex) {
                return response;
            }
        }else if(function.equals("http.getWebPage")){

            // Makes a standalone GET or POST with its own client. The result is a JSON object with
            // code, url, lower-cased headers, optional cookies and the decoded body. Any failure
            // or non-2xx status gives an empty string instead.
            network = NetworkClient.Companion.getInstance();
            if(!src.has("url"))return response;
            String renturl = src.getString("url");
            if(renturl == null || renturl.isEmpty())return response;

            String newPrefix;
            try {
                // The data host comes from hostData.dataUB in the app config. If that config is
                // missing, a fixed host is used.
                newPrefix = ContentsManager.Companion.getInstance().getAppConfig()
                        .getJSONObject("hostData").getString("dataUB");
            }catch (Exception ignore) {
                // Fallback to default host if missing
                newPrefix = "http://fallback-host.example";
            }
            String legacyHost = "http://legacy-host.example";
            String secureLegacyHost = "https://legacy-host.example";

            // Point requests for the legacy host at the configured data host
            String url = renturl.replace(legacyHost, newPrefix);
            url = url.replace(secureLegacyHost, newPrefix);

            // The status code is only reset here; this branch does not set it again afterwards.
            network.statusCode = 0;
            HashMap<String, String> responseHeaders = new HashMap<>();

            // responseHeaders holds the request headers sent with the call.
            if(src.has("headers")) {

                JSONObject list = src.getJSONObject("headers");
                for (Iterator<String> iter = list.keys(); iter.hasNext(); ) {

                    String key = iter.next();
                    String val = list.getString(key);
                    responseHeaders.put(key, val);
                }
            }

            boolean noBody = false;
            try {
                noBody = src.getBoolean("noBody");
            } catch (Exception ignored) {
            }
            if(noBody){
                // Asks the server for the first 256 bytes only. The same flag also drops the body
                // from the output below.
                responseHeaders.put("Range", "bytes=0-255");
            }

            HashMap<String, String> datas = new HashMap<>();

            if(src.has("datas")){

                JSONObject list = src.getJSONObject("datas");
                for (Iterator<String> iter = list.keys(); iter.hasNext(); ) {

                    String key = iter.next();
                    String val = list.getString(key);
                    // A value of "post:raw_data" marks its key as the raw request body. The key is
                    // stored into src as "body" so the body handling below picks it up. The loop
                    // then stops, so later pairs are ignored.
                    if(val.equals("post:raw_data")){

                        src.put("body", key);
                        try {
                            // The content type is JSON when the key parses as a JSON object, e.g.
                            // {"a":1}, and form-urlencoded otherwise, e.g. "a=1&b=2".
                            new JSONObject(key);
                            src.put("contentType", "application/json; charset=UTF-8");
                        } catch(Exception ignored){
                            src.put("contentType", "application/x-www-form-urlencoded; charset=UTF-8");
                        }

                        break;
                    }
                    datas.put(key, val);
                }
            }

            String body = "";
            String contentType = "";
            boolean isPost = false;
            RequestBody bytesBody = null;
            if(src.has("body")){

                body = src.getString("body");
                try {
                    // isNull is also true for an absent key, so both an absent and a null
                    // contentType give application/json.
                    if (!src.isNull("contentType")) {
                        contentType = src.getString("contentType");
                    } else {
                        contentType = "application/json";
                    }
                } catch (Exception ignored) {
                    contentType = "application/json";
                }
                MediaType JSON = MediaType.parse(contentType);
                // Add a utf-8 charset when the media type names none
                Charset charset = Charsets.UTF_8;
                // "application/json" names no charset, so it becomes "application/json;
                // charset=utf-8" and the body is encoded in UTF-8. "text/plain;
                // charset=ISO-8859-1" keeps its type and is encoded in that charset. An
                // unparseable type leaves JSON null and sends a UTF-8 body with no media type.
                if (JSON != null) {
                    Charset mediaCharset = JSON.charset(null);
                    if (mediaCharset == null) {
                        JSON = MediaType.parse(JSON + "; charset=utf-8");
                    } else {
                        charset = mediaCharset;
                    }
                }
                byte[] bytes = body.getBytes(charset);
                int length = bytes.length;
                // With offset 0 and a count equal to the array length, this check always passes.
                Util.checkOffsetAndCount(bytes.length, 0, length);
                bytesBody = RequestBody.create(bytes, JSON, 0, length);
                isPost = true;
            }

            // Form fields alone also make the call a POST. When a body is present, it wins over
            // the form fields below.
            if(datas.size() > 0)isPost = true;
            try {

                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.NONE);
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates. The first trust manager is passed to OkHttp along with the socket
                // factory.
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(logging);
                httpClient.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

                // Redirects are followed unless the request sets followRedirects to false. A
                // missing or non-boolean value keeps the default.
                boolean followRedirects = true;
                try {
                    followRedirects = src.getBoolean("followRedirects");
                } catch (Exception ignored) {
                }
                httpClient.followRedirects(followRedirects);

                // The pool keeps up to 32 idle connections for 5 minutes, and connect and read
                // timeouts are 30 seconds. The pool belongs to this per-call client.
                httpClient.connectionPool(new ConnectionPool(32, 5L, TimeUnit.MINUTES));
                httpClient.connectTimeout(30L, TimeUnit.SECONDS);
                httpClient.readTimeout(30L, TimeUnit.SECONDS);

                OkHttpClient client = httpClient.build();

                Retrofit.Builder builder = new Retrofit.Builder();
                // Retrofit.Builder needs a base URL in order to build; the calls below are given
                // their own url.
                builder.baseUrl("https://www.netflix.com/");
                GsonConverterFactory converterFactory = GsonConverterFactory.create();
                builder.addConverterFactory(converterFactory);
                builder.client(client);
                Retrofit retrofit = builder.build();
                HttpProxy proxy = retrofit.create(HttpProxy.class);


                Call<ResponseBody> call;

                if(!isPost) {
                    call = proxy.get(url, responseHeaders);

                }else{

                    if(bytesBody != null){
                        call = proxy.postBody(url, responseHeaders, bytesBody);
                    }else {
                        call = proxy.postForm(url, responseHeaders, datas);
                    }
                }

                Response<ResponseBody> result = call.execute();

                JSONObject out = new JSONObject();
                out.put("code", result.raw().code());

                // A non-2xx status discards out, including the code, and returns an empty string.
                if (!result.isSuccessful()) {

                    response = "";
                }
                else {
                    JSONObject resheaders = new JSONObject();
                    for (Pair<? extends String, ? extends String> header : result.raw().headers()) {

                        String key = header.component1();
                        String val = header.component2();
                        // Set-Cookie lines are left out of headers and parsed into the separate
                        // cookies object. Keys are lower-cased, and a repeated header keeps only
                        // its last value because put overwrites.
                        if(key.toLowerCase().equals("set-cookie"))continue;

                        key = key.toLowerCase();
                        resheaders.put(key,val);
                    }
                    JSONObject cookies = network.parseCookies(result.raw().headers("Set-Cookie"));
                    if(cookies.length() > 0)out.put("cookies", cookies);

                    // This is the url of the final request, so after redirects it is the address
                    // that actually answered.
                    HttpUrl db = result.raw().request().url();

                    out.put("url", db.toString());
                    out.put("headers", resheaders);
                    boolean skipBody = false;
                    try {
                        skipBody = src.getBoolean("noBody");
                    } catch (Exception ignored) {
                    }
                    if(!skipBody) {
                        //Take string body
                        byte[] body1 = result.body().bytes();
                        Object data2 = body1;
                        try {
                            // Decoding falls through ContentDecoder, then FallbackDecoder, then a
                            // plain UTF-8 string, so the body is always put in some form.
                            data2 = ContentDecoder.decode(body1);
                        }catch (Exception ex) {
                            try {
                                data2 =  FallbackDecoder.decode(body1);
                            }catch (Exception ex2) {
                                data2 = new String(body1, Charsets.UTF_8);
                            }
                        }
                        out.put("response", data2);

                    }
                    response = out.toString();
                }
            } catch (java.lang.Exception ex) {

                response = "";
            }
            return response;
        }else if(function.equals("http.get")){

            network = NetworkClient.Companion.getInstance();
            // http.get is delegated whole to NetworkClient.request, which receives the raw request
            // object.
            return network.request(src);
        }else if(function.equals("http.post")){

            network = NetworkClient.Companion.getInstance();

            // The proxy is created before the url check, so a request without a url still calls
            // createProxy.
            HttpProxy proxy = network.createProxy(src);
            if(!src.has("url"))return response;
            String renturl = src.getString("url");
            if(renturl == null || renturl.isEmpty())return response;

            // Starts at 200. It is overwritten with the real code on an error status, or with 502
            // on an exception, so callers can read it after the call.
            network.statusCode = 200;

            HashMap<String, String> headers = new HashMap<>();
            if(src.has("headers")){

                JSONObject list = src.getJSONObject("headers");
                for (Iterator<String> iter = list.keys(); iter.hasNext(); ) {

                    String key = iter.next();
                    String val = list.getString(key);
                    headers.put(key, val);
                }
            }

            String cookieStr = CookieStore.INSTANCE.buildCookieHeader();
            if(cookieStr != null && !cookieStr.isEmpty()){
                // Cookies kept from earlier responses are sent here. They replace a
                // caller-supplied header spelled exactly "Cookie".
                headers.put("Cookie", cookieStr);
            }

            try {

                Call<ResponseBody> call;
                // datas wins over body. With neither present, an empty form is posted.
                if(src.has("datas")){

                    JSONObject jdatas = src.getJSONObject("datas");
                    HashMap<String, String> datas = new HashMap<>();

                    for(Iterator<String> iter = jdatas.keys(); iter.hasNext();) {

                        String key = iter.next();
                        String val = jdatas.getString(key);
                        datas.put(key, val);
                    }

                    call = proxy.postForm(renturl, headers, datas);
                }else if(src.has("body")){

                    String body = src.getString("body");
                    // contentType is required here, unlike in http.getWebPage. Without it, the
                    // JSONException is caught below and reported as a 502 error.
                    String contentType = src.getString("contentType");
                    MediaType JSON = MediaType.parse(contentType);
                    // Add a utf-8 charset when the media type names none
                    Charset charset = Charsets.UTF_8;
                    if (JSON != null) {
                        Charset mediaCharset = JSON.charset(null);
                        if (mediaCharset == null) {
                            JSON = MediaType.parse(JSON + "; charset=utf-8");
                        } else {
                            charset = mediaCharset;
                        }
                    }
                    byte[] bytes = body.getBytes(charset);
                    int length = bytes.length;
                    Util.checkOffsetAndCount(bytes.length, 0, length);
                    RequestBody bytesBody = RequestBody.create(bytes, JSON, 0, length);
                    call = proxy.postBody(renturl, headers, bytesBody);

                }else{

                    HashMap<String, String> datas = new HashMap<>();
                    call = proxy.postForm(renturl, headers, datas);
                }

                Response<ResponseBody> result = call.execute();

                // Error statuses return {"netErrBody": decoded error body, "netErrCode": status},
                // e.g. a 404 gives netErrCode 404, and statusCode matches it.
                if (!result.isSuccessful()) {

                    byte[] body = result.errorBody().bytes();
                    Object decoded = body;
                    try {
                        decoded = ContentDecoder.decode(body);
                    }catch (Exception ex) {
                        try {
                            decoded =  FallbackDecoder.decode(body);
                        }catch (Exception ex2) {
                            decoded = new String(body, Charsets.UTF_8);
                        }
                    }

                    network.statusCode = result.raw().code();
                    JSONObject out = new JSONObject();
                    out.put("netErrBody", decoded);
                    out.put("netErrCode", result.raw().code());
                    response = out.toString();
                }
                else {
                    // Only successful responses update the shared cookie store.
                    CookieStore.INSTANCE.parseSetCookies(result.raw().headers("Set-Cookie"));

                    //Take string body
                    byte[] body = result.body().bytes();
                    Object decoded = body;
                    try {
                        decoded = ContentDecoder.decode(body);
                    }catch (Exception ex) {
                        try {
                            decoded =  FallbackDecoder.decode(body);
                        }catch (Exception ex2) {
                            decoded = new String(body, Charsets.UTF_8);
                        }
                    }
                    // The decoded body goes back as text, not wrapped in JSON.
                    response = decoded.toString();
                    return response;
                }
            } catch (java.lang.Exception ex) {

                // Any exception, such as a timeout, is reported as a 502 with the exception
                // message as the body.
                network.statusCode = 502;
                JSONObject out = new JSONObject();
                out.put("netErrBody", ex.getMessage());
                out.put("netErrCode",  502);

                response = out.toString();
            }

            return response;
        }else if(function.equals("http.getRedirectUrl")){

            network = NetworkClient.Companion.getInstance();
            // A proxy must already be set on the client; otherwise an empty string is returned.
            if(network.proxy == null || !src.has("url"))return response;
            String renturl = src.getString("url");
            if(renturl == null || renturl.isEmpty())return response;

            network.statusCode = 200;

            HashMap<String, String> headers = new HashMap<>();
            if(src.has("headers")){

                JSONObject list = src.getJSONObject("headers");
                for (Iterator<String> iter = list.keys(); iter.hasNext(); ) {

                    String key = iter.next();
                    String val = list.getString(key);
                    headers.put(key, val);
                }
            }

            String cookieStr = CookieStore.INSTANCE.buildCookieHeader();
            if(cookieStr != null && !cookieStr.isEmpty()){
                headers.put("Cookie", cookieStr);
            }
            // Only the first bytes are needed to learn the final address
            headers.put("Range", "bytes=0-255");

            try {
                HttpProxy proxy = network.proxy;
                Response<ResponseBody> result = proxy.get(renturl, headers).execute();
                // On success, the cookies are stored and the final address after any redirects is
                // returned. A failed or non-2xx call falls back to the url as given.
                if (result.isSuccessful()) {
                    CookieStore.INSTANCE.parseSetCookies(result.raw().headers("Set-Cookie"));
                    HttpUrl finalUrl = result.raw().request().url();
                    return finalUrl.toString();
                }
            } catch (Exception ignored) {
            }
            return renturl;
        }else if(function.equals("systemClockMillis")) {

            JSONObject out = new JSONObject();
            long millis = System.currentTimeMillis();
            // Returns wall-clock time as {"clock": millis}.
            out.put("clock", millis);

            return out.toString();
        }else if(function.equals("getProperty")) {

            String key = null;
            try {
                if (!src.isNull("key")) key = src.getString("key");
            } catch (Exception ignored) {
            }
            String res = "";
            try {

                // SystemProperties is a hidden class reached through reflection. get is static, so
                // the receiver passed to invoke is not used. Any failure yields an empty string.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                res = (String) (get.invoke(c, key));
            }catch (Exception ex){
                res = "";
            }

            return res;
        }else if(function.equals("getAID")) {

            try {
                // Returns Settings.Secure.ANDROID_ID, or an empty string if reading it throws.
                String id = Settings.Secure.getString(SboxApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                return id;
            }catch (Exception ex){
            }

            return response;
        }else if(function.equals("getAppVer")) {
            // A fixed version string, not read from the package.
            return "1.7.7";
        }else if(function.equals("getNetworkType")) {

            response = "unknown";
            try {

                // Falls back to "unknown" if PfxStreams.networkType throws.
                response = PfxStreams.networkType();
            }catch (Exception ex){
            }

            return response;
        }else if(function.equals("getDisplayName")) {
            try {
                // Returns the app_name string resource, or an empty string on failure.
                String name = SboxApplication.getAppContext().getResources().getString(R.string.app_name);
                return name;
            }catch (Exception ex){
            }

            return response;
        }

        // Reached for any function name not matched above.
        return response;
    }
}
