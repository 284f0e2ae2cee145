/*
 * Describes what a UrlTextInputLayout yields: a parsed URL, an empty field that is allowed, or the
 * TestUrlResult error that blocked it.
 */
package com.obnerex.community.activity

import java.net.URL

/**
 * The URL a [UrlTextInputLayout] gives after a [TestUrlResult] was set on it.
 */
sealed class GetUrlResult {
    data class Success(val url: URL) : GetUrlResult()
    object SuccessButEmpty : GetUrlResult()
    data class Error(val testUrlResult: TestUrlResult.Error) : GetUrlResult()
}
