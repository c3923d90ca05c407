/*
 * Names a Pair of two nullable strings; either part may be null.
 */
package com.brivarex.chat.entities

typealias StringPair = Pair<String?, String?>
