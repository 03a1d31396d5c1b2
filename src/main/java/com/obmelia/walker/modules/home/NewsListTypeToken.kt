/*
 * Keeps the full List<NewsData> type so Gson can deserialise a news list.
 */
package com.obmelia.walker.modules.home

import com.obmelia.walker.modules.home.HomeFragment.NewsData
import com.google.gson.reflect.TypeToken

class NewsListTypeToken : TypeToken<List<NewsData>>()
