/*
 * Three kinds of call that a call history entry can record.
 */
package com.lorsario.cobrosnative1.ui.dialer

enum class CallType {
    INCOMING, OUTGOING, MISSED
}
