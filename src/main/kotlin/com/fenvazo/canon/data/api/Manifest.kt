/*
 * Describes a serializable data manifest holding versions, content counts, optional catalog and
 * dictionary pack references, and a naming template that maps a work id to its pack path.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Manifest(
    val dataVersion: String,
    val cbetaVersion: String = "",
    val generatedAt: String? = null,
    // 内容规模
    val counts: Counts = Counts(),
    // 分片目录；与 packBase 同时存在才视为有分片
    val catalog: PackRef? = null,
    val dict: PackRef? = null,
    val packBase: String? = null,                   // 如 "/packs/work/"
    val packNaming: String = "{id}.{dataVersion}.json.gz",
    val minAppVersion: Int = 1,
) {
    val hasPacks: Boolean get() = catalog != null && packBase != null

    /** 作品分片相对路径：packBase（缺省 "/packs/work/"）+ 替换 {id} 与 {dataVersion} 后的 packNaming。 */
    fun packPath(id: String): String {
        // Trailing slashes are stripped so the join adds exactly one; e.g. id "a1" with
        // dataVersion "v2" yields "/packs/work/a1.v2.json.gz".
        val base = packBase?.trimEnd('/') ?: "/packs/work"
        val name = packNaming
            .replace("{id}", id)
            .replace("{dataVersion}", dataVersion)
        return "$base/$name"
    }
}
