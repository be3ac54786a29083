package com.callezo.callezo.ui.activity.agreement

import android.app.Activity

/** The privacy policy. */
class PrivateActivity : Activity()
