/*
 * Pairs an origin address with its contacts list; neither may be null.
 */
package net.dorlarix.driver.Model.Order

import java.util.ArrayList

data class osOrigin(var contacts: ArrayList<osContact>,
                    var address: osAddress)
