/*
 * Loads live-TV categories, channels and programme guides from an Xtream-style server and reshapes
 * the replies into the JSONObject lists the portal layer works with. Each request is a JSONObject
 * sent through ApiClient.request, built from the serverInfo credentials (urlbase, userName,
 * passwd) plus secLevel, the ContentsManager IP and, when present, the server key. Category and
 * channel replies are cached per server under the app files directory in Server/<fileName>, and
 * useCache decides whether that copy is read first. A reply carrying netErrCode is handed to
 * ChannelCatalog.setExtras and yields an empty list. Guide titles and descriptions arrive
 * Base64-encoded and are decoded, and archived programmes get a timeshift URL.
 */
package app.portal;

import android.os.Build;

import api.ApiClient;

import app.sbox.leanback.trezorx.SboxApplication;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;

import files.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import storage.JsonUtils;

/** Portal provider for Xtream-style servers. */
public final class XtreamProvider
        extends PortalProvider
{
    @Override
    public String getFlavor() {
        // The provider kind is reported as this fixed string and does not depend on any server
        // data.
        return "Xtream";
    }

    /**
     * Builds one {id, title} object per live category from category_id and category_name. It
     * returns an empty list when serverInfo lacks any of urlbase, userName or passwd, when the
     * reply is an error, or when the reply has no "list" array.
     */
    @Override
    public ArrayList<JSONObject> getTvGenres(JSONObject serverInfo, boolean useCache) throws JSONException {
        JSONObject json;
        Intrinsics.checkNotNullParameter(serverInfo, "serverInfo");
        ArrayList<JSONObject> list = new ArrayList<>();
        if (serverInfo.has("urlbase") && serverInfo.has("userName") && serverInfo.has("passwd")) {
            // The cache lives at <filesDir>/Server/<fileName>/tvGenre.dat. getString throws
            // JSONException when fileName is absent, and that escapes through the declared throws
            // clause.
            File file = new File(
                    SboxApplication.getAppContext().getFilesDir().getAbsolutePath() + "/Server/" +
                    serverInfo.getString("fileName") + "/tvGenre.dat");
            String key = "";
            String str = "";
            // With useCache false, or when reading the file fails, str stays empty and the server
            // is queried instead.
            if (useCache && file.exists()) {
                try {
                    String readFileToString = FileUtils2.readFileToString(file);
                    Intrinsics.checkNotNullExpressionValue(readFileToString, "readFileToString(file)");
                    str = readFileToString;
                } catch (Exception e) {
                }
            }
            Intrinsics.checkNotNullParameter(serverInfo, "src");
            Intrinsics.checkNotNullParameter("key", "key");
            try {
                if (!serverInfo.isNull("key")) {
                    key = serverInfo.getString("key");
                }
            } catch (Exception e2) {
            }
            Intrinsics.checkNotNull(key);
            JSONObject jSONObject = new JSONObject();
            // No cached copy: request the categories and cache the response
            if (str.length() == 0) {
                jSONObject.put("function", "xt.getLiveCategories");
                jSONObject.put("bu", serverInfo.getString("urlbase"));
                jSONObject.put("i", serverInfo.getString("userName"));
                jSONObject.put("p", serverInfo.getString("passwd"));
                Intrinsics.checkNotNullParameter(serverInfo, "src");
                Intrinsics.checkNotNullParameter("secLevel", "key");
                // secLevel defaults to 0 when the key is absent or not readable as an int.
                int secLevel = 0;
                try {
                    secLevel = serverInfo.getInt("secLevel");
                } catch (Exception e) {
                }
                jSONObject.put("secLevel", secLevel);
                ContentsManager companion = ContentsManager.getInstance();
                jSONObject.put("ip", companion.getIp());
                // pfxKey is left out of the request when serverInfo has no "key", because
                // getString throws and the catch swallows it.
                try {
                    jSONObject.put("pfxKey", serverInfo.getString("key"));
                } catch (Exception e3) {
                }
                json = ApiClient.request(jSONObject, 0);
                try {
                    if (!json.has("netErrCode")) {
                        // A failed write is ignored and the fresh reply is still parsed below, so
                        // only the next cached call is affected.
                        FileUtils2.writeStringToFile(file, json.toString());
                    }
                } catch (Exception e4) {
                }
            } else {
                try {
                    // A cache file that is not valid JSON becomes an empty object. It has no
                    // "list", so the try below returns an empty list, and the file stays in place
                    // until a call with useCache false rewrites it.
                    json = new JSONObject(str);
                } catch (Exception e5) {
                    json = new JSONObject();
                }
            }
            JSONArray jsonArray;
            int length;
            try {
                // A reply carrying netErrCode is not written to the cache file above, so a later
                // cached call fetches again.
                if (json.has("netErrCode")) {
                    ChannelCatalog.Companion.getInstance().setExtras(json);
                    return list;
                }
                jsonArray = json.getJSONArray("list");
                length = jsonArray.length();
            } catch (Exception e6) {
                return list;
            }
            // Entries missing category_id or category_name are skipped one by one. For example,
            // [{"category_id":"5","category_name":"News"},{"category_id":"6"}] yields the single
            // entry {id:"5", title:"News"}.
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jSONObject3 = jsonArray.getJSONObject(i);
                    JSONObject jSONObject4 = new JSONObject();
                    jSONObject4.put("id", jSONObject3.getString("category_id"));
                    jSONObject4.put("title", jSONObject3.getString("category_name"));
                    list.add(jSONObject4);
                } catch (Exception e7) {
                }
            }
        }
        return list;
    }

    /**
     * Turns the live-stream list into channel objects of type itv carrying name, id, xtKey, url,
     * useRedirect and hasEpg, plus icon, epgId, hasArchive, isAdult and groupId when they apply.
     * It follows the same guard, cache and error path as getTvGenres, using tvChannels.dat.
     */
    @Override
    public ArrayList<JSONObject> getTvChannels(JSONObject serverInfo, boolean useCache) throws JSONException {
        JSONObject json;
        Intrinsics.checkNotNullParameter(serverInfo, "serverInfo");
        ArrayList<JSONObject> chList = new ArrayList<>();
        if (serverInfo.has("urlbase") && serverInfo.has("userName") && serverInfo.has("passwd")) {
            // getString throws JSONException when fileName is missing, and that propagates to the
            // caller.
            File file = new File(
                    SboxApplication.getAppContext().getFilesDir().getAbsolutePath() + "/Server/" +
                    serverInfo.getString("fileName") + "/tvChannels.dat");
            String str = "";
            if (useCache && file.exists()) {
                try {
                    str = FileUtils2.readFileToString(file);
                    Intrinsics.checkNotNullExpressionValue(str, "readFileToString(file)");
                } catch (Exception e) {
                    str = "";
                }
            }
            JSONObject jSONObject = new JSONObject();
            Intrinsics.checkNotNullParameter(serverInfo, "src");
            Intrinsics.checkNotNullParameter("key", "key");
            // The server key, or an empty string when it is null or absent, is stored as xtKey on
            // every channel built below.
            String str2 = "";
            try {
                if (!serverInfo.isNull("key")) {
                    str2 = serverInfo.getString("key");
                }
            } catch (Exception e2) {
            }
            Intrinsics.checkNotNull(str2);
            // No cached copy: request the channel list and cache the response
            if (str.length() == 0) {
                jSONObject.put("function", "xt.getLiveChannels");
                jSONObject.put("bu", serverInfo.getString("urlbase"));
                jSONObject.put("i", serverInfo.getString("userName"));
                jSONObject.put("p", serverInfo.getString("passwd"));
                Intrinsics.checkNotNullParameter(serverInfo, "src");
                Intrinsics.checkNotNullParameter("secLevel", "key");
                int secLevel = 0;
                try {
                    secLevel = serverInfo.getInt("secLevel");
                } catch (Exception e3) {
                }
                jSONObject.put("secLevel", secLevel);
                ContentsManager companion = ContentsManager.getInstance();
                jSONObject.put("ip", companion.getIp());
                try {
                    jSONObject.put("pfxKey", serverInfo.getString("key"));
                } catch (Exception e4) {
                }
                json = ApiClient.request(jSONObject, 0);
                try {
                    if (!json.has("netErrCode")) {
                        FileUtils2.writeStringToFile(file, json.toString());
                    }
                } catch (Exception e5) {
                }
            } else {
                try {
                    json = new JSONObject(str);
                } catch (Exception e6) {
                    json = new JSONObject();
                }
            }
            JSONArray jsonArray;
            int length;
            try {
                // An error reply is not written to the cache file above, so later cached calls
                // fetch again.
                if (json.has("netErrCode")) {
                    ChannelCatalog.Companion.getInstance().setExtras(json);
                    return chList;
                }
                jsonArray = json.getJSONArray("list");
                length = jsonArray.length();
            } catch (Exception e7) {
                return chList;
            }
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject chObj = jsonArray.getJSONObject(i);
                    // stream_id and category_id are read with get().toString(), so numeric ids
                    // become strings. If either one is missing, that entry is skipped through the
                    // outer catch.
                    String id = chObj.get("stream_id").toString();
                    String title = chObj.getString("name");
                    String groupId = chObj.get("category_id").toString();
                    JSONArray jsonArray2 = null;
                    // category_ids is optional. When it is absent, not an array or empty, the
                    // single category_id becomes the only group.
                    try {
                        jsonArray2 = chObj.getJSONArray("category_ids");
                    } catch (Exception e8) {
                    }
                    if (jsonArray2 == null) {
                        jsonArray2 = new JSONArray();
                    }
                    if (jsonArray2.length() == 0) {
                        jsonArray2.put(groupId);
                    }
                    // An entry with an empty id or an empty name produces no channel at all.
                    if (!(id.length() == 0)) {
                        Intrinsics.checkNotNullExpressionValue(title, "name");
                        if (!(title.length() == 0)) {
                            JSONObject jSONObject2 = new JSONObject();
                            jSONObject2.put("type", "itv");
                            jSONObject2.put("name", title);
                            jSONObject2.put("id", id);
                            jSONObject2.put("xtKey", str2);
                            // An icon is added only when stream_icon is non-empty.
                            String readString = JsonUtils.reader.getString(chObj, "stream_icon", "");
                            Intrinsics.checkNotNull(readString);
                            if (!(readString.length() == 0)) {
                                jSONObject2.put("icon", readString);
                            }
                            String readString2 = JsonUtils.reader.getString(chObj, "direct_source", "");
                            Intrinsics.checkNotNull(readString2);
                            // The redirect flag is set only when enc_redir equals exactly 1.
                            boolean has_enc = JsonUtils.reader.getInt(chObj, "enc_redir", 0) == 1;
                            // Without a direct source the stream URL is built from the server credentials
                            if (readString2.length() == 0) {
                                // For example, with stream id 42 the URL becomes
                                // <urlbase>/live/<userName>/<passwd>/42.ts.
                                readString2 = serverInfo.getString("urlbase") + "/live/" + ((Object) serverInfo.getString("userName")) + "/" + ((Object) serverInfo.getString("passwd")) + "/" + id + ".ts";
                            } else {
                                // A channel with a direct_source always gets useRedirect false,
                                // whatever enc_redir says.
                                has_enc = false;
                            }
                            jSONObject2.put("url", readString2);
                            jSONObject2.put("useRedirect", has_enc);
                            String readString3 = JsonUtils.reader.getString(chObj, "epg_channel_id", "");
                            Intrinsics.checkNotNull(readString3);
                            boolean hasEpg = false;
                            // epgId is taken from epg_channel_id when serverInfo has epgType 1,
                            // and from the stream id otherwise. When epg_channel_id is empty, no
                            // epgId is written and hasEpg is false.
                            if (!(readString3.length() == 0)) {
                                if (JsonUtils.reader.getInt(serverInfo, "epgType", 0) == 1) {
                                    jSONObject2.put("epgId", readString3);
                                } else {
                                    jSONObject2.put("epgId", id);
                                }
                                jSONObject2.put("hasEpg", true);
                                hasEpg = true;
                            }
                            if (!hasEpg) {
                                jSONObject2.put("hasEpg", false);
                            }
                            // hasArchive and isAdult are written only when true, so consumers must
                            // treat a missing key as false.
                            if (JsonUtils.reader.getInt(chObj, "tv_archive", 0) != 0) {
                                jSONObject2.put("hasArchive", true);
                            }
                            if (JsonUtils.reader.getInt(chObj, "is_adult", 0) != 0) {
                                jSONObject2.put("isAdult", true);
                            }
                            // One copy of the channel per category it belongs to
                            int length2 = jsonArray2.length() - 1;
                            if (length2 >= 0) {
                                int i2 = 0;
                                while (true) {
                                    int i3 = i2 + 1;
                                    String gid = jsonArray2.get(i2).toString();
                                    // Each group gets its own copy, made through a toString round
                                    // trip, so setting groupId does not overwrite earlier list
                                    // entries. For example, category_ids ["3","7"] adds two
                                    // channels with groupId "3" and "7".
                                    JSONObject jSONObject3 = new JSONObject(jSONObject2.toString());
                                    jSONObject3.put("groupId", gid);
                                    chList.add(jSONObject3);
                                    if (i3 > length2) {
                                        break;
                                    }
                                    i2 = i3;
                                }
                            }
                        }
                    }
                } catch (Exception e9) {
                }
            }
        }
        return chList;
    }

    /**
     * Requests the guide for the channel's id and returns an object whose "list" holds programmes
     * with id, channelId, title, start and end in milliseconds, optional desc, xtKey and
     * useRedirect. It returns an empty object when credentials are missing, when ch has no id, or
     * when the reply has no epg_listings array.
     */
    @Override
    public JSONObject getEpgs(JSONObject serverInfo, JSONObject ch, String epgDate, int cntPerPage) {
        try {
            Intrinsics.checkNotNullParameter(serverInfo, "serverInfo");
            Intrinsics.checkNotNullParameter(ch, "ch");
            JSONObject epgs = new JSONObject();
            if (serverInfo.has("urlbase") && serverInfo.has("userName") && serverInfo.has("passwd")) {
                String str = "";
                try {
                    if (!serverInfo.isNull("key")) {
                        str = serverInfo.getString("key");
                    }
                } catch (Exception e) {
                }
                Intrinsics.checkNotNull(str);
                JSONObject jSONObject = new JSONObject();
                String channelId;
                try {
                    // A channel without "id" ends the call before any request is sent.
                    String str2 = ch.getString("id");
                    Intrinsics.checkNotNullExpressionValue(str2, "ch.getString(\"id\")");
                    channelId = str2;
                    jSONObject.put("function", "xt.getEpgs");
                    jSONObject.put("bu", serverInfo.getString("urlbase"));
                    jSONObject.put("i", serverInfo.getString("userName"));
                    jSONObject.put("p", serverInfo.getString("passwd"));
                    int secLevel = 0;
                    try {
                        secLevel = serverInfo.getInt("secLevel");
                    } catch (Exception e2) {
                    }
                    jSONObject.put("secLevel", secLevel);
                    ContentsManager companion = ContentsManager.getInstance();
                    jSONObject.put("ip", companion.getIp());
                    jSONObject.put("id", channelId);
                } catch (Exception e3) {
                    return epgs;
                }
                try {
                    jSONObject.put("pfxKey", serverInfo.getString("key"));
                } catch (Exception e4) {
                }
                String baseUrl = serverInfo.getString("urlbase");
                String userName = serverInfo.getString("userName");
                String password = serverInfo.getString("passwd");
                // optJSONArray gives null when epg_listings is missing or not an array. In that
                // case the checkNotNull below throws, the catch further down absorbs it, and epgs
                // comes back without a list.
                JSONArray jSONArray = ApiClient.request(jSONObject, 0).optJSONArray("epg_listings");
                ArrayList progList = new ArrayList();
                try {
                    Intrinsics.checkNotNull(jSONArray);
                    // length is the last index, so an empty listing gives -1 and leaves epgs
                    // without its keys.
                    int length = jSONArray.length() - 1;
                    if (length >= 0) {
                        int i = 0;
                        while (true) {
                            int i2 = i + 1;
                            // A programme whose fields cannot be read or decoded is skipped
                            try {
                                JSONObject jsonObject = jSONArray.getJSONObject(i);
                                String id = jsonObject.get("id").toString();
                                JSONObject progObj = new JSONObject();
                                String enTitle = jsonObject.getString("title");
                                byte[] clear;
                                // java.util.Base64 is used on API 26 and newer, and
                                // android.util.Base64 below that. Input that is not valid Base64
                                // throws, which skips only this programme.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    clear = Base64.getDecoder().decode(enTitle);
                                } else {
                                    clear = android.util.Base64.decode(enTitle, 2);
                                }
                                Intrinsics.checkNotNull(clear);
                                String title = new String(clear, Charsets.UTF_8);
                                progObj.put("id", id);
                                progObj.put("channelId", channelId);
                                progObj.put("title", title);
                                // The server timestamps are in seconds and are scaled to
                                // milliseconds, so 60 becomes 60000.
                                progObj.put("startUtcMs", Long.parseLong(jsonObject.get("start_timestamp").toString()) * 1000);
                                progObj.put("endUtcMs", Long.parseLong(jsonObject.get("stop_timestamp").toString()) * 1000);
                                // A missing or null description decodes as an empty string, and
                                // then no desc key is written.
                                String enDesc = "";
                                try {
                                    if (!jsonObject.isNull("description")) {
                                        enDesc = jsonObject.getString("description");
                                    }
                                } catch (Exception e6) {
                                }
                                Intrinsics.checkNotNull(enDesc);
                                byte[] clear2;
                                if (Build.VERSION.SDK_INT >= 26) {
                                    clear2 = Base64.getDecoder().decode(enDesc);
                                } else {
                                    clear2 = android.util.Base64.decode(enDesc, 2);
                                }
                                Intrinsics.checkNotNull(clear2);
                                String desc = new String(clear2, Charsets.UTF_8);
                                if (!(desc.length() == 0)) {
                                    progObj.put("desc", desc);
                                }
                                boolean hasArchive = false;
                                try {
                                    hasArchive = jsonObject.getInt("has_archive") != 0;
                                } catch (Exception e7) {
                                }
                                if (hasArchive) {
                                    progObj.put("type", "tv_archive");
                                    jsonObject.get("start_timestamp").toString();
                                    String from = jsonObject.get("start").toString();
                                    // "date time" becomes "date:HH-MM" for the timeshift path
                                    try {
                                        // The start value is split at the space and then at
                                        // colons, so "D 20:30:00" becomes "D:20-30".
                                        List from_time = StringsKt.split(from, new String[]{" "}, false, 0);
                                        from = Intrinsics.stringPlus((String) from_time.get(0), ":");
                                        List to_time = StringsKt.split((CharSequence) from_time.get(1), new String[]{":"}, false, 0);
                                        from = from + (String) to_time.get(0) + "-" + (String) to_time.get(1);
                                    } catch (Exception e8) {
                                    }
                                    // The duration is in whole minutes, computed by integer
                                    // division. A gap of 3600 seconds gives 60.
                                    long dur = (jsonObject.getLong("stop_timestamp") - jsonObject.getLong("start_timestamp")) / 60;
                                    StringBuilder sb = new StringBuilder();
                                    // The archive URL takes the form
                                    // <urlbase>/timeshift/<userName>/<passwd>/<minutes>/<start>/<channelId>.ts.
                                    sb.append(baseUrl).append("/timeshift/").append((Object) userName).append('/');
                                    sb.append((Object) password).append('/').append(dur).append('/');
                                    sb.append(from).append('/').append(channelId).append(".ts");
                                    progObj.put("url", sb.toString());
                                    progObj.put("cmd", "auto /media/" + id + ".mpg");
                                }
                                progObj.put("xtKey", str);
                                boolean useRedirect = false;
                                try {
                                    // useRedirect is copied from the channel object and defaults
                                    // to false when it is absent or not a boolean.
                                    useRedirect = ch.getBoolean("useRedirect");
                                } catch (Exception e11) {
                                }
                                progObj.put("useRedirect", useRedirect);
                                progList.add(progObj);
                            } catch (Exception e13) {
                            }
                            // These keys are written again after every programme, skipped ones
                            // included, so they are set once the listing has at least one element.
                            epgs.put("total_items", 1);
                            epgs.put("total_pages", 1);
                            epgs.put("list", progList);
                            if (i2 > length) {
                                break;
                            }
                            i = i2;
                        }
                    }
                } catch (Exception e14) {
                }
            }
            return epgs;
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves the method unchanged through rethrow, even
            // though getEpgs declares no exceptions.
            throw rethrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // it is. The RuntimeException return type only lets callers write "throw rethrow(t)" so
        // that the compiler sees the path end.
        throw (T) thrown;
    }
}
