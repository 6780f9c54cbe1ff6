/*
 * Holds one recent call: its number, an integer type code, a long date and an optional name.
 */
package com.lorsario.cobrosnative1.ui.login

data class RecentCall(val number: String, val type: Int, val date: Long, val name: String?)
