/*
 * Loads every saved history row from Room once the screen is created, then binds the rows to a
 * RecyclerView and shows the empty-state text when there are none. The loaded list is kept in a
 * field, so the toolbar's share action formats those same rows as plain text and hands them to a
 * chooser. The list rows and the shared text use the same short date-time format and the same type
 * labels.
 */
package com.brabelio.bezsvyazi

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabelio.bezsvyazi.data.AppDatabase
import com.brabelio.bezsvyazi.data.HistoryEntity
import com.google.android.material.appbar.MaterialToolbar
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the saved checks and pings, newest first, and shares them as text.
 */
class HistoryActivity : BaseActivity() {

    /**
     * Stays empty until the load in onCreate finishes, so sharing before then sends the
     * empty-history text.
     */
    private var history = emptyList<HistoryEntity>()
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.history_menu)
        // Returning true only for the share item marks that click as handled and leaves other
        // items to the default handling.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_share) shareHistory()
            item.itemId == R.id.action_share
        }

        val recyclerView = findViewById<RecyclerView>(R.id.historyRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val emptyState = findViewById<TextView>(R.id.emptyStateText)

        lifecycleScope.launch {
            // The query runs on the IO dispatcher because Room refuses queries on the main thread
            // by default; the adapter and empty state are then set back on the main thread.
            history = withContext(Dispatchers.IO) {
                AppDatabase.getDatabase(applicationContext).historyDao().getAllHistory()
            }
            recyclerView.adapter = HistoryAdapter(history)
            emptyState.visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Any type other than "PING", including "MAIN_CHECK", gets the jamming-check label.
     */
    private fun typeLabel(type: String): String =
        getString(if (type == "PING") R.string.nav_ping else R.string.check_jamming)

    private fun shareHistory() {
        // Two rows give "date — label\nresult\n\ndate — label\nresult"; with no rows joinToString
        // yields "", and ifEmpty puts in the empty-history string instead.
        val text = history.joinToString("\n\n") {
            "${dateFormat.format(Date(it.timestamp))} — ${typeLabel(it.type)}\n${it.result}"
        }.ifEmpty { getString(R.string.history_empty) }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.action_share)))
    }

    /**
     * The adapter keeps the list it was built with, so a new load needs a new adapter.
     */
    private inner class HistoryAdapter(private val items: List<HistoryEntity>) :
        RecyclerView.Adapter<HistoryAdapter.Holder>() {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val date: TextView = view.findViewById(R.id.historyDate)
            val type: TextView = view.findViewById(R.id.historyType)
            val result: TextView = view.findViewById(R.id.historyResult)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.date.text = dateFormat.format(Date(item.timestamp))
            holder.type.text = typeLabel(item.type)
            holder.result.text = item.result
            // Successful rows show their result in the success colour and failed rows in the error
            // colour.
            holder.result.setTextColor(getColor(if (item.isSuccess) R.color.success_color else R.color.error_color))
        }
    }
}
