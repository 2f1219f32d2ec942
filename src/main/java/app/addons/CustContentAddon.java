/*
 * Fetches catalogue sections and resolves playable stream URLs for a custom-content service by
 * sending JSON requests through the native sboxJniCall bridge. loadSection and resolveStream build
 * the same request envelope from this addon's home-parameter entry (api_url, secInfo), plus the
 * catalog's second_key as profileId, and treat a non-zero "result" as failure. resolveStream then
 * probes the item's url over HTTP, and either decodes and natively decrypts an HTML body or
 * follows a redirect to reach the real url. It resolves that url's host over DNS-over-HTTPS and
 * returns an http3 url with a host mapping rule. Failures are swallowed, so callers get an empty
 * or partly filled object rather than an exception.
 */
package app.addons;

import android.net.Uri;
import android.util.Log;

import com.synedor.leanback.utils.SboxNative;

import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.SboxApplication;

import codec.FallbackDecoder;

import codec.ContentDecoder;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.dnsoverhttps.DnsOverHttps;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import network.ClientConfig;
import network.NetworkClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustContentAddon extends BaseAddon {
    /**
     * Loads a section through the native custCont.getData call.
     *
     * @param params String: JSON text of the request parameters.
     * @return JSONObject: the view settings and a "list" of items, empty on failure.
     */
    @Override
    public JSONObject loadSection(String params) {
        JSONObject result = new JSONObject();
        // The list is attached to result before any work, and putNewList returns the same
        // ArrayList, so later adds show up in result and every early return still carries an empty
        // "list".
        ArrayList<JSONObject> list = JsonListHelper.putNewList(result, "list");
        try {
            JSONObject params_data = new JSONObject();
            // If this addon has no entry, or the entry lacks api_url or secInfo, the cast or
            // getter throws and the method returns the result with only the empty list.
            JSONObject data = (JSONObject) ContentsManager.getInstance().getHomeParams().get(m_session_key);
            params_data.put("function", "custCont.getData");
            params_data.put("bu", data.getString("api_url"));
            // The params argument must be valid JSON text, or the JSONException ends the call with
            // the empty result.
            params_data.put("params", new JSONObject(params));

            String profileId = "";
            // A missing second_key in the catalog leaves profileId as an empty string instead of
            // failing the request.
            try {
                profileId = ContentsManager.getInstance().getCatalog().get("second_key").toString();
            }catch (Exception err) {}

            params_data.put("profileId", profileId);
            params_data.put("secInfo", data.getJSONObject("secInfo"));
            JSONObject res_data = new JSONObject(SboxNative.getInstance().sboxJniCall(params_data.toString()));
            // A non-zero native result means failure, and the result carries no viewType.
            if(res_data.getInt("result") != 0)
                return result;
            // viewType is required, and its absence aborts through the outer catch. cardType and
            // gridMaxCol are optional and are copied only when present.
            result.put("viewType", res_data.get("viewType"));
            try {
                result.put("cardType", res_data.get("cardType"));
            } catch (Exception err) { }
            try {
                result.put("gridMaxCol", res_data.get("gridMaxCol"));
            } catch (Exception err) { }
            JSONArray array;


            // A "list" in the response takes priority over "collections". When neither is present,
            // the result has view settings but an empty list.
            if (res_data.has("list")) {
                array = res_data.getJSONArray("list");
            } else if (res_data.has("collections")) {
                array = res_data.getJSONArray("collections");
                // Elements that are not JSON objects are skipped.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj;
                    try {
                        obj = array.getJSONObject(i);
                    } catch (Exception e) {
                        continue;
                    }
                    // a collection whose own list was stored gets no url from cc_params
                    boolean hasList = false;
                    // If the collection's "list" is an array, each entry with a cc_params object
                    // gets "url" set to that object's JSON text and is tagged with this addon.
                    // Entries without cc_params are dropped; for example, 3 entries with one
                    // lacking cc_params leave a list of 2. If none qualify, the original array
                    // stays. hasList is true whenever "list" was an array, even if nothing
                    // qualified.
                    try {
                        JSONArray lists = obj.getJSONArray("list");
                        ArrayList<JSONObject> listArray = new ArrayList<JSONObject>();
                        for (int j = 0; j < lists.length(); j++) {
                            try {
                                JSONObject list_obj = lists.getJSONObject(j);
                                JSONObject param = list_obj.getJSONObject("cc_params");
                                list_obj.put("url", param.toString());
                                list_obj.put("addon", this);
                                listArray.add(list_obj);
                            } catch (Exception e) {
                            }
                        }
                        if (!listArray.isEmpty()) {
                            obj.put("list", listArray);
                        }
                        hasList = true;
                    } catch (Exception err) {
                    }

                    // A collection without a list array needs its own cc_params. Otherwise it is
                    // skipped entirely and never reaches the section list.
                    if (!hasList) {
                        try {
                            JSONObject param = obj.getJSONObject("cc_params");
                            obj.put("url", param.toString());
                        } catch (Exception err) {
                            continue;
                        }
                    }

                    try {
                        obj.put("addon", this);
                        list.add(obj);
                    } catch (Exception e) {
                    }
                }
                // The collections path returns here, so the plain-list loop below runs only for a
                // "list" response.
                return result;
            } else
                return result;

            // Each object in a plain list is tagged with this addon, and non-object elements are
            // skipped.
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    obj.put("addon", this);
                    list.add(obj);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) { }
        return result;
    }

    @Override
    public JSONObject fetchSections(String params) {
        return loadSection(params);
    }

    /**
     * These helpers return "", null or 0 when the key is absent, null, of the wrong type, or
     * unreadable.
     */
    private static String getKeyValue(JSONObject src, String key) {
        String ret = "";
        try {
            if(!src.isNull(key))
                ret = src.getString(key);
        }catch (Exception err) {
        }
        return ret;
    }

    private static JSONObject getKeyValueObj(JSONObject src, String key) {
        JSONObject ret = null;
        try {
            if(!src.isNull(key))
                ret = src.getJSONObject(key);
        }catch (Exception err) {
        }
        return ret;
    }
    private static int getKeyValueInt(JSONObject src, String key) {
        int ret = 0;
        try {
            if(!src.isNull(key))
                ret = src.getInt(key);
        }catch (Exception err) {
        }
        return ret;
    }

    @Override
    public JSONObject resolveStream(JSONObject src) {
        JSONObject retObj = new JSONObject();
        // The default is true, so only items that explicitly carry isDirectUrl false are resolved.
        // All others get an empty object.
        boolean isDirectUrl = true;
        try {
            isDirectUrl = src.getBoolean("isDirectUrl");
        } catch (Exception err) {
        }
        if(isDirectUrl)
            return retObj;
        try {
            JSONObject params_data = new JSONObject();
            JSONObject data = (JSONObject) ContentsManager.getInstance().getHomeParams().get(m_session_key);
            params_data.put("function", "custCont.getData");
            params_data.put("bu", data.getString("api_url"));
            JSONObject params = new JSONObject();
            params.put("action", "media_info");
            // Asks the native service for media_info on the item's id, using the same envelope as
            // loadSection.
            params.put("id", src.get("id").toString());
            params_data.put("params", params);

            String profileId = "";
            try {
                profileId = ContentsManager.getInstance().getCatalog().get("second_key").toString();
            }catch (Exception err) {}

            params_data.put("profileId", profileId);
            params_data.put("secInfo", data.getJSONObject("secInfo"));

            JSONObject outSrc = new JSONObject(SboxNative.getInstance().sboxJniCall(params_data.toString()));
            if(outSrc.getInt("result") != 0) return retObj;

            int sec_level = getKeyValueInt(outSrc, "sec_level");
            String cot_pc = getKeyValue(outSrc, "cot_pc");
            JSONObject pfxInfo = getKeyValueObj(outSrc, "pfx_info");

            // A missing or non-positive sec_level yields an empty object, and the item url is
            // never probed.
            if (sec_level <= 0)
            {
                return retObj;
            }

            String innerUrl = src.getString("url");

            JSONObject tempParams;
            OkHttpClient client;
            Request.Builder builder;

            tempParams = new JSONObject();
            // Redirects are not followed on this probe, so a 3xx response is observed and its
            // Location can be read below. pfxInfo is passed to the client builder only when the
            // service returned it.
            tempParams.put("url", innerUrl);
            tempParams.put("followRedirects", false);
            if(pfxInfo != null)
                tempParams.put("pfxInfo", pfxInfo);
            // Turns the raw value into cookie syntax, for example "abc" becoming "cot_pc=abc".
            // When it is empty, the Cookie header below is sent with an empty value.
            if (cot_pc.length() > 0)
                cot_pc = "cot_pc=" + cot_pc;
            client = NetworkClient.Companion.getInstance().buildClient(tempParams, ClientConfig.DEFAULT);
            builder = new Request.Builder();
            builder.header("Cookie", cot_pc);
            builder.url(innerUrl);
            // execute() blocks until the response arrives, so this method must not run on
            // Android's main thread.
            Response res = client.newCall(builder.build()).execute();
            if (res.isSuccessful())
            {
                try
                {
                    // A missing Content-Type header makes contains throw. The inner catch then
                    // keeps innerUrl as the original item url.
                    String contentType = res.header("Content-Type");

                    // an HTML answer carries the encrypted stream url
                    if (contentType.contains("text/html"))
                    {
                        ResponseBody body = res.body();
                        byte[] bytes = body.bytes();
                        String content = "";
                        try
                        {
                            // Decoding falls back from ContentDecoder to FallbackDecoder and then
                            // to plain UTF-8, so some text always reaches the decrypt call.
                            content = ContentDecoder.decode(bytes);
                        }
                        catch (Exception ex)
                        {
                            try
                            {
                                content = FallbackDecoder.decode(bytes);
                            }
                            catch (Exception ex1)
                            {
                                content = new String(bytes, StandardCharsets.UTF_8);
                            }
                        }
                        innerUrl = content;

                        JSONObject json = new JSONObject();
                        json.put("function", "xt.decrypt");
                        json.put("str", content);
                        // The native xt.decrypt output becomes the stream url and replaces the
                        // decoded body assigned just above.
                        content = SboxNative.getInstance().sboxJniCall(json.toString());
                        innerUrl = content;
                    }
                }
                catch (Exception innerEx)
                {
                }
            }
            else
            {
                // Among unsuccessful responses, only a redirect changes the url. Other statuses
                // keep the item url, and a redirect without Location leaves null, which makes the
                // URL constructor below fail and return the empty object.
                if (res.isRedirect())
                {
                    innerUrl = res.header("Location");
                }
            }
            res.close();

            URL urlTmp = null;
            // innerUrl must parse as a URL, or the outer catch returns the empty object.
            urlTmp = new URL(innerUrl);
            String hostName = urlTmp.getHost();
            try
            {
                // The second client is built from the item itself and given a 10 * 1024 * 1024 =
                // 10485760-byte disk cache. The DoH endpoint comes from the sbox.doh.url system
                // property, defaulting to the Cloudflare resolver. The first returned address is
                // used, and any failure leaves hostName as the URL's own host.
                client = NetworkClient.Companion.getInstance().buildClient(src, ClientConfig.DEFAULT);
                int cacheSize = 10 * 1024 * 1024;
                Cache cache = NetworkClient.cacheFor(new File(SboxApplication.getAppContext().getCacheDir(), "okhttpcache"), cacheSize);
                OkHttpClient.Builder clientBuilder = client.newBuilder();
                clientBuilder.cache(cache);
                client = clientBuilder.build();
                HttpUrl dnsUrl = HttpUrl.get(System.getProperty("sbox.doh.url", "https://1.1.1.1/dns-query"));
                DnsOverHttps dns = new DnsOverHttps.Builder().client(client).url(dnsUrl).build();
                hostName = dns.lookup(hostName).get(0).getHostAddress();
            }
            catch (Exception e) { }

            Log.d("@devlog", "--ipAddress = " + hostName);

            Uri.Builder builderUrl = Uri.parse(innerUrl).buildUpon();
            builderUrl.scheme("http3");
            builderUrl.encodedAuthority("media.example:8889");
            Uri uri = builderUrl.build();
            String destUrl = uri.toString().replace("/live/play", "");
            JSONObject param = new JSONObject();
            // Maps media.example to the resolved address, so the player connects to that host
            // while the url keeps the fixed authority.
            param.put("host_resolver_rules", "MAP media.example " + hostName);
            retObj.put("url", destUrl);
            retObj.put("param", param);
            if(pfxInfo != null)
                retObj.put("pfxInfo", pfxInfo);
            if (cot_pc.length() > 0)
            {
                JSONObject headerObjs = new JSONObject();
                headerObjs.put("Cookie", cot_pc);
                retObj.put("headers", headerObjs);
            }
        } catch (Exception err) {

        }
        return retObj;
    }
}
