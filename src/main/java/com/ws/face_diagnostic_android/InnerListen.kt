package com.ws.face_diagnostic_android

import com.bun.miitmdid.core.MdidSdkHelper

/**
 * The OAID SDK's listener, handing the OAID it gets (null when there is none) to the callback. The
 * callback's result is not used (the plug-in's callback ends with a Handler post, a Boolean).
 */
class InnerListen(private val callback: (String?) -> Any?) : MdidSdkHelper.OaidListener {
  override fun onOaid(oaid: String?) {
    // oaid is null when the SDK has none; the callback's result is discarded.
    callback(oaid)
  }
}
