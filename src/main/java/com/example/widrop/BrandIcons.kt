/*
 * Maps a peer to a brand logo drawable by case-insensitive substring matching. drawableFor first
 * tests for an Apple device, using the os field or a name heuristic, and otherwise passes the peer
 * name to brandByName. brandByName walks an ordered list of brand keywords and model-code
 * fragments and returns the first brand that matches, or a generic Android icon if none match.
 */
package com.example.widrop

/**
 * 피어 → 브랜드 drawable 리소스.
 */
object BrandIcons {
    fun drawableFor(peer: AppState.Peer): Int = when {
        // os must equal "mac" exactly, because it is not lowercased. With the default empty os,
        // only the name check can pick Apple.
        peer.os == "mac" || looksLikeMac(peer.name) -> R.drawable.brand_apple
        else -> brandByName(peer.name)
    }

    /** 모델/표시명 → 브랜드(또는 안드 제너릭). */
    fun brandByName(model: String): Int {
        val s = model.lowercase()
        return when {
            // The first match wins, so order matters: "samsung galaxy" stops here, and "redmi note
            // 12" picks Xiaomi through the redmi branch before the poco and broader xiaomi checks.
            s.has("samsung", "sm-a", "sm-g", "galaxy") -> R.drawable.brand_samsung
            s.has("redmi")                             -> R.drawable.brand_xiaomi
            s.has("poco")                              -> R.drawable.brand_poco
            s.has("xiaomi", "mi ", "mi10", "mi11", "mi12", "mi13", "mi14", "2106",
                "2201", "2304", "m200", "m1908", "2312", "2311") -> R.drawable.brand_xiaomi
            s.has("oneplus", "kbh", "in20", "in5", "le21", "jbr5", "cph2", "cph23",
                "cph24", "cph25", "pkx1") -> R.drawable.brand_oneplus
            s.has("pixel", "google")                   -> R.drawable.brand_google
            // 화웨이: Build.MODEL 접두사(ELE-/MAR-/ANA-/BAH3 등)로도 구분
            s.has("huawei", "hma", "ele-", "mar-", "ana-", "lio-", "jdy-", "fig-", "bne-",
                "cdy-", "arr-", "mob-", "noh-", "par-", "sea-", "adm-", "agt-",
                "bah2", "bah3", "hol-", "web-", "mga-", "emi-", "fla-", "scl-",
                "dub-", "figa") -> R.drawable.brand_huawei
            s.has("honor")                             -> R.drawable.brand_honor
            s.has("realme", "rmx")                     -> R.drawable.brand_realme
            s.has("oppo", "pbbm", "pgam", "phmm", "pjx1") -> R.drawable.brand_oppo
            s.has("vivo", "iqoo", "v19", "v20", "v21", "v22", "v23") -> R.drawable.brand_vivo
            s.has("motorola", "moto ")                 -> R.drawable.brand_motorola
            s.has("nokia")                             -> R.drawable.brand_nokia
            s.has("sony", "xq-")                       -> R.drawable.brand_sony
            s.has("asus", "rog phone", "zenfone")      -> R.drawable.brand_asus
            s.has("nothing")                           -> R.drawable.brand_nothing
            // The trailing space means "lg g8" matches, but a name that ends in "lg" does not.
            s.has("lg ")                               -> R.drawable.brand_lg
            s.has("meizu")                             -> R.drawable.brand_meizu
            s.has("lenovo", "zuk")                     -> R.drawable.brand_lenovo
            s.has("tecno")                             -> R.drawable.brand_tecno
            s.has("infinix")                           -> R.drawable.brand_infinix
            s.has("zte", "nubia")                      -> R.drawable.brand_zte
            // 기본값: 공통 안드로이드 아이콘
            else -> R.drawable.brand_android_generic
        }
    }

    /**
     * Returns true if the receiver contains any of the given fragments, and false if none are
     * given.
     */
    private fun String.has(vararg ss: String): Boolean = ss.any { this.contains(it) }

    /**
     * 이름으로 Mac 여부 추정 — "mac" 포함, "-mbp"/"-imac" 접미사,
     * 또는 "android"가 없는 ".local" 이름.
     */
    private fun looksLikeMac(name: String): Boolean {
        val s = name.lowercase()
        // && binds tighter than ||, so the android exclusion only limits the .local test:
        // "office.local" counts as Mac, "android-1.local" does not, and "macbook-android" still
        // counts because it contains "mac".
        return s.contains("mac") || s.endsWith("-mbp") || s.endsWith("-imac") || s.endsWith(".local") && !s.contains("android")
    }
}
