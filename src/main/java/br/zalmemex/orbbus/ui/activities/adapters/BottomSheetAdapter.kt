/*
 * Feeds a RecyclerView one fixed header row followed by one row for each place in address.
 * Position 0 inflates header_bottomsheet, and each later position p shows address[p - 1]. A tap on
 * a place row hands that row's view and its PlacesSearchResult to mOnBottomSheetClickListener when
 * one is set. Callers change address directly, so they must notify the adapter themselves.
 */
package br.zalmemex.orbbus.ui.activities.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.zalmemex.orbbus.R
import com.google.maps.model.PlacesSearchResult

class BottomSheetAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object TypeItems {
        const val HEADER_TYPE = 0
        const val ITEM_TYPE = 1
    }

    /**
     * Filled from outside the adapter; the adapter never reports changes to this list on its own.
     */
    val address: ArrayList<PlacesSearchResult> = ArrayList()
    var mOnBottomSheetClickListener: OnBottomSheetClickListener? = null


    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView

        init {
            title = itemView.findViewById(R.id.text1)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder

        if (viewType == HEADER_TYPE) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.header_bottomsheet, parent, false)
            holder = HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bottomsheet, parent, false)
            holder = ItemViewHolder(view)
        }

        return holder
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still shows one row.
        return this.address.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // position 0 is the header, so items are shifted by one
            val currentItem = address[position - 1]
            holder.itemView.setOnClickListener(null)

            // The listener captures the place bound now, so a recycled holder reports its latest
            // item.
            holder.itemView.setOnClickListener { item ->
                mOnBottomSheetClickListener?.onClick(item, currentItem)
            }
            // Falls back to the place name when there is no formatted address.
            holder.title.text = currentItem.formattedAddress ?: currentItem.name

        }
    }

    /**
     * With three places, position 0 is the header and positions 1 to 3 show address[0] to
     * address[2].
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            HEADER_TYPE
        else
            ITEM_TYPE
    }
}
