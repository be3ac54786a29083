package com.callezo.callezo.ui.activity

import android.app.Activity

/** The membership offer shown after sign-in. */
class VipActivity : Activity()
