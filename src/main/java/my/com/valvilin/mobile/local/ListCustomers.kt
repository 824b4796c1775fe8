package my.com.valvilin.mobile.local

import my.com.valvilin.mobile.data.FoundCustomer

/** One page of list customers, plus whether more remain. */
data class ListCustomers(val customers: List<FoundCustomer>, val more: Boolean)
