package com.my.kizzy.gateway

/**
 * Predicate that passes the ready flag through unchanged.
 */
internal suspend fun readyGate(ready: Boolean): Boolean = ready
