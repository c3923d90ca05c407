/*
 * Builds the rows of a settings screen from a bundled JSON asset, and reads and writes the user's
 * saved values as one JSON map kept in Hawk under the key "settings". parseSettings turns each
 * array entry into a SettingItem whose default seeds the row. getSetting and saveSettings share
 * the private settingsCache: getSetting fills it from storage on first use, and saveSettings
 * replaces it after each write so later reads see the new values. Stored values come back as
 * Gson's loose types, so toInt and toBoolean coerce them to the type of the caller's default.
 */
package com.brivarex.chat.helpers

import android.content.Context
import android.graphics.Color
import com.brivarex.chat.App
import com.brivarex.chat.adapters.SettingsAdapter.ItemType
import com.brivarex.chat.adapters.SettingsAdapter.SettingItem
import com.brivarex.chat.adapters.SettingsAdapter.SettingOption
import com.google.gson.JsonParser

/**
 * The user's settings: the rows of the settings screens and the stored values.
 */
object Settings2 {

    // Saved settings, loaded lazily from the stored "settings" JSON
    private var settingsCache : MutableMap<String,Any>? = null

    /**
     * Builds one SettingItem per entry of the array in settings/<settingName>.json, in file order;
     * entries whose type is not gap, switch, color, text or external are skipped silently. Any
     * entry may set is_header true with a header string to put a header above its row, and a
     * missing is_header means no header. A missing title, tag or default for the row's type makes
     * the call throw.
     */
    fun parseSettings(context: Context, settingName:String) : List<SettingItem>{

        //read file
        val assetManager = context.assets

        val text = readAssetText(assetManager,"settings/${settingName}.json")

        val settingsData = JsonParser().parse(text)


        var items = mutableListOf<SettingItem>()
        for(i in settingsData.asJsonArray){
            val type = i.asJsonObject.get("type").asString

            if(type=="gap"){
                if (i.asJsonObject.has("is_header") && i.asJsonObject.get("is_header").asBoolean) {
                    items.add(
                        SettingItem(
                            "",
                            ItemType.GAP,
                            "",
                            header = true,
                            headerText = i.asJsonObject.get("header").asString
                        )
                    )
                }
                else
                    items.add(SettingItem("",ItemType.GAP,"") )
            }
            else if(type=="switch"){

                if (i.asJsonObject.has("is_header") && i.asJsonObject.get("is_header").asBoolean) {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.SWITCH,
                            i.asJsonObject.get("tag").asString,
                            checked = i.asJsonObject.get("default").asBoolean,
                            header = true,
                            headerText = i.asJsonObject.get("header").asString
                        )
                    )
                }else {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.SWITCH,
                            i.asJsonObject.get("tag").asString,
                            checked = i.asJsonObject.get("default").asBoolean
                        )
                    )
                }
            }
            else if(type=="color"){
                // Color.parseColor throws IllegalArgumentException when default is not a colour
                // string it accepts, such as "#RRGGBB".
                if (i.asJsonObject.has("is_header") && i.asJsonObject.get("is_header").asBoolean) {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.COLOR,
                            i.asJsonObject.get("tag").asString,
                            color = Color.parseColor(
                                i.asJsonObject.get("default").asString
                            ),
                            header = true,
                            headerText = i.asJsonObject.get("header").asString
                        )
                    )
                }else {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.COLOR,
                            i.asJsonObject.get("tag").asString,
                            color = Color.parseColor(
                                i.asJsonObject.get("default").asString
                            )
                        )
                    )
                }
            }

            else if(type=="text"){
                // Choices for the text row, kept in the order of possible_values; each option
                // needs its own title and value.
                val options = mutableListOf<SettingOption>()


                for(option in i.asJsonObject.get("possible_values").asJsonArray){
                    options.add(SettingOption(option.asJsonObject.get("title").asString,option.asJsonObject.get("value").asString))
                }
                if (i.asJsonObject.has("is_header") && i.asJsonObject.get("is_header").asBoolean) {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.TEXT,
                            i.asJsonObject.get("tag").asString,
                            textValue = i.asJsonObject.get("default").asString,
                            header = true,
                            headerText = i.asJsonObject.get("header").asString,
                            possibleValues = options
                        )
                    )
                }else {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.TEXT,
                            i.asJsonObject.get("tag").asString,
                            textValue = i.asJsonObject.get("default").asString,
                            possibleValues = options
                        )
                    )
                }

            }
            else if(type=="external"){
                // External rows hold their default string in textValue and take no options.
                if (i.asJsonObject.has("is_header") && i.asJsonObject.get("is_header").asBoolean) {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.EXTERNAL,
                            i.asJsonObject.get("tag").asString,
                            textValue = i.asJsonObject.get("default").asString,
                            header=true,
                            headerText = i.asJsonObject.get("header").asString,

                        )
                    )
                }
                else {
                    items.add(
                        SettingItem(
                            i.asJsonObject.get("title").asString,
                            ItemType.EXTERNAL,
                            i.asJsonObject.get("tag").asString,
                            textValue = i.asJsonObject.get("default").asString,


                            )
                    )
                }
            }
        }

        return items
    }

    /**
     * Returns the saved value for key, converted to the type of defaultValue, or defaultValue
     * itself when the key was never saved. The conversion is chosen by the runtime type of
     * defaultValue, so a Long or other unlisted type throws once the key exists.
     */
    fun <T> getSetting(key:String, defaultValue:T) : T{

        // Loaded only once; with nothing saved, the "{}" fallback yields an empty map, so every
        // key returns its default.
        if(settingsCache==null)
            settingsCache = App.gson.fromJson( com.orhanobut.hawk.Hawk.get("settings","{}"),
                Map::class.java) as MutableMap<String, Any>

        if(settingsCache!!.containsKey(key)){
            if(defaultValue is Int){
                // Gson reads the stored map's numbers as Double, its text as String and its flags as
                // Boolean, so each is converted rather than cast.
                return toInt(settingsCache!![key]!!) as T
            }else if(defaultValue is String){
                // Any stored value is turned into text here, so a number read back by Gson as
                // Double 5.0 gives "5.0".
                return settingsCache!![key].toString() as T
            }else if(defaultValue is Boolean){

                return toBoolean(settingsCache!![key]!!) as T

            }else if(defaultValue is Float){
                // A stored string fails the cast to Number with ClassCastException instead of
                // being parsed.
                return (settingsCache!![key] as Number).toFloat() as T
            }else if(defaultValue is Double){
                return (settingsCache!![key] as Number).toDouble() as T
            }else{
                throw RuntimeException("invalid Type expected")
            }
        }else{
            return defaultValue
        }
    }

    /**
     * Coerces a stored value to a flag: a Boolean is returned as is, a String counts as true only
     * when it is exactly "true" or "1", and a type not handled here gives false.
     */
    fun toBoolean(`object`: Any): Boolean {
        return if (`object` is Boolean) {
            `object`
        } else if (`object` is String) {
            `object` == "true" || `object` == "1"
        } else if (`object` is Number) {
            `object` == 1
        } else {
            false
        }
    }

    /**
     * Coerces a stored value to an Int: a String is parsed, so "7" gives 7 while "7.5" throws
     * NumberFormatException, and a Number is truncated, so Double 7.9 gives 7; anything else
     * throws.
     */
    fun toInt(`object`: Any):Int {
        return if (`object` is String) {
            (`object` as String).toInt()
        } else if (`object` is Number) {
            (`object` as Number).toInt()
        } else {
            throw RuntimeException("invalid integer")
        }
    }

    /**
     * Merges the given entries into the stored map, overwriting matching keys and keeping all
     * others, then writes the whole map back as one JSON string and returns it. For example,
     * stored {"a":1} merged with {"b":true} is saved as {"a":1.0,"b":true}, because the reread
     * number becomes a Double.
     */
    fun saveSettings(settings: Map<String,Any>) :String{
        val gson = App.gson


        // Reads from storage rather than settingsCache, so the merge starts from what was last
        // written even before getSetting has loaded the cache.
        val loadedSettings = gson.fromJson( com.orhanobut.hawk.Hawk.get("settings","{}"),
            Map::class.java) as MutableMap<String, Any>

        for (key in settings.keys){
            loadedSettings[key] = settings[key]!!

        }

        val str = gson.toJson(loadedSettings)
        timber.log.Timber.d("Settings: %s",str)

        com.orhanobut.hawk.Hawk.put("settings", str)
        // Swapping in the merged map keeps getSetting in step with storage without another read.
        settingsCache = loadedSettings


        return str

    }
}
