/*
 * Holds a contact's id, display name and a phone number that may be null.
 */
package com.lorsario.cobrosnative1.ui.login

data class Contact(val id: String, val name: String, val number: String?)
