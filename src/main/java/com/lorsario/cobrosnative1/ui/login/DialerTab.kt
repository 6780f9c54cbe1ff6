/*
 * Lists three fixed tab values: keypad, recents and contacts, in that order.
 */
package com.lorsario.cobrosnative1.ui.login

enum class DialerTab { KEYPAD, RECENTS, CONTACTS }
