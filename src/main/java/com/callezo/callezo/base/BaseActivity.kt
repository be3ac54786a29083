/*
 * Base for the app's screens: onCreate opens the shared preferences, sets the layout from
 * layoutId(), then calls initData, initView and start in that order, so subclasses can use
 * SaveUtil and find views from initData on. It also keeps one lazily made loading dialog, reused
 * across shows, and shows short toasts.
 */
package com.callezo.callezo.base

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import com.callezo.callezo.utils.SaveUtil
import com.callezo.callezo.utils.toast

abstract class BaseActivity : Activity() {

    private var loading: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SaveUtil.init(applicationContext)
        setContentView(layoutId())
        initData()
        initView()
        start()
    }

    abstract fun layoutId(): Int

    abstract fun initData()

    abstract fun initView()

    abstract fun start()

    fun showLoading() {
        if (loading == null) loading = ProgressDialog(this).apply { setMessage("加载中…") }
        loading?.show()
    }

    fun hideLoading() {
        loading?.dismiss()
    }

    fun showToastFailure(msg: String) {
        toast(this, msg)
    }
}
