/*
 * Models why a test connection to a URL failed: an HTTP status code, an unknown host, no
 * connection at all, or a certificate chain that is incomplete or invalid.
 */
package com.obnerex.community.faultcheck

/**
 * The outcome of a test connection to a URL.
 */
sealed class TestConnectionResult {
    sealed class Error : TestConnectionResult() {
        data class HttpError(val code: Int) : Error()
        object UnknownHost : Error()
        class NotConnectable : Error()
        object CertificateChainIncomplete : Error()
        object CertificateInvalid : Error()
    }
}
