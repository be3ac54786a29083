/*
 * Channel settings reply: an optional list of status and statusNum pairs.
 */
package com.callezo.callezo.bean

class ChannelBean(val data: List<Data>?) {

    class Data(val status: Int, val statusNum: Int)
}
