/*
 * Shows a list of ganged-control beans in a RecyclerView and writes the user's edits back into
 * them. Each row shows a name, a 1-based number and an expand toggle. It also has up to three
 * sections, conditioner, heating and xinfen, each bound to the first entry of the bean's matching
 * list. Typed numbers are parsed into that entry's startTem or closeTem, and tapping a check area
 * flips its status between 1 and 0, so the beans change in place. onBindViewHolder resets every
 * view and listener of a row on each bind, replaceWatcher keeps one watcher per field across
 * recycling, and updateDta swaps the list and rebinds every row.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.easysocket.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyGangedControlActivity
import com.welvarix.hyzn.intelligent_office.view.bean.MyGangedControlBean2

class MyGangedControlAdapter(tbList: MutableList<MyGangedControlBean2>, private var context: MyGangedControlActivity) : RecyclerView.Adapter<MyGangedControlAdapter.ViewHolder>() {
    /**
     * Holds the caller's list itself, not a copy, so the edits and toggles made in rows change the
     * caller's beans; null is allowed and shows no rows.
     */
    private var rows1: MutableList<MyGangedControlBean2>? = tbList
    private var mOnRvItemClick: onRecyclerViewItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching to the RecyclerView.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_ganged_control, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (rows1 == null) 0 else rows1!!.size
    }

    /**
     * Returns the same list the rows bind from, so a caller reading it sees every typed
     * temperature and toggled status made so far.
     */
    val data: MutableList<MyGangedControlBean2>? get() {
        return rows1
    }

    //数据刷新
    fun updateDta(datas: MutableList<MyGangedControlBean2>) {
        rows1 = datas
        // Every row is rebound, which replaces the text watchers on each reused holder.
        notifyDataSetChanged()
    }

    /**
     * Stores the current watcher on the field under the R.id.big_conditioner key, a slot separate
     * from the plain tag that holds the row position. One key serves all six fields because each
     * EditText has its own tag slots.
     */
    private fun replaceWatcher(editText: EditText, watcher: TextWatcher) {
        (editText.getTag(R.id.big_conditioner) as? TextWatcher)?.let { editText.removeTextChangedListener(it) }
        editText.setTag(R.id.big_conditioner, watcher)
        editText.addTextChangedListener(watcher)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Assumes a non-null list, since getItemCount returned its size; bean.click must be set,
        // or the !! below throws.
        val bean = rows1!![position]
        holder.name!!.text = bean.name
        // Position 0 shows "1", position 4 shows "5".
        holder.com!!.text = (position + 1).toString()
        if (bean.click!!) {
            holder.img!!.setImageResource(R.mipmap.img_down_on)
            holder.ll3!!.visibility = View.VISIBLE
        } else {
            holder.img!!.setImageResource(R.mipmap.img_down)
            holder.ll3!!.visibility = View.GONE
        }
        // Only the first entry of a non-empty list is shown and edited; a null or empty list hides
        // the whole section.
        if (null != bean.conditionerList && bean.conditionerList!!.isNotEmpty()) {
            try {
                holder.ll_conditioner!!.visibility = View.VISIBLE
                val list = bean.conditionerList!![0]
                LogUtil.e("-----------------"+list.startTem)
                // The text is set before this bind's watcher replaces the old one, and a watcher
                // writes only while its field has focus, so text set on an unfocused field is not
                // copied back into a bean.
                holder.big_conditioner!!.text = Editable.Factory.getInstance().newEditable(list.startTem.toString())
                holder.small_conditioner!!.text = Editable.Factory.getInstance().newEditable(list.closeTem.toString())
                // Any status other than 1, such as 0 or 2, shows the unchecked image.
                if (list.status != 1) {
                    holder.img_conditioner_img!!.setImageResource(R.mipmap.img_check_no)
                } else {
                    holder.img_conditioner_img!!.setImageResource(R.mipmap.img_check_yes)
                }
                // The position tag is set before the watcher is attached, so the Int cast in
                // onTextChanged always finds an Int.
                holder.big_conditioner!!.tag = position
                // Each bind removes the watcher left by the previous bind before adding its own, so
                // a recycled holder carries one watcher per field. The tag and focus checks above decide
                // which of them write.
                replaceWatcher(holder.big_conditioner!!, object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (holder.big_conditioner!!.tag as Int == position) {
                            if (holder.big_conditioner!!.hasFocus() && s.isNotEmpty()) {
                                // Empty text is skipped, so clearing the field keeps the last
                                // stored value. Text "26" stores 26. This runs later on each
                                // change, outside the bind's try block.
                                list.startTem = s.toString().toInt()
                            }
                        }

                    }

                    override fun afterTextChanged(s: Editable) {}
                })
                holder.small_conditioner!!.tag = position
                replaceWatcher(holder.small_conditioner!!, object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (holder.small_conditioner!!.tag as Int == position) {
                            if (holder.small_conditioner!!.hasFocus() && s.isNotEmpty()) {
                                list.closeTem = s.toString().toInt()
                            }
                        }

                    }

                    override fun afterTextChanged(s: Editable) {}
                })
            } catch (e: Exception) {
            }
        } else holder.ll_conditioner!!.visibility = View.GONE
        if (null != bean.heatingList && bean.heatingList!!.isNotEmpty()) {
            try {
                holder.ll_heating!!.visibility = View.VISIBLE
                // Unlike the other two sections, small_heating shows and edits startTem and
                // big_heating shows and edits closeTem.
                val list = bean.heatingList!![0]
                holder.small_heating!!.text = Editable.Factory.getInstance().newEditable(list.startTem.toString())
                holder.big_heating!!.text = Editable.Factory.getInstance().newEditable(list.closeTem.toString())
                if (list.status != 1) {
                    holder.img_heating_heating!!.setImageResource(R.mipmap.img_check_no)
                } else {
                    holder.img_heating_heating!!.setImageResource(R.mipmap.img_check_yes)
                }
                holder.small_heating!!.tag = position
                replaceWatcher(holder.small_heating!!, object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (holder.small_heating!!.tag as Int == position) {
                            if (holder.small_heating!!.hasFocus() && s.isNotEmpty()) {
                                // Writes into the same heating entry object captured at bind time,
                                // so the change lands in the bean held by the list.
                                list.startTem = s.toString().toInt()
                            }
                        }
                    }

                    override fun afterTextChanged(s: Editable) {}
                })
                holder.big_heating!!.tag = position
                replaceWatcher(holder.big_heating!!, object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (holder.big_heating!!.tag as Int == position) {
                            if (holder.big_heating!!.hasFocus() && s.isNotEmpty()) {
                                list.closeTem = s.toString().toInt()
                            }
                        }
                    }

                    override fun afterTextChanged(s: Editable) {}
                })
            } catch (e: Exception) {
            }
        } else holder.ll_heating!!.visibility = View.GONE
        // Same layout as the conditioner section: big_xinfen maps to startTem and small_xinfen to
        // closeTem.
        if (null != bean.xinfenList && bean.xinfenList!!.isNotEmpty()) {
            try {
                holder.ll_xinfen!!.visibility = View.VISIBLE
                val list = bean.xinfenList!![0]
                holder.big_xinfen!!.text = Editable.Factory.getInstance().newEditable(list.startTem.toString())
                holder.small_xinfen!!.text = Editable.Factory.getInstance().newEditable(list.closeTem.toString())
                if (list.status != 1) {
                    holder.img_xinfen_img!!.setImageResource(R.mipmap.img_check_no)
                } else {
                    holder.img_xinfen_img!!.setImageResource(R.mipmap.img_check_yes)
                }
                holder.big_xinfen!!.tag = position
                replaceWatcher(holder.big_xinfen!!, object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (holder.big_xinfen!!.tag as Int == position) {
                            if (holder.big_xinfen!!.hasFocus() && s.isNotEmpty()) {
                                list.startTem = s.toString().toInt()
                            }
                        }

                    }

                    override fun afterTextChanged(s: Editable) {}
                })
                holder.small_xinfen!!.tag = position
                replaceWatcher(holder.small_xinfen!!, object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (holder.small_xinfen!!.tag as Int == position) {
                            if (holder.small_xinfen!!.hasFocus() && s.isNotEmpty()) {
                                list.closeTem = s.toString().toInt()
                            }
                        }

                    }

                    override fun afterTextChanged(s: Editable) {}
                })
            } catch (e: Exception) {
            }
        } else holder.ll_xinfen!!.visibility = View.GONE
        // Reassigned on each bind, so the listener always holds the bean now shown in this holder.
        // The icon is swapped directly, with no rebind.
        holder.img_conditioner!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                // Flips between exactly 0 and 1: a status of 2 becomes 1, then the next tap makes
                // it 0.
                if (bean.conditionerList!![0].status != 1) {
                    bean.conditionerList!![0].status = 1
                    holder.img_conditioner_img!!.setImageResource(R.mipmap.img_check_yes)
                } else {
                    bean.conditionerList!![0].status = 0
                    holder.img_conditioner_img!!.setImageResource(R.mipmap.img_check_no)
                }
            }
        })
        // Toggles the first heating entry's status the same way as the conditioner toggle and
        // swaps its check image.
        holder.img_heating!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                if (bean.heatingList!![0].status != 1) {
                    bean.heatingList!![0].status = 1
                    holder.img_heating_heating!!.setImageResource(R.mipmap.img_check_yes)
                } else {
                    bean.heatingList!![0].status = 0
                    holder.img_heating_heating!!.setImageResource(R.mipmap.img_check_no)
                }
            }
        })
        // Toggles the first xinfen entry's status the same way and swaps its check image.
        holder.img_xinfen!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                if (bean.xinfenList!![0].status != 1) {
                    bean.xinfenList!![0].status = 1
                    holder.img_xinfen_img!!.setImageResource(R.mipmap.img_check_yes)
                } else {
                    bean.xinfenList!![0].status = 0
                    holder.img_xinfen_img!!.setImageResource(R.mipmap.img_check_no)
                }
            }
        })
        // Flips the row's stored expand flag and updates the arrow and ll3 at once. Because the
        // flag lives in the bean, a later rebind restores the same expanded or collapsed state.
        holder.img_click!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                bean.click = !bean.click!!
                if (bean.click!!) {
                    holder.img!!.setImageResource(R.mipmap.img_down_on)
                    holder.ll3!!.visibility = View.VISIBLE
                } else {
                    holder.img!!.setImageResource(R.mipmap.img_down)
                    holder.ll3!!.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Looks up every view once when the holder is created. The casts are non-null, so the row
     * layout must contain each id with the matching view type, or construction throws.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById<View>(R.id.name) as TextView
        var com: TextView? = itemView.findViewById<View>(R.id.com) as TextView
        var img: ImageView? = itemView.findViewById<View>(R.id.img) as ImageView
        var ll3: LinearLayout? = itemView.findViewById<View>(R.id.ll3) as LinearLayout
        var img_conditioner: LinearLayout? = itemView.findViewById<View>(R.id.img_conditioner) as LinearLayout
        var img_heating: LinearLayout? = itemView.findViewById<View>(R.id.img_heating) as LinearLayout
        var img_xinfen: LinearLayout? = itemView.findViewById<View>(R.id.img_xinfen) as LinearLayout
        var img_click: LinearLayout? = itemView.findViewById<View>(R.id.img_click) as LinearLayout
        var ll_conditioner: LinearLayout? = itemView.findViewById<View>(R.id.ll_conditioner) as LinearLayout
        var ll_heating: LinearLayout? = itemView.findViewById<View>(R.id.ll_heating) as LinearLayout
        var ll_xinfen: LinearLayout? = itemView.findViewById<View>(R.id.ll_xinfen) as LinearLayout
        var img_conditioner_img: ImageView? = itemView.findViewById<View>(R.id.img_conditioner_img) as ImageView
        var img_heating_heating: ImageView? = itemView.findViewById<View>(R.id.img_heating_heating) as ImageView
        var img_xinfen_img: ImageView? = itemView.findViewById<View>(R.id.img_xinfen_img) as ImageView

        /**
         * These six fields each get a position tag and one TextWatcher per bind, and the fields'
         * focus decides whether typing is written back.
         */
        var big_conditioner: EditText? = itemView.findViewById<View>(R.id.big_conditioner) as EditText
        var small_conditioner: EditText? = itemView.findViewById<View>(R.id.small_conditioner) as EditText
        var big_heating: EditText? = itemView.findViewById<View>(R.id.big_heating) as EditText
        var small_heating: EditText? = itemView.findViewById<View>(R.id.small_heating) as EditText
        var big_xinfen: EditText? = itemView.findViewById<View>(R.id.big_xinfen) as EditText
        var small_xinfen: EditText? = itemView.findViewById<View>(R.id.small_xinfen) as EditText
    }


    /**
     * Keeps the listener in mOnRvItemClick; passing null clears it.
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View, position: Int)
    }

}
