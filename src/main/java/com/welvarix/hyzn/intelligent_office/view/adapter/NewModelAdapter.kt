/*
 * onBindViewHolder first calls readCommand, which copies the row's saved param and subState JSON
 * into its command fields and fills in defaults. It then shows only the controls that the row's
 * typeRecognition uses and wires them to write straight into that row. No control sends anything;
 * the list keeps the edited fields and the checked flag for the screen to read back. readCommand
 * remembers, per row object, the text it last read, so edits made in the controls survive
 * scrolling until param or subState itself changes. The non-null assertions in the binding rely on
 * readCommand having filled the defaults for that type first.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.SceneEquipmentBean
import org.json.JSONObject
import java.util.IdentityHashMap

/**
 * Devices of a mode or appointment. Each row has a check box (row.click; a tap flips it and then
 * tells the listener) and, by typeRecognition, simple controls whose choice is written back into
 * the row's command fields, which the screens turn into the command:
 *  - 103 air conditioning: on/off (acPower 0 on, 1 off), and when on acMode, acTemp, acWindSpeed;
 *  - 101 fresh air: on/off as channel 1/0;
 *  - 102, 105, 109, 110, 114: on/off as value 1/0;
 *  - 106 curtain: opening value 0-100 (subcmd 4); 113 also the linked curtain's value1;
 *  - 107 dimmable lamp: brightness value 0-100.
 * A row's saved command (param, and subState for 113) is read into those fields whenever it
 * changes; fields still empty get a default (on; air conditioning cooling 26 degrees, low wind;
 * curtains open; lamp 80).
 */
class NewModelAdapter(rows: MutableList<SceneEquipmentBean.Row>, context: Activity) :
        RecyclerView.Adapter<NewModelAdapter.ViewHolder>() {

    /**
     * Only updateDta replaces the list; the controls edit its rows in place.
     */
    var data: List<SceneEquipmentBean.Row> = rows
        private set

    private var mOnRvItemClick: onRecyclerViewItemClick? = null

    /** The param and subState last read into each row (by identity), so a command is read once. */
    private val readParam = IdentityHashMap<SceneEquipmentBean.Row, String?>()
    /**
     * Kept per row object rather than by position or equality, so two rows that compare equal
     * still get separate records and a row keeps its record when it moves to another index.
     */
    private val readSubState = IdentityHashMap<SceneEquipmentBean.Row, String?>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_new_model, parent, false))
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: List<SceneEquipmentBean.Row>) {
        data = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        // Must run before the rest of the bind, because the reads below assume that this type's
        // fields are not null.
        readCommand(bean)
        holder.name.text = bean.name ?: ""
        holder.check.setImageResource(if (bean.click == true) R.mipmap.img_check_yes else R.mipmap.img_check_no)
        holder.itemView.setOnClickListener {
            // A null click counts as unchecked, so the first tap on such a row checks it; the
            // image is updated here directly instead of rebinding the row.
            bean.click = bean.click != true
            holder.check.setImageResource(if (bean.click == true) R.mipmap.img_check_yes else R.mipmap.img_check_no)
            mOnRvItemClick?.onItemClick(position)
        }

        val type = bean.typeRecognition
        // Every part's visibility is set on each bind, so a holder recycled from another type
        // hides the controls this type lacks.
        holder.power.visibility = if (type in POWER_TYPES) View.VISIBLE else View.GONE
        holder.ac.visibility = if (type == "103" && bean.acPower == 0) View.VISIBLE else View.GONE
        holder.valueRow.visibility = if (type in VALUE_TYPES) View.VISIBLE else View.GONE
        holder.value1Row.visibility = if (type == "113") View.VISIBLE else View.GONE

        if (type in POWER_TYPES) {
            showPower(holder, isOn(bean))
            holder.power.setOnClickListener {
                // The current state is read from the bean, not from the label, so repeated taps
                // alternate; for 103, acPower 0 becomes 1 and the panel hides.
                val on = !isOn(bean)
                when (type) {
                    "103" -> bean.acPower = if (on) 0 else 1
                    "101" -> bean.channel = if (on) 1 else 0
                    else -> bean.value = if (on) 1 else 0
                }
                showPower(holder, on)
                holder.ac.visibility = if (type == "103" && on) View.VISIBLE else View.GONE
            }
        }
        if (type == "103") {
            // The stored index is clamped only for display: acMode 7 shows the last mode name
            // while 7 stays in the bean, and a mode tap then makes it (7+1) % 5 = 3.
            holder.mode.text = AC_MODES[bean.acMode!!.coerceIn(0, AC_MODES.size - 1)]
            holder.temp.text = "${bean.acTemp}℃"
            // acWindSpeed counts from 1: the value 1 shows AC_WINDS[0], and an out-of-range 5 is
            // shown as the last entry.
            holder.wind.text = AC_WINDS[bean.acWindSpeed!!.coerceIn(1, AC_WINDS.size) - 1]
            holder.mode.setOnClickListener {
                // Cycles through 0 to 4 and wraps, so 4 becomes 0.
                bean.acMode = (bean.acMode!! + 1) % AC_MODES.size
                holder.mode.text = AC_MODES[bean.acMode!!]
            }
            holder.wind.setOnClickListener {
                // Cycles 1, 2, 3 and back to 1: 2 % 3 + 1 = 3 and 3 % 3 + 1 = 1.
                bean.acWindSpeed = bean.acWindSpeed!! % AC_WINDS.size + 1
                holder.wind.text = AC_WINDS[bean.acWindSpeed!! - 1]
            }
            holder.tempDown.setOnClickListener {
                // Clamped to the range 16 to 30, so at 16 a further tap down leaves the value at
                // 16.
                bean.acTemp = (bean.acTemp!! - 1).coerceIn(16, 30)
                holder.temp.text = "${bean.acTemp}℃"
            }
            holder.tempUp.setOnClickListener {
                bean.acTemp = (bean.acTemp!! + 1).coerceIn(16, 30)
                holder.temp.text = "${bean.acTemp}℃"
            }
        }
        if (type in VALUE_TYPES) {
            holder.valueLabel.text = if (type == "107") "亮度" else "开合度"
            // value holds the 0 to 100 figure for both brightness and curtain opening, and the
            // lambda writes the user's moves back into this row.
            bindSeekBar(holder.value, holder.valueText, bean.value!!) { bean.value = it }
        }
        if (type == "113") {
            holder.value1Label.text = "联动窗帘"
            // value1 has its own seek bar, so the linked curtain is set separately from value.
            bindSeekBar(holder.value1, holder.value1Text, bean.value1!!) { bean.value1 = it }
        }
    }

    /**
     * For 101 and the value types a null field counts as on, while for 103 a null acPower counts
     * as off; after readCommand none of these fields is null for its type.
     */
    private fun isOn(bean: SceneEquipmentBean.Row): Boolean = when (bean.typeRecognition) {
        "103" -> bean.acPower == 0
        "101" -> bean.channel != 0
        else -> bean.value != 0
    }

    /**
     * Shows the state it is given rather than reading the bean, so the power tap can pass the new
     * state directly.
     */
    private fun showPower(holder: ViewHolder, on: Boolean) {
        holder.power.text = if (on) "开" else "关"
        holder.power.setTextColor(Color.WHITE)
        holder.power.setBackgroundColor(if (on) Color.parseColor("#43A047") else Color.parseColor("#9E9E9E"))
    }

    /**
     * The old listener is removed before progress is set, so this call cannot reach a listener
     * still bound to another row; the fromUser check also keeps this change made in code from
     * being written back.
     */
    private fun bindSeekBar(seekBar: SeekBar, text: TextView, value: Int, set: (Int) -> Unit) {
        seekBar.setOnSeekBarChangeListener(null)
        seekBar.progress = value
        text.text = "$value%"
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    set(progress)
                    text.text = "$progress%"
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Reads a new saved command into the row's fields, then fills the fields its type still
     * lacks.
     */
    private fun readCommand(bean: SceneEquipmentBean.Row) {
        // containsKey is checked as well, because a row whose param is null would otherwise look
        // as if it had already been read. The text is recorded before parsing, so malformed JSON
        // is tried only once per change.
        if (!readParam.containsKey(bean) || readParam[bean] != bean.param) {
            readParam[bean] = bean.param
            val json = parse(bean.param)
            if (json != null) {
                // Only keys that are present are copied, so {"acTemp":24} changes acTemp and
                // leaves acPower, acMode and acWindSpeed as they were, to be defaulted below if
                // still null.
                if (json.has("acPower")) bean.acPower = json.optInt("acPower")
                if (json.has("acMode")) bean.acMode = json.optInt("acMode")
                if (json.has("acTemp")) bean.acTemp = json.optInt("acTemp")
                if (json.has("acWindSpeed")) bean.acWindSpeed = json.optInt("acWindSpeed")
                if (json.has("channel")) bean.channel = json.optInt("channel")
                if (json.has("subcmd")) bean.subcmd = json.optInt("subcmd")
                if (json.has("value")) bean.value = json.optInt("value")
                if (json.has("value1")) bean.value1 = json.optInt("value1")
            }
        }
        if (!readSubState.containsKey(bean) || readSubState[bean] != bean.subState) {
            readSubState[bean] = bean.subState
            // 113: the linked curtain's command, {"subcmd":..,"value":..}; its value is value1.
            val json = parse(bean.subState)
            // Runs after param, so when both are read in the same bind a subState value overrides
            // value1 from param; for example, param value1 30 with subState value 60 leaves value1
            // at 60.
            if (json != null && json.has("value")) bean.value1 = json.optInt("value")
        }
        // Defaults fill only fields that are still null, so values read from a command or set
        // through the controls are kept. For example, a 103 row with no param gets acPower 0,
        // acMode 0, acTemp 26 and acWindSpeed 1.
        when (bean.typeRecognition) {
            "103" -> {
                if (bean.acPower == null) bean.acPower = 0
                if (bean.acMode == null) bean.acMode = 0
                if (bean.acTemp == null) bean.acTemp = 26
                if (bean.acWindSpeed == null) bean.acWindSpeed = 1
            }
            "101" -> if (bean.channel == null) bean.channel = 1
            "102", "105", "109", "110", "114" -> if (bean.value == null) bean.value = 1
            "106", "113" -> {
                if (bean.subcmd == null) bean.subcmd = 4
                if (bean.value == null) bean.value = 100
                // For 113 the linked curtain defaults to 100; 106 has no second bar, so 0 only
                // keeps value1 from being null.
                if (bean.value1 == null) bean.value1 = if (bean.typeRecognition == "113") 100 else 0
            }
            "107" -> if (bean.value == null) bean.value = 80
        }
    }

    /**
     * Null or empty text, and text that is not a JSON object, all return null, so callers skip
     * reading instead of failing.
     */
    private fun parse(text: String?): JSONObject? {
        if (text.isNullOrEmpty()) return null
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var check: ImageView = itemView.findViewById(R.id.item_new_model_check)
        var name: TextView = itemView.findViewById(R.id.item_new_model_name)
        var power: TextView = itemView.findViewById(R.id.item_new_model_power)
        var ac: View = itemView.findViewById(R.id.item_new_model_ac)
        var mode: TextView = itemView.findViewById(R.id.item_new_model_mode)
        var tempDown: TextView = itemView.findViewById(R.id.item_new_model_temp_down)
        var temp: TextView = itemView.findViewById(R.id.item_new_model_temp)
        var tempUp: TextView = itemView.findViewById(R.id.item_new_model_temp_up)
        var wind: TextView = itemView.findViewById(R.id.item_new_model_wind)
        var valueRow: View = itemView.findViewById(R.id.item_new_model_value_row)
        var valueLabel: TextView = itemView.findViewById(R.id.item_new_model_value_label)
        var value: SeekBar = itemView.findViewById(R.id.item_new_model_value)
        var valueText: TextView = itemView.findViewById(R.id.item_new_model_value_text)
        var value1Row: View = itemView.findViewById(R.id.item_new_model_value1_row)
        var value1Label: TextView = itemView.findViewById(R.id.item_new_model_value1_label)
        var value1: SeekBar = itemView.findViewById(R.id.item_new_model_value1)
        var value1Text: TextView = itemView.findViewById(R.id.item_new_model_value1_text)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int)
    }

    private companion object {
        /**
         * A type in this set shows the on/off button; 103 belongs here as well as having its own
         * panel.
         */
        val POWER_TYPES = setOf("101", "102", "103", "105", "109", "110", "114")
        val VALUE_TYPES = setOf("106", "107", "113")
        val AC_MODES = arrayOf("制冷", "制热", "自动", "送风", "除湿")
        val AC_WINDS = arrayOf("低风", "中风", "高风")
    }
}
