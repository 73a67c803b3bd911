/*
 * Shared helpers for the driver app, plus three pieces of shared state: a map of live activities,
 * the current loading dialog and, through G.app, the SharedPreferences store. Network helpers get
 * the Retrofit interface from api(), log failures through re() and turn server error bodies into
 * one error snackbar through rre(). Profile data flows from refreshProfile into updateUserPref,
 * which writes the G preferences that userToken and getFleet later read. Formatting helpers turn
 * rial amounts into toman, ASCII digits into Persian digits and UTC timestamps into Jalali dates.
 * The fragment refreshers work only after saveActivity has been called for MainActivity.
 */
package net.dorlarix.driver.Util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Api.RetrofitInterface
import net.dorlarix.driver.Fragment.OrderFragment
import net.dorlarix.driver.Fragment.ProfileFragment
import net.dorlarix.driver.Model.Fleet
import net.dorlarix.driver.Model.FleetObject
import net.dorlarix.driver.Model.FleetType
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.User.Login
import net.dorlarix.driver.Model.User.User
import net.dorlarix.driver.R
import net.dorlarix.driver.RetrofitClient
import net.dorlarix.driver.Util.Custom.CustomSnackbar
import net.dorlarix.driver.Util.Other.ConvertToPersian
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback

/**
 * Builds an explicit Intent aimed at the runtime class of `to`; the `to` instance supplies only
 * its class, so none of its state reaches the activity that is started.
 */
inline fun Intent(from: Activity, to: Activity): Intent {
    return Intent(from, to::class.java)
}

object U {


    /**
     * Filled by saveActivity with each activity's simple class name as the key, so it holds one
     * activity per class, and a later save for the same class replaces the earlier entry; entries
     * stay referenced until they are replaced.
     */
    val activityList: HashMap<Any, Activity> = HashMap()


    /* Intent --------------------------------------------------------------------------------------*/

    fun changeActivity(from: Activity, to: Activity) {
        // Only the class of `to` is used; the activity is started from `from` with no options
        // bundle.
        ContextCompat.startActivity(from, Intent(from, to::class.java), null)
    }


    /* Print ---------------------------------------------------------------------------------------*/

    fun print(message: String, tag: String = "123456") {
        // The default tag has the same value as Tag.T; Log.i writes at info level.
        Log.i(tag, message)
    }


    /* Activity ------------------------------------------------------------------------------------*/

    fun setFullScreen(activity: Activity) {
        // FLAG_LAYOUT_NO_LIMITS lets the window's layout extend past the screen edges; below
        // KitKat the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }


    /* EditText ------------------------------------------------------------------------------------*/

    fun focusEditText(editText: EditText) {
        // Clears all four compound drawables, which removes the tick or cross icon, and leaves the
        // border background as it was.
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * The success, normal and failure states each replace both the border background and the left
     * icon, so whichever one is called last decides how the field looks.
     */
    fun successEditText(activity: Activity, editText: EditText) {
        editText.background =
            ContextCompat.getDrawable(activity, R.drawable.bg_white_border_green)
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_green_tick, 0, 0, 0)
    }

    fun normalEditText(activity: Activity, editText: EditText) {
        editText.background =
            ContextCompat.getDrawable(activity, R.drawable.bg_white_border_gray_padding)
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    fun failureEditText(activity: Activity, editText: EditText) {
        editText.background =
            ContextCompat.getDrawable(activity, R.drawable.bg_white_border_red)
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_red_remove, 0, 0, 0)
    }

    /**
     * The checks run in order and the first one that fails returns its message; the message is
     * empty only on success. Only the length and the prefix are checked: an 11-character text
     * starting with "09" passes, and a 10-character one fails the count check before its prefix is
     * looked at.
     */
    fun isMobileValid(editText: EditText): Pair<Boolean, String> {
        if (isEmpty(editText)) return Pair(
            false,
            "تعداد ارقام شماره موبایل صحیح نمی باشد"
        )
        if (editText.text.toString().length != 11) return Pair(
            false,
            "تعداد ارقام شماره موبایل صحیح نمی باشد"
        )
        if (!editText.text.toString().startsWith("09")) return Pair(
            false,
            "شماره موبایل معتبر نمی باشد"
        )
        return Pair(true, "")
    }

    fun isEmpty(editText: EditText, text: String = ""): Boolean =
        editText.text.toString().isEmpty()

    fun isNotEmpty(editText: EditText): Boolean =
        !editText.text.toString().isEmpty()


    /* Api -----------------------------------------------------------------------------------------*/

    fun api(): RetrofitInterface {
        // Request helpers in this object, such as refreshProfile, get the Retrofit interface
        // through this call to RetrofitClient.Factory.
        return RetrofitClient.Factory.create()
    }

    /**
     * Called from Retrofit onFailure callbacks, as in refreshProfile; it logs under "retrofit",
     * the same value as Tag.R.
     */
    fun re(t: Throwable) {
        U.print(t.localizedMessage, "retrofit")
    }

    /**
     * Expects the body of an unsuccessful response to be a JSON object that Gson maps onto
     * Response with an errors list. errorBody.string() reads the OkHttp body stream, so the body
     * can be consumed only once, and text that is not a JSON object makes the JSONObject
     * constructor throw. A null body or an empty errors list shows nothing.
     */
    fun rre(activity: Activity, errorBody: ResponseBody?) {
        var errorMessage = ""
        if (errorBody!=null) {
            val jObjError = JSONObject(errorBody.string())
            val responseObject = Gson().fromJson(jObjError.toString(), Response::class.java)
            val errorList = responseObject.errors
            if (errorList.size != 0) {
                // Messages are joined with newlines in server order and shown in one error
                // snackbar.
                errorList.forEachIndexed { index, error ->
                    print(error.message, "rrerror")
                    if (index == 0) {
                        errorMessage = error.message
                    } else if (index > 0) {
                        errorMessage += "\n" + error.message
                    }
                }
                if (errorMessage != "") snack(activity, errorMessage, SnackType.SnackTypeError)
                print("errors: $errorMessage", "rrerror")
            }
        }
    }


    /* Dialog --------------------------------------------------------------------------------------*/

    var dialog: MaterialDialog? = null

    /**
     * The builder is always created but is used only when showing. The dialog uses layout_loading
     * and the user can dismiss it only when cancelable is true. Only the most recently shown
     * dialog is kept in dialog, so a second show replaces the reference, and a later hide
     * dismisses only the newer one; hiding when nothing was shown does nothing because of the
     * null-safe call.
     */
    fun loading(activity: Activity, visible: Boolean,cancelable:Boolean=false) {

        val materialDialog = MaterialDialog.Builder(activity)
        val customView = R.layout.layout_loading

        if (visible) {
            materialDialog
                .customView(customView, false)
                .cancelable(cancelable).build()
            dialog = materialDialog.show()
        } else dialog?.dismiss()
    }


    /* Pref ----------------------------------------------------------------------------------------*/

    fun userToken(): String? {
        // Returns the stored token, "" when none was saved, or null when G has not set up
        // preferences; the key matches PrefKeys.token.
        return G.app.pref?.getString("token", "")
    }


    /* Snack ---------------------------------------------------------------------------------------*/

    fun snack(
        activity: Activity,
        text: String,
        snackType: Int,
        duration: Int = CustomSnackbar.LENGTH_DEFAULT,
        margin: Boolean = true
    ) {
        // Looks up the view with id snack in the activity's current layout and passes it to
        // CustomSnackbar together with the activity.
        val snackbar = CustomSnackbar(
            activity,
            activity,
            activity.findViewById(R.id.snack)
        )
        snackbar.setText(text)
        snackbar.setDuration(duration)
        snackbar.setBackColor(snackBackColor(snackType))

        // When margin is true the second margin is 9 percent of the screen height, otherwise it is
        // 15 like the others. Example: a 2000-pixel-high screen gives 2000 / 100 * 9 = 180.
        val size = getPercentageOfNumber(9, getScreenHeight(activity))
        snackbar.setMargin(
            15,
            if (margin) size else 15,
            15,
            15
        )
        snackbar.show()
    }

    private fun snackBackColor(snackType: Int): Int {
        // Any snackType value other than the four known codes falls back to the info color.
        return when (snackType) {
            SnackType.SnackTypeError -> R.color.colorSnackError
            SnackType.SnackTypeInfo -> R.color.colorSnackInfo
            SnackType.SnackTypeWarning -> R.color.colorSnackWarning
            SnackType.SnackTypeSuccess -> R.color.colorSnackSuccess
            else -> R.color.colorSnackInfo
        }
    }


    /* Routing -------------------------------------------------------------------------------------*/

    fun routing(activity: FragmentActivity?, origin: String, destination: String) {
        // origin and destination go into the query string exactly as given, with no URL encoding,
        // so callers must pass text that is already valid there; when activity is null nothing is
        // started.
        val gmmIntentUri =
            Uri.parse("https://www.google.com/maps/dir/?api=1&origin=$origin&destination=$destination")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        activity?.startActivity(mapIntent)
    }

    fun routingFromCurrentLocation(activity: FragmentActivity?, destination: String) {
        // The google.navigation scheme asks a maps app for turn-by-turn navigation to destination,
        // starting from the device's current position.
        val gmmIntentUri = Uri.parse("google.navigation:q=$destination")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        activity?.startActivity(mapIntent)
    }


    /* Converter -----------------------------------------------------------------------------------*/

    fun toInternationalPhoneNumber(phoneNumber: String): String {
        // Only a leading 0 is replaced, so 0 followed by ten digits becomes 98 followed by the
        // same ten digits; toNormalPhoneNumber undoes this by turning a leading 98 back into 0.
        return phoneNumber.replace("^0".toRegex(), "98")
    }

    fun toNormalPhoneNumber(phoneNumber: String): String {
        return phoneNumber.replace("^98".toRegex(), "0")
    }

    fun toJson(any: Any?): String {
        val json = Gson().toJson(any)
        return json
    }

    /**
     * reified lets X::class.java be read at runtime, but the type arguments of X are lost, so for
     * a type such as List<Foo> Gson fills the list with its default map objects instead of Foo.
     */
    inline fun <reified X> toObject(json: String): X {
        val gson = Gson()
        return gson.fromJson(json, X::class.java)
    }

    /**
     * Replaces each ASCII digit with the Persian digit at the same index in array, and every other
     * character, such as the grouping commas from amountToTomanString, passes through unchanged.
     * Example: "1,234" becomes "۱,۲۳۴".
     */
    fun toPersianNumber(a: String): String {
        val array = arrayOf("۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹")
        return a.replace("0", array[0]).replace("1", array[1]).replace("2", array[2])
            .replace("3", array[3]).replace("4", array[4])
            .replace("5", array[5]).replace("6", array[6]).replace("7", array[7])
            .replace("8", array[8]).replace("9", array[9])
    }

    fun toPersianNumber(a: Int): Int {
        val c = a.toString()
        val array = arrayOf("۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹")
        return c.replace("0", array[0]).replace("1", array[1]).replace("2", array[2])
            .replace("3", array[3]).replace("4", array[4])
            .replace("5", array[5]).replace("6", array[6]).replace("7", array[7])
            .replace("8", array[8]).replace("9", array[9]).toInt()
    }

    fun toPersianNumber(a: Long): Long {
        val c = a.toString()
        val array = arrayOf("۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹")
        return c.replace("0", array[0]).replace("1", array[1]).replace("2", array[2])
            .replace("3", array[3]).replace("4", array[4])
            .replace("5", array[5]).replace("6", array[6]).replace("7", array[7])
            .replace("8", array[8]).replace("9", array[9]).toLong()
    }

    /**
     * Maps the currency code "irr" to the toman label with a leading space, ready to be appended
     * after a number; any other code, and null, is returned unchanged.
     */
    fun currencyToToman(currency: String?): String? =
        when (currency) {
            "irr" -> " تومان"
            else -> currency
        }

    /**
     * Turns rials into toman by integer division by 10, which drops the remainder: 12345 becomes
     * 1234. null stays null.
     */
    fun amountToToman(amount: Int?): Int? {
        return amount?.div(10)
    }

    fun amountToToman(amount: Long?): Long? {
        return amount?.div(10)
    }

    fun amountToTomanString(amount: Int?): String {
        // %,d groups thousands with the separator of the default locale before the digits are
        // converted. Example: 1234560 rials gives 123456 toman, which is "123,456" under a locale
        // that uses commas, and is then written in Persian digits.
        val formatted = String.format("%,d", amount?.div(10))
        return toPersianNumber(formatted)
    }

    fun amountToTomanString(amount: Long?): String {
        val formatted = String.format("%,d", amount?.div(10))
        return toPersianNumber(formatted)
    }

    fun amountToTomanString(amount: Double?): String {
        // The amount is taken as rials, cut to a whole number, then divided by 10: 12345.6
        // becomes 12345, then 1234.
        val formatted = String.format("%,d", amount?.toLong()?.div(10))
        return toPersianNumber(formatted)
    }

    fun amountToTomanString(amount: String?): String {
        // The text must hold a whole number, because toLong throws NumberFormatException for
        // anything else, including a decimal such as "12.5".
        val formatted = String.format("%,d", amount?.toLong()?.div(10))
        return toPersianNumber(formatted)
    }

    fun getVersionName(activity: Activity): String {
        // Reads versionName from the package info of the app itself; flag 0 requests no extra
        // data.
        val pinfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return pinfo.versionName
    }

    fun getDateFromString(dateString: String?): Date? {
        // Parses timestamps that have milliseconds and a literal trailing Z, reading them as UTC;
        // text in any other shape is caught as a ParseException and the result is null.
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        )
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = formatter.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        println(date)
        return date
    }

    /**
     * Reads the Gregorian fields in the device's time zone, converts year, month and day with
     * ConvertToPersian, and builds "weekday day month year - hour:minute" with Persian month and
     * weekday names, all digits in Persian.
     */
    fun getJalaliDate(date: Date?): String {
        val defaultFormat = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss"
        ).format(date)
        println(defaultFormat)
        val cal = Calendar.getInstance()
        cal.timeZone = TimeZone.getDefault()
        cal.time = date
        val year = cal[Calendar.YEAR]
        // Calendar.MONTH counts from 0, so 1 is added to give the 1 to 12 range that the
        // conversion takes.
        val month = cal[Calendar.MONTH] + 1
        val day = cal[Calendar.DATE]
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
        val calanderFa = ConvertToPersian()
        println(year.toString() + "" + month.toString() + "" + day.toString())
        calanderFa.GregorianToPersian(year, month, day)
        val monthFa = calanderFa.month
        var monthString = ""
        var dayWeekString = ""
        // A month number outside 1 to 12 leaves monthString empty in the result.
        when (monthFa) {
            1 -> monthString = "فروردين"
            2 -> monthString = "ارديبهشت"
            3 -> monthString = "خرداد"
            4 -> monthString = "تير"
            5 -> monthString = "مرداد"
            6 -> monthString = "شهريور"
            7 -> monthString = "مهر"
            8 -> monthString = "آبان"
            9 -> monthString = "آذر"
            10 -> monthString = "دی"
            11 -> monthString = "بهمن"
            12 -> monthString = "اسفند"
        }
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday)
        when (dayOfWeek) {
            7 -> dayWeekString = "شنبه"
            1 -> dayWeekString = "يکشنبه"
            2 -> dayWeekString = "دوشنبه"
            3 -> dayWeekString = "سه شنبه"
            4 -> dayWeekString = "چهارشنبه"
            5 -> dayWeekString = "پنج شنبه"
            6 -> dayWeekString = "جمعه"
        }
        // Only the minute is zero-padded: minute 5 becomes "05", while hour 9 stays "9", which
        // gives "9:05".
        val minute2 = if (minute < 10) "0$minute" else "$minute"
        return toPersianNumber("$dayWeekString ${calanderFa.day} $monthString ${calanderFa.year} - $hour:$minute2")
    }


    /* Sheba ---------------------------------------------------------------------------------------*/

    fun shebaAddIR(sheba: String): String {
        // Puts the country prefix in front of a Sheba number stored without it; shebaRemoveIR
        // takes it off again.
        return "IR$sheba"
    }

    fun shebaRemoveIR(sheba: String): String {
        // Removes every "IR" in the text, not just a leading one: "IR12" becomes "12".
        return sheba.replace("IR", "")
    }


    /* Watchers ------------------------------------------------------------------------------------*/

    fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {

        // Only afterTextChanged passes the text on, and a null Editable arrives as the string
        // "null". Because the extension is declared inside object U, it is in scope only where U's
        // members are, for example inside with(U) or after importing U.afterTextChanged.
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Writes the user's fields under keys matching PrefKeys and saves them with apply, which
     * writes asynchronously; token and fleetList are left untouched. A null user, or preferences
     * that G has not yet set up, writes nothing. The editor is G's single shared one, so apply
     * also commits any other edits still pending on it.
     */
    fun updateUserPref(user: User?) {
        if (user == null) return
        G.app.prefEdit?.putString("_id", user._id)
        G.app.prefEdit?.putString("username", user.username)
        G.app.prefEdit?.putString("mobile", user.mobile)
        G.app.prefEdit?.putString("createdAt", user.createdAt)
        G.app.prefEdit?.putString("updatedAt", user.updatedAt)
        G.app.prefEdit?.putString("loggedInAt", user.loggedInAt)
        G.app.prefEdit?.putString("name", user.fullname)
        G.app.prefEdit?.putBoolean(
            "isDriverProfileVerified",
            user.interCityDriverProfileStatus.verified
        )
        G.app.prefEdit?.apply()
    }

    fun refreshProfile() {
        // The call runs asynchronously. Only a successful response whose body has a user updates
        // the stored profile; other HTTP statuses are ignored, and failures are only logged
        // through re.
        api().getProfile().enqueue(object : Callback<Response<Login>> {
            override fun onResponse(call: Call<Response<Login>>, response: retrofit2.Response<Response<Login>>) {
                if (response.isSuccessful) updateUserPref(response.body()?.data?.user)
            }

            override fun onFailure(call: Call<Response<Login>>, t: Throwable) {
                re(t)
            }
        })
    }

    fun doAfter(delay: Long, runnable: Runnable) {
        // Handler() binds to the Looper of the calling thread, so this must run on a thread that
        // has one, such as the main thread; runnable then runs on that thread after delay
        // milliseconds.
        val handler = Handler()
        handler.postDelayed(runnable, delay)
    }


    /* Map -----------------------------------------------------------------------------------------*/

    fun saveActivity(activity: Activity) {
        activityList[activity::class.java.simpleName] = activity
    }

    /**
     * Only the class of the argument matters: any instance, even a new one, finds the saved
     * activity of that class, or null if none was saved.
     */
    fun getActivity(activity: Activity): Activity? =
        activityList[activity::class.java.simpleName]


    /* Fragment ------------------------------------------------------------------------------------*/

    fun refreshProfileFragment(){
        // MainActivity() is built only to supply the lookup key. If no MainActivity was saved, the
        // null result fails the cast with an exception, and getFragment(4) must return a
        // ProfileFragment, otherwise the cast throws ClassCastException.
        val mainActivity = getActivity(MainActivity()) as MainActivity
        val profileFragment = mainActivity.getFragment(4) as ProfileFragment
        profileFragment.setupViews()
    }

    fun refreshOrdersFragment(){
        // Same lookup as refreshProfileFragment; here getFragment(2) must return an OrderFragment.
        val mainActivity = getActivity(MainActivity()) as MainActivity
        val orderFragment = mainActivity.getFragment(2) as OrderFragment
        orderFragment.refreshData()
    }


    /* Measures ------------------------------------------------------------------------------------*/

    fun getPercentageOfNumber(percent: Int, totalCount: Int): Int {
        // Divides before it multiplies, so integer division drops the remainder first: 1920 gives
        // 1920 / 100 = 19, then 19 * 9 = 171. Any total below 100 gives 0.
        return totalCount / 100 * percent
    }

    fun getScreenWidth(activity: Activity): Int {
        val displayMetrics = DisplayMetrics()
        // getMetrics fills a new DisplayMetrics, whose widthPixels and heightPixels are given in
        // pixels.
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    fun getScreenHeight(activity: Activity): Int {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    fun inflate(activity: Activity, layout: Int): View {
        // With a null root, the layout parameters of the layout's own root are not applied until
        // the view is added to a parent.
        return LayoutInflater.from(activity).inflate(layout, null)
    }


    /* Other ---------------------------------------------------------------------------------------*/

    fun getFleet(id: Int, typeId: Int): String {
        // Looks up the labels in the JSON fleet list stored under fleetList and returns the fleet
        // label, a space and the type label. Example: fleet id 3 labelled A, with type id 5
        // labelled B, gives "A B". With no matching fleet the result is empty, and a matching
        // fleet with no matching type gives only its label.
        var str = ""
        val fleetList = G.app.pref?.getString("fleetList", "").toString()
        val fleetObject = Gson().fromJson(fleetList, FleetObject::class.java)
        fleetObject.data.forEach { fleet: Fleet ->
            if (fleet.id == id) {
                str = fleet.label
                fleet.types.forEach { type: FleetType ->
                    if (type.id == typeId) {
                        str += " " + type.label
                    }
                }
            }
        }
        return str
    }

    /**
     * Returns the device's ANDROID_ID string from Settings.Secure.
     */
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

}
