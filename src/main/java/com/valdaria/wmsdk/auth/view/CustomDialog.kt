/*
 * A two-button confirmation dialog. Callers set the message, labels and actions and then show it,
 * and onCreate copies those values into the views once. Setters called after creation do not
 * change what is displayed. Each button runs its optional action and then dismisses.
 */
package com.valdaria.wmsdk.auth.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.valdaria.wmsdk.auth.R
import com.valdaria.wmsdk.auth.base.createLocale
import com.valdaria.wmsdk.auth.manager.AuthManager

class CustomDialog(context: Context) : Dialog(context) {

    private lateinit var messageLabel: TextView
    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button

    private var message: String = ""
    /**
     * Default labels come from string resources and stay unless setPositiveButton or
     * setNegativeButton replaces them before the dialog is created.
     */
    private var positiveButtonString = context.getString(R.string.button_label_yes)
    private var negativeButtonString = context.getString(R.string.button_label_no)
    private var positiveButtonAction: (() -> Unit)? = null
    private var negativeButtonAction: (() -> Unit)? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_dialog_layout)

        initView()
        initListener()
    }

    fun setMessage(message: String) {
        this.message = message
    }

    /**
     * Passing no completion clears any earlier action, which leaves a button that only dismisses.
     */
    fun setPositiveButton(label: String, completion: (() -> Unit)? = null) {
        this.positiveButtonString = label
        this.positiveButtonAction = completion
    }

    fun setNegativeButton(label: String, completion: (() -> Unit)? = null){
        this.negativeButtonString = label
        this.negativeButtonAction = completion
    }

    private fun initView(){
        // Touches outside the dialog leave it open.
        setCanceledOnTouchOutside(false)

        createLocale(AuthManager.instance.language)

        messageLabel = findViewById(R.id.dialog_message)
        positiveButton = findViewById(R.id.dialog_positive_button)
        negativeButton = findViewById(R.id.dialog_negative_button)

        // The message is parsed as HTML, so markup such as <b> renders and a literal < must be
        // escaped.
        messageLabel.text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT)
        positiveButton.text = positiveButtonString
        negativeButton.text = negativeButtonString
    }

    private fun initListener() {
        positiveButton.setOnClickListener {
            positiveButtonAction?.let {action ->
                action.invoke()
            }
            // dismiss comes after the action, so the action runs while the dialog is still
            // showing.
            dismiss()
        }

        negativeButton.setOnClickListener {
            negativeButtonAction?.let {action ->
                action.invoke()
            }
            dismiss()
        }
    }
}
