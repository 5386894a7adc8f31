/*
 * Layout tiers, in the order OverviewGeometry.resolve tries them.
 */
package com.milador.questu.parent.ui

enum class OverviewDensity { Max, Pro, Compact, Short }
