/*
 * Holds home-page data in memory, shared process-wide through a singleton object.
 */
package com.fenrivia.app.ui.home

import com.fenrivia.app.data.dto.IndexData

/** 首页数据的内存缓存 */
object HomeCache {
    var data: IndexData? = null
}
