package com.callezo.callezo.ui.activity.agreement

import android.app.Activity

/** The user agreement. */
class ClauseActivity : Activity()
