/*
 * Holds one page of results with its page number, page count and total records.
 */
package brametra.com.idcontrol.common

data class PageResult<T>(
    var page: Int = 0,
    var pages: Int = 0,
    var totalRecords: Int = 0,
    var items: List<T> = listOf()
)
