/*
 * Builds RootViewModel from five dependencies: the session repository, session prefs, feed
 * repository, attention notifier and app update repository. The providers are stored at
 * construction and read on every get call, so each get builds a new view model from whatever
 * instances the providers return at that moment.
 */
package ai.dorvatia.actionfeed;

import ai.dorvatia.actionfeed.core.data.AppUpdateRepository;
import ai.dorvatia.actionfeed.core.data.AttentionNotifier;
import ai.dorvatia.actionfeed.core.data.FeedRepository;
import ai.dorvatia.actionfeed.core.data.SessionPrefs;
import ai.dorvatia.actionfeed.core.data.SessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RootViewModel_Factory implements Factory<RootViewModel> {
  private final Provider<SessionRepository> sessionsProvider;

  private final Provider<SessionPrefs> prefsProvider;

  private final Provider<FeedRepository> repositoryProvider;

  private final Provider<AttentionNotifier> notifierProvider;

  private final Provider<AppUpdateRepository> updatesProvider;

  public RootViewModel_Factory(Provider<SessionRepository> sessionsProvider,
      Provider<SessionPrefs> prefsProvider, Provider<FeedRepository> repositoryProvider,
      Provider<AttentionNotifier> notifierProvider, Provider<AppUpdateRepository> updatesProvider) {
    this.sessionsProvider = sessionsProvider;
    this.prefsProvider = prefsProvider;
    this.repositoryProvider = repositoryProvider;
    this.notifierProvider = notifierProvider;
    this.updatesProvider = updatesProvider;
  }

  @Override
  public RootViewModel get() {
    // Calls the providers in declaration order, sessions first and updates last, and passes the
    // results positionally to the constructor.
    return newInstance(sessionsProvider.get(), prefsProvider.get(), repositoryProvider.get(), notifierProvider.get(), updatesProvider.get());
  }

  public static RootViewModel_Factory create(Provider<SessionRepository> sessionsProvider,
      Provider<SessionPrefs> prefsProvider, Provider<FeedRepository> repositoryProvider,
      Provider<AttentionNotifier> notifierProvider, Provider<AppUpdateRepository> updatesProvider) {
    // Only wraps the five providers; nothing is resolved until get is called.
    return new RootViewModel_Factory(sessionsProvider, prefsProvider, repositoryProvider, notifierProvider, updatesProvider);
  }

  /**
   * Constructs directly from ready instances, bypassing providers; the argument order follows
   * RootViewModel's constructor.
   */
  public static RootViewModel newInstance(SessionRepository sessions, SessionPrefs prefs,
      FeedRepository repository, AttentionNotifier notifier, AppUpdateRepository updates) {
    return new RootViewModel(sessions, prefs, repository, notifier, updates);
  }
}
