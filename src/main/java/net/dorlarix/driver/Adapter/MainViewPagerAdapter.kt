/*
 * Supplies the five pages of the main pager. getItem builds a new fragment for each position it is
 * asked for and records it by position, so getFragment can hand it back later.
 */
package net.dorlarix.driver.Adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.HashMap

import net.dorlarix.driver.Fragment.CurrentOrderFragment
import net.dorlarix.driver.Fragment.OrderFragment
import net.dorlarix.driver.Fragment.ProfileFragment
import net.dorlarix.driver.Fragment.WalletFragment
import net.dorlarix.driver.Fragment.WorkFragment

class MainViewPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager) {

    private val NUM_PAGES = 5
    private var fragment:Fragment = OrderFragment()
    private var fragments:HashMap<Int, Fragment> = HashMap<Int, Fragment>()

    override fun getItem(position: Int): Fragment {
        when(position){
            0 -> fragment = WalletFragment()
            1 -> fragment = CurrentOrderFragment()
            2 -> fragment = OrderFragment()
            3 -> fragment = WorkFragment()
            4 -> fragment = ProfileFragment()
            else -> fragment = OrderFragment()
        }
        fragments[position] = fragment
        return fragment
    }

    override fun getCount(): Int = NUM_PAGES

    /**
     * Returns null for a position that getItem has not yet built. FragmentPagerAdapter calls
     * getItem only when its manager holds no fragment for that position, so a fragment the manager
     * restores by itself is not recorded here.
     */
    fun getFragment(position: Int):Fragment?{
        return fragments[position]
    }
}
