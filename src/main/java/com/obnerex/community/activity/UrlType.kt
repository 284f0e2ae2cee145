/*
 * Lists the URL kinds a UrlTextInputLayout accepts, each tied to its urlType attribute value.
 */
package com.obnerex.community.activity

/**
 * The type of URL a [UrlTextInputLayout] accepts, given in a layout as `app:urlType`.
 *
 * @property attrIdx The value of this type in the `urlType` attribute's enum.
 */
enum class UrlType(val attrIdx: Int) {
    Any(0)
}
