/*
 * User detail reply; both data and its member_time may be null.
 */
package com.callezo.callezo.bean

class UserDetailBean(val data: Data?) {

    class Data(val member_time: String?, val login_num: Int, val is_tourist: String)
}
