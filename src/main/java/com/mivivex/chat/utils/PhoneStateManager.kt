/*
 * Watches cellular signal strength through the telephony service and, on each change, passes the
 * signal value, the Wi-Fi RSSI and a receive rate to every registered callback. One shared
 * instance is created lazily; its constructor builds the rate sampler, fetches the Wi-Fi and
 * telephony services and registers the listener. The rate sampler keeps the previous byte count
 * and timestamp, so each signal event measures traffic since the previous event.
 */
package com.mivivex.chat.utils

import android.content.Context
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import com.blankj.utilcode.util.Utils
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.LazyThreadSafetyMode

/***
 * 手机状态监听
 */
class PhoneStateManager {
    private var appContext: Context = Utils.getApp().applicationContext
    lateinit var netSpeed: NetSpeed

    interface PhoneStateCallback {
        fun onSignalStrengths(signalStrengths: Int, wifiLevel: Int, speed: Long) //信号强度，WiFi信号强度，网络速度(KB/s)
    }

    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
            super.onSignalStrengthsChanged(signalStrength)
            // On API 23 and later this uses the coarse level; older versions give the raw GSM
            // value, so the scale of the reported number depends on the OS version.
            val mSignalStrengths = if (Build.VERSION.SDK_INT >= 23){
                signalStrength!!.level
            }else{
                signalStrength!!.gsmSignalStrength
            }
            // This stays -127 only when no WifiManager is held; otherwise it is the current
            // connection's RSSI in dBm.
            var wifiLevel = -127
            if (wifiManager != null) {
                val wifiInfo = wifiManager!!.connectionInfo
                wifiLevel = wifiInfo.rssi
            }
            //网速只计算一次，所有回调共用
            val speed = netSpeed.getNetSpeed(appContext.applicationInfo.uid)
            // The copy-on-write list lets callbacks register or unregister during this loop, which
            // iterates over a snapshot.
            for (callback in stateCallbacks) {
                callback.onSignalStrengths(mSignalStrengths, wifiLevel, speed)
            }
        }
    }

    private var wifiManager: WifiManager? = null
    private var telephonyManager: TelephonyManager? = null
    private var stateCallbacks: MutableList<PhoneStateCallback>

    init {
        netSpeed = NetSpeed()
        wifiManager = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        stateCallbacks = CopyOnWriteArrayList<PhoneStateCallback>()
    }

    protected fun finalize() {
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * Duplicates are ignored, so each callback gets one call per signal event.
     */
    fun addStateCallback(callback: PhoneStateCallback) {
        if (!stateCallbacks.contains(callback)) stateCallbacks.add(callback)
    }

    fun removeStateCallback(callback: PhoneStateCallback?) {
        if (stateCallbacks.contains(callback)) stateCallbacks.remove(callback)
    }

    inner class NetSpeed{
        private var lastTotalRxBytes: Long = 0
        private var lastTimeStamp: Long = 0
        val TAG = this::class.java.simpleName

        /**
         * 获取网速(KB/s)
         * @param uid 应用的uid
         * @return 自上次调用以来的网速(KB/s)
         */
        fun getNetSpeed(uid: Int): Long {
            val nowTotalRxBytes = getTotalRxBytes(uid)
            val nowTimeStamp = System.currentTimeMillis()
            // Values are in KB, so 512 KB more over 2000 ms gives 512*1000/2000 = 256 KB/s,
            // truncated. On the first call the baseline time is 0, so the result is close to zero.
            val speed = (nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp) //毫秒转换
            lastTimeStamp = nowTimeStamp
            lastTotalRxBytes = nowTotalRxBytes
            return speed //单位为KB/秒
        }

        /**
         * 获取总的接收量(KB)，包含Mobile和WiFi等.如果该uid不支持流量统计，返回0
         * @param uid 用于检查是否支持流量统计的uid
         * @return 总接收量(KB)
         */
        private fun getTotalRxBytes(uid: Int): Long {
            // The per-uid counter only serves as a support test; the value returned is the whole
            // device's received total in KB.
            return if (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED.toLong()) 0 else TrafficStats.getTotalRxBytes() / 1024 //转为KB
        }
    }

    companion object {
        @JvmStatic
        val instance: PhoneStateManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED){
            PhoneStateManager()
        }
    }
}
