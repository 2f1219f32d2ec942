package epg

import app.sbox.leanback.trezorx.guide.ProgramRow

/** Posted on a newly selected row: mode 0 shows the programme on the air in its detail, other modes focus the row. */
class RowSnapRunnable(private val row: ProgramRow, private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) row.focusCurrentProgram() else row.requestFocus()
    }
}
