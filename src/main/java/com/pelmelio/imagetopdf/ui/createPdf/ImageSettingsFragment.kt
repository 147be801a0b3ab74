/*
 * Inflates the image-settings layout and, once the view exists, makes the two effect buttons
 * mutually exclusive and fills the quality-compression spinner from a string-array resource.
 * setupUI runs from onViewCreated because the synthetic view references resolve against the
 * inflated layout.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.pelmelio.imagetopdf.R
import com.pelsanex.framework.ui.PelsaNexFragment
import kotlinx.android.synthetic.main.fragment_image_settings.*

class ImageSettingsFragment : PelsaNexFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_image_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    private fun setupUI() {
        // Only a check clears the partner. The resulting uncheck fires the partner's listener with
        // false, which does nothing, so the two listeners never loop.
        no_effect_button.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) grayscale_button.isChecked = false
        }

        grayscale_button.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) no_effect_button.isChecked = false
        }

        val adapter = ArrayAdapter.createFromResource(
            requireContext(), R.array.qualityCompression, R.layout.spinner_item
        )

        // The open drop-down rows use the same layout as the closed spinner.
        adapter.setDropDownViewResource(R.layout.spinner_item)
        spinner_quality_compression.apply {
            this.adapter = adapter
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
