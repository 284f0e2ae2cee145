package com.obnerex.community.activity

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import androidx.annotation.DrawableRes

import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.faultcheck.TestConnectionResult

import kotlinx.coroutines.CompletableDeferred

/**
 * A Text Input Layout that prefixes the value with the https schema and shows
 * the validation errors of the entered URL.
 */
@Suppress("MagicNumber")
class UrlTextInputLayout : TextInputLayout {

    /**
     * The type of the URL this view accepts
     */
    @Deprecated("This is no longer used in view methods and will be removed.")
    lateinit var urlType: UrlType

    /**
     * If URL is a required field or not
     */
    ///////////////////////////////////////////////////////////////////////////
    // Required or Not
    ///////////////////////////////////////////////////////////////////////////
    var isRequired: Boolean = true
        set(isRequired) {

            helperText = if (isRequired) {
                helperTextRequired
            } else {
                null
            }
            isHelperTextEnabled = isRequired

            field = isRequired
        }

    ///////////////////////////////////////////////////////////////////////////
    // Editable Url
    ///////////////////////////////////////////////////////////////////////////
    /** Gets the test url or an attempted test url property (i.e. matches in-progress edits) */
    var testUrl: String?
        get() {
            return getEditText()?.apply {
                removeSchema(this)
            }?.run { "https://$text" }
        }
        /** Sets the test url property (i.e. updates field value) */
        set(value) {
            // Applied now if an EditText is attached, else as soon as one is.
            editText.invokeOnCompletion {
                getEditText()?.apply {
                    setText(value)
                    removeSchema(this)
                }
            }
        }
    private lateinit var helperTextEmptyUrl: String
    private lateinit var helperTextInvalidUrl: String
    private lateinit var helperTextConnectionFailed: String
    private lateinit var helperTextIncompleteCert: String
    private lateinit var helperTextInvalidCert: String
    private lateinit var helperTextRequired: String

    private val editText = CompletableDeferred<EditText>()
    private var onEmptyTextButtonCallback: TextWatcher? = null

    @Suppress("unused")
    constructor(context: Context) : this(context, null)

    @Suppress("unused")
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int = R.attr.textInputStyle
    ) : super(
        context,
        attrs,
        defStyle
    ) {
        initialize()
        context.theme.obtainStyledAttributes(attrs, R.styleable.UrlTextInputLayout, 0, 0).run {
            try {
                // first throws if the stored int matches no UrlType.attrIdx. A missing attribute
                // falls back to Any.
                urlType =
                    UrlType.values().first { it.attrIdx == getInt(R.styleable.UrlTextInputLayout_urlType, UrlType.Any.attrIdx) }
                testUrl = getString(R.styleable.UrlTextInputLayout_testUrl)
                // helperTextRequired must be assigned before isRequired, because the isRequired
                // setter reads this lateinit field and would throw if it were still unset.
                helperTextRequired = getString(R.styleable.UrlTextInputLayout_helperTextRequired) ?: "*Required"
                isRequired = getBoolean(R.styleable.UrlTextInputLayout_isUrlRequired, true)
                helperTextEmptyUrl = getString(R.styleable.UrlTextInputLayout_helperTextEmptyUrl)
                    ?: context.getString(R.string.playground_invalid_url_empty_url)
                helperTextInvalidUrl = getString(R.styleable.UrlTextInputLayout_helperTextInvalidUrl)
                    ?: context.getString(R.string.playground_invalid_url_invalid_url)
                helperTextConnectionFailed = getString(R.styleable.UrlTextInputLayout_helperTextConnectionFailed)
                    ?: context.getString(R.string.community_request_failed_error)
                helperTextIncompleteCert = getString(R.styleable.UrlTextInputLayout_helperTextIncompleteCert)
                    ?: context.getString(R.string.playground_validation_error_cert_chain)
                helperTextInvalidCert = getString(R.styleable.UrlTextInputLayout_helperTextInvalidCert)
                    ?: context.getString(R.string.playground_validation_error_cert_invalid)
            } finally {
                // Recycled in finally so the TypedArray is returned even when a lookup throws.
                recycle()
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        // Wiring up a lot of the callback stuff
        ///////////////////////////////////////////////////////////////////////////

        // Wire up the edit text once it is attached to this layout
        addOnEditTextAttachedListener {
            // This listener runs only once an EditText is attached, so the non-null assertion
            // holds here. Later complete calls on the deferred are ignored.
            editText.complete(it.editText!!)
            // [it.editText] is initialized for [TextInputLayout]s
            it.editText?.apply(::removeSchemaOnLostFocus)
            // onTestUrlChangedListener fires on every text change, including programmatic ones.
            it.editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Remove the schema here
                    s?.let { editable -> removeSchema(editable) }
                    // Send off the event
                    onTestUrlChangedListener?.invoke()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }
        // Configure the error icon
        setErrorIconOnClickListener {
            // removes the error icon, error
            error = null
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Empty Text / Clear Button
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Enable a custom end icon while the text is empty, or a clear button otherwise
     */
    fun setOnEmptyTextButtonCallback(@DrawableRes iconRes: Int, onButtonClickListener: () -> Unit) {
        // Throws if called before the layout has its EditText.
        getEditText()!!.apply {
            // Drop the previous watcher so repeated calls replace it instead of stacking. On the
            // first call it is null.
            removeTextChangedListener(onEmptyTextButtonCallback)
            val watcher = object : TextWatcher {
                override fun afterTextChanged(textFieldEditable: Editable?) {
                    // Only a non-null editable whose removeSchema result is empty counts as empty;
                    // anything else shows the clear button.
                    val isEmpty = textFieldEditable?.let { removeSchema(it) }?.isEmpty() == true
                    enableCustomIconOrClear(isEmpty, iconRes, onButtonClickListener)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            }
            addTextChangedListener(watcher)
            onEmptyTextButtonCallback = watcher
            // Run once right away so the end icon matches the current text before any edit.
            watcher.afterTextChanged(text)
        }
    }

    @Suppress("NestedBlockDepth")
    private fun enableCustomIconOrClear(
        isEnableCustomButton: Boolean,
        @DrawableRes iconRes: Int,
        block: () -> Unit
    ) {
        if (isEnableCustomButton) {
            // A new click listener is set each time the text becomes empty, so the latest block is
            // the one used.
            endIconMode = END_ICON_CUSTOM
            setEndIconDrawable(iconRes)
            setEndIconOnClickListener {
                block()
            }
        } else {
            setEndIconClearButton()
        }
    }

    private fun setEndIconClearButton() {
        // A custom icon rather than END_ICON_CLEAR_TEXT: once that mode is left, its text watcher
        // still fades the end icon out on the next change, hiding the icon of an empty field.
        endIconMode = END_ICON_CUSTOM
        setEndIconDrawable(R.drawable.mtrl_ic_cancel)
        setEndIconOnClickListener { getEditText()?.text?.clear() }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Schema
    ///////////////////////////////////////////////////////////////////////////
    private val schemaPattern = Regex("^https?://")

    private fun removeSchema(editText: EditText) = removeSchema(editText.text)

    /** Strips a leading http:// or https:// in place, as the prefix already shows the schema */
    private fun removeSchema(editable: Editable): Editable = editable.apply {
        schemaPattern.find(this)?.let { delete(0, it.range.last + 1) }
    }

    private fun removeSchemaOnLostFocus(editText: EditText) {
        editText.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) removeSchema(editText) }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Validation
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Sets an error to the text input layout according to the [TestUrlResult] received when testing
     * the URL.
     *
     * @return Whether the test was successful or not.
     */
    fun setTestUrlResult(testUrlResult: TestUrlResult): Boolean {
        // Clear any earlier message first so an old error never outlives a new result.
        error = null
        val getUrlResult = when (testUrlResult) {
            // Success
            is TestUrlResult.Success -> {
                error = null
                // Writing the URL back into the field fires the text watchers, so
                // onTestUrlChangedListener runs here as well.
                testUrl = testUrlResult.url.toString()
                GetUrlResult.Success(testUrlResult.url)
            }
            // Error, empty Url
            is TestUrlResult.Error.Empty -> {
                // An empty URL is an error only when the field is required; otherwise it counts as
                // a success.
                if (isRequired) {
                    error = helperTextEmptyUrl
                    GetUrlResult.Error(testUrlResult)
                } else {
                    error = null
                    GetUrlResult.SuccessButEmpty
                }
            }
            // Error, invalid Url
            is TestUrlResult.Error.Invalid -> {
                error = helperTextInvalidUrl
                GetUrlResult.Error(testUrlResult)
            }
            // Error, testConnection Error
            is TestUrlResult.Error.TestConnectionFailed -> {
                error = when (val testConnectionError = testUrlResult.testConnectionError) {
                    is TestConnectionResult.Error.HttpError -> {
                        // The HTTP code is formatted into the message as text, e.g. 404 becomes
                        // "404".
                        context.getString(R.string.community_request_failed_error_code, testConnectionError.code.toString())
                    }
                    // An unknown host and an unconnectable host share one message.
                    TestConnectionResult.Error.UnknownHost, is TestConnectionResult.Error.NotConnectable -> {
                        helperTextConnectionFailed
                    }
                    TestConnectionResult.Error.CertificateChainIncomplete -> {
                        helperTextIncompleteCert
                    }
                    TestConnectionResult.Error.CertificateInvalid -> {
                        helperTextInvalidCert
                    }
                }
                GetUrlResult.Error(testUrlResult)
            }
        }
        // True for Success and SuccessButEmpty; every Error result returns false.
        return getUrlResult is GetUrlResult.Success || getUrlResult is GetUrlResult.SuccessButEmpty
    }

    /** Callback for when the test url changes */
    internal var onTestUrlChangedListener: (() -> Unit)? = null

    /**
     * Listen for url changes in the view
     */
    fun onTestUrlChanged(listener: () -> Unit) {
        // Only one listener is kept; a new call replaces the previous one.
        this.onTestUrlChangedListener = listener
    }

    /**
     * Called before the attributes are read, so the prefix, error display and end icon mode are
     * set first.
     */
    private fun initialize() {
        // Show the https schema as a fixed prefix
        this.prefixText = "https://"
        // Enable error
        this.isErrorEnabled = true
        // Disable the existing end icon.
        this.endIconMode = END_ICON_NONE
    }
}
