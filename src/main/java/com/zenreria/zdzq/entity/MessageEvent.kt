package com.zenreria.zdzq.entity

/**
 * Posted on EventBus by the settings screen; message names the mode to show ("SK", "Ybjc", "Kjc",
 * "Wxsj" or "Fx").
 */
class MessageEvent(val message: String)
