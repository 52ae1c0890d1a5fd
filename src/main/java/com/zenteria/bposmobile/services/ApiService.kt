package com.zenteria.bposmobile.services

object ApiService {
    /**
     * Intent extra and argument key of the package to return to after an operation; with one,
     * the result screen shows the return-to-cash-register button.
     */
    const val RESPONSE_PACKAGE = "responsePackage"
}
