/*
 * Declares the single Dagger component that joins the three modules and hands their dependencies
 * to objects Dagger does not construct. Each inject overload makes Dagger generate code that fills
 * the @Inject fields of the passed instance from the modules' bindings. That is how the same
 * processors, DAOs and API objects reach activities, fragments, services and ViewModels alike.
 * Dagger picks the overload by the argument's static type, so a subclass passed as its parent gets
 * only the parent's fields. AppModule and DatabaseModule need an App in their constructors, so
 * both must be supplied to Dagger's generated builder before the component exists.
 */
package com.brivarex.chat.di

import androidx.annotation.Keep
import com.brivarex.chat.App
import com.brivarex.chat.activities.LoginActivity
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.activities.VerifyPhoneActivity
import com.brivarex.chat.activities.VideoPlayerActivity
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.fcm.FcmService
import com.brivarex.chat.fragments.ProfileFragment
import com.brivarex.chat.fragments.StartChatFragment
import com.brivarex.chat.fragments.SuperuserFragment
import com.brivarex.chat.fragments.UserSharedMediaFragment
import com.brivarex.chat.fragments.chgr.ChannelMemberManagementFragment
import com.brivarex.chat.fragments.chgr.CreateChannelFragment
import com.brivarex.chat.fragments.chgr.CreateGroupFragment
import com.brivarex.chat.fragments.earnMoney.EarnMoneyMainFragment
import com.brivarex.chat.fragments.friendfinder.MainFriendFinderFragment
import com.brivarex.chat.fragments.groupchannel.detail.ChannelInfoFragment
import com.brivarex.chat.fragments.groupchannel.detail.GroupInfoFragment
import com.brivarex.chat.fragments.groupchannel.detail.MediaFragment
import com.brivarex.chat.fragments.login.ProfileEditFragment
import com.brivarex.chat.fragments.login.VerificationCodeFragment
import com.brivarex.chat.fragments.share.UserShareFragment
import com.brivarex.chat.fragments.ChatsTabFragment
import com.brivarex.chat.fragments.RecentChatsFragment
import com.brivarex.chat.fragments.ContactSearchFragment
import com.brivarex.chat.fragments.searchConversation.MoreResultSearchConversationFragment
import com.brivarex.chat.fragments.searchConversation.SearchConversationFragment
import com.brivarex.chat.fragments.setting.EditUserNameFragment
import com.brivarex.chat.fragments.setting.MainSettingFragment
import com.brivarex.chat.fragments.setting.PasscodeFragment
import com.brivarex.chat.fragments.setting.SettingsFragment
import com.brivarex.chat.fragments.setting.UpdateProfileFragment
import com.brivarex.chat.helpers.NotificationHelper
import com.brivarex.chat.helpers.dialogs.VerifyDialog
import com.brivarex.chat.player.MiniPlayer
import com.brivarex.chat.player.PlayerService
import com.brivarex.chat.services.ContactService2
import com.brivarex.chat.services.DirectReplyService
import com.brivarex.chat.services.DownloadService
import com.brivarex.chat.services.SocketService
import com.brivarex.chat.services.UploadService
import com.brivarex.chat.viewmodel.AuthViewModel
import com.brivarex.chat.viewmodel.BlockedUsersViewModel
import com.brivarex.chat.viewmodel.ChannelViewModel
import com.brivarex.chat.viewmodel.ChannelViewModel2
import com.brivarex.chat.viewmodel.ChatViewModel
import com.brivarex.chat.viewmodel.ContactViewModel
import com.brivarex.chat.viewmodel.ContactViewModel2
import com.brivarex.chat.viewmodel.ContactsViewModel
import com.brivarex.chat.viewmodel.ContactsViewModel2
import com.brivarex.chat.viewmodel.ContactsViewModel3
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import com.brivarex.chat.viewmodel.ConversationViewModel
import com.brivarex.chat.viewmodel.EarnMoneyViewModel
import com.brivarex.chat.viewmodel.ForwardViewModel
import com.brivarex.chat.viewmodel.GroupMembersViewModel
import com.brivarex.chat.viewmodel.GroupViewModel
import com.brivarex.chat.viewmodel.LocationViewModel
import com.brivarex.chat.viewmodel.MakeMoneyViewModel
import com.brivarex.chat.viewmodel.PaymentViewModel
import com.brivarex.chat.viewmodel.ProfileEditViewModel
import com.brivarex.chat.viewmodel.ProfileViewModel
import com.brivarex.chat.viewmodel.SearchViewModel
import com.brivarex.chat.viewmodel.SettingsViewModel
import com.brivarex.chat.viewmodel.SettingsViewModel2
import com.brivarex.chat.viewmodel.StoryViewModel
import com.brivarex.chat.viewmodel.UserPhotosViewModel
import com.brivarex.chat.viewmodel.UserSearchViewModel
import com.brivarex.chat.viewmodel.UserSessionViewModel
import com.brivarex.chat.viewmodel.UserViewModel
import com.brivarex.chat.viewmodel.UsersViewModel
import com.brivarex.chat.viewmodel.VerificationViewModel
import com.brivarex.chat.viewmodel.WalletViewModel
import dagger.Component
import javax.inject.Singleton

@Singleton
@Keep
@Component(modules = [AppModule::class, DatabaseModule::class, NetworkModule::class])
interface DIComponent {

    fun inject(app:App)

    // Activity
    fun inject(activity: MainActivity)
    fun inject(activity: LoginActivity)
    fun inject(activity: VerifyPhoneActivity)
    fun inject(activity: VideoPlayerActivity)

    // Fragment
    fun inject(fragment: StartChatFragment)
    fun inject(fragment: ProfileFragment)
    fun inject(fragment: SuperuserFragment)
    fun inject(fragment: UserSharedMediaFragment)
    fun inject(fragment: ProfileEditFragment)
    fun inject(fragment: VerificationCodeFragment)

    fun inject(fragment: UserShareFragment)

    fun inject(fragment: ChannelMemberManagementFragment)
    fun inject(fragment: CreateChannelFragment)
    fun inject(fragment: CreateGroupFragment)
    fun inject(fragment: ChannelInfoFragment)
    fun inject(fragment: GroupInfoFragment)
    fun inject(fragment: MediaFragment)

    fun inject(fragment: EarnMoneyMainFragment)

    fun inject(fragment: MainFriendFinderFragment)

    fun inject(fragment: ChatsTabFragment)
    fun inject(fragment: RecentChatsFragment)
    fun inject(fragment: ContactSearchFragment)
    fun inject(fragment: MoreResultSearchConversationFragment)
    fun inject(fragment: SearchConversationFragment)

    fun inject(fragment: EditUserNameFragment)
    fun inject(fragment: MainSettingFragment)
    fun inject(fragment: PasscodeFragment)
    fun inject(fragment: SettingsFragment)
    fun inject(fragment: UpdateProfileFragment)

    // Dialogs
    fun inject(dialog: VerifyDialog)

    // Services
    fun inject(service: UploadService)
    /**
     * Services receive the same singleton processors as the UI, so an event a service emits
     * reaches fragments and ViewModels that inject the same processor type.
     */
    fun inject(service: DirectReplyService)
    fun inject(service: PlayerService)
    fun inject(service: FcmService)
    fun inject(service: SocketService)
    fun inject(service: DownloadService)
    fun inject(service: ContactService2)

    // ViewModels
    fun inject(viewModel: GroupViewModel)
    /**
     * No module in this component binds any of these ViewModels, so Dagger never constructs them;
     * their dependencies arrive only through these overloads.
     */
    fun inject(viewModel: ChatViewModel)
    fun inject(viewModel: ConversationViewModel)
    fun inject(viewModel: ForwardViewModel)
    fun inject(viewModel: SearchViewModel)
    fun inject(viewModel: UsersViewModel)
    fun inject(viewModel: BlockedUsersViewModel)
    fun inject(viewModel: ConversationInfoViewModel)
    fun inject(viewModel: ChannelViewModel)
    fun inject(viewModel: LocationViewModel)
    fun inject(viewModel: ProfileEditViewModel)
    fun inject(viewModel: AuthViewModel)
    fun inject(viewModel: UserPhotosViewModel)
    fun inject(viewModel: WalletViewModel)
    fun inject(viewModel: GroupMembersViewModel)
    fun inject(viewModel: UserSessionViewModel)
    fun inject(viewModel: ProfileViewModel)
    fun inject(viewModel: SettingsViewModel)
    fun inject(viewModel: UserViewModel)
    fun inject(viewModel: ChannelViewModel2)
    fun inject(viewModel: ContactsViewModel)
    fun inject(viewModel: StoryViewModel)
    fun inject(viewModel: ContactViewModel)
    fun inject(viewModel: UserSearchViewModel)
    fun inject(viewModel: ContactsViewModel2)
    fun inject(viewModel: ContactViewModel2)
    fun inject(viewModel: SettingsViewModel2)
    fun inject(viewModel: MakeMoneyViewModel)
    fun inject(viewModel: VerificationViewModel)
    fun inject(viewModel: PaymentViewModel)
    fun inject(viewModel: EarnMoneyViewModel)
    fun inject(viewModel: ContactsViewModel3)

    // Custom
    fun inject(player: MiniPlayer)
    fun inject(user: CurrentUserHolder)
    fun inject(helper: NotificationHelper)

    /**
     * A plain nested interface with no Dagger annotation, so Dagger does not use it to build this
     * component; its create takes a finished component and returns nothing.
     */
    interface Factory {
        fun create(diComponent: DIComponent)
    }

}
