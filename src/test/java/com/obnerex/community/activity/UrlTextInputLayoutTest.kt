/*
 * Checks UrlTextInputLayout under Robolectric. The tests cover its default attributes and required
 * helper text, how the schema is kept out of the field while editing, the end icon's two roles,
 * and the error text each TestUrlResult shows. Each test builds a fresh control through layout(),
 * which sets attributes before attaching the EditText. idle() drains the main looper so that
 * posted work runs before the next assertion.
 */
package com.obnerex.community.activity

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.faultcheck.TestConnectionResult
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlTextInputLayoutTest {
    /**
     * TextInputLayout needs a MaterialComponents theme to build, so the application context is
     * wrapped in one.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    /** Creates the control as a layout does: attributes first, then its EditText. */
    private fun layout(vararg attrs: Pair<Int, String>): UrlTextInputLayout {
        // Each pair is an attribute resource id and its raw string value, such as "false" for
        // isUrlRequired.
        val set = Robolectric.buildAttributeSet().apply { attrs.forEach { addAttribute(it.first, it.second) } }.build()
        return UrlTextInputLayout(context, set).apply { addView(TextInputEditText(context)) }
    }

    /**
     * The non-null assertion holds because layout() always attaches a TextInputEditText.
     */
    private val UrlTextInputLayout.text get() = editText!!.text.toString()

    /**
     * Runs every task queued on the main looper, so that updates posted after a text change are
     * done before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun createdWithSchemaPrefixAndRequiredHelperText() {
        val plain = layout()
        assertEquals("https://", plain.prefixText)
        assertTrue(plain.isErrorEnabled)
        assertEquals(TextInputLayout.END_ICON_NONE, plain.endIconMode)
        assertEquals("*Required", plain.helperText)

        // With isUrlRequired set to "false" there is no helper text, and setting isRequired at
        // runtime brings it back.
        val optional = layout(R.attr.isUrlRequired to "false")
        assertNull(optional.helperText)
        optional.isRequired = true
        assertEquals("*Required", optional.helperText)

        // Custom strings replace the defaults, and an UnknownHost failure shows
        // helperTextConnectionFailed as the error.
        val custom = layout(R.attr.helperTextRequired to "Needed", R.attr.helperTextConnectionFailed to "No route")
        assertEquals("Needed", custom.helperText)
        custom.setTestUrlResult(TestUrlResult.Error.TestConnectionFailed(TestConnectionResult.Error.UnknownHost))
        assertEquals("No route", custom.error)
    }

    @Test
    fun editingKeepsTheSchemaOutOfTheField() {
        val view = layout(R.attr.testUrl to "https://example.org/a")
        assertEquals("example.org/a", view.text)
        assertEquals("https://example.org/a", view.testUrl)

        var first = 0
        var second = 0
        view.onTestUrlChanged { first++ }
        // The typed scheme is removed again from the field, and the change still reaches the
        // listener.
        view.editText!!.text.insert(0, "http://")
        assertEquals("example.org/a", view.text)
        assertTrue(first > 0)

        // Only the latest listener is expected to run: after the second registration, setting
        // testUrl leaves first unchanged and increments second.
        view.onTestUrlChanged { second++ }
        val firstCount = first
        view.testUrl = "https://example.net"
        assertEquals("example.net", view.text)
        assertEquals(firstCount, first)
        assertTrue(second > 0)
    }

    @Test
    fun emptyFieldShowsTheCustomIconAndTextTheClearButton() {
        val view = layout()
        var clicks = 0
        // While the field is empty, the end icon shows the given drawable and passes clicks to the
        // callback.
        view.setOnEmptyTextButtonCallback(android.R.drawable.ic_menu_search) { clicks++ }
        val icon = view.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)!!
        assertTrue(view.isEndIconVisible)
        icon.performClick()
        assertEquals(1, clicks)

        // With text present, the same icon clears the field instead, so clicks stays 1. After idle
        // it returns to its callback role and the count reaches 2.
        view.editText!!.setText("example.org")
        idle()
        assertTrue(view.isEndIconVisible)
        icon.performClick()
        assertEquals("", view.text)
        assertEquals(1, clicks)

        idle()
        assertTrue(view.isEndIconVisible)
        icon.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun testUrlResultsShowTheirMessages() {
        val view = layout()
        // The returned flag is true for acceptable results. Success fills the field without its
        // schema and clears any error.
        assertTrue(view.setTestUrlResult(TestUrlResult.Success(URL("https://example.org/a"))))
        assertEquals("example.org/a", view.text)
        assertNull(view.error)

        // Empty is rejected with an error only while the field is required. With isRequired false,
        // the same result returns true and the error is cleared.
        assertFalse(view.setTestUrlResult(TestUrlResult.Error.Empty))
        assertEquals(context.getString(R.string.playground_invalid_url_empty_url), view.error)
        view.isRequired = false
        assertTrue(view.setTestUrlResult(TestUrlResult.Error.Empty))
        assertNull(view.error)

        assertFalse(view.setTestUrlResult(TestUrlResult.Error.Invalid))
        assertEquals(context.getString(R.string.playground_invalid_url_invalid_url), view.error)

        // Asserts that the connection failure is rejected, then returns the error text it shows.
        fun failed(error: TestConnectionResult.Error): String {
            assertFalse(view.setTestUrlResult(TestUrlResult.Error.TestConnectionFailed(error)))
            return view.error.toString()
        }
        // The HTTP error message is expected to include the status code, here 404.
        assertTrue(failed(TestConnectionResult.Error.HttpError(404)).contains("404"))
        val connectionFailed = context.getString(R.string.community_request_failed_error)
        assertEquals(connectionFailed, failed(TestConnectionResult.Error.UnknownHost))
        // UnknownHost and NotConnectable share one message. NotConnectable is a class rather than
        // an object, so a new instance is built here.
        assertEquals(connectionFailed, failed(TestConnectionResult.Error.NotConnectable()))
        assertEquals(
            context.getString(R.string.playground_validation_error_cert_chain),
            failed(TestConnectionResult.Error.CertificateChainIncomplete)
        )
        assertEquals(
            context.getString(R.string.playground_validation_error_cert_invalid),
            failed(TestConnectionResult.Error.CertificateInvalid)
        )

        // A click on the error icon is expected to clear the shown error.
        view.findViewById<View>(com.google.android.material.R.id.text_input_error_icon)!!.performClick()
        assertNull(view.error)
    }
}
