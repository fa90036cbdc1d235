package com.fenvazo.canon.ui.dict

import com.fenvazo.canon.data.DictEntryView

/** 查词状态。 */
sealed interface LookupState {
    /** 空闲，未查词。 */
    data object Idle : LookupState
    /** 查词中。 */
    data object Busy : LookupState
    /** 查词完成：词 + 字典命中词条。 */
    data class Done(val word: String, val entries: List<DictEntryView>) : LookupState
    /** 查词失败，附错误信息。 */
    data class Error(val message: String) : LookupState
}
