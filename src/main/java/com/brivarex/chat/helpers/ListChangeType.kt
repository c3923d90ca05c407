/*
 * Kinds of list change: add, remove, update, resets, and range add.
 */
package com.brivarex.chat.helpers

enum class ListChangeType { ADD, REMOVE , UPDATE , RESET , RESET_PIN , ADD_RANGE}
