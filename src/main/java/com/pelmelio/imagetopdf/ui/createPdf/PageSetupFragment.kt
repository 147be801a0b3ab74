/*
 * Inflates the page-setup layout, makes the portrait and landscape buttons mutually exclusive, and
 * fills the image-format spinner from a string-array resource. The spinner selection controls
 * whether the width and height inputs are shown, so custom dimensions appear only for one entry.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.pelmelio.imagetopdf.R
import com.pelsanex.framework.ui.PelsaNexFragment
import kotlinx.android.synthetic.main.fragment_page_setup.*

class PageSetupFragment : PelsaNexFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_page_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    private fun setupUI() {
        // Only checking clears the other button. The uncheck that follows reaches the other
        // listener as false and changes nothing, so the listeners cannot ping-pong.
        portrait_button.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) landscape_button.isChecked = false
        }

        landscape_button.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) portrait_button.isChecked = false
        }

        ArrayAdapter.createFromResource(
            requireContext(), R.array.typeFormatImage, R.layout.spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.spinner_item)
            spinner_format_image.apply {
                this.adapter = adapter
            }

            spinner_format_image.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                    // Position 1 shows both inputs, and any other position hides them with GONE,
                    // which frees their space. onNothingSelected leaves the visibility as it was.
                    input_height.visibility = if (position == 1)  View.VISIBLE else View.GONE
                    input_width.visibility = if (position == 1)  View.VISIBLE else View.GONE
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
