/*
 * Builds the app's shared object graph and fills the fields of activities, fragments, services and
 * view models from it. A caller sets an AppModule and a DatabaseModule on a ChatComponentBuilder
 * (the NetworkModule is optional), and build() creates the component, whose constructor wires
 * every provider once in initialize. Each public inject(X) either does nothing or hands X to a
 * private method that reads the providers it needs and passes the values to static setter helpers
 * for X's fields. Most providers are wrapped in DoubleCheck, so an object is created on its first
 * request and every later request on the same component returns that object. This is how the
 * database, both API clients, the current user and the RxJava PublishProcessor event streams end
 * up shared between screens and background services.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.App;
import com.brivarex.chat.GsonInjector;
import com.brivarex.chat.activities.LoginActivity;
import com.brivarex.chat.activities.MainActivity;
import com.brivarex.chat.activities.MainActivityStreams;
import com.brivarex.chat.activities.VerifyPhoneActivity;
import com.brivarex.chat.activities.VideoPlayerActivity;
import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.fcm.FcmService;
import com.brivarex.chat.fcm.FcmService_MembersInjector;
import com.brivarex.chat.fragments.ChatsTabFragment;
import com.brivarex.chat.fragments.ContactSearchFragment;
import com.brivarex.chat.fragments.ProfileFragment;
import com.brivarex.chat.fragments.ProfileFragmentInjector;
import com.brivarex.chat.fragments.RecentChatsFragment;
import com.brivarex.chat.fragments.StartChatFragment;
import com.brivarex.chat.fragments.StartChatFragmentInjector;
import com.brivarex.chat.fragments.SuperuserFragment;
import com.brivarex.chat.fragments.UserSharedMediaFragment;
import com.brivarex.chat.fragments.chgr.ChannelMemberManagementFragment;
import com.brivarex.chat.fragments.chgr.CreateChannelFragment;
import com.brivarex.chat.fragments.chgr.CreateChannelFragment_MembersInjector;
import com.brivarex.chat.fragments.chgr.CreateGroupFragment;
import com.brivarex.chat.fragments.groupchannel.detail.ChannelDetailMembersInjector;
import com.brivarex.chat.fragments.groupchannel.detail.ChannelInfoFragment;
import com.brivarex.chat.fragments.groupchannel.detail.GroupInfoFragment;
import com.brivarex.chat.fragments.groupchannel.detail.MediaFragment;
import com.brivarex.chat.fragments.earnMoney.EarnMoneyMainFragment;
import com.brivarex.chat.fragments.friendfinder.MainFriendFinderFragment;
import com.brivarex.chat.fragments.friendfinder.MainFriendFinderFragment_MembersInjector;
import com.brivarex.chat.fragments.login.ProfileEditFragment;
import com.brivarex.chat.fragments.login.VerificationCodeFragment;
import com.brivarex.chat.fragments.searchConversation.MoreResultSearchConversationFragment;
import com.brivarex.chat.fragments.searchConversation.MoreResultSearchConversationFragment_MembersInjector;
import com.brivarex.chat.fragments.searchConversation.SearchConversationFragment;
import com.brivarex.chat.fragments.setting.EditUserNameFragment;
import com.brivarex.chat.fragments.setting.EditUserNameFragment_MembersInjector;
import com.brivarex.chat.fragments.setting.MainSettingFragment;
import com.brivarex.chat.fragments.setting.MainSettingFragment_MembersInjector;
import com.brivarex.chat.fragments.setting.PasscodeFragment;
import com.brivarex.chat.fragments.setting.PasscodeFragment_MembersInjector;
import com.brivarex.chat.fragments.setting.SettingsFragment;
import com.brivarex.chat.fragments.setting.SettingsFragment_MembersInjector;
import com.brivarex.chat.fragments.setting.UpdateProfileFragment;
import com.brivarex.chat.fragments.setting.UpdateProfileFragment_MembersInjector;
import com.brivarex.chat.fragments.share.UserShareFragment;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.helpers.NotificationHelper;
import com.brivarex.chat.helpers.dialogs.VerifyDialog;
import com.brivarex.chat.helpers.dialogs.VerifyDialog_MembersInjector;
import com.brivarex.chat.helpers.events.ChatEvent;
import com.brivarex.chat.helpers.events.MessageWrapper;
import com.brivarex.chat.helpers.events.TargetRef;
import com.brivarex.chat.helpers.events.TransferEvent;
import com.brivarex.chat.helpers.sticker.StickerRepository;
import com.brivarex.chat.persistence.AppDatabase;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MediaDao;
import com.brivarex.chat.persistence.MessageDao;
import com.brivarex.chat.persistence.ReceiptDao;
import com.brivarex.chat.persistence.ThreadMessageDao;
import com.brivarex.chat.player.MiniPlayer;
import com.brivarex.chat.player.MiniPlayerMembersInjector;
import com.brivarex.chat.player.PlayerEvent;
import com.brivarex.chat.player.PlayerService;
import com.brivarex.chat.player.PlayerServiceMembersInjector;
import com.brivarex.chat.services.ContactService2;
import com.brivarex.chat.services.ContactService2_MembersInjector;
import com.brivarex.chat.services.DirectReplyService;
import com.brivarex.chat.services.DirectReplyService_MembersInjector;
import com.brivarex.chat.services.DownloadService;
import com.brivarex.chat.services.DownloadService_MembersInjector;
import com.brivarex.chat.services.SocketService;
import com.brivarex.chat.services.SocketService_MembersInjector;
import com.brivarex.chat.services.UploadService;
import com.brivarex.chat.services.UploadService_MembersInjector;
import com.brivarex.chat.viewmodel.ActivityMembersInjector;
import com.brivarex.chat.viewmodel.AppMembersInjector;
import com.brivarex.chat.viewmodel.AuthViewModel;
import com.brivarex.chat.viewmodel.AuthViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.BlockedUsersViewModel;
import com.brivarex.chat.viewmodel.BlockedUsersViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.ChannelViewModel;
import com.brivarex.chat.viewmodel.ChannelViewModel2;
import com.brivarex.chat.viewmodel.ChannelViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.FragmentMembersInjector;
import com.brivarex.chat.viewmodel.ChatMembersInjector;
import com.brivarex.chat.viewmodel.ChatViewModel;
import com.brivarex.chat.viewmodel.ContactViewModel;
import com.brivarex.chat.viewmodel.ContactViewModel2;
import com.brivarex.chat.viewmodel.ContactViewModel2_MembersInjector;
import com.brivarex.chat.viewmodel.ContactsViewModel;
import com.brivarex.chat.viewmodel.ContactsViewModel2;
import com.brivarex.chat.viewmodel.ContactsViewModel3;
import com.brivarex.chat.viewmodel.ContactsViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.ConversationInfoViewModel;
import com.brivarex.chat.viewmodel.ConversationViewModel;
import com.brivarex.chat.viewmodel.EarnMoneyViewModel;
import com.brivarex.chat.viewmodel.EarnMoneyViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.ForwardViewModel;
import com.brivarex.chat.viewmodel.ForwardViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.GroupMembersViewModel;
import com.brivarex.chat.viewmodel.GroupViewModel;
import com.brivarex.chat.viewmodel.ListenerMembersInjector;
import com.brivarex.chat.viewmodel.LocationViewModel;
import com.brivarex.chat.viewmodel.LocationViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.MakeMoneyViewModel;
import com.brivarex.chat.viewmodel.PaymentViewModel;
import com.brivarex.chat.viewmodel.PaymentViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.ProcessorMembersInjector;
import com.brivarex.chat.viewmodel.ProfileEditViewModel;
import com.brivarex.chat.viewmodel.ProfileEditViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.ProfileViewModel;
import com.brivarex.chat.viewmodel.ReceiverMembersInjector;
import com.brivarex.chat.viewmodel.RepositoryMembersInjector;
import com.brivarex.chat.viewmodel.SearchViewModel;
import com.brivarex.chat.viewmodel.SearchViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.ServiceMembersInjector;
import com.brivarex.chat.viewmodel.SettingsViewModel;
import com.brivarex.chat.viewmodel.SettingsViewModel2;
import com.brivarex.chat.viewmodel.SettingsViewModel2_MembersInjector;
import com.brivarex.chat.viewmodel.SettingsViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.StoryViewModel;
import com.brivarex.chat.viewmodel.StoryViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.SyncMembersInjector;
import com.brivarex.chat.viewmodel.UserPhotosViewModel;
import com.brivarex.chat.viewmodel.UserPhotosViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.UserSearchViewModel;
import com.brivarex.chat.viewmodel.UserSearchViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.UserSessionViewModel;
import com.brivarex.chat.viewmodel.UserSessionViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.UserViewModel;
import com.brivarex.chat.viewmodel.UserViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.UsersViewModel;
import com.brivarex.chat.viewmodel.UsersViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.VerificationViewModel;
import com.brivarex.chat.viewmodel.VerificationViewModel_MembersInjector;
import com.brivarex.chat.viewmodel.WalletViewModel;
import com.brivarex.chat.viewmodel.WalletViewModel_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

/**
 * Shared objects live per component instance, not per process. A second component built from a new
 * builder would get its own database, Gson, Retrofit and event processors. Events pushed on one
 * component's processors would then never reach subscribers holding the other component's
 * processors.
 */
public final class ChatComponent implements DIComponent {
  /**
   * The one com.google.gson.Gson instance. RetrofitFactory, SocketService and App all receive this
   * same object.
   */
  private Provider<com.google.gson.Gson> gsonProvider;

  /**
   * Source of the App handed to RetrofitFactory and ServiceHelperFactory. Unlike the provider
   * fields below, it is not wrapped in DoubleCheck, so this class does no caching of what it
   * yields.
   */
  private AppFactory contextModule;

  /**
   * Memoized database. Every DAO provider below is built from this one provider, so all DAOs of a
   * component come from the same AppDatabase.
   */
  private Provider<AppDatabase> databaseProvider;

  /**
   * Holds the ConversationDao, the DAO injected most widely here. It is also passed to UserFactory
   * when the CurrentUserHolder is built, so it must be assigned before currentUserProvider.
   */
  private Provider<ConversationDao> userDaoProvider;

  /**
   * One Retrofit per component. Both apiProvider and chatApiProvider are created from this
   * provider, so the two clients are built from the same Retrofit object.
   */
  private Provider<Retrofit> retrofitProvider;

  /**
   * Api client, given to the settings, auth, verification, profile, wallet, blocked-users, photos,
   * upload, contact and direct-reply code, and read by createChatHelper for the sticker
   * repository.
   */
  private Provider<Api> apiProvider;

  /**
   * CurrentUserHolder built by UserFactory from the app module and the ConversationDao provider.
   * inject(CurrentUserHolder) sets nothing, so the holder gets nothing from this component beyond
   * what UserFactory gives it.
   */
  private Provider<CurrentUserHolder> currentUserProvider;

  /**
   * The single io.reactivex.processors.PublishProcessor<NavigationRequest> instance. Most fragments and view models
   * below receive this same object, under names such as activity subject, sync events and nav
   * events.
   */
  private Provider<io.reactivex.processors.PublishProcessor<NavigationRequest>> eventBusProvider;

  /**
   * ThreadMessageDao, taken by the chat, conversation, user, upload, download, player,
   * direct-reply and conversation-info code. Each of them receives the same DAO object.
   */
  private Provider<ThreadMessageDao> chatDaoProvider;

  /**
   * MessageDao, shared the same way by the view models, SocketService and DirectReplyService that
   * request it.
   */
  private Provider<MessageDao> messageDaoProvider;

  /**
   * Holds a ReceiptDao. Only UserViewModel, ContactViewModel2 and ContactService2 receive it.
   */
  private Provider<ReceiptDao> conversationDaoProvider;

  /**
   * ChatApi client built from the shared Retrofit. Most channel, group, search, story, payment and
   * money view models use it rather than Api.
   */
  private Provider<com.brivarex.chat.api.ChatApi> chatApiProvider;

  /**
   * MessageWrapper stream shared by SocketService, UploadService and UserViewModel (as socket
   * events), and by ChatViewModel and ConversationViewModel (as chat events). A PublishProcessor
   * does not replay, so a subscriber that attaches after an item was pushed never sees that item.
   */
  private Provider<io.reactivex.processors.PublishProcessor<MessageWrapper>> socketEventsProvider;

  /**
   * ChatEvent stream, held by SocketService and ContactViewModel2 as media events and by
   * ChatViewModel, ConversationViewModel and ConversationInfoViewModel as message events. All of
   * them hold the same processor.
   */
  private Provider<io.reactivex.processors.PublishProcessor<ChatEvent>> mediaEventsProvider;

  /**
   * TargetRef stream linking SocketService (typing events) with ChatViewModel and
   * ConversationViewModel (state events).
   */
  private Provider<io.reactivex.processors.PublishProcessor<TargetRef>> typingEventsProvider;

  /**
   * TransferEvent stream shared by UploadService, DownloadService and PlayerService, and by
   * ChatViewModel under the name receiver events.
   */
  private Provider<io.reactivex.processors.PublishProcessor<TransferEvent>> connectionEventsProvider;

  /**
   * One NotificationHelper for SocketService, FcmService and ChatViewModel.
   * inject(NotificationHelper) leaves the helper itself unchanged.
   */
  private Provider<NotificationHelper> notificationHelperProvider;

  /**
   * MediaDao. Only createChatHelper reads it, so it is created only when a ContactsViewModel is
   * injected.
   */
  private Provider<MediaDao> settingsDaoProvider;

  /**
   * PlayerEvent stream that only MiniPlayer and PlayerService receive. It is the one link between
   * the on-screen player and the service here.
   */
  private Provider<io.reactivex.processors.PublishProcessor<PlayerEvent>> playerEventsProvider;

  /**
   * Used at injection time, after initialize has finished. createChatHelper and the proxyProvide
   * calls for App, PlayerService and the player controller go to this module on every use, so
   * those values are not memoized by this component.
   */
  private AppModule appModule;

  /**
   * Only build() calls this, after it has checked the modules. initialize therefore always
   * receives a builder with non-null app, database and network modules.
   */
  private ChatComponent(ChatComponentBuilder builder) {

    initialize(builder);
  }

  /**
   * Typical use: ChatComponent.newBuilder().setAppModule(a).setDatabaseModule(d).build(). Leaving
   * out either of those two setters makes build() throw.
   */
  public static ChatComponentBuilder newBuilder() {
    return new ChatComponentBuilder();
  }

  /**
   * Not cached: each call asks appModule for a repository again, using the shared MediaDao and
   * Api. Two ContactsViewModel injections therefore each get whatever proxyProvideChatRepository
   * returns on its own call.
   */
  private StickerRepository createChatHelper() {
    return ChatRepositoryFactory.proxyProvideChatRepository(
        appModule, settingsDaoProvider.get(), apiProvider.get());
  }

  /**
   * Wires providers to other providers, so order matters. A factory that takes a provider receives
   * the field's current value, and if that field were assigned later the factory would hold null.
   * Dependencies run database, then ConversationDao, then current user; current user, Gson and
   * context, then Retrofit; Retrofit, then Api and ChatApi.
   */
  private void initialize(final ChatComponentBuilder builder) {
    // Assigned first because RetrofitFactory and ServiceHelperFactory both receive it further
    // down.
    this.contextModule = AppFactory.create(builder.appModule);
    // DoubleCheck defers the wrapped factory's get() until the first request through this
    // provider, then returns that same result on every later request.
    this.databaseProvider =
        DoubleCheck.provider(DatabaseFactory.create(builder.databaseModule));
    // Must follow databaseProvider, since the factory is given that provider object itself.
    this.userDaoProvider =
        DoubleCheck.provider(
            ConversationDaoFactory.create(builder.databaseModule, databaseProvider));
    // Needs userDaoProvider from the line above, and must come before retrofitProvider, which
    // takes this provider.
    this.currentUserProvider =
        DoubleCheck.provider(UserFactory.create(builder.appModule, userDaoProvider));
    // Must be assigned before retrofitProvider. SocketService and App later read the same
    // provider, so all three share one Gson.
    this.gsonProvider =
        DoubleCheck.provider(GsonFactory.create(builder.networkModule));
    // contextModule, currentUserProvider and gsonProvider must all be set when this line runs.
    // Otherwise Retrofit would be built from null inputs.
    this.retrofitProvider =
        DoubleCheck.provider(
            RetrofitFactory.create(
                builder.networkModule, contextModule, currentUserProvider, gsonProvider));
    // Built from the Retrofit provider above. chatApiProvider further down wraps the same
    // retrofitProvider.
    this.apiProvider =
        DoubleCheck.provider(ApiFactory.create(builder.networkModule, retrofitProvider));
    // Uses builder.appModule rather than the appModule field, which is only assigned further down.
    // It can therefore sit anywhere in this method.
    this.eventBusProvider =
        DoubleCheck.provider(SyncEventFactory.create(builder.appModule));
    // The three DAO providers here need only databaseProvider, so their order relative to each
    // other does not matter.
    this.chatDaoProvider =
        DoubleCheck.provider(ChatDaoFactory.create(builder.databaseModule, databaseProvider));
    this.messageDaoProvider =
        DoubleCheck.provider(MessageDaoFactory.create(builder.databaseModule, databaseProvider));
    this.conversationDaoProvider =
        DoubleCheck.provider(
            ReceiptDaoFactory.create(builder.databaseModule, databaseProvider));
    // Must follow retrofitProvider, like apiProvider.
    this.chatApiProvider =
        DoubleCheck.provider(ChatApiFactory.create(builder.networkModule, retrofitProvider));
    // Each event stream has its own factory and DoubleCheck wrapper. The MessageWrapper,
    // ChatEvent, TargetRef, TransferEvent and PlayerEvent processors are therefore five separate
    // objects, one of each per component.
    this.socketEventsProvider =
        DoubleCheck.provider(ChatEventFactory.create(builder.appModule));
    this.mediaEventsProvider =
        DoubleCheck.provider(MessageEventFactory.create(builder.appModule));
    // No provider built in this method reads the field. It is kept for createChatHelper and the
    // injection methods, so its position among these assignments has no effect.
    this.appModule = builder.appModule;
    this.typingEventsProvider =
        DoubleCheck.provider(StateEventFactory.create(builder.appModule));
    this.connectionEventsProvider =
        DoubleCheck.provider(ReceiverEventFactory.create(builder.appModule));
    // Depends on contextModule from the first assignment of this method.
    this.notificationHelperProvider =
        DoubleCheck.provider(ServiceHelperFactory.create(builder.appModule, contextModule));
    // Built from the same database provider, like the other DAOs.
    this.settingsDaoProvider =
        DoubleCheck.provider(
            MediaDaoFactory.create(builder.databaseModule, databaseProvider));
    // PlayerEvent processor, later shared by MiniPlayer and PlayerService only.
    this.playerEventsProvider =
        DoubleCheck.provider(PlayerEventFactory.create(builder.appModule));
  }

  /**
   * Each public inject delegates to a private method that sets fields on the given object in place
   * and returns it. The return value is ignored here.
   */
  @Override
  public void inject(SettingsViewModel settingsViewModel) {
    injectSettingsViewModel(settingsViewModel);
  }

  @Override
  public void inject(MainActivity activity) {
    injectMainActivity(activity);
  }

  @Override
  public void inject(UserViewModel userViewModel) {
    injectUserViewModel(userViewModel);
  }

  @Override
  public void inject(ContactsViewModel2 contactsViewModel2) {
    injectContactsViewModel2(contactsViewModel2);
  }

  @Override
  public void inject(UserSessionViewModel userSessionViewModel) {
    injectUserSessionViewModel(userSessionViewModel);
  }

  @Override
  public void inject(VerificationViewModel verificationViewModel) {
    injectVerificationViewModel(verificationViewModel);
  }

  @Override
  public void inject(AuthViewModel authViewModel) {
    injectAuthViewModel(authViewModel);
  }

  @Override
  public void inject(ContactViewModel2 contactViewModel2) {
    injectContactViewModel2(contactViewModel2);
  }

  @Override
  public void inject(ChatViewModel chatViewModel) {
    injectChatViewModel(chatViewModel);
  }

  @Override
  public void inject(ConversationViewModel conversationViewModel) {
    injectConversationViewModel(conversationViewModel);
  }

  @Override
  public void inject(SocketService service) {
    injectSocketService(service);
  }

  /**
   * Sets nothing on the holder and returns at once.
   */
  @Override
  public void inject(CurrentUserHolder currentUserHolder) {
  }

  @Override
  public void inject(UploadService service) {
    injectUploadService(service);
  }

  @Override
  public void inject(DownloadService service) {
    injectDownloadService(service);
  }

  @Override
  public void inject(ChatsTabFragment chatsTabFragment) {
    injectChatsTabFragment(chatsTabFragment);
  }

  @Override
  public void inject(MainSettingFragment fragment) {
    injectMainSettingFragment(fragment);
  }

  @Override
  public void inject(ProfileEditViewModel profileEditViewModel) {
    injectProfileEditViewModel(profileEditViewModel);
  }

  @Override
  public void inject(UpdateProfileFragment fragment) {
    injectUpdateProfileFragment(fragment);
  }

  @Override
  public void inject(ProfileFragment fragment) {
    injectProfileFragment(fragment);
  }

  @Override
  public void inject(ContactService2 service) {
    injectContactService2(service);
  }

  @Override
  public void inject(UsersViewModel usersViewModel) {
    injectUsersViewModel(usersViewModel);
  }

  @Override
  public void inject(ContactSearchFragment contactSearchFragment) {
    injectContactSearchFragment(contactSearchFragment);
  }

  @Override
  public void inject(RecentChatsFragment recentChatsFragment) {
    injectRecentChatsFragment(recentChatsFragment);
  }

  @Override
  public void inject(SettingsFragment fragment) {
    injectSettingsFragment(fragment);
  }

  @Override
  public void inject(StartChatFragment fragment) {
    injectStartChatFragment(fragment);
  }

  @Override
  public void inject(FcmService service) {
    injectFcmService(service);
  }

  @Override
  public void inject(DirectReplyService service) {
    injectDirectReplyService(service);
  }

  @Override
  public void inject(ContactsViewModel contactsViewModel) {
    injectContactsViewModel(contactsViewModel);
  }

  @Override
  public void inject(UserSearchViewModel userSearchViewModel) {
    injectUserSearchViewModel(userSearchViewModel);
  }

  @Override
  public void inject(GroupViewModel groupViewModel) {
    injectGroupViewModel(groupViewModel);
  }

  @Override
  public void inject(CreateChannelFragment fragment) {
    injectCreateChannelFragment(fragment);
  }

  @Override
  public void inject(ChannelViewModel channelViewModel) {
    injectChannelViewModel(channelViewModel);
  }

  /**
   * Sets only the Gson on the App. If nothing has requested Gson yet, this call creates the Gson
   * instance that Retrofit and SocketService will later receive as well.
   */
  @Override
  public void inject(App app) {
    injectApp(app);
  }

  /**
   * Leaves the fragment untouched. The same holds for every other inject overload here with an
   * empty body.
   */
  @Override
  public void inject(CreateGroupFragment fragment) {
  }

  @Override
  public void inject(GroupInfoFragment fragment) {
  }

  @Override
  public void inject(ConversationInfoViewModel conversationInfoViewModel) {
    injectConversationInfoViewModel(conversationInfoViewModel);
  }

  @Override
  public void inject(ChannelInfoFragment fragment) {
    injectChannelInfoFragment(fragment);
  }

  @Override
  public void inject(GroupMembersViewModel groupMembersViewModel) {
    injectGroupMembersViewModel(groupMembersViewModel);
  }

  @Override
  public void inject(PasscodeFragment fragment) {
    injectPasscodeFragment(fragment);
  }

  @Override
  public void inject(SearchViewModel searchViewModel) {
    injectSearchViewModel(searchViewModel);
  }

  @Override
  public void inject(BlockedUsersViewModel blockedUsersViewModel) {
    injectBlockedUsersViewModel(blockedUsersViewModel);
  }

  @Override
  public void inject(ContactsViewModel3 contactsViewModel3) {
    injectContactsViewModel3(contactsViewModel3);
  }

  @Override
  public void inject(MoreResultSearchConversationFragment fragment) {
    injectMoreResultSearchConversationFragment(fragment);
  }

  @Override
  public void inject(SettingsViewModel2 settingsViewModel2) {
    injectSettingsViewModel2(settingsViewModel2);
  }

  @Override
  public void inject(UserPhotosViewModel userPhotosViewModel) {
    injectUserPhotosViewModel(userPhotosViewModel);
  }

  @Override
  public void inject(UserSharedMediaFragment fragment) {
    injectUserSharedMediaFragment(fragment);
  }

  @Override
  public void inject(ChannelViewModel2 channelViewModel2) {
    injectChannelViewModel2(channelViewModel2);
  }

  @Override
  public void inject(MiniPlayer player) {
    injectMiniPlayer(player);
  }

  @Override
  public void inject(PlayerService service) {
    injectPlayerService(service);
  }

  @Override
  public void inject(EditUserNameFragment fragment) {
    injectEditUserNameFragment(fragment);
  }

  @Override
  public void inject(ProfileViewModel profileViewModel) {
    injectProfileViewModel(profileViewModel);
  }

  @Override
  public void inject(MainFriendFinderFragment fragment) {
    injectMainFriendFinderFragment(fragment);
  }

  @Override
  public void inject(LocationViewModel locationViewModel) {
    injectLocationViewModel(locationViewModel);
  }

  @Override
  public void inject(EarnMoneyViewModel earnMoneyViewModel) {
    injectEarnMoneyViewModel(earnMoneyViewModel);
  }

  @Override
  public void inject(WalletViewModel walletViewModel) {
    injectWalletViewModel(walletViewModel);
  }

  @Override
  public void inject(SuperuserFragment fragment) {
    injectSuperuserFragment(fragment);
  }

  @Override
  public void inject(VerifyDialog verifyDialog) {
    injectVerifyDialog(verifyDialog);
  }

  @Override
  public void inject(PaymentViewModel paymentViewModel) {
    injectPaymentViewModel(paymentViewModel);
  }

  @Override
  public void inject(ForwardViewModel forwardViewModel) {
    injectForwardViewModel(forwardViewModel);
  }

  @Override
  public void inject(MakeMoneyViewModel makeMoneyViewModel) {
    injectMakeMoneyViewModel(makeMoneyViewModel);
  }

  @Override
  public void inject(StoryViewModel storyViewModel) {
    injectStoryViewModel(storyViewModel);
  }

  @Override
  public void inject(NotificationHelper notificationHelper) {
  }

  @Override
  public void inject(ChannelMemberManagementFragment fragment) {
  }

  @Override
  public void inject(LoginActivity activity) {
  }

  @Override
  public void inject(VerifyPhoneActivity activity) {
  }

  @Override
  public void inject(VideoPlayerActivity activity) {
  }

  @Override
  public void inject(ContactViewModel contactViewModel) {
  }

  @Override
  public void inject(ProfileEditFragment fragment) {
  }

  @Override
  public void inject(VerificationCodeFragment fragment) {
  }

  @Override
  public void inject(UserShareFragment fragment) {
  }

  @Override
  public void inject(MediaFragment fragment) {
  }

  @Override
  public void inject(EarnMoneyMainFragment fragment) {
  }

  @Override
  public void inject(SearchConversationFragment fragment) {
  }

  /**
   * Every get() returns the component-wide object, so two SettingsViewModels, or a
   * SettingsViewModel and an AuthViewModel, share the same Api, ConversationDao and current user.
   */
  private SettingsViewModel injectSettingsViewModel(SettingsViewModel instance) {
    SettingsViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    SettingsViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    SettingsViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * MainActivity receives only the navigation event bus, through MainActivityStreams rather than a
   * per-type injector.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivityStreams.setNavigationSubject(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * On a fresh component, the first of these get() calls also builds whatever that object depends
   * on. For example, apiProvider.get() needs Retrofit, which is built from the Gson and current
   * user providers. So the order of calls here sets the order in which objects not yet created are
   * built.
   */
  private UserViewModel injectUserViewModel(UserViewModel instance) {
    UserViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    UserViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    UserViewModel_MembersInjector.injectChatDao(instance, chatDaoProvider.get());
    UserViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    UserViewModel_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    UserViewModel_MembersInjector.injectReceiptDao(instance, conversationDaoProvider.get());
    UserViewModel_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    UserViewModel_MembersInjector.injectSocketEvents(instance, socketEventsProvider.get());
    return instance;
  }

  /**
   * ContactsViewModel2's fields are set through ChatMembersInjector. The navigation bus is passed
   * to it as sync events.
   */
  private ContactsViewModel2 injectContactsViewModel2(ContactsViewModel2 instance) {
    ChatMembersInjector.injectUserDao(instance, userDaoProvider.get());
    ChatMembersInjector.injectUser(instance, currentUserProvider.get());
    ChatMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * The only value this view model gets is the CurrentUserHolder.
   */
  private UserSessionViewModel injectUserSessionViewModel(UserSessionViewModel instance) {
    UserSessionViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  private VerificationViewModel injectVerificationViewModel(VerificationViewModel instance) {
    VerificationViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    VerificationViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    VerificationViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * Receives the same three values as the verification and settings view models: Api,
   * ConversationDao and the current user.
   */
  private AuthViewModel injectAuthViewModel(AuthViewModel instance) {
    AuthViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    AuthViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    AuthViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * Besides the ReceiptDao and the network client, this view model subscribes to, or publishes on,
   * the same ChatEvent processor that SocketService holds.
   */
  private ContactViewModel2 injectContactViewModel2(ContactViewModel2 instance) {
    ContactViewModel2_MembersInjector.injectReceiptDao(instance, conversationDaoProvider.get());
    ContactViewModel2_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    ContactViewModel2_MembersInjector.injectApi(instance, apiProvider.get());
    ContactViewModel2_MembersInjector.injectUser(instance, currentUserProvider.get());
    ContactViewModel2_MembersInjector.injectMediaEvents(instance, mediaEventsProvider.get());
    return instance;
  }

  /**
   * Receives the widest set of values in this component: both clients, three DAOs, the
   * notification helper, the navigation bus and all four chat-side event processors. A change to
   * any of those providers reaches this view model.
   */
  private ChatViewModel injectChatViewModel(ChatViewModel instance) {
    // Asked of appModule on each injection, not taken from a memoized provider.
    AppMembersInjector.injectApp(instance, AppFactory.proxyProvideApp(appModule));
    AppMembersInjector.injectChatDao(instance, chatDaoProvider.get());
    AppMembersInjector.injectUser(instance, currentUserProvider.get());
    AppMembersInjector.injectUserDao(instance, userDaoProvider.get());
    AppMembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    AppMembersInjector.injectChatEvents(instance, socketEventsProvider.get());
    AppMembersInjector.injectStateEvents(instance, typingEventsProvider.get());
    AppMembersInjector.injectReceiverEvents(instance, connectionEventsProvider.get());
    AppMembersInjector.injectApi(instance, apiProvider.get());
    AppMembersInjector.injectChatApi(instance, chatApiProvider.get());
    AppMembersInjector.injectServiceHelper(instance, notificationHelperProvider.get());
    AppMembersInjector.injectMessageEvents(instance, mediaEventsProvider.get());
    AppMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    // Also asked of appModule on every injection rather than cached. This is the PlayerService
    // value from the module, not an object passed through inject(PlayerService).
    AppMembersInjector.injectPlayerService(instance, PlayerServiceFactory.proxyProvidePlayerService(appModule));
    return instance;
  }

  /**
   * ConversationViewModel is filled through ProcessorMembersInjector. It shares the
   * MessageWrapper, ChatEvent and TargetRef processors with SocketService and ChatViewModel.
   */
  private ConversationViewModel injectConversationViewModel(ConversationViewModel instance) {
    ProcessorMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    ProcessorMembersInjector.injectChatApi(instance, chatApiProvider.get());
    ProcessorMembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    ProcessorMembersInjector.injectChatDao(instance, chatDaoProvider.get());
    ProcessorMembersInjector.injectUserDao(instance, userDaoProvider.get());
    ProcessorMembersInjector.injectUser(instance, currentUserProvider.get());
    ProcessorMembersInjector.injectStateEvents(instance, typingEventsProvider.get());
    ProcessorMembersInjector.injectChatEvents(instance, socketEventsProvider.get());
    ProcessorMembersInjector.injectMessageEvents(instance, mediaEventsProvider.get());
    return instance;
  }

  /**
   * Gives the service the same three event processors and DAOs the view models hold. Whatever the
   * service pushes on them reaches the view models subscribed at that moment.
   */
  private SocketService injectSocketService(SocketService instance) {
    SocketService_MembersInjector.injectUser(instance, currentUserProvider.get());
    SocketService_MembersInjector.injectSocketEvents(instance, socketEventsProvider.get());
    SocketService_MembersInjector.injectTypingEvents(instance, typingEventsProvider.get());
    SocketService_MembersInjector.injectMediaEvents(instance, mediaEventsProvider.get());
    SocketService_MembersInjector.injectChatDao(instance, chatDaoProvider.get());
    SocketService_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    SocketService_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    SocketService_MembersInjector.injectNotificationHelper(instance, notificationHelperProvider.get());
    // Same Gson as Retrofit and App, taken from the shared gsonProvider.
    SocketService_MembersInjector.injectGson(instance, gsonProvider.get());
    return instance;
  }

  /**
   * UploadService shares the TransferEvent stream with DownloadService and PlayerService, and the
   * MessageWrapper stream with SocketService.
   */
  private UploadService injectUploadService(UploadService instance) {
    UploadService_MembersInjector.injectApi(instance, apiProvider.get());
    UploadService_MembersInjector.injectChatDao(instance, chatDaoProvider.get());
    UploadService_MembersInjector.injectTransferEvents(instance, connectionEventsProvider.get());
    UploadService_MembersInjector.injectSocketEvents(instance, socketEventsProvider.get());
    return instance;
  }

  /**
   * Needs only the TransferEvent stream and the ThreadMessageDao, both shared with UploadService.
   */
  private DownloadService injectDownloadService(DownloadService instance) {
    DownloadService_MembersInjector.injectTransferEvents(instance, connectionEventsProvider.get());
    DownloadService_MembersInjector.injectChatDao(instance, chatDaoProvider.get());
    return instance;
  }

  /**
   * Only the navigation bus is set here, through FragmentFieldInjector.
   */
  private ChatsTabFragment injectChatsTabFragment(ChatsTabFragment instance) {
    com.brivarex.chat.fragments.FragmentFieldInjector.setFragmentSubject(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Like UpdateProfile, Settings, CreateChannel, ChannelInfo, Passcode,
   * MoreResultSearchConversation, EditUserName and MainFriendFinder, this fragment takes a single
   * injectMembers call carrying only the navigation bus.
   */
  private MainSettingFragment injectMainSettingFragment(MainSettingFragment instance) {
    MainSettingFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  private ProfileEditViewModel injectProfileEditViewModel(ProfileEditViewModel instance) {
    ProfileEditViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    ProfileEditViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    ProfileEditViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    return instance;
  }

  private UpdateProfileFragment injectUpdateProfileFragment(UpdateProfileFragment instance) {
    UpdateProfileFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  private ProfileFragment injectProfileFragment(ProfileFragment instance) {
    ProfileFragmentInjector.setProfileSubject(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Background contact work gets the Api, the ConversationDao and the ReceiptDao, but no event
   * streams.
   */
  private ContactService2 injectContactService2(ContactService2 instance) {
    ContactService2_MembersInjector.injectApi(instance, apiProvider.get());
    ContactService2_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    ContactService2_MembersInjector.injectReceiptDao(instance, conversationDaoProvider.get());
    return instance;
  }

  private UsersViewModel injectUsersViewModel(UsersViewModel instance) {
    UsersViewModel_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    UsersViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    UsersViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  private ContactSearchFragment injectContactSearchFragment(ContactSearchFragment instance) {
    com.brivarex.chat.fragments.SecondaryFragmentInjector.setSecondarySubject(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * setChatRepository receives the ConversationDao and setSelectedChat receives the
   * CurrentUserHolder. The helper method names do not match the types they are given.
   */
  private RecentChatsFragment injectRecentChatsFragment(RecentChatsFragment instance) {
    com.brivarex.chat.fragments.ChatListInjector.setChatRepository(instance, userDaoProvider.get());
    com.brivarex.chat.fragments.ChatListInjector.setChatSubject(instance, eventBusProvider.get());
    com.brivarex.chat.fragments.ChatListInjector.setSelectedChat(instance, currentUserProvider.get());
    return instance;
  }

  private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    SettingsFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  private StartChatFragment injectStartChatFragment(StartChatFragment instance) {
    StartChatFragmentInjector.setStartChatSubject(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * FcmService gets only the NotificationHelper, the same one SocketService and ChatViewModel use.
   */
  private FcmService injectFcmService(FcmService instance) {
    FcmService_MembersInjector.injectNotificationHelper(instance, notificationHelperProvider.get());
    return instance;
  }

  /**
   * Direct replies get the DAOs, the Api and the current user, but no event processor. Writes made
   * here reach screens only through whatever those DAOs expose.
   */
  private DirectReplyService injectDirectReplyService(DirectReplyService instance) {
    DirectReplyService_MembersInjector.injectChatDao(instance, chatDaoProvider.get());
    DirectReplyService_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    DirectReplyService_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    DirectReplyService_MembersInjector.injectApi(instance, apiProvider.get());
    DirectReplyService_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * The repository is created anew for each ContactsViewModel through createChatHelper. This is
   * the only place the MediaDao provider is read.
   */
  private ContactsViewModel injectContactsViewModel(ContactsViewModel instance) {
    ContactsViewModel_MembersInjector.injectRepository(instance, createChatHelper());
    ContactsViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    return instance;
  }

  private UserSearchViewModel injectUserSearchViewModel(UserSearchViewModel instance) {
    UserSearchViewModel_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    UserSearchViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    return instance;
  }

  /**
   * GroupViewModel is filled through ActivityMembersInjector. It shares the navigation bus and
   * ChatApi with the channel view models.
   */
  private GroupViewModel injectGroupViewModel(GroupViewModel instance) {
    ActivityMembersInjector.injectUserDao(instance, userDaoProvider.get());
    ActivityMembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    ActivityMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    ActivityMembersInjector.injectChatApi(instance, chatApiProvider.get());
    ActivityMembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  private CreateChannelFragment injectCreateChannelFragment(CreateChannelFragment instance) {
    CreateChannelFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  private ChannelViewModel injectChannelViewModel(ChannelViewModel instance) {
    ChannelViewModel_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    ChannelViewModel_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    ChannelViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Called only from inject(App). The App is given nothing but the Gson.
   */
  private App injectApp(App instance) {
    GsonInjector.setGson(instance, gsonProvider.get());
    return instance;
  }

  /**
   * The player controller comes from appModule on each injection. The event processors are the
   * shared ones.
   */
  private ConversationInfoViewModel injectConversationInfoViewModel(ConversationInfoViewModel instance) {
    FragmentMembersInjector.injectChatApi(instance, chatApiProvider.get());
    FragmentMembersInjector.injectUser(instance, currentUserProvider.get());
    FragmentMembersInjector.injectChatDao(instance, chatDaoProvider.get());
    FragmentMembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    FragmentMembersInjector.injectMessageEvents(instance, mediaEventsProvider.get());
    FragmentMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    FragmentMembersInjector.injectPlayerController(instance, PlayerControllerFactory.proxyProvidePlayerController(appModule));
    return instance;
  }

  private ChannelInfoFragment injectChannelInfoFragment(ChannelInfoFragment instance) {
    ChannelDetailMembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Filled through ListenerMembersInjector. It takes the same DAOs, navigation bus and ChatApi as
   * GroupViewModel, except for the current user.
   */
  private GroupMembersViewModel injectGroupMembersViewModel(GroupMembersViewModel instance) {
    ListenerMembersInjector.injectUserDao(instance, userDaoProvider.get());
    ListenerMembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    ListenerMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    ListenerMembersInjector.injectChatApi(instance, chatApiProvider.get());
    return instance;
  }

  private PasscodeFragment injectPasscodeFragment(PasscodeFragment instance) {
    PasscodeFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Search reads through the ConversationDao and MessageDao and queries ChatApi. The bus is passed
   * as navigation events.
   */
  private SearchViewModel injectSearchViewModel(SearchViewModel instance) {
    SearchViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    SearchViewModel_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    SearchViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    SearchViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    SearchViewModel_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    return instance;
  }

  private BlockedUsersViewModel injectBlockedUsersViewModel(BlockedUsersViewModel instance) {
    BlockedUsersViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    BlockedUsersViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Filled through RepositoryMembersInjector with the Api, the ConversationDao and the current
   * user.
   */
  private ContactsViewModel3 injectContactsViewModel3(ContactsViewModel3 instance) {
    RepositoryMembersInjector.injectApi(instance, apiProvider.get());
    RepositoryMembersInjector.injectUserDao(instance, userDaoProvider.get());
    RepositoryMembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  private MoreResultSearchConversationFragment injectMoreResultSearchConversationFragment(
      MoreResultSearchConversationFragment instance) {
    MoreResultSearchConversationFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  private SettingsViewModel2 injectSettingsViewModel2(SettingsViewModel2 instance) {
    SettingsViewModel2_MembersInjector.injectApi(instance, apiProvider.get());
    SettingsViewModel2_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * The Api client is the only value given to this view model.
   */
  private UserPhotosViewModel injectUserPhotosViewModel(UserPhotosViewModel instance) {
    UserPhotosViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    return instance;
  }

  /**
   * Receives the navigation bus and the CurrentUserHolder through UserSharedMediaFragmentInjector.
   */
  private UserSharedMediaFragment injectUserSharedMediaFragment(UserSharedMediaFragment instance) {
    com.brivarex.chat.fragments.UserSharedMediaFragmentInjector.setSharedMediaSubject(instance, eventBusProvider.get());
    com.brivarex.chat.fragments.UserSharedMediaFragmentInjector.setSharedMediaChat(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * ChannelViewModel2 is filled through ReceiverMembersInjector. Unlike ChannelViewModel, it gets
   * its navigation bus as sync events.
   */
  private ChannelViewModel2 injectChannelViewModel2(ChannelViewModel2 instance) {
    ReceiverMembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    ReceiverMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    ReceiverMembersInjector.injectChatApi(instance, chatApiProvider.get());
    return instance;
  }

  /**
   * Holds the same PlayerEvent processor as PlayerService, so events pushed by one reach the
   * other's live subscriptions.
   */
  private MiniPlayer injectMiniPlayer(MiniPlayer instance) {
    MiniPlayerMembersInjector.injectNavEvents(instance, eventBusProvider.get());
    MiniPlayerMembersInjector.injectPlayerEvents(instance, playerEventsProvider.get());
    return instance;
  }

  /**
   * Joins the player and transfer streams. It shares PlayerEvent with MiniPlayer and TransferEvent
   * with the upload and download services.
   */
  private PlayerService injectPlayerService(PlayerService instance) {
    PlayerServiceMembersInjector.injectPlayerEvents(instance, playerEventsProvider.get());
    PlayerServiceMembersInjector.injectChatDao(instance, chatDaoProvider.get());
    PlayerServiceMembersInjector.injectTransferEvents(instance, connectionEventsProvider.get());
    return instance;
  }

  private EditUserNameFragment injectEditUserNameFragment(EditUserNameFragment instance) {
    EditUserNameFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * ProfileViewModel is filled through SyncMembersInjector with the Api, the ConversationDao and
   * the current user.
   */
  private ProfileViewModel injectProfileViewModel(ProfileViewModel instance) {
    SyncMembersInjector.injectApi(instance, apiProvider.get());
    SyncMembersInjector.injectUserDao(instance, userDaoProvider.get());
    SyncMembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  private MainFriendFinderFragment injectMainFriendFinderFragment(MainFriendFinderFragment instance) {
    MainFriendFinderFragment_MembersInjector.injectMembers(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Location sharing uses ChatApi and the current user, and receives the navigation bus.
   */
  private LocationViewModel injectLocationViewModel(LocationViewModel instance) {
    LocationViewModel_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    LocationViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    LocationViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Receives the same three values as MakeMoneyViewModel, here through its own injector.
   */
  private EarnMoneyViewModel injectEarnMoneyViewModel(EarnMoneyViewModel instance) {
    EarnMoneyViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    EarnMoneyViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    EarnMoneyViewModel_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    return instance;
  }

  /**
   * The wallet uses the Api client rather than ChatApi, with the current user and the navigation
   * bus.
   */
  private WalletViewModel injectWalletViewModel(WalletViewModel instance) {
    WalletViewModel_MembersInjector.injectApi(instance, apiProvider.get());
    WalletViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    WalletViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Receives the navigation bus, the Api client and the CurrentUserHolder through
   * SuperuserFragmentInjector.
   */
  private SuperuserFragment injectSuperuserFragment(SuperuserFragment instance) {
    com.brivarex.chat.fragments.SuperuserFragmentInjector.setSuperuserSubject(instance, eventBusProvider.get());
    com.brivarex.chat.fragments.SuperuserFragmentInjector.setSuperuserApi(instance, apiProvider.get());
    com.brivarex.chat.fragments.SuperuserFragmentInjector.setSuperuserChat(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * The dialog is filled like PaymentViewModel: ChatApi, the ConversationDao and the current user.
   */
  private VerifyDialog injectVerifyDialog(VerifyDialog instance) {
    VerifyDialog_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    VerifyDialog_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    VerifyDialog_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  private PaymentViewModel injectPaymentViewModel(PaymentViewModel instance) {
    PaymentViewModel_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    PaymentViewModel_MembersInjector.injectUserDao(instance, userDaoProvider.get());
    PaymentViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * Forwarding reads the MessageDao and receives the navigation bus and the current user.
   */
  private ForwardViewModel injectForwardViewModel(ForwardViewModel instance) {
    ForwardViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    ForwardViewModel_MembersInjector.injectMessageDao(instance, messageDaoProvider.get());
    ForwardViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    return instance;
  }

  /**
   * MakeMoneyViewModel is filled through ServiceMembersInjector. The navigation bus is passed as
   * sync events.
   */
  private MakeMoneyViewModel injectMakeMoneyViewModel(MakeMoneyViewModel instance) {
    ServiceMembersInjector.injectSyncEvents(instance, eventBusProvider.get());
    ServiceMembersInjector.injectUser(instance, currentUserProvider.get());
    ServiceMembersInjector.injectChatApi(instance, chatApiProvider.get());
    return instance;
  }

  /**
   * Stories use ChatApi, the current user and the navigation bus.
   */
  private StoryViewModel injectStoryViewModel(StoryViewModel instance) {
    StoryViewModel_MembersInjector.injectChatApi(instance, chatApiProvider.get());
    StoryViewModel_MembersInjector.injectUser(instance, currentUserProvider.get());
    StoryViewModel_MembersInjector.injectNavEvents(instance, eventBusProvider.get());
    return instance;
  }

  /**
   * Collects the three modules before build(). Each build() call creates a new component with its
   * own singletons, so reusing a builder yields separate object graphs.
   */
  public static final class ChatComponentBuilder {
    /**
     * Required. build() throws IllegalStateException while it is null.
     */
    private AppModule appModule;

    /**
     * Required, like appModule.
     */
    private DatabaseModule databaseModule;

    /**
     * Optional. build() fills in a default when none was set.
     */
    private NetworkModule networkModule;

    /**
     * Private, so instances come only from ChatComponent.newBuilder().
     */
    private ChatComponentBuilder() {
    }

    /**
     * Checks that the required modules are present, defaults the network module, and then
     * constructs the component, which wires all providers in its constructor.
     */
    public DIComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (databaseModule == null) {
        throw new IllegalStateException(DatabaseModule.class.getCanonicalName() + " must be set");
      }
      // The default is stored on the builder. A second build() from the same builder therefore
      // reuses this same NetworkModule object.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new ChatComponent(this);
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException for null, so a null module is
     * rejected here rather than at build(). Returns this for chaining.
     */
    public ChatComponentBuilder setAppModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Same null check and chaining as setAppModule.
     */
    public ChatComponentBuilder setDatabaseModule(DatabaseModule databaseModule) {
      this.databaseModule = Preconditions.checkNotNull(databaseModule);
      return this;
    }

    /**
     * Setting this replaces the default that build() would otherwise create.
     */
    public ChatComponentBuilder setNetworkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }
  }
}
