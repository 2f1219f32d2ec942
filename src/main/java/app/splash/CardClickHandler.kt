/*
 * Routes clicks on leanback cards to an action, a detail screen or playback, for one of two row
 * fragments chosen by the constructor. In main mode it saves the grid's scroll state on the detail
 * fragment. It then dispatches action cards by id, reopens detail rows for movies, or plays the
 * clicked row. In sub mode it saves the same state on the parent browser and routes by type: live,
 * webcast, event, addon and plain items, or folders pushed into history. Before every playback it
 * resets the shared PlaylistController singleton and fills it.
 */
package app.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.addons.BaseAddon
import app.sbox.leanback.trezorx.manager.AlarmManager
import app.sbox.leanback.trezorx.ui.ContentsDetailFragment
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment
import app.channels.ContentsManager
import app.channels.PlaylistController
import com.synedor.leanback.cards.CardListRow
import com.synedor.leanback.cards.presenters.SboxEventBCardPresenter
import com.synedor.leanback.cards.presenters.SboxEventBSubCardPresenter
import com.synedor.leanback.cards.presenters.SboxIconCardPresenter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class CardClickHandler : OnItemViewClickedListener {

	/**
	 * Sets mode 0 so clicks go to onItemClicked_Main; sub stays null.
	 */
	constructor(main: ContentsDetailFragment.ContentRowsFragment) : super() {
		mode = 0
		this.main = null
		this.sub = null
		main.let {
			this.main = it
		}
	}

	/**
	 * Sets mode 1 so clicks go to onItemClicked_Sub; main stays null.
	 */
	constructor(sub: SubRowBrowseFragment.ContentRowsFragment) : super() {
		mode = 1
		main = null
		this.sub = null
		sub.let {
			this.sub = it
		}
	}

	/**
	 * 0 selects the main handler and any other value selects the sub handler, which dereferences
	 * sub with !!.
	 */
	var mode = 0
	var main: ContentsDetailFragment.ContentRowsFragment? = null
	var sub: SubRowBrowseFragment.ContentRowsFragment? = null


	override fun onItemClicked(
		itemViewHolder: Presenter.ViewHolder?,
		item: Any?,
		rowViewHolder: RowPresenter.ViewHolder?,
		row: Row?
	) {
		when(mode) {
			0 -> onItemClicked_Main(itemViewHolder, item, rowViewHolder, row)
			else -> {
				onItemClicked_Sub(itemViewHolder, item, rowViewHolder, row)
			}
		}
	}


	private fun onItemClicked_Main(
		itemViewHolder: Presenter.ViewHolder?,
		item: Any?,
		rowViewHolder: RowPresenter.ViewHolder?,
		row: Row?
	) {
		// Needs the main-fragment constructor; otherwise main is null and this throws.
		val c = main!!
		val json = item as JSONObject
		var LMPSavedPosition: Parcelable? = null
		// If the layout manager is missing or saving fails, the exception is swallowed and hItem
		// below stays an empty object.
		try {
			LMPSavedPosition = c.verticalGridView.layoutManager!!.onSaveInstanceState()
		} catch (e: java.lang.Exception) {
		}
		val hItem = JSONObject()
		if (LMPSavedPosition != null) {
			hItem.put("layMgr", c.verticalGridView.layoutManager)
			hItem.put("parcelable", LMPSavedPosition)
			hItem.put("view", c.activity!!.currentFocus)
		}
		// Assigned on every click, so an empty hItem replaces any earlier saved state.
		c.detailFragment.savedState = hItem
		var type = ""
		// A missing, null or unreadable "type" becomes "", which takes the non-action branch.
		type = try {
			if (!json.isNull("type")) json.getString("type") else ""
		} catch (e: java.lang.Exception) {
			""
		}
		val intent: Intent
		if (type.startsWith("action")) {
			// A missing or non-numeric id stays 0 and reaches the else branch, which does nothing.
			var acId: Long = 0
			try {
				acId = json.getLong("id")
			} catch (e: java.lang.Exception) {
			}
			when(acId) {
				// close the detail panel and return focus to the previous view
				4L -> {
					val fm = SboxApplication.mainActivity!!.supportFragmentManager
					val tr = fm.beginTransaction()
					tr.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
					tr.remove(c.detailFragment)
					tr.commit()
					c.contentView?.requestFocus()
					return
				}
				// add to favorites, then turn the card into a "remove" action
				2L -> {
					ContentsManager.getInstance().addFavorite(c.contents)
					// Swapping id between 2 and 3 makes the next click on the same card do the
					// opposite. The card view is rebound in place without touching its adapter.
					json.put("id", 3L)
					json.put("name", c.getString(R.string.rm_fav))
					json.put("resId", R.drawable.ic_baseline_favorite_border_w)
					val context: Context = SboxApplication.appContext
					SboxIconCardPresenter.bindIconCard(context, json, itemViewHolder!!.view as BaseCardView)
					return
				}
				// remove from favorites, then turn the card into an "add" action
				3L -> {
					ContentsManager.getInstance().removeFavorite(c.contents)
					json.put("id", 2L)
					json.put("name", c.getString(R.string.add_fav))
					json.put("resId", R.drawable.ic_baseline_favorite_w)
					val context: Context = SboxApplication.appContext
					SboxIconCardPresenter.bindIconCard(context, json, itemViewHolder!!.view as BaseCardView)
					return
				}
				// play the contents
				1L -> {
					c.detailFragment.detailView.releasePlayer()
					// A card without its own "contents" object plays the fragment's contents
					// instead.
					val mediaInfo: JSONObject = try {
						json.getJSONObject("contents")
					} catch (e: java.lang.Exception) {
						c.contents
					}
					val pc = PlaylistController.getInstance()
					// Resetting before addItem makes the playlist hold only this one entry, and
					// clearing indexListener stops the old listener from getting index changes.
					pc.reset()
					pc.indexListener = null
					pc.addItem(mediaInfo)
					val context: Context = SboxApplication.appContext
					intent = Intent(context, PlayerActivity::class.java)
				}
				else -> {
					return
				}
			}
		} else {
			val listRow = row as CardListRow
			val adapt: ArrayObjectAdapter = listRow.adapter as ArrayObjectAdapter
			// If the item is not in the adapter, indexOf returns -1 and that becomes the playlist
			// index.
			val index = adapt.indexOf(item)
			try {
				if (!json.isNull("type")) type = json.getString("type")
			} catch (e: java.lang.Exception) {
			}
			// Compares without case, so "XTMOVIE" matches too. The detail fragment shows the
			// clicked movie and swaps in a new rows fragment without starting the player.
			if (type.equals("xtMovie", true)) {
				val detail = c.detailFragment
				detail.currentContents = json
				detail.detailView.setContents(detail.currentContents)
				detail.contentRowsFragment = ContentsDetailFragment.ContentRowsFragment(detail, detail.contentView, detail.currentContents)
				(SboxApplication.mainActivity as Activity).fragmentManager.beginTransaction()
						.replace(R.id.contentsDetailFragmentLay, detail.contentRowsFragment!!)
						.commit()
				return
			}
			c.detailFragment.detailView.releasePlayer()
			val pc = PlaylistController.getInstance()
			pc.reset()
			pc.indexListener = null
			// The whole row becomes the playlist, starting at the clicked card. For example, the
			// third card of five gives index 2.
			pc.items = adapt
			pc.index = index
			val context: Context = SboxApplication.appContext
			intent = Intent(context, PlayerActivity::class.java)
		}
		// Both play paths reach here, and PlayerActivity is told to read the playlist that was
		// just filled.
		intent.putExtra("usePlayList", true)
		c.startActivity(intent)
	}

	private fun onItemClicked_Sub(
		itemViewHolder: Presenter.ViewHolder?,
		item: Any?,
		rowViewHolder: RowPresenter.ViewHolder?,
		row: Row?
	) {
		// Needs the sub-fragment constructor; otherwise sub is null and this throws.
		val c = sub!!

		val json = item as JSONObject
		var LMPSavedPosition: Parcelable? = null
		try {

			LMPSavedPosition = c.verticalGridView.layoutManager!!.onSaveInstanceState()
		} catch (e: java.lang.Exception) {
		}
		val hItem = JSONObject()
		if (LMPSavedPosition != null) {
			hItem.put("layMgr", c.verticalGridView.layoutManager)
			hItem.put("parcelable", LMPSavedPosition)
			hItem.put("view", c.activity!!.currentFocus)
		}
		c.parents.savedState = hItem
		var type = ""
		type = try {
			if (!json.isNull("type")) json.getString("type") else ""
		} catch (e: java.lang.Exception) {
			""
		}
		// Lowercased so the type checks below ignore case, as in "Live" matching "live".
		val typeLC = type.lowercase(Locale.getDefault())
		var isSeries = false
		try {
			isSeries = json.getBoolean("isSeries")
		} catch (e: java.lang.Exception) {
		}
		// Series and all non-folder items are opened or played here and always return. Only plain
		// folders fall through to the history push at the end, while a "Folder" marked isSeries is
		// still handled here.
		if (isSeries || !typeLC.equals("folder")) {
			// The channel id is sent as a string and is "" when missing.
			if (typeLC.equals("live")) {
				var contentId = ""
				try {
					if (!json.isNull("id")) contentId = json.getString("id")
				} catch (e: java.lang.Exception) {
				}
				val context: Context = SboxApplication.appContext
				val intent = Intent(context, PlayerActivity::class.java)
				intent.putExtra("isLive", true)
				intent.putExtra("chId", contentId)
				c.startActivity(intent)
				return
			}
			if (typeLC.equals("webcast")) {
				val context: Context = SboxApplication.appContext
				val intent = Intent(context, PlayerActivity::class.java)
				// The whole card JSON goes to the player as a string, not through the playlist.
				intent.putExtra("contents", json.toString())
				c.startActivity(intent)
				return
			}
			if (typeLC.equals("event")) {
				var shouldSetAlarm = false
				var alarmCancelled = false
				try {
					val curTime = System.currentTimeMillis()
					var startUtcMs: Long = 0
					try {
						startUtcMs = json.getLong("startUtcMs")
					} catch (e: java.lang.Exception) {
					}
					// An event that has not started toggles its alarm. If none is scheduled, one
					// is set further down after the URL handling; if one is, it is cancelled. A
					// missing or zero startUtcMs, or a start already past, leads to playback.
					if (startUtcMs != 0L && curTime < startUtcMs) { //event hasn't started yet
						if (!AlarmManager.getInstance().isScheduled(json)) {
							shouldSetAlarm = true
						} else {
							AlarmManager.getInstance().cancelAlarm(json)
							alarmCancelled = true
						}
					}
				} catch (e: java.lang.Exception) {
				}
				// Cancelling only refreshes the card; nothing plays.
				if (alarmCancelled) {
					// refresh the card; fall back to the sub card presenter if that fails
					try {
						val context: Context = SboxApplication.appContext
						SboxEventBCardPresenter.populateCard(context, json, itemViewHolder!!.view as BaseCardView)
					} catch (e: java.lang.Exception) {
						try {
							val context: Context = SboxApplication.appContext
							SboxEventBSubCardPresenter.bind(context, json, itemViewHolder!!.view as BaseCardView)
						} catch (e: java.lang.Exception) {
						}
					}
					return
				}
				val urls = try {
					json.getJSONArray("urls")
				} catch (e: java.lang.Exception) {
					JSONArray()
				}
				// With more than one URL a menu is shown and the method returns before any alarm
				// is scheduled or playback starts.
				if (urls.length() > 1) {
					c.parents.showUrlMenu(json, SboxApplication.mainActivity!!.currentFocus)
					return
				} else if (urls.length() == 1) {
					// A single URL is lifted to a top-level "url" field first, so both the
					// scheduled alarm and the played entry carry it.
					json.put("url", urls.getJSONObject(0).getString("url"))
				}
				if (shouldSetAlarm) {
					AlarmManager.getInstance().scheduleAlarm(json)
					// refresh the card; fall back to the sub card presenter if that fails
					try {
						val context: Context = SboxApplication.appContext
						SboxEventBCardPresenter.populateCard(context, json, itemViewHolder!!.view as BaseCardView)
					} catch (e: java.lang.Exception) {
						try {
							val context: Context = SboxApplication.appContext
							SboxEventBSubCardPresenter.bind(context, json, itemViewHolder!!.view as BaseCardView)
						} catch (e: java.lang.Exception) {
						}
					}
					return
				}
				// The toString copy does not keep the addon object itself, so the original
				// reference is put back onto the copy.
				val ev = JSONObject(json.toString())
				try {
					if (json.has("addon")) {
						ev.put("addon", json.get("addon"))
					}
				} catch (e: java.lang.Exception) {
				}
				val pc = PlaylistController.getInstance()
				pc.reset()
				pc.indexListener = null
				pc.addItem(ev)
				val context: Context = SboxApplication.appContext
				val intent = Intent(context, PlayerActivity::class.java)
				intent.putExtra("usePlayList", true)
				c.startActivity(intent)
				return
			}
			// Items without an addon open a detail fragment over main_frame. It gets a copy of the
			// card, the focused view and the saved scroll state.
			if (!json.has("addon")) {
				val copyJson = JSONObject(json.toString())
				val contentRows = ContentsDetailFragment(copyJson, c.activity!!.currentFocus, hItem)
				val tr = SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
				tr.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
				tr.add(R.id.main_frame, contentRows)
				tr.commit()
				return
			}
			try {
				// If "addon" is not a BaseAddon or isDirect throws, the exception is swallowed and
				// the item goes on to the overlay check and playback.
				val addon = json.get("addon") as BaseAddon
				if (addon.isDirect(json)) {
					val copyJson = JSONObject(json.toString())
					try {
						if (json.has("addon")) {
							copyJson.put("addon", json.get("addon"))
						}

					} catch (e: java.lang.Exception) {
					}
					val contentRows = ContentsDetailFragment(copyJson, c.activity!!.currentFocus, hItem)
					val tr = SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
					tr.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
					tr.add(R.id.main_frame, contentRows)
					tr.commit()
					return
				}
			} catch (e: java.lang.Exception) {
			}
			var style = ""

			try {
				if (!json.isNull("overlayStyle")) style = json.getString("overlayStyle")
			} catch (e: java.lang.Exception) {
			}
			// Cards styled "upcoming" ignore the click.
			when(style) {
				"upcoming" -> {
					return
				}
			}
			// Same copy-then-restore step as for events, so the player gets the live addon object;
			// cards without an addon just skip the put.
			val js = JSONObject(json.toString())
			try {
				js.put("addon", json.get("addon"))
			} catch (e: java.lang.Exception) {
			}
			val pc = PlaylistController.getInstance()
			pc.reset()
			pc.indexListener = null
			pc.addItem(js)
			val context: Context = SboxApplication.appContext
			val intent = Intent(context, PlayerActivity::class.java)
			intent.putExtra("usePlayList", true)
			c.startActivity(intent)
			return
		}
		c.verticalGridView.selectedPosition
		val listRow = row as CardListRow
		val adapt: ArrayObjectAdapter = listRow.adapter as ArrayObjectAdapter
		adapt.indexOf(item)

		val browseFragment = c.parents
		// In addon mode the detail view is cleared before the current contents are read below, so
		// the stored mediaInfo is the cleared contents.
		if (browseFragment.addonMode) {
			browseFragment.detailView.setContents(JSONObject(), false)
		}
		// The scroll state and detail contents are stored on the fragment's history before the
		// clicked folder is pushed, so going back can restore them.
		hItem.put("mediaInfo", c.parents.detailView.currContents)
		c.history.put("parcelable", hItem)
		c.parents.pushHistory(json)
	}

}
