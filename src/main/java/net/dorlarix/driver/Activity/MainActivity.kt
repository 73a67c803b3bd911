/*
 * Runs the main screen, where a five-page ViewPager is paired with a five-item bottom navigation
 * bar and a shared toolbar title that changes with each tab. On creation it wires the support
 * button and builds the pager and the bar, both starting on index 2. It then sends two background
 * requests: one saves the config's fleet list to preferences, and the other registers this
 * device's id together with the Firebase token. Tapping a tab moves the pager, and swiping the
 * pager moves the bar, so the two stay on the same index. Other screens can change the title or
 * jump to the current-order page through the public methods.
 */
package net.dorlarix.driver.Activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.android.synthetic.main.activity_main.*

import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Adapter.MainViewPagerAdapter
import net.dorlarix.driver.Fragment.OrderFragment
import net.dorlarix.driver.Model.Post.DeviceStorePost
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.ToolbarTitle
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.Config
import net.dorlarix.driver.Util.G

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The first title is the same text as tab 2's label, because index 2 is the starting page.
        findViewById<TextView>(R.id.txtToolbarTitle).text = "بارها"
        init()
    }
    private fun init(){
        U.saveActivity(this)
        setupViews()
        setupBottomNavigation()
        getStaticData()
        setupFirebase()
    }
    /**
     * The post pairs the device id, as a string, with the token. A successful response only logs
     * its status code, a failure is handed to U.re, and an unsuccessful response is ignored.
     */
    private fun deviceStore(firebaseToken: String){
        val post = DeviceStorePost(
            U.getDeviceId(this).toString(),
            firebaseToken
        )
        U.api().deviceStore(post).enqueue(object : Callback<Response<Any>>{
            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
            }

            override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
                if (response.isSuccessful){
                    U.print("deviceStoreCode:${response.code()}")
                }
            }
        })
    }
    private fun setupViews(){
        btnSupport.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15555550100"))
            startActivity(intent)
        }
    }
    var viewPagerAdapter: MainViewPagerAdapter? = null
    private fun setupBottomNavigation(){
        viewPagerAdapter = MainViewPagerAdapter(supportFragmentManager)
        viewPager.adapter = viewPagerAdapter
        // Start index 2 must match bottomNavigation.currentItem below, or the bar and the pager
        // will begin on different pages.
        viewPager.currentItem = 2
        // With five pages, a limit of 5 keeps every page within reach of the current one, so all
        // five fragments stay alive when the user switches tabs.
        viewPager.offscreenPageLimit = 5
        val item1 = AHBottomNavigationItem("کیف پول", R.drawable.ic_attach_money_black_24dp)
        val item2 = AHBottomNavigationItem("سفارش جاری", R.drawable.ic_in_progress_order_off)
        val item3 = AHBottomNavigationItem("بارها", R.drawable.ic_finished_order_off)
        val item4 = AHBottomNavigationItem("کارهای من", R.drawable.ic_format_list_bulleted_black_24dp)
        val item5 = AHBottomNavigationItem("پروفایل", R.drawable.ic_person_black_24dp)


        // The order of addItem sets positions 0 to 4, and these are the same indices that the when
        // block and the pager use.
        bottomNavigation.addItem(item1)
        bottomNavigation.addItem(item2)
        bottomNavigation.addItem(item3)
        bottomNavigation.addItem(item4)
        bottomNavigation.addItem(item5)

        bottomNavigation.accentColor = resources.getColor(R.color.colorAccent)
        bottomNavigation.inactiveColor = resources.getColor(R.color.colorGray)
        bottomNavigation.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW

        bottomNavigation.currentItem = 2
        bottomNavigation.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener{
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                // Titles for positions 1 to 3 are read from ToolbarTitle each time a tab is
                // tapped, so they show whatever value those fields hold at that moment.
                when(position){
                    0-> findViewById<TextView>(R.id.txtToolbarTitle).text = "کیف پول"
                    1-> findViewById<TextView>(R.id.txtToolbarTitle).text = ToolbarTitle.currentOrder
                    2-> findViewById<TextView>(R.id.txtToolbarTitle).text = ToolbarTitle.orders
                    3-> findViewById<TextView>(R.id.txtToolbarTitle).text = ToolbarTitle.work
                    4-> findViewById<TextView>(R.id.txtToolbarTitle).text = "پروفایل"
                }
                viewPager.currentItem = position
                return true
            }
        })

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Keeps the bar on the page the user swiped to, for example swiping from page 2 to
                // page 3 highlights the fourth item.
                bottomNavigation?.currentItem = position
            }

        })
    }

    fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.txtToolbarTitle).text = title
    }

    fun updateFragmentToolbar(title: String) {
        // Only the orders page, index 2, may change the title this way, so a fragment there cannot
        // overwrite the title of another tab that is showing.
        if (viewPager.currentItem == 2) {
            setToolbarTitle(title)
        }
    }
    fun goToCurrentOrderFragment(){
        // The pager and the bar are both set, so they keep pointing at the same index.
        viewPager?.currentItem = 1
        bottomNavigation.currentItem = 1
    }
    fun getFragment(position: Int): Fragment {
        // Returns a new OrderFragment when the adapter has not been created yet or the lookup
        // yields null.
        return viewPagerAdapter?.getFragment(position)?:OrderFragment()
    }


    fun getStaticData() {
        U.api().getConfig().enqueue(object : Callback<Response<Config>> {
            override fun onFailure(call: Call<Response<Config>>, t: Throwable) {
                U.re(t)
            }

            override fun onResponse(
                call: Call<Response<Config>>,
                response: retrofit2.Response<Response<Config>>
            ) {
                if (response.isSuccessful) {
                    val dataResponse = response.body()
                    val data = dataResponse?.data
                    // commit writes the fleet list, converted to JSON, synchronously under the key
                    // "fleetList".
                    G.app.prefEdit?.putString("fleetList", U.toJson(data?.fleet))?.commit()
                }
            }

        })
    }
    private fun setupFirebase(){
        deviceStore(FirebaseInstanceId.getInstance().token)
    }

}
