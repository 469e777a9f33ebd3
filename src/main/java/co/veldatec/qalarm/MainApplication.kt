/*
 * Sets up the React host with QAlarmPackage as its only package. On every process start it
 * initializes AlarmStore with the application context, then hands the same context to
 * ReliabilityMonitor.onAppStart, in that order.
 */
package co.veldatec.qalarm

import android.app.Application
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.ReliabilityMonitor
import co.veldatec.qalarm.bridge.QAlarmPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(QAlarmPackage())
    }

    override fun onCreate() {
        super.onCreate()
        AlarmStore.init(this)
        ReliabilityMonitor.onAppStart(this)
    }
}
