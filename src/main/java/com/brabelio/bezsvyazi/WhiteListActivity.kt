/*
 * Shows the whitelist catalog grouped by category, with a search box that narrows it as the user
 * types. onCreate sets up the layout, finds the views, wires the toolbar and list, then does one
 * unfiltered load. Every text change rebuilds a flat list of category headers and matching entries
 * from WhitelistCatalog and hands it to WhitelistAdapter. The adapter is lateinit, so it has to
 * exist before the first filter call.
 */
package com.brabelio.bezsvyazi

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText

class WhiteListActivity : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var whitelistRecyclerView: RecyclerView
    private lateinit var searchEditText: TextInputEditText
    private lateinit var adapter: WhitelistAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply locale to the context if needed for older Android versions
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
             val savedLanguage = LocaleHelper.getSavedLanguage(this)
             // This runs before setContentView, so any locale change it makes is already in place
             // when the layout is inflated.
             LocaleHelper.setLanguage(this, savedLanguage)
        }

        setContentView(R.layout.activity_white_list)

        initViews()
        setupToolbar()
        setupRecyclerView()
        // This must come after setupRecyclerView because filterWhitelist uses the lateinit
        // adapter. Reversing the order would throw UninitializedPropertyAccessException.
        loadWhitelist()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        whitelistRecyclerView = findViewById(R.id.whitelistRecyclerView)
        searchEditText = findViewById(R.id.searchEditText)

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty query, which shows the full catalog.
                filterWhitelist(s?.toString().orEmpty())
            }
        })
    }

    private fun setupToolbar() {
        toolbar.setNavigationOnClickListener {
            // Going through the dispatcher lets any registered back callbacks run, the same as the
            // system back action.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun setupRecyclerView() {
        adapter = WhitelistAdapter()
        whitelistRecyclerView.layoutManager = LinearLayoutManager(this)
        whitelistRecyclerView.adapter = adapter
    }

    private fun loadWhitelist() {
        filterWhitelist("")
    }

    private fun filterWhitelist(query: String) {
        // Only the query is trimmed, and names and domains are only lowercased. For example, "
        // YouTube " becomes "youtube", and a query of only spaces becomes empty and shows
        // everything.
        val normalizedQuery = query.lowercase().trim()
        val items = mutableListOf<WhitelistListItem>()

        WhitelistCatalog.categories().forEach { category ->
            val categoryEntries = if (normalizedQuery.isEmpty()) {
                category.entries
            } else {
                // This is a substring match on the name or the domain. An entry with a null domain
                // can match only by its name.
                category.entries.filter { entry ->
                    entry.name.lowercase().contains(normalizedQuery) ||
                            entry.domain?.lowercase()?.contains(normalizedQuery) == true
                }
            }
            // A category with no matching entries is dropped along with its header, so no empty
            // headers appear. If nothing matches at all, the list is empty.
            if (categoryEntries.isNotEmpty()) {
                items.add(WhitelistListItem.Header(category.title))
                categoryEntries.forEach { entry ->
                    items.add(WhitelistListItem.Entry(entry))
                }
            }
        }
        adapter.submitList(items)
    }
}
