package com.callezo.callezo.ui.activity.home

import android.app.Activity

/** The home screen after sign-in. */
class HomeActivity : Activity()
