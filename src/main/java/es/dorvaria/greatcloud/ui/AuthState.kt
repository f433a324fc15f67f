/*
 * Lists the three authentication phases: still loading, logged out and logged in.
 */
package es.dorvaria.greatcloud.ui

enum class AuthState {
    LOADING,
    LOGGED_OUT,
    LOGGED_IN,
}
