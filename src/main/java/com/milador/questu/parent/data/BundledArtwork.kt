/*
 * Maps string symbols and keys to drawable resources bundled with the app, for child avatars and
 * for reward pictures that carry Chinese and English labels. Every lookup is a linear search over
 * a fixed list. Avatar lookups never fail: an unknown or null symbol falls back to the first
 * avatar. Reward lookup has no fallback and returns null.
 */
package com.milador.questu.parent.data

import androidx.annotation.DrawableRes
import com.milador.questu.parent.R

object BundledArtwork {
    data class Avatar(val symbol: String, @param:DrawableRes val drawableId: Int)
    data class Reward(
        val key: String,
        @param:DrawableRes val drawableId: Int,
        val labelZh: String,
        val labelEn: String
    )

    /**
     * Equals the symbol of the first entry in avatars, so the fallbacks in childAvatarId and
     * childAvatarSymbol point at the same picture.
     */
    const val DEFAULT_AVATAR_SYMBOL = "avatar_builtin_01"
    /**
     * Key of the last entry in rewards; rewardId does not fall back to it on its own.
     */
    const val DEFAULT_REWARD_KEY = "family.surprise"

    /**
     * Order matters: the first entry is the fallback drawable. Symbols must stay unique, because
     * firstOrNull returns only the first match.
     */
    val avatars = listOf(
        Avatar("avatar_builtin_01", R.drawable.questu_avatar_builtin_01),
        Avatar("avatar_builtin_02", R.drawable.questu_avatar_builtin_02),
        Avatar("avatar_builtin_03", R.drawable.questu_avatar_builtin_03),
        Avatar("avatar_builtin_04", R.drawable.questu_avatar_builtin_04),
        Avatar("avatar_builtin_05", R.drawable.questu_avatar_builtin_05),
        Avatar("avatar_builtin_06", R.drawable.questu_avatar_builtin_06),
        Avatar("avatar_builtin_07", R.drawable.questu_avatar_builtin_07),
        Avatar("avatar_builtin_08", R.drawable.questu_avatar_builtin_08),
        Avatar("avatar_builtin_09", R.drawable.questu_avatar_builtin_09),
        Avatar("avatar_builtin_10", R.drawable.questu_avatar_builtin_10),
        Avatar("avatar_builtin_11", R.drawable.questu_avatar_builtin_11),
        Avatar("avatar_builtin_12", R.drawable.questu_avatar_builtin_12),
        Avatar("avatar_builtin_13", R.drawable.questu_avatar_builtin_13),
        Avatar("avatar_builtin_14", R.drawable.questu_avatar_builtin_14),
        Avatar("avatar_builtin_15", R.drawable.questu_avatar_builtin_15),
        Avatar("avatar_builtin_16", R.drawable.questu_avatar_builtin_16),
        Avatar("avatar_builtin_17", R.drawable.questu_avatar_builtin_17),
        Avatar("avatar_builtin_18", R.drawable.questu_avatar_builtin_18),
        Avatar("avatar_builtin_19", R.drawable.questu_avatar_builtin_19),
        Avatar("avatar_builtin_20", R.drawable.questu_avatar_builtin_20)
    )

    /**
     * Keys are matched exactly and case-sensitively, so a key that is not listed here has no
     * picture.
     */
    val rewards = listOf(
        Reward("family.travel", R.drawable.questu_reward_family_travel, "家庭旅行", "Family travel"),
        Reward("family.outing", R.drawable.questu_reward_weekend_outing, "外出郊游", "Family outing"),
        Reward("family.park", R.drawable.questu_reward_amusement_park, "游乐园", "Amusement park"),
        Reward("family.movie", R.drawable.questu_reward_family_movie, "家庭电影", "Family movie"),
        Reward("family.food", R.drawable.questu_reward_special_meal, "美食奖励", "Special meal"),
        Reward("family.camping", R.drawable.questu_reward_camping, "露营", "Camping"),
        Reward("family.activity", R.drawable.questu_reward_outdoor_sports, "运动活动", "Outdoor activity"),
        Reward("family.game", R.drawable.questu_reward_game_time, "游戏时光", "Game time"),
        Reward("family.reading", R.drawable.questu_reward_reading, "阅读时光", "Reading time"),
        Reward("family.craft", R.drawable.questu_reward_creative_craft, "创意手工", "Creative crafts"),
        Reward("family.toys", R.drawable.questu_reward_toys, "玩具奖励", "Toy reward"),
        Reward(DEFAULT_REWARD_KEY, R.drawable.questu_reward_wish_gift, "神秘惊喜", "Surprise gift")
    )

    /**
     * For example, "avatar_builtin_07" gives questu_avatar_builtin_07, while null, "" or any
     * unlisted symbol gives questu_avatar_builtin_01.
     */
    fun childAvatarId(symbol: String?) = avatars.firstOrNull { it.symbol == symbol }?.drawableId ?: avatars.first().drawableId

    /**
     * Normalizes a symbol: a listed symbol passes through unchanged, and anything else becomes
     * DEFAULT_AVATAR_SYMBOL.
     */
    fun childAvatarSymbol(symbol: String?) = avatars.firstOrNull { it.symbol == symbol }?.symbol ?: DEFAULT_AVATAR_SYMBOL

    /**
     * Returns null for an unknown or null key, so callers must supply their own fallback.
     */
    fun rewardId(key: String?) = rewards.firstOrNull { it.key == key }?.drawableId
}
