/*
 * Lifecycle states of a child's entertainment session.
 */
package com.milador.questu.parent.data

enum class ParentEntertainmentStatus { NOT_STARTED, RUNNING, PAUSED, ENDED }
