package com.velneren.chat.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 选择成员. The check box is the child click that toggles isSelect. The filter hides rows whose
 * name does not contain the text instead of swapping the data, so adapter positions keep
 * indexing the caller's list.
 */
class HomeMakeGroupAdapter(
    data: List<FriendInfo>
) : BaseQuickAdapter<FriendInfo, BaseViewHolder>(R.layout.item_make_group_member, data), Filterable {

    private var keyword = ""

    override fun convert(helper: BaseViewHolder?, item: FriendInfo?) {
        if (helper != null) {
            val shown = item!!.username.contains(keyword)
            helper.itemView.layoutParams.height = if (shown) ViewGroup.LayoutParams.WRAP_CONTENT else 0
            helper.itemView.visibility = if (shown) View.VISIBLE else View.GONE
            helper.setText(R.id.tv_name, item.username)
            helper.getView<CheckBox>(R.id.cb_select).isChecked = item.isSelect
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
            helper.addOnClickListener(R.id.cb_select)
        }
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults =
            FilterResults().apply { values = constraint?.toString() ?: "" }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            keyword = results!!.values as String
            notifyDataSetChanged()
        }
    }
}
