/*
 * Connects a catalog backend to the app's addon interface. Each loader builds a request object
 * holding a function name, the base URL, the shared language, a fixed app tag and a profile id,
 * sends it through the native request helper, and reshapes the returned list into card objects
 * that carry a url and a reference back to this addon. Collections and genres from loadListing get
 * a url holding a small JSON with an id, the same shape loadSection parses, while section and
 * search items take their url from media_url. resolveUrls either fetches the season and episode
 * tree or builds detail fields from the item itself. resolveStream turns an item url into a
 * playable address using the per-server settings in the static serverInfo, so it yields an empty
 * object until setServerInfo supplies an entry for the item's server_id.
 */
package app.addons;

import android.net.Uri;
import android.util.Log;

import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;

import com.synedor.leanback.utils.SboxNative;

import codec.ContentDecoder;
import codec.FallbackDecoder;
import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.dnsoverhttps.DnsOverHttps;
import handlers.JsonObjectsKt;
import handlers.NativeRequestKt;
import network.ClientConfig;
import network.NetworkClient;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances differ only in baseURL; language and serverInfo are static and shared by every
 * instance.
 */
public final class PlugflixAddon extends BaseAddon {
    /**
     * Always null; nothing in this class assigns it.
     */
    public static final PlugflixAddon empty = null;
    /**
     * Sent as "bu" in every backend request this class builds.
     */
    public final String baseURL;
    /**
     * Sent as "lang" in every request; stays empty until setLanguage is called.
     */
    public static String language = "";
    /**
     * Keyed by server id; resolveStream reads secLevel, cotPc and pfxInfo from the entry named by
     * an item's server_id.
     */
    public static JSONObject serverInfo = new JSONObject();



    public PlugflixAddon(String baseURL) {

        this.baseURL = baseURL;
    }

    /**
     * Ignores its argument and returns an empty object, so this addon offers no sections through
     * this call.
     */
    @Override
    public JSONObject fetchSections(String str) {

        return new JSONObject();
    }

    /**
     * Expects str to be JSON with an id and an optional page, and returns {"list": [...]} plus,
     * when the backend reports one, a nextPage request to pass back in.
     */
    @Override
    public JSONObject loadSection(String str) {
        try {
            JSONObject o = new JSONObject();
            // Items are added to the returned list later, which fills the "list" entry of o.
            ArrayList list = JsonListHelper.putNewList(o, "list");
            JSONObject s;
            // Input that is not JSON is treated as an empty object, which then fails the id check
            // and yields an empty list.
            try {
                s = new JSONObject(str);
            } catch (Exception e) {
                s = new JSONObject();
            }
            JSONObject src = s;
            String id;
            try {
                id = !src.isNull("id") ? src.getString("id") : "";
            } catch (Exception e2) {
                id = "";
            }
            // Without an id no request is sent.
            if (id.length() == 0) {
                return o;
            }
            JSONObject request = JsonObjectsKt.jsonOf("function", "plugflix.getContents");
            request.put("bu", this.baseURL);
            request.put("lang", language);
            request.put("app", "trezorx");
            request.put("id", id);
            // An existing page that is not an integer makes getInt throw; the outer catch rethrows
            // it unchanged through sneakyThrow.
            if (src.has("page")) {
                request.put("page", src.getInt("page"));
            }
            String profileId;
            try {
                // Any exception along this chain, including a missing key whose null value has no
                // toString, leaves the profile id empty.
                profileId = ContentsManager.getInstance().getCatalog().get("second_key").toString();
            } catch (Exception e3) {
                profileId = "";
            }
            request.put("profileId", profileId);
            String responseText = NativeRequestKt.sendRequest(
                    request, "json.toString()", SboxNative.getInstance());
            try {
                JSONObject response = new JSONObject(responseText);
                int i = 0;
                try {
                    // A missing or non-integer result leaves i at 0, so the response is treated as
                    // a success; any non-zero result returns the empty list.
                    i = response.getInt("result");
                } catch (Exception ignored) {
                }
                if (i != 0) {
                    return o;
                }
                JSONArray jSONArray = response.getJSONArray("list");
                int length = jSONArray.length();
                for (int i2 = 0; i2 < length; i2++) {
                    // An element that fails here is skipped without affecting the others.
                    try {
                        JSONObject jSONObject = jSONArray.getJSONObject(i2);
                        jSONObject.put("cardType", "nbanner");
                        jSONObject.put("addon", this);
                        String mediaUrl;
                        try {
                            mediaUrl = !jSONObject.isNull("media_url") ? jSONObject.getString("media_url") : null;
                        } catch (Exception e5) {
                            mediaUrl = null;
                        }
                        // With org.json, putting null removes the key, so an item without
                        // media_url ends up with no url at all.
                        jSONObject.put("url", mediaUrl);
                        jSONObject.remove("media_url");
                        list.add(jSONObject);
                    } catch (Exception ignored) {
                    }
                }
                // The caller's own request object is reused with its page replaced; for input
                // {"id":"x","page":1} and nextPage 2, o gets nextPage {"id":"x","page":2}. A
                // missing nextPage throws into the catch below, keeping the list but omitting
                // nextPage.
                src.put("page", response.getInt("nextPage"));
                o.put("nextPage", src);
            } catch (Exception ignored) {
            }
            return o;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns collections under "list" and, when the backend sends any, genre entries under
     * "genres".
     */
    @Override
    public JSONObject loadListing(String str) {
        try {
            JSONObject o = new JSONObject();
            ArrayList list = JsonListHelper.putNewList(o, "list");
            JSONObject s;
            try {
                s = new JSONObject(str);
            } catch (Exception e) {
                s = new JSONObject();
            }
            JSONObject src = s;
            String id;
            try {
                // A missing or null id falls back to "home"; only an explicit empty string skips
                // the request below.
                id = !src.isNull("id") ? src.getString("id") : "home";
            } catch (Exception e2) {
                id = "home";
            }
            if (id.length() == 0) {
                return o;
            }
            JSONObject request = JsonObjectsKt.jsonOf("function", "plugflix.getCollections");
            request.put("bu", this.baseURL);
            request.put("lang", language);
            request.put("app", "trezorx");
            request.put("id", id);
            String profileId;
            try {
                profileId = ContentsManager.getInstance().getCatalog().get("second_key").toString();
            } catch (Exception ignored) {
                profileId = "";
            }
            request.put("profileId", profileId);
            String responseText = NativeRequestKt.sendRequest(
                    request, "json.toString()", SboxNative.getInstance());
            try {
                JSONObject response = new JSONObject(responseText);
                int i = 0;
                try {
                    i = response.getInt("result");
                } catch (Exception e3) {
                }
                if (i != 0) {
                    return o;
                }
                JSONArray jSONArray = response.getJSONArray("list");
                int length = jSONArray.length();
                for (int i2 = 0; i2 < length; i2++) {
                    try {
                        JSONObject jSONObject = jSONArray.getJSONObject(i2);
                        JSONObject urlInfo = new JSONObject();
                        // The id is converted with toString, so a numeric 42 becomes the url
                        // {"id":"42"}; an item without id throws and is skipped.
                        urlInfo.put("id", jSONObject.get("id").toString());
                        jSONObject.put("url", urlInfo.toString());
                        jSONObject.put("addon", this);
                        list.add(jSONObject);
                    } catch (Exception ignored) {
                    }
                }
                // Genres are optional: a missing array is caught here, and the collections already
                // added stay in the result.
                try {
                    JSONArray jSONArray2 = response.getJSONArray("genres");
                    ArrayList arrayList = new ArrayList();
                    int length2 = jSONArray2.length();
                    for (int i3 = 0; i3 < length2; i3++) {
                        try {
                            JSONObject jSONObject2 = jSONArray2.getJSONObject(i3);
                            JSONObject genreUrlInfo = new JSONObject();
                            genreUrlInfo.put("id", jSONObject2.get("id").toString());
                            jSONObject2.put("url", genreUrlInfo.toString());
                            jSONObject2.put("addon", this);
                            arrayList.add(jSONObject2);
                        } catch (Exception ignored) {
                        }
                    }
                    // The genres key appears only when at least one genre entry was built.
                    if (!arrayList.isEmpty()) {
                        o.put("genres", arrayList);
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            return o;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Searches the backend with the item's query and optional searchType; the request-building
     * puts run outside any catch, which is why JSONException is declared.
     */
    @Override
    public JSONObject fetchMetadata(JSONObject item) throws JSONException {
        String query;
        JSONObject data = new JSONObject();
        ArrayList list = JsonListHelper.putNewList(data, "list");
        try {
            query = !item.isNull("query") ? item.getString("query") : "";
        } catch (Exception e) {
            query = "";
        }
        // An empty or missing query returns the empty list without a request.
        if (query.length() == 0) {
            return data;
        }
        JSONObject request = JsonObjectsKt.jsonOf(
                "function", "plugflix.search");
        request.put("bu", this.baseURL);
        request.put("lang", language);
        request.put("app", "trezorx");
        request.put("query", query);
        String searchType = "";
        try {
            searchType = !item.isNull("searchType") ? item.getString("searchType") : "";
        } catch (Exception ignored) {
        }
        // searchType is sent as "type" and is empty when the item has none.
        request.put("type", searchType);
        String profileId;
        try {
            profileId = ContentsManager.getInstance().getCatalog().get("second_key").toString();
        } catch (Exception e2) {
            profileId = "";
        }
        request.put("profileId", profileId);
        String responseText = NativeRequestKt.sendRequest(
                request, "json.toString()", SboxNative.getInstance());
        // Handled like a loadSection response, but no nextPage is produced, so search results are
        // a single page.
        try {
            JSONObject response = new JSONObject(responseText);
            int i = 0;
            try {
                i = response.getInt("result");
            } catch (Exception ignored) {
            }
            if (i != 0) {
                return data;
            }
            JSONArray jSONArray = response.getJSONArray("list");
            int length = jSONArray.length();
            for (int i2 = 0; i2 < length; i2++) {
                try {
                    JSONObject jSONObject = jSONArray.getJSONObject(i2);
                    jSONObject.put("cardType", "nbanner");
                    jSONObject.put("addon", this);
                    String mediaUrl;
                    try {
                        mediaUrl = !jSONObject.isNull("media_url") ? jSONObject.getString("media_url") : null;
                    } catch (Exception e4) {
                        mediaUrl = null;
                    }
                    jSONObject.put("url", mediaUrl);
                    jSONObject.remove("media_url");
                    list.add(jSONObject);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * Reports every item as direct, whatever it contains.
     */
    @Override
    public boolean isDirect(JSONObject jSONObject) {

        return true;
    }

    /**
     * With z true it fetches the season and episode tree for the item's id; with z false it makes
     * no request and derives detail fields from content alone.
     */
    @Override
    public JSONObject resolveUrls(JSONObject content, boolean z) {
        try {
            JSONObject o = new JSONObject();
            if (z) {
                JSONObject result = new JSONObject();
                String id;
                try {
                    id = !content.isNull("id") ? content.getString("id") : "";
                } catch (Exception e) {
                    id = "";
                }
                JSONObject request = new JSONObject();
                request.put("function", "plugflix.getMediaInfo");
                request.put("bu", this.baseURL);
                request.put("lang", language);
                request.put("app", "trezorx");
                request.put("id", id);
                String profileId;
                try {
                    profileId = ContentsManager.getInstance().getCatalog().get("second_key").toString();
                } catch (Exception e2) {
                    profileId = "";
                }
                request.put("profileId", profileId);
                String requestResult = NativeRequestKt.sendRequest(request, "json.toString()", SboxNative.getInstance());
                try {
                    // No result code is checked here; a response without a seasons array drops
                    // into the catch and returns an empty result.
                    JSONObject response = new JSONObject(requestResult);
                    ArrayList arrayList = new ArrayList();
                    JSONArray jSONArray = response.getJSONArray("seasons");
                    int length = jSONArray.length();
                    for (int i2 = 0; i2 < length; i2++) {
                        // A failing episode drops the rest of its season
                        try {
                            JSONObject jSONObject = jSONArray.getJSONObject(i2);
                            // Stays empty when the season has no usable name, and is copied onto
                            // each of its episodes.
                            String seasonName = "";
                            try {
                                if (!jSONObject.isNull("name")) {
                                    seasonName = jSONObject.getString("name");
                                }
                            } catch (Exception e3) {
                            }
                            ArrayList arrayList2 = new ArrayList();
                            JSONArray jSONArray2 = jSONObject.getJSONArray("episodes");
                            int length2 = jSONArray2.length();
                            for (int i3 = 0; i3 < length2; i3++) {
                                JSONObject jSONObject2 = jSONArray2.getJSONObject(i3);
                                jSONObject2.put("cardType", "nbanner");
                                jSONObject2.put("addon", this);
                                jSONObject2.put("seasonName", seasonName);
                                String mediaUrl = null;
                                try {
                                    if (!jSONObject2.isNull("media_url")) {
                                        mediaUrl = jSONObject2.getString("media_url");
                                    }
                                } catch (Exception e4) {
                                }
                                // As in loadSection, a null mediaUrl removes the url key instead
                                // of storing a null.
                                jSONObject2.put("url", mediaUrl);
                                jSONObject2.remove("media_url");
                                arrayList2.add(jSONObject2);
                            }
                            // Seasons that yield no episodes are left out.
                            if (!arrayList2.isEmpty()) {
                                JSONObject jSONObject3 = new JSONObject();
                                // getString throws when name is missing or null, and the catch
                                // then skips this whole season.
                                jSONObject3.put("name", jSONObject.getString("name"));
                                String shortName = "shortName";
                                try {
                                    if (!jSONObject.isNull("name")) {
                                        shortName = jSONObject.getString("name");
                                    }
                                } catch (Exception e6) {
                                }
                                jSONObject3.put("shortName", shortName);
                                jSONObject3.put("list", arrayList2);
                                arrayList.add(jSONObject3);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // The seasons key is present only when at least one season survived; otherwise
                    // an empty object is returned.
                    if (!arrayList.isEmpty()) {
                        result.put("seasons", arrayList);
                    }
                    return result;
                } catch (Exception ignored) {
                    return result;
                }
            } else {
                String synopsis;
                try {
                    // regularSynopsis is preferred, and synopsis is read only when it is missing
                    // or empty.
                    synopsis = !content.isNull("regularSynopsis") ? content.getString("regularSynopsis") : "";
                } catch (Exception e7) {
                    synopsis = "";
                }
                if (synopsis.length() == 0) {
                    try {
                        synopsis = !content.isNull("synopsis") ? content.getString("synopsis") : "";
                    } catch (Exception e8) {
                        synopsis = "";
                    }
                }
                if (synopsis.length() > 0) {
                    o.put("plot", synopsis);
                }
                try {
                    // The year is stored as a string, so 2019 becomes "2019"; a missing or
                    // non-integer value leaves the key out.
                    o.put("year", String.valueOf(content.getInt("releaseYear")));
                } catch (Exception exception) {
                }
                try {
                    // The rating stored is the integer id from the nested rating object, not the
                    // object itself.
                    o.put("rating", content.getJSONObject("rating").getInt("id"));
                } catch (Exception exception2) {
                }
                try {
                    // Integer division by 60 truncates, so a runtime of 5400 gives 90 and 59 gives
                    // 0.
                    o.put("duration", content.getInt("runtime") / 60);
                } catch (Exception exception4) {
                }
                try {
                    // The label joins the localized season string, a space and seasonCount; a
                    // missing count leaves the key out.
                    o.put("numSeasonsLabel", SboxApplication.getAppContext().getString(R.string.season) + " " + content.getInt("seasonCount"));
                } catch (Exception exception5) {
                }
                String type;
                try {
                    type = !content.isNull("type") ? content.getString("type") : "";
                } catch (Exception exception6) {
                    type = "";
                }
                String fanArt;
                // Episodes use interestingMoment art only, while other types prefer storyArt and
                // fall back to interestingMoment when it is missing.
                if (type.equals("episode")) {
                    try {
                        fanArt = content.getJSONObject("interestingMoment").getString("_665x375");
                    } catch (Exception exception8) {
                        fanArt = "";
                    }
                } else {
                    try {
                        fanArt = content.getJSONObject("storyArt").getString("_665x375");
                    } catch (Exception exception9) {
                        fanArt = "";
                    }
                    if (fanArt.length() == 0) {
                        try {
                            fanArt = content.getJSONObject("interestingMoment").getString("_665x375");
                        } catch (Exception exception11) {
                            fanArt = "";
                        }
                    }
                }
                // fanArt is stored only when one of the lookups produced a non-empty value.
                if (fanArt.length() > 0) {
                    o.put("fanArt", fanArt);
                }
                try {
                    // brandArt comes from artWorkByType and is left out when either level is
                    // missing.
                    o.put("brandArt", content.getJSONObject("artWorkByType").getString("_550x124"));
                } catch (Exception exception13) {
                }
                JSONArray jSONArray3;
                try {
                    // A missing genres array becomes an empty one, so the loop below simply does
                    // nothing.
                    jSONArray3 = content.getJSONArray("genres");
                } catch (Exception e11) {
                    jSONArray3 = new JSONArray();
                }
                int length3 = jSONArray3.length();
                String genres = "";
                // Every element is followed by the separator. ["Drama","Crime"] builds "Drama,
                // Crime, " before the trailing ", $" is stripped.
                for (int i4 = 0; i4 < length3; i4++) {
                    try {
                        genres = genres + jSONArray3.getString(i4) + ", ";
                    } catch (Exception ignored) {
                    }
                }
                if (genres.length() > 0) {
                    // The regex is anchored at the end, so only the last separator is removed and
                    // inner ones stay.
                    o.put("genre", new Regex(", $").replace(genres, ""));
                }
                JSONArray jSONArray4;
                try {
                    jSONArray4 = content.getJSONArray("casts");
                } catch (Exception ignored) {
                    jSONArray4 = new JSONArray();
                }
                int length4 = jSONArray4.length();
                String casts = "";
                // Same pattern as genres: ["A","B"] gives "A, B" under the key "actor".
                for (int i5 = 0; i5 < length4; i5++) {
                    try {
                        casts = casts + jSONArray4.getString(i5) + ", ";
                    } catch (Exception ignored) {
                    }
                }
                if (casts.length() > 0) {
                    o.put("actor", new Regex(", $").replace(casts, ""));
                }
                JSONArray jSONArray5;
                try {
                    jSONArray5 = content.getJSONArray("directors");
                } catch (Exception ignored) {
                    jSONArray5 = new JSONArray();
                }
                int length5 = jSONArray5.length();
                String directors = "";
                // Same pattern again, stored under "director".
                for (int i6 = 0; i6 < length5; i6++) {
                    try {
                        directors = directors + jSONArray5.getString(i6) + ", ";
                    } catch (Exception ignored) {
                    }
                }
                if (directors.length() > 0) {
                    o.put("director", new Regex(", $").replace(directors, ""));
                }
                JSONArray jSONArray6;
                try {
                    jSONArray6 = content.getJSONArray("tags");
                } catch (Exception ignored) {
                    jSONArray6 = new JSONArray();
                }
                int length6 = jSONArray6.length();
                String tags = "";
                // Same pattern as above, with " • " as the separator to match the " • $" passed to
                // Regex below.
                for (int i7 = 0; i7 < length6; i7++) {
                    try {
                        tags = tags + jSONArray6.getString(i7) + " • ";
                    } catch (Exception ignored) {
                    }
                }
                if (tags.length() > 0) {
                    // For ["A","B"] the loop builds "A • B • " and this stores "A • B".
                    o.put("tags", new Regex(" • $").replace(tags, ""));
                }
            }
            // Only the z false branch reaches here; the z true branch returns result earlier.
            return o;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does work only when the item's server entry has a secLevel above 0; otherwise, and on any
     * failure, it returns an empty object.
     */
    @Override
    public JSONObject resolveStream(JSONObject info) {
        JSONObject o = new JSONObject();
        try {
            String serverId;
            try {
                serverId = !info.isNull("server_id") ? info.getString("server_id") : null;
            } catch (Exception e) {
                serverId = null;
            }
            // A missing server_id or one absent from serverInfo makes getJSONObject throw, and the
            // outer catch returns the empty object.
            JSONObject serverObj = serverInfo.getJSONObject(serverId);
            int secLevel = 0;
            try {
                // A missing or non-integer secLevel stays 0, which skips all stream resolution
                // below.
                secLevel = serverObj.getInt("secLevel");
            } catch (Exception ignored) {
            }
            String cookie;
            try {
                cookie = !serverObj.isNull("cotPc") ? serverObj.getString("cotPc") : "";
            } catch (Exception e3) {
                cookie = "";
            }
            JSONObject pfxInfo = null;
            try {
                // pfxInfo is optional and, when present, goes both into the client config and into
                // the result.
                if (!serverObj.isNull("pfxInfo")) {
                    pfxInfo = serverObj.getJSONObject("pfxInfo");
                }
            } catch (Exception exception) {
            }
            if (secLevel > 0) {
                String url = info.getString("url");
                JSONObject req1 = new JSONObject();
                req1.put("url", url);
                // Redirects are not followed, so a redirect response stays visible and its
                // Location header can be read below.
                req1.put("followRedirects", false);
                if (pfxInfo != null) {
                    req1.put("pfxInfo", pfxInfo);
                }
                if (cookie.length() > 0) {
                    // A stored value abc becomes the header value "cot_pc=abc".
                    cookie = "cot_pc=" + cookie;
                }
                OkHttpClient client = NetworkClient.Companion.getInstance().buildClient(req1, ClientConfig.DEFAULT);
                Request.Builder builder = new Request.Builder();
                // The header is set even when cookie is empty, sending an empty Cookie value.
                builder.header("Cookie", cookie);
                builder.url(url);
                Response response = client.newCall(builder.build()).execute();
                if (response.isSuccessful()) {
                    try {
                        String contentType = response.header("Content-Type");
                        // A missing Content-Type throws inside contains and is swallowed by the
                        // catch below, leaving url as the item's url.
                        if (StringsKt.contains(contentType, "text/html", false)) {
                            ResponseBody body = response.body();
                            byte[] bytes = body.bytes();
                            // Decoders are tried in order: ContentDecoder, then FallbackDecoder,
                            // then the raw bytes in the UTF-8 charset.
                            try {
                                url = ContentDecoder.decode(bytes);
                            } catch (Exception exception) {
                                try {
                                    url = FallbackDecoder.decode(bytes);
                                } catch (Exception exception2) {
                                    Charset charset = kotlin.text.Charsets.UTF_8;
                                    url = new String(bytes, charset);
                                }
                            }

                            // The HTML page carries the encrypted stream address
                            JSONObject jSONObject2 = new JSONObject();
                            jSONObject2.put("function", "xt.decrypt");
                            jSONObject2.put("str", url);
                            SboxNative sboxNative = SboxNative.getInstance();
                            String jSONObject3 = jSONObject2.toString();
                            // The native call's return value replaces url as the stream address.
                            url = sboxNative.sboxJniCall(jSONObject3);
                        }
                    } catch (Exception exception3) {
                    }
                } else if (response.isRedirect()) {
                    // A successful non-HTML response keeps the original url; a failed response
                    // that is not a redirect does too.
                    url = response.header("Location");
                }
                // The body was read only in the HTML case, and the response is closed before the
                // lookup either way.
                response.close();
                // A null url, such as a redirect without Location, makes new URL throw, and the
                // outer catch returns the empty object.
                String host = new URL(url).getHost();
                // Resolve the stream host through DNS-over-HTTPS
                try {
                    // This client is built from the item itself, unlike the first one built from
                    // req1.
                    OkHttpClient client1 = NetworkClient.Companion.getInstance().buildClient(info, ClientConfig.DEFAULT);
                    File file = new File(SboxApplication.getAppContext().getCacheDir(), "okhttpcache");
                    try {
                        // The cache is 10485760 bytes, which is 10 MiB, under okhttpcache in the
                        // app cache directory.
                        Cache diskCache = NetworkClient.cacheFor(file, 10485760L);
                        OkHttpClient.Builder newBuilder = client1.newBuilder();
                        newBuilder.cache(diskCache);
                        OkHttpClient httpClient = newBuilder.build();
                        // The DNS-over-HTTPS endpoint comes from the sbox.doh.url system property,
                        // or the default shown when it is unset.
                        HttpUrl dnsUrl = HttpUrl.get(System.getProperty("sbox.doh.url", "https://1.1.1.1/dns-query"));
                        DnsOverHttps resolver = new DnsOverHttps.Builder().client(httpClient).url(dnsUrl).build();
                        // Only the first address is used; if any step fails, host keeps the plain
                        // hostname, and the rule below maps to that name.
                        host = resolver.lookup(host).get(0).getHostAddress();
                    } catch (Exception exception6) {
                    }
                } catch (Exception exception9) {
                }
                Log.d("@jdoe", "--ipAddress = " + host);

                Uri streamUri = Uri.parse(url);
                Uri.Builder builder3 = streamUri.buildUpon();
                builder3.scheme("http3");
                builder3.encodedAuthority("media.example:8889");
                String uri = builder3.build().toString();
                String streamUrl = StringsKt.replace(uri, "/live/play", "", false);
                JSONObject jSONObject4 = new JSONObject();
                // The rule pairs the fixed hostname written into the url with the host resolved
                // above, so the player connects to that address.
                jSONObject4.put("host_resolver_rules", "MAP media.example " + host);
                o.put("url", streamUrl);
                o.put("param", jSONObject4);
                if (pfxInfo != null) {
                    o.put("pfxInfo", pfxInfo);
                }
                // Headers are returned only when a cookie was configured, carrying the prefixed
                // value.
                if (cookie.length() > 0) {
                    JSONObject jSONObject5 = new JSONObject();
                    jSONObject5.put("Cookie", cookie);
                    o.put("headers", jSONObject5);
                }
            }
        } catch (Exception exception10) {
        }
        return o;
    }

    public static final void setLanguage(String str) {
        // Static, so the new language applies to every instance's later requests.
        language = str;
    }

    public static final void setServerInfo(JSONObject jSONObject) {
        // Replaces the whole map rather than merging, and the change applies to every instance.
        serverInfo = jSONObject;
    }

    public static final JSONObject getServerInfo() {
        // Returns the shared object itself, so changes made by callers are seen by resolveStream.
        return serverInfo;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler accepts the call; the
        // cast is erased, and the original throwable propagates unchanged while the caller's throw
        // keeps the method's return path complete.
        throw (T) thrown;
    }
}
