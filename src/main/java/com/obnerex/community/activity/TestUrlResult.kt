/*
 * Models the result of checking a UrlTextInputLayout's entry: a parsed URL, or an error for an
 * empty field, an invalid entry, or a failed test connection with its cause.
 */
package com.obnerex.community.activity

import com.obnerex.community.faultcheck.TestConnectionResult
import java.net.URL

/**
 * The outcome of testing the URL entered in a [UrlTextInputLayout].
 */
sealed class TestUrlResult {
    data class Success(val url: URL) : TestUrlResult()

    sealed class Error : TestUrlResult() {
        object Empty : Error()
        object Invalid : Error()
        data class TestConnectionFailed(val testConnectionError: TestConnectionResult.Error) : Error()
    }
}
