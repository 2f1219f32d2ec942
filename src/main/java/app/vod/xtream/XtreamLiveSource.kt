/*
 * Serves live-channel lists for one account, whose connection settings are read once from a JSON
 * object. Each list comes either from cached JSON files in a per-key folder under the app's files
 * directory or from an "xt.getLiveChannels" request through ApiClient. Cached files go through
 * ContentDecoder, falling back to the raw bytes as text when decoding fails. refreshCategories
 * cancels any earlier job, deletes the category file and starts a background coroutine on the IO
 * dispatcher. Every cache reader blocks until the shared LoadState reports ready, and buildQuery,
 * createRecord and search use the cache whenever loaded is false or a refresh is running.
 */
package app.vod.xtream

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.addons.JsonListHelper
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.channels.ContentsManager
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref.ObjectRef
import handlers.JsonObjectsKt.jsonOf
import codec.ContentDecoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import api.ApiClient
import files.FileUtils2
import java.io.File
import java.util.Collections
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class XtreamLiveSource constructor(info: JSONObject?) : RecentContents() {

    var extras = HashMap<String?, String?>()

    /**
     * Shared with the background job: ready gates every cache read, and running forces cache mode
     * in buildQuery, createRecord and search.
     */
    private var state = LoadState()

    /**
     * When non-empty, createEmptyRecord adds a favourites folder whose id "*fav" later makes
     * buildQuery read the xtLive_all cache.
     */
    var favorites= ArrayList<JSONObject>()

    init {
        try {
            // Copies info through its string form. A null info becomes "null", which JSONObject
            // rejects, so the catch below resets every field.
            current = JSONObject(info.toString())
            query = current.getString("protocol") + "://" + current.getString("host") + "/"
            category = current.getString("user")
            title = current.getString("pass")
            folder = current.getString("key")
            // secLevel is optional and defaults to 0.
            var sl = 0
            try {
                sl = current.getInt("secLevel")
            } catch (e: Exception) {
            }
            count = sl

            // usePasing is optional and defaults to false; while loaded is false, every list read
            // comes from cached files.
            var loa: Boolean
            try {
                loa = current.getBoolean("usePasing")
            } catch (e: Exception) {
                loa = false
            }
            loaded = loa
            var p2pInfo : JSONObject
            try {
                p2pInfo= current.getJSONObject("p2pInfo")
            } catch (e: Exception) {
            }


            // The per-key directory is created up front so later reads and the background job have
            // a place to work.
            val savePath = SboxApplication.appContext.filesDir.absolutePath + "/" + folder

            val folder = File(savePath)
            FileUtils2.forceMkdir(folder )
        } catch (e: Exception) {
            current = JSONObject()
            query = ""
            category = ""
            title = ""
            folder = ""
            count = 0
            loaded = false
        }
    }


    /**
     * Builds the root menu as {"list":[...]}: a "Categories" folder when the category file has
     * entries, the favourites folder, then each category at top level too. Any read or parse
     * failure returns {"list":[]}.
     */
    override fun createEmptyRecord(): JSONObject? {
        var jo= JSONObject()
        var list= JsonListHelper.putNewList<JSONObject>(jo, "list")
         // Blocks the calling thread, polling every 100 ms until the refresh job marks the state
         // ready.
         while (!state.ready){
             Thread.sleep(100)
         }

        var destPath= SboxApplication.appContext.filesDir.getAbsolutePath()
        // With an empty folder, the file sits directly in filesDir.
        if(folder.length>0)
            destPath=destPath+"/"+folder

        val destFile = File(destPath + "/xtLiveCate.json")
        try {
            val fileText=destFile.readBytes()
            // Falls back to plain text so files that were never encoded still parse.
            var t = try{ ContentDecoder.decode(fileText) } catch (e:Exception){ String(fileText) }

            val fileJson = JSONArray(t)

            val categoryList= ArrayList<JSONObject>()

            if (fileJson.length()>0){
                var mg= JSONObject()
                mg.put("type","folder")
                mg.put("name","Categories")
                mg.put("list",categoryList)
                list.add(mg)
            }
            if (favorites.size > 0) {
                val mg = JSONObject()
                mg.put("type", "xtFolder")
                mg.put("viewType", "grid")
                mg.put("mType","movie")
                mg.put("xtKey", folder)
                mg.put("name", SboxApplication.appContext.getResources().getString(R.string.fav))
                mg.put("id", "*fav")
                mg.put("list", favorites)
                categoryList!!.add(mg)
                list.add(mg)
            }
            // A bad entry is skipped on its own without losing the rest.
            for (i in 0 until fileJson.length()) {
                try {
                    val obj = fileJson!!.getJSONObject(i)
                    categoryList!!.add(obj)
                    list.add(obj)
                } catch (e: Exception) {
                }
            }
        } catch (e: java.lang.Exception) {

        }

        return jo
    }

    /**
     * Nothing is recorded; always reports false.
     */
    override fun addRecent(info: JSONObject?): Boolean {
        return false
    }

    override fun buildQuery(category: JSONObject, pageInfo: JSONObject, query: String): JSONObject {
        var ret = JSONObject()
        // A missing or null id stays "*", which selects all channels.
        var cidOb = "*"
        var list = ArrayList<JSONObject>()
        ret.put("list", list)

        try {
            if (!category.isNull("id"))
                cidOb = category.getString("id")
        } catch (e: java.lang.Exception) {

        }
        // Any id containing "*", such as "*fav" or the default, waits for ready and maps to "all",
        // so the cache file read is xtLive_all.json. This wait happens in network mode too.
        if (cidOb.contains("*")){
            while (!state.ready){
                Thread.sleep(100)
            }
            cidOb = "all"
        }


        // Cache mode: a category id "12" reads xtLive_12.json, and a missing or bad file gives an
        // empty list.
        if (!loaded || state.running) {
            try {
                var destPath= SboxApplication.appContext.filesDir.getAbsolutePath()
                if(folder.length>0)
                    destPath=destPath+"/"+folder

                val destFile = File(destPath + "/xtLive_" + cidOb + ".json")
                var fileText=destFile.readBytes()
                var t = try{ ContentDecoder.decode(fileText) } catch (e:Exception){ String(fileText) }

                val fileJson = JSONArray(t)
                for (i in 0 until fileJson.length()) {
                    try {
                        val obj = fileJson!!.getJSONObject(i)
                        list!!.add(obj)
                    } catch (e: Exception) {
                    }
                }
            } catch (e: java.lang.Exception) {

            }

           // A sort failure is ignored and the list comes back in file order.
           try{ Collections.sort(list,NumOrNameComparator.NUM_ORDER)}catch (e:java.lang.Exception){}


            return ret
        }

        // Sends the base URL plus user, pass and secLevel from the reused fields.
        var p = jsonOf("function", "xt.getLiveChannels")
        p.put("bu", this.query)
        p.put("i", this.category)
        p.put("p", title)
        p.put("secLevel", count)
        val cmManager = ContentsManager.getInstance()
        p.put("ip", cmManager.ip)
        try{p.put("pfxKey", folder)} catch (e:Exception){}
        // cId is the raw id, so "*fav" is sent as is and a missing id leaves cId out.
        try{p.put("cId", category.getString("id"))} catch (e:Exception){}
        var ps="0"
        // page defaults to "0"; count is left out when pageInfo has none. Both are sent as
        // strings.
        try{ ps = pageInfo.getInt("page").toString() }catch (e:java.lang.Exception){}
        try{p.put("page", ps)} catch (e:Exception){}
        try{p.put("count", pageInfo.getInt("count").toString())} catch (e:Exception){}
        if (query.length>0){
            p.put("query", query)
        }


        var start=Date().time
        var resp = ApiClient.request(p,0)
        var end=Date().time

        // A missing pageInfo or list in the response counts as empty, and pageInfo is returned
        // only when it has keys.
        var pjo:JSONObject
        try {
            pjo= resp.getJSONObject("pageInfo")!!
        } catch (e: Exception) {
            pjo=JSONObject()
        }

        var fileJson : JSONArray

        try{
            fileJson =resp.getJSONArray("list")!!
        } catch (e:java.lang.Exception){
            fileJson= JSONArray()
        }

        if (pjo.length()>0){
            ret.put("pageInfo",pjo)
        }


        for (i in 0 until fileJson.length()){
            try {
                var item=fileJson.getJSONObject(i)
                // category_id, stream_id, stream_type and name are required; a missing one skips
                // the item through the outer catch, and an empty name skips it too.
                var listCid=item.getString("category_id")

                var title_o=item.get("stream_id").toString()
                var typeStr=item.getString("stream_type")
                var name=item.getString("name")
                if (name.isEmpty())
                    continue

                var iconOb = ""
                var channelOb = ""
                var enc_redir = false
                var sourceUrl=""
                var epgName= ""

                try{ if(!item.isNull("stream_icon") ) iconOb = item.getString("stream_icon")} catch (e:Exception){}
                try{if(!item.isNull("direct_source") )
                    sourceUrl = item.getString("direct_source")} catch (e:Exception){}
                try{enc_redir = item.getInt("enc_redir")==1} catch (e:Exception){}
                // A direct_source URL wins and turns redirect off. Otherwise, stream_type
                // "created_live", user "u", pass "p" and stream_id 42 give query +
                // "live/u/p/42.ts".
                if (sourceUrl.length>0)
                    enc_redir=false
                else{
                    channelOb=typeStr.replace("created_live","live")+"/"+this.category+"/"+title+"/"+title_o+".ts"
                    sourceUrl=this.query+channelOb

                }

                try{if(!item.isNull("epgId") ) epgName = item.getString("epgId")} catch (e:Exception){}



                var jo= JSONObject()
                jo.put("id", title_o)

                // added becomes the sort number; a non-numeric value throws in toLong and drops
                // the item.
                var added = "0";
                try{if(!item.isNull("added") ) added = item.getString("added")} catch (e:Exception){}
                jo.put("num",added.toLong())


                jo.put("type", "xtLive")
                jo.put("xtKey", folder)
                jo.put("streamType", typeStr)
                jo.put("name", name)
                jo.put("icon", iconOb)
                if (epgName.length>0)
                    jo.put("epgId", epgName)
                var dvr = 0
                // tv_archive defaults to 0 when absent.
                try{ dvr = item.getInt("tv_archive")} catch (e:Exception){}
                jo.put("hasDvr", dvr)
                jo.put("categoryId", listCid)
                jo.put("url", sourceUrl)
                jo.put("useRedirect", enc_redir)
                try {
                    list.add(jo)
                } catch (e: Exception) { }

            } catch (e: Exception) {
                continue
            }
        }

        try{ Collections.sort(list,NumOrNameComparator.NUM_ORDER)}catch (e:java.lang.Exception){}

        return ret
    }


    /**
     * Cache mode returns every cached channel. Otherwise it fetches page 0 with 100 items for an
     * empty category, so no cId is sent, and cidOb stays "*" and waits for ready first.
     */
    override fun createRecord(info: JSONObject?): JSONObject? {
        var ret = JSONObject()
        var list = JsonListHelper.putNewList<JSONObject>(ret, "list")

        if (!loaded || state.running) {
            try {
                list.addAll(readCachedList("xtLive_all"))
            } catch (e: java.lang.Exception) {

            }
        } else {
            val p = JSONObject()
            p.put("id", "0")
            val pageObj = JSONObject()
            pageObj.put("page", 0)

            pageObj.put("count", 100)
            ret = buildQuery(JSONObject(), pageObj, "")
        }
        return ret
    }

    /**
     * Reads <folder>/<fileName>.json after waiting for ready. A missing or unparsable file gives
     * an empty list, and bad entries are skipped.
     */
    fun readCachedList(fileName: String?): ArrayList<JSONObject> {

        var list = ArrayList<JSONObject>()
        while (!state.ready) {
            Thread.sleep(100)
        }
        try {
            var destPath = SboxApplication.appContext.filesDir.absolutePath
            if (folder.isNotEmpty())
                destPath = "$destPath/$folder"

            val destFile = File("$destPath/$fileName.json")
            val fileText = destFile.readBytes()
            val t = try {
                ContentDecoder.decode(fileText)
            } catch (e: Exception) {
                String(fileText)
            }
            val fileJson = JSONArray(t)
            for (i in 0 until fileJson.length()) {
                try {
                    val obj = fileJson!!.getJSONObject(i)
                    list!!.add(obj)
                } catch (e: Exception) {
                }
            }
        } catch (e: java.lang.Exception) {

        }
        try {
            Collections.sort(list, NumAscComparator.LONG_ASC)
        } catch (e: java.lang.Exception) {
        }
        return list
    }

    /**
     * Network mode asks the server for the first 50 matches. Cache mode keeps cached channels
     * whose name contains the query, ignoring case, so an empty query matches every entry.
     */
    fun search(query: String):ArrayList<JSONObject> {
        var ret = ArrayList<JSONObject>()

        if (loaded && !state.running) {
            val cItem = JSONObject()
            cItem.put("id","0")
            val pageItem = JSONObject()
            pageItem.put("page", 0)
            pageItem.put("count",50)
            var retObject = buildQuery(JSONObject(), pageItem, query)
            try {
                // If the list is not an ArrayList, the cast throws and the result stays empty.
                ret.addAll(retObject.get("list") as ArrayList<JSONObject>)
            } catch (e: java.lang.Exception) {

            }
        } else {
            var list = readCachedList("xtLive_all")
            val count = list.size
            for (i in 0 until  count){
                var titlePj = list[i]
                var title = ""
                try{
                    if (!titlePj. isNull("name"))
                        title = titlePj.getString("name")
                }catch (e:java.lang.Exception){}
                if (title.indexOf(query,0,true)!=-1)
                    ret.add(list[i])
            }
        }


        return ret
    }

 /**
  * Extends ViewModel for its viewModelScope, which runs the refresh job. ready is volatile because
  * pollers on other threads read it.
  */
 inner class LoadState : ViewModel() {
        var running = false
        @Volatile var ready = false
        var job: Job? = null
    }


    /**
     * Always cancels any earlier job, but starts a new one only when the state is not yet ready.
     */
    fun refreshCategories(){
        val state = state
        val prevJob = state.job
        if (prevJob != null) {
            prevJob.cancel(null)
        }

        if (!state.ready) {
            state.running = false
            val context = SboxApplication.appContext
            var destPath = context.filesDir.absolutePath
            if (folder.isNotEmpty()) destPath = "$destPath/$folder"


            // Holder object that hands the category file to the coroutine block.
            val contentJsonPath =  ObjectRef<File>()

            contentJsonPath.element=File("$destPath/xtLiveCate.json")
            // Deleting first means createEmptyRecord finds no category file until a new one
            // exists.
            try { contentJsonPath.element.delete() }catch (e:java.lang.Exception){}


            state.job = state.viewModelScope.launch(
                Dispatchers.IO,
                block = UpdateStartCoroutine(this,contentJsonPath,state,context)
            )
        }
    }
}
