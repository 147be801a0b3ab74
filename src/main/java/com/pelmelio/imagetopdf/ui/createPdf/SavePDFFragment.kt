/*
 * Holds an optional password for the PDF being saved and toggles it with a single button. When no
 * password is set, the button opens an AlertDialog containing a single-line text field; SET
 * accepts input of three or more characters, shows the password_set label and relabels the button
 * "Clear password". When a password is set, the same button clears it, hides the label and
 * restores "Set password". The password field is the only state, and the label and button text are
 * kept in step with it.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.pelmelio.imagetopdf.R
import com.pelsanex.framework.ui.PelsaNexFragment
import com.pelsanex.framework.utils.Utils
import com.google.android.material.button.MaterialButton

class SavePDFFragment : PelsaNexFragment() {
    /**
     * Null means no password; when set through the dialog it always has at least 3 characters.
     */
    var password: String? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_save_pdf, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    private fun setupUI() {
        with(requireView().findViewById<MaterialButton>(R.id.set_password_button)) {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The button acts as a toggle: it clears an existing password, otherwise it
                    // opens the entry dialog.
                    if (password != null) {
                        password = null
                        requireView().findViewById<TextView>(R.id.password_set).visibility =
                            View.GONE
                        requireView().findViewById<MaterialButton>(R.id.set_password_button)
                            .setText("Set password")
                    } else {
                        val alert: AlertDialog.Builder =
                            AlertDialog.Builder(requireContext())

                        alert.setTitle("Password protection")
                        alert.setMessage("Enter password:")

                        // Set an EditText view to get user input
                        val input = EditText(requireContext())
                        input.setSingleLine()
                        alert.setView(input)

                        alert.setPositiveButton("SET",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    val value: String = input.text.toString()
                                    // For example "ab" (length 2) is rejected with a toast and
                                    // password stays null; the dialog still closes because
                                    // standard AlertDialog buttons dismiss it, so the user must
                                    // tap the button again.
                                    if (value.length < 3) {
                                        Toast.makeText(
                                            requireContext(),
                                            "Password must be at least 3 characters long",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                    requireView().findViewById<TextView>(R.id.password_set)
                                        .visibility = View.VISIBLE
                                    requireView().findViewById<MaterialButton>(
                                        R.id.set_password_button
                                    )
                                        .setText("Clear password")

                                    // Assigned only after validation passes, so a rejected entry
                                    // never replaces the null value.
                                    password = value
                                }
                            })

                        // Cancel leaves password, label and button text unchanged.
                        alert.setNegativeButton("CANCEL",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // Canceled.
                                }
                            })

                        alert.show()
                        // The field is made full width, with a left margin of 22 and a right
                        // margin of 2, each passed through Utils.toPx with the context and
                        // truncated to Int.
                        val lp = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        lp.setMargins(
                            Utils.toPx(22f, requireContext()).toInt(),
                            0,
                            Utils.toPx(2f, requireContext()).toInt(),
                            0
                        )

                        // Applied after show(), so requestLayout makes the dialog, which is
                        // already on screen, measure the field again with the new margins.
                        input.layoutParams = lp
                        input.requestLayout()
                    }
                }


            })
        }
    }
}
