/*
 * Shows a title-less loading dialog that cannot be cancelled by tapping outside, with its layout
 * image filled by Glide from a drawable over a transparent window background. onCreate sets the
 * style before the dialog is built, and onCreateView then configures that dialog and inflates the
 * content. onPause forwards to an optional listener that callers register through
 * setOnPauseClickLitener.
 */
package com.welvarix.hyzn.intelligent_office.view.fragment

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.welvarix.hyzn.intelligent_office.R

class ProgressFragment  : DialogFragment() {
    /**
     * Holds the fragment itself, assigned in onCreate, so the Glide load in onCreateView is bound
     * to this fragment's lifecycle.
     */
    private lateinit var context: ProgressFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
context=this
        setStyle(
            STYLE_NO_TITLE,
            com.welvarix.hyzn.intelligent_office.R.style.progress_dialog
        )

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The dialog exists here because DialogFragment builds it before onCreateView when shown
        // as a dialog; if the fragment is added as a plain fragment, dialog is null and the !!
        // throws.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(0x00000000))
        dialog!!.setCanceledOnTouchOutside(false) //点击外部不能取消
        val view =
            inflater.inflate(
                R.layout.layout_fg_dialog,
                container, false
            )
        val img = view.findViewById<ImageView>(R.id.img)
        Glide.with(context).load(R.drawable.img_lode).into(img)
        return view
    }

    companion object {
        fun newInstance(): ProgressFragment {
            return ProgressFragment()
        }
    }

    override fun onPause() {
        super.onPause()
        // onPause calls the listener when one has been set with setOnPauseClickLitener; a
        // recreated dialog has none, so the call is skipped.
        mOnPauseClick?.onPauseClick()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private var mOnPauseClick: onRecyclerViewPauseClick? = null
     interface onRecyclerViewPauseClick {
        fun onPauseClick()
    }
    fun setOnPauseClickLitener(mOnPauseClickLitener: onRecyclerViewPauseClick?) {
        this.mOnPauseClick = mOnPauseClickLitener
    }
}
