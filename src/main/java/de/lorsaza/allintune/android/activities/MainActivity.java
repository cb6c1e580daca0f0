/*
 * Hosts the app's navigation UI and applies two preferences: the chosen language, set on the
 * context before the activity attaches, and a keep-screen-on window flag. onCreate applies the
 * wakelock preference, installs the toolbar and binds it to the navigation controller, with the
 * innermost start destination as the only top-level destination. Menu items navigate to the
 * destination that has the item's id, and items outside the secondary category pop back to that
 * start destination. Between onCreate and onDestroy the activity listens for preference changes: a
 * language change recreates it, and a wakelock change toggles the screen flag.
 */
package de.lorsaza.allintune.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.LocaleListCompat;
import androidx.navigation.ActivityNavigator;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import de.lorsaza.allintune.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Runs before onCreate, so every resource loaded afterwards uses the locale chosen here.
   */
  @Override
  public void attachBaseContext(Context base) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(base);
    String language = Locale.getDefault().getLanguage();
    String languageKey = base.getResources().getString(R.string.preference_key_language);
    // The stored language code wins; the JVM default's language is used only when the key is
    // absent.
    language = pref.getString(languageKey, language);
    if(language.equals("")) {
      // Fall back to the first system locale
      Configuration systemConfiguration = Resources.getSystem().getConfiguration();
      LocaleListCompat localeList;
      // Before N the configuration has a single locale field, so a one-entry list is built from
      // it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        LocaleList locales = systemConfiguration.getLocales();
        localeList = LocaleListCompat.wrap(locales);
      } else {
        localeList = LocaleListCompat.create(systemConfiguration.locale);
      }
      language = localeList.get(0).getLanguage();
    }

    Context newContext = null;
    // From N on, the locale goes into a configuration context that replaces base; older levels
    // update base's resources in place and keep base.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Locale locale = new Locale(language);
      // Locale.setDefault changes the default locale for the whole process, not just this
      // activity.
      Locale.setDefault(locale);
      Configuration configuration = base.getResources().getConfiguration();
      configuration.setLocale(locale);
      // Layout direction follows the locale, for example right-to-left for a right-to-left
      // language.
      configuration.setLayoutDirection(locale);
      newContext = base.createConfigurationContext(configuration);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Locale locale = new Locale(language);
      Locale.setDefault(locale);
      Resources resources = base.getResources();
      Configuration configuration = resources.getConfiguration();
      configuration.locale = locale;
      configuration.setLayoutDirection(locale);
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
      newContext = base;
    } else {
      Locale locale = new Locale(language);
      Locale.setDefault(locale);
      Resources resources = base.getResources();
      Configuration configuration = resources.getConfiguration();
      configuration.locale = locale;
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
      newContext = base;
    }
    super.attachBaseContext(newContext);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    // Registered here and removed in onDestroy; onSharedPreferenceChanged reacts only while this
    // registration is active.
    pref.registerOnSharedPreferenceChangeListener(this);
    String wakelockKey = getResources().getString(R.string.preference_key_wakelock);
    // The same read and flag logic as in onSharedPreferenceChanged, so the window matches the
    // stored value at start and after every change.
    boolean wakelockPref = pref.getBoolean(wakelockKey, getResources().getBoolean(R.bool.preference_default_wakelock));
    if (wakelockPref) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    setContentView(R.layout.activity_main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // The layout must contain a NavHostFragment with this id; if the fragment is missing, this
    // gives null and the next line throws.
    NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    NavController navController = navHost.getNavController();

    // The start destination of the nested graphs is the only top level destination
    NavDestination startDestination = navController.getGraph();
    // Descends through nested graphs, such as root graph, then nested graph, then fragment, until
    // the start node is not itself a graph.
    while (startDestination instanceof NavGraph) {
      NavGraph graph = (NavGraph) startDestination;
      startDestination = graph.findNode(graph.getStartDestination());
    }
    Set<Integer> topLevelDestinations = new HashSet<>();
    topLevelDestinations.add(startDestination.getId());
    // Only this destination shows no up button in the toolbar; every other destination shows one.
    AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(topLevelDestinations).build();

    // Keeps the toolbar's title and up button in step with the current destination; the up button
    // navigates up.
    NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);
  }

  @Override
  public void onDestroy() {
    // A destroyed instance, e.g. one that was recreated, gets no more preference changes.
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    View navHostView;
    // Below P, findViewById plus the null check stands in for requireViewById and throws the same
    // exception type when the id is missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      navHostView = requireViewById(R.id.nav_host_fragment);
    } else {
      navHostView = findViewById(R.id.nav_host_fragment);
      if (navHostView == null) {
        throw new IllegalArgumentException("ID does not reference a View inside this Activity");
      }
    }
    NavController navController = Navigation.findNavController(navHostView);
    if (navController == null) {
      throw new IllegalStateException("Activity " + this + " does not have a NavController set on " + R.id.nav_host_fragment);
    }

    // Destinations of this kind use anim resources, all others animator resources
    int enterAnim;
    int exitAnim;
    int popEnterAnim;
    int popExitAnim;
    // The item id is looked up only in the current destination's parent graph; an id not found
    // there gives null and takes the animator branch.
    if (navController.getCurrentDestination().getParent().findNode(item.getItemId()) instanceof ActivityNavigator.Destination) {
      enterAnim = R.anim.nav_default_enter_anim;
      exitAnim = R.anim.nav_default_exit_anim;
      popEnterAnim = R.anim.nav_default_pop_enter_anim;
      popExitAnim = R.anim.nav_default_pop_exit_anim;
    } else {
      enterAnim = R.animator.nav_default_enter_anim;
      exitAnim = R.animator.nav_default_exit_anim;
      popEnterAnim = R.animator.nav_default_pop_enter_anim;
      popExitAnim = R.animator.nav_default_pop_exit_anim;
    }

    int popUpTo;
    // For example, an item whose order has the CATEGORY_SECONDARY bits set keeps the back stack,
    // while others pop back to the start destination, which stays because inclusive is false.
    if ((item.getOrder() & Menu.CATEGORY_SECONDARY) == 0) {
      NavDestination startDestination = navController.getGraph();
      while (startDestination instanceof NavGraph) {
        NavGraph graph = (NavGraph) startDestination;
        startDestination = graph.findNode(graph.getStartDestination());
      }
      popUpTo = startDestination.getId();
    } else {
      // With -1 no destination is popped before navigating.
      popUpTo = -1;
    }

    // Single-top keeps a second copy of the current destination off the back stack when the same
    // item is chosen again.
    NavOptions navOptions = new NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(popUpTo, false)
        .setEnterAnim(enterAnim).setExitAnim(exitAnim).setPopEnterAnim(popEnterAnim).setPopExitAnim(popExitAnim).build();
    // An id that names no destination or action throws IllegalArgumentException; the item then
    // goes to the default handling, as it does after a successful navigation.
    try {
      navController.navigate(item.getItemId(), null, navOptions);
    } catch (IllegalArgumentException e) {
      return super.onOptionsItemSelected(item);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.options, menu);
    // Returning true shows the options menu that was just inflated.
    return true;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
    if (key.equals(getResources().getString(R.string.preference_key_language))) {
      // recreate runs attachBaseContext again on the new instance, which applies the newly stored
      // language.
      recreate();
    } else if (key.equals(getResources().getString(R.string.preference_key_wakelock))) {
      // Reads the new value with the same resource default that onCreate uses.
      if (pref.getBoolean(key, getResources().getBoolean(R.bool.preference_default_wakelock))) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }
}
