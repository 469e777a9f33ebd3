/*
 * Supplies QAlarmModule as the only native module of this React package.
 */
package co.veldatec.qalarm.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class QAlarmPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(QAlarmModule(reactContext))
}
