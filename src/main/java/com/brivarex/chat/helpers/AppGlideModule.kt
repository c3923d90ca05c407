/*
 * Registers the app with Glide; @GlideModule lets Glide's annotation processor find this module.
 */
package com.brivarex.chat.helpers

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule: com.bumptech.glide.module.AppGlideModule()
