/*
 * Turns a directory fetched from ContentsManager into event rows, then into league sections.
 * fetchSections stamps each entry of the directory's list with a formatted label, a type, a start
 * time in milliseconds, an icon and the session key. It drops entries that throw and sorts the
 * rest with JsonComparator.BY_START_TIME. loadListing calls it and buckets the sorted rows into
 * one section per league, so each section keeps the sorted order.
 */
package app.addons

import app.sbox.leanback.trezorx.R
import app.channels.ContentsManager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import text.LabelFormatter

/**
 * EventsAddon — displays events from a JSON list.
 *
 * Each event maps to a row with a label, icon, and a startUtcMs field for sorting.
 * The listing groups the events by league.
 */
class EventsAddon : BaseAddon() {

    override fun fetchSections(url: String): JSONObject {
        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")
        val data = ContentsManager.getInstance().getDirectory(url)
        val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val formatter = SimpleDateFormat("yyyyMMddHHmmss")
        formatter.calendar = utcCalendar
        try {
            val items = data.getJSONArray("list")
            for (i in 0 until items.length()) {
                try {
                    val item = items.getJSONObject(i)
                    item.put("label", LabelFormatter.format(item.getString("label")))
                    item.put("type", "event")
                    // A missing, null or unreadable startTS becomes null, and the !! then throws,
                    // so the per-item catch drops only that entry.
                    val startTS = try { if (!item.isNull("startTS")) item.getString("startTS") else null } catch (e: Exception) { null }!!
                    // startTS holds seconds, so "1700000000" becomes 1700000000000 ms. A
                    // non-numeric value throws and drops the entry as well.
                    val dt = startTS.toLong() * 1000
                    item.put("startUtcMs", dt)
                    item.put("iconResId", R.drawable.soccer_bg)
                    item.put("type", "event")
                    item.put("pluninId", this.m_session_key)
                    list.add(item)
                } catch (ignored: Exception) {
                }
            }
            Collections.sort(list, JsonComparator.BY_START_TIME)
        } catch (ignored: Exception) {
        }
        return result
    }
    override fun loadListing(url: String): JSONObject {
        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")
        ContentsManager.getInstance().getDirectory(url)
        var events = ArrayList<JSONObject>()
        try {
            events = fetchSections(url).get("list") as ArrayList<JSONObject>
            val ltLookup = JSONObject()
            for (item in events) {
                // The lookup key ignores case and spaces. "Premier League" and "premier league"
                // both become premierleague and share one section, whose name is the spelling of
                // the first event seen.
                val eventLeague = item.getString("event_league").lowercase(Locale.getDefault()).replace(" ", "")
                var leagueList = ArrayList<JSONObject>()
                if (!ltLookup.has(eventLeague)) {
                    val leagueSection = JSONObject()
                    leagueSection.put("name", item.getString("event_league"))
                    leagueSection.put("groupId", eventLeague)
                    leagueSection.put("list", leagueList)
                    list.add(leagueSection)
                    ltLookup.put(eventLeague, leagueSection)
                } else {
                    // For a league already seen, its section's list is reused, so the event is
                    // appended in place and sections stay in order of first appearance.
                    leagueList = (ltLookup.getJSONObject(eventLeague).get("list") as ArrayList<JSONObject>)
                }
                leagueList.add(item)
            }
        } catch (ignored: Exception) {
        }
        return result
    }
}
