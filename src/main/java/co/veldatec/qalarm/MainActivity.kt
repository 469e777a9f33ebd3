/*
 * Hosts the React Native component registered as "qAlarm".
 */
package co.veldatec.qalarm

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "qAlarm"
}
