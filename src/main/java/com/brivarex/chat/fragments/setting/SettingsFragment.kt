/*
 * Shows one category of settings as a list and keeps edits in the item objects until the fragment
 * pauses. onCreate reads the title and category key from the arguments and gives the key to
 * SettingsViewModel2. onViewCreated parses the category's items with Settings2, overlays any
 * values saved under the Hawk key settings, and binds the items to a SettingsAdapter. Taps on rows
 * reach SettingItemClickHandler through the adapter's clickPublisher and change those same
 * objects, either directly, through a color dialog or through a radio-button bottom sheet. onPause
 * passes the whole list to viewModel.saveSettings.
 */
package com.brivarex.chat.fragments.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.SettingsAdapter
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.ColorPickerDialog
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.Settings2
import com.brivarex.chat.helpers.SettingsCategory
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.SettingsViewModel2
import com.orhanobut.hawk.Hawk
import com.google.gson.reflect.TypeToken
import javax.inject.Inject

class SettingsFragment : BaseFragment() {

    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    private lateinit var viewModel: SettingsViewModel2
    private lateinit var titleText: String
    private lateinit var settingKey: String

    private lateinit var settingAdapter: SettingsAdapter
    /**
     * The adapter, the click handler and onPause share this list. The adapter is built from it, so
     * row positions from the adapter can be used as indexes into it.
     */
    private lateinit var settingItems: List<SettingsAdapter.SettingItem>

    companion object {

        /**
         * Handles a click on the setting item at the emitted position
         */
        private class SettingItemClickHandler(
            private val settingAdapter: SettingsAdapter,
            private val fragment: SettingsFragment
        ) : io.reactivex.functions.Consumer<Int> {
            override fun accept(t: Int) {


                // find the item
                val item = fragment.settingItems[t]

                when (item.type) {

                    SettingsAdapter.ItemType.TEXT -> {

                        // A text setting opens a bottom sheet of radio options built for this item
                        // and its position.
                        fragment.requireView()
                            .findViewById<BottomSheetLayout>(R.id.bottomSheet)
                            .showWithSheetView(fragment.createSettingView(item, t))
                    }
                    SettingsAdapter.ItemType.SWITCH -> {

                        // Flips the flag on the shared item and passes the new value as the
                        // payload of notifyItemChanged; nothing is stored until onPause.
                        item.checked = !item.checked
                        settingAdapter.notifyItemChanged(t, item.checked)
                    }
                    SettingsAdapter.ItemType.COLOR -> {

                        val dialog = ColorPickerDialog(fragment.context!!)

                        dialog.setListener(object : ColorPickerDialog.OnColorSelectedListener {

                            override fun onColorSelected(color: Int) {
                                // The item changes only inside this callback, so the row is
                                // refreshed once a color has been picked.
                                item.color = color
                                settingAdapter.notifyItemChanged(t)
                            }
                        })

                        dialog.show()

                    }
                    SettingsAdapter.ItemType.EXTERNAL -> {

                        // The item's tag goes into the navigation request, so the handler of
                        // OPEN_SETTINGS_EXTERNAL can tell which entry was tapped.
                        fragment.navEvents
                            .onNext(
                                NavigationRequest(
                                    NavigationRequest.NavEvent.OPEN_SETTINGS_EXTERNAL, item.tag
                                )
                            )

                    }
                    // Gap rows ignore clicks.
                    SettingsAdapter.ItemType.GAP -> {
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = context!!.applicationContext as App
        app.diComponent.inject(this)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app))
            .get(SettingsViewModel2::class.java)

        // Arguments must be present, because both lateinit fields are assigned only inside this
        // block and settingKey is read right after it. For example, a setting argument of
        // NOTIFICATIONS becomes notifications, the same value as the fallback.
        arguments?.apply {

            // title
            titleText = get("title")?.toString() ?: "Notifications"

            // setting
            settingKey = get("setting")?.toString()?.toLowerCase()
                ?: SettingsCategory.NOTIFICATIONS.name.toLowerCase()

        }

        // The view model gets the lowercased key, the same one parseSettings receives in
        // onViewCreated.
        viewModel.selectedPath = settingKey
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<TextView>(R.id.tvTitle).apply {
            text = titleText
        }

        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        // load sttings
        this.settingItems = context!!.let {
            Settings2.parseSettings(it, settingKey)
        }

        // load default values
        val json = Hawk.get("settings", "{}")
        // Parsed as Map<String, Any>, Gson gives JSON numbers back as Double, so switch and color
        // values go through the Settings2 converters rather than a direct cast.
        val map = App.gson
            .fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)

        // find default values
        settingItems.forEach {

            when (it.type) {

                SettingsAdapter.ItemType.SWITCH -> {

                    // The saved map is keyed by item tag, and only tags present in it override the
                    // parsed item.
                    if (map.containsKey(it.tag))
                        it.checked = Settings2.toBoolean(map.getValue(it.tag))
                }

                SettingsAdapter.ItemType.COLOR -> {

                    if (map.containsKey(it.tag))
                        it.color = Settings2.toInt(map.getValue(it.tag))
                }

                SettingsAdapter.ItemType.TEXT -> {

                    if (map.containsKey(it.tag))
                        // Text values are cast straight to String, so the saved entry for a text
                        // tag must be a JSON string.
                        it.textValue = map[it.tag] as String
                }

                else -> {
                }
            }

        }

        view.findViewById<RecyclerView>(R.id.recyclerView)
            .apply {
                layoutManager = LinearLayoutManager(this@SettingsFragment.context)
                settingAdapter = SettingsAdapter(this@SettingsFragment.context!!, settingItems)
                // The handler needs the adapter so it can refresh a row after it edits that row's
                // item.
                settingAdapter.clickPublisher.subscribe(
                    SettingItemClickHandler(settingAdapter, this@SettingsFragment)
                )
                adapter = settingAdapter
            }
    }

    /**
     * Builds the bottom-sheet content for a text item: one radio button per possible value,
     * pre-checked where its value matches the current text, with OK and Cancel both closing the
     * sheet.
     */
    private fun createSettingView(item: SettingsAdapter.SettingItem, position: Int): View {

        // inflate top-view
        val v = LayoutInflater.from(requireContext())
            .inflate(
                R.layout.categories_bottomsheet_buttons,
                requireView().findViewById<BottomSheetLayout>(R.id.bottomSheet),
                false
            )

        // add options
        val radioGroup = v.findViewById<RadioGroup>(R.id.radioButtons)

        item.possibleValues.forEach { option ->

            val radioBtn = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_setting_radio, radioGroup, false) as RadioButton

            radioBtn.apply {

                // Each inflated button gets a fresh id so the RadioGroup can track which one is
                // checked and OK can look it up through checkedRadioButtonId.
                id = ViewCompat.generateViewId()
                // The tag holds the option's value, not its title, and OK copies that value into
                // the item.
                tag = option.value
                text = option.title

                if (item.textValue == option.value)
                    isChecked = true
            }

            radioGroup.addView(radioBtn)
        }

        // ok clicked
        v.findViewById<View>(R.id.okBtn).setOnClickListener { _ ->

            // button click
            val radio = radioGroup.findViewById<RadioButton>(radioGroup.checkedRadioButtonId)

            // If no button is checked, checkedRadioButtonId is -1, the lookup returns null and the
            // value stays as it was; the row is refreshed either way.
            if (radio != null) item.textValue = radio.tag as String
            settingAdapter.notifyItemChanged(position)

            // close bottomsheet
            requireView()
                .findViewById<BottomSheetLayout>(R.id.bottomSheet)
                .dismissSheet()

        }

        // cancel click
        v.findViewById<View>(R.id.cancelBtn).setOnClickListener {

            // close bottomsheet
            requireView()
                .findViewById<BottomSheetLayout>(R.id.bottomSheet)
                .dismissSheet()

        }

        return v
    }

    override fun onPause() {
        // Saves on every pause, before super.onPause, and hands over the in-memory items with all
        // edits made since the view was created.
        viewModel.saveSettings(settingItems)

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
