/*
 * One deliverable street with its suburb, as listed in the address spinner.
 */
package store.dpos.com.v2.model

class StoreStreet(var street: String = "", var suburb: String = "")
