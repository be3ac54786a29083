/*
 * Code request reply; msg_id identifies the sent code for the later sign-in.
 */
package com.callezo.callezo.bean

class ValidationResponse(val status: Int, val msg_id: String)
