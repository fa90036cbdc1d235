package com.fenvazo.canon.data.db

/** 一条词条释义：来源词典 id、名称与 HTML */
data class DictRow(val dictId: Int, val dictName: String, val html: String)
