/*
 * Base activity that wraps every subclass's context with CalligraphyContextWrapper and shows a
 * blocking dialog while the device is offline. On create it registers itself as a listener on the
 * DroidNet singleton, and on destroy it unregisters. On disconnect, the connectivity callback
 * calls showNoInternetDialog, which stores both the builder and the shown dialog in fields. On
 * reconnect, the callback reads those same fields to dismiss that dialog.
 */
package net.dorlarix.driver.Activity.Base

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.droidnet.DroidListener
import com.droidnet.DroidNet
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.U
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BaseActivity : AppCompatActivity(), DroidListener {

    var materialDialog: MaterialDialog? = null
    var materialDialogBuilder: MaterialDialog.Builder? = null
    /**
     * Set in init rather than at declaration, so every instance shares the one DroidNet singleton,
     * which holds this activity as a listener until onDestroy.
     */
    val mDroidNet: DroidNet
    var isCurrentOrderActive: Boolean = false

    init {
        mDroidNet = DroidNet.getInstance()
    }

    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Private, so a subclass's own private init() does not override it and this one still runs
     * from super.onCreate.
     */
    private fun init() {
        setupInternetConnectivityListener()
    }

    private fun setupInternetConnectivityListener() {
        mDroidNet.addInternetConnectivityListener(this)
    }

    private fun showNoInternetDialog() {
        val view: View = U.inflate(this, R.layout.layout_no_internet)

        materialDialogBuilder = MaterialDialog.Builder(this)
        materialDialogBuilder?.customView(view, false)?.build()
        materialDialogBuilder?.cancelable(false)
        // show() builds from the builder's current state, including cancelable(false), and the
        // stored dialog is what the connectivity callback later checks and dismisses.
        materialDialog = materialDialogBuilder?.show()
    }

    /**
     * A disconnect builds the dialog unless one is already showing, so a reconnect dismisses the
     * only one.
     */
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        if (isConnected) {
            // The builder and dialog are assigned together in showNoInternetDialog, so a non-null
            // builder means materialDialog is non-null at the !! below.
            if (materialDialogBuilder != null) {
                if (materialDialog!!.isShowing) {
                    materialDialog!!.dismiss()
                }
            }
        } else if (materialDialog?.isShowing != true) {
            showNoInternetDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mDroidNet.removeInternetConnectivityChangeListener(this)
    }

}
