package com.fenvazo.canon.domain

/**
 * 大藏经（宗）id = work id 前缀（T0001→"T"）。
 */
fun canonOf(id: String): String = id.takeWhile { it.isLetter() }
