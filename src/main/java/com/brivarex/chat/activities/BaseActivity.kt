/*
 * Gives every screen a fixed startup order and a shared runtime-permission helper. onCreate locks
 * portrait and forces the English locale. It then calls readExtras, setContentView(getLayoutId())
 * and setupViews in that order, so extras are read before any view exists and views are set up
 * only after inflation. requestPermissions stores the callback and asks the system, and
 * onRequestPermissionsResult sorts the answers and hands them back through that stored callback.
 */
package com.brivarex.chat.activities

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.brivarex.chat.helpers.PermissionCallback
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {

    private val requestCode: Int = 3384

    lateinit var permissionCallback:PermissionCallback

    protected abstract fun getLayoutId():Int
    protected abstract fun readExtras()
    protected abstract fun setupViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The app always runs with the English locale
        val dm = resources.displayMetrics
        val conf = resources.configuration
        val lang = "en".toLowerCase()
        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            conf.locale = myLocale
        else
            conf.setLocale(myLocale)
        // Applied before setContentView so the layout inflates with the English resources.
        resources.updateConfiguration(conf, dm)
        readExtras()
        setContentView(getLayoutId())
        setupViews()
    }

    /**
     * Below Android M, permissions come with the install, so every requested permission is
     * reported granted at once and nothing is stored or asked.
     */
    fun requestPermissions(permissions:Array<String>, permissionCallback:PermissionCallback){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            permissionCallback.onGranted(permissions)
            return
        }
        this.permissionCallback = permissionCallback
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results carrying any other request code are left alone.
        if(requestCode == this.requestCode){
            var granted: Array<String> = emptyArray()
            var denied: Array<String> = emptyArray()
            var rationale: Array<String> = emptyArray()


            // grantResults is read at the same index as permissions; an empty permissions array
            // fires no callback.
            permissions.forEachIndexed { index, s ->
                 when(grantResults[index]){
                     PackageManager.PERMISSION_GRANTED -> granted += s
                     PackageManager.PERMISSION_DENIED -> {
                         // A denial the system still offers a rationale for goes to onRationale;
                         // one without goes to onDenied.
                         if(ActivityCompat.shouldShowRequestPermissionRationale(this, s)){
                             rationale += s
                         } else {
                             denied += s
                         }
                     }
                     else -> {}
                 }
            }

            // Each callback fires at most once, only with a non-empty array, in the order granted,
            // rationale, denied: CAMERA granted and RECORD_AUDIO refused with a rationale give
            // onGranted([CAMERA]) then onRationale([RECORD_AUDIO]).
            if(granted.isNotEmpty())
                permissionCallback.onGranted(granted)

            if(rationale.isNotEmpty())
                permissionCallback.onRationale(rationale)

            if(denied.isNotEmpty())
                permissionCallback.onDenied(denied)
        }
    }
}
