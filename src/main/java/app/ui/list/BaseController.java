/*
 * Abstract controller for a list screen. createView stacks an optional page header, an optional
 * subclass header, an empty-text view and the list, then wraps them with an optional sort menu bar
 * and footer action bar. Subclasses supply the key, adapter, comparator and empty text. Sort
 * options are stored per key in optionsByTitle, and the chosen option, index and direction live in
 * selected, sortIndex and descending. onShow and onHide add and remove this controller as a result
 * listener of the GPS service.
 */
package app.ui.list;

import app.util.Logger;
import app.util.UiUtil;
import app.util.UserSettings;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ActionBar;
import com.brasatix.device.ui.ViewController;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.MenuButton;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sync.SyncTask;

import app.forms.SwipeListener;

import persistence.Record;

import app.di.ServiceManager;

public abstract class BaseController implements ViewController, SyncTask.ResultCallback, View.OnFocusChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {

  protected static final Logger LOG = Logger.getLogger("UIInfo");
  public TabItem selected;
  public ListView listView;
  protected List<MenuButton> items;
  /**
   * Index into the option list of the current key. It starts at 0, matching restoreSortState's
   * fallback.
   */
  int sortIndex = 0;
  public ArrayAdapter adapter = null;
  protected SwipeListener touchListener = new SwipeListener();
  public boolean descending = false;
  /**
   * Starts at 2, so the first nextMenuId call returns 3 and each later call returns one more.
   */
  protected int menuIdCounter = 2;
  boolean menuDisabled = false;
  boolean footerDisabled = false;
  boolean headerDisabled = false;
  protected String title;
  /**
   * Sort options keyed by getKey(). addOption appends to the list for the current key.
   */
  public Map<String, List<TabItem>> optionsByTitle;
  protected Map<String, List<MenuButton>> itemsByTitle;
  TextView emptyView;
  MenuBar menuView;
  ActionBar footerView;

  public BaseController(String title) {
    this.title = title;
    this.optionsByTitle = new HashMap();
    this.itemsByTitle = new HashMap();
  }

  /**
   * Each row fades in over 100 ms while sliding down from one parent height above (type 2 is
   * relative to parent) over 200 ms. Each child starts a quarter of the animation's duration after
   * the previous one.
   */
  protected static LayoutAnimationController createEntryAnimation() {
    AnimationSet set = new AnimationSet(true);
    Animation fade = new AlphaAnimation(0.0F, 1.0F);
    fade.setDuration(100L);
    set.addAnimation(fade);
    Animation slide = new TranslateAnimation(1, 0.0F, 1, 0.0F, 2, -1.0F, 2, 0.0F);
    slide.setDuration(200L);
    set.addAnimation(slide);
    return new LayoutAnimationController(set, 0.25F);
  }

  public abstract String getEmptyText();

  protected View createHeaderView(Context context) {
    return null;
  }

  public abstract String getKey();

  protected int nextMenuId() {
    ++this.menuIdCounter;
    return this.menuIdCounter;
  }

  public void setFooterDisabled(boolean disabled) {
    this.footerDisabled = disabled;
  }

  public void setMenuDisabled(boolean disabled) {
    this.menuDisabled = disabled;
  }

  public void setHeaderDisabled(boolean disabled) {
    this.headerDisabled = disabled;
  }

  /**
   * Picking the current option again flips the direction, and picking another option resets to
   * ascending. For example, at index 1 ascending, selectSortOption(1) gives descending, and
   * selectSortOption(2) then gives index 2 ascending. The resulting direction is persisted as 1 or
   * 0 under the key plus ".sort.descending".
   */
  public void selectSortOption(int index) {
    if (this.sortIndex == index) {
      this.descending = !this.descending;
    } else {
      this.descending = false;
      this.sortIndex = index;
      // Requires an option list for getKey() that contains index; otherwise the lookup throws.
      this.selected = (TabItem) ((List) this.optionsByTitle.get(this.getKey())).get(index);
    }

    this.applySort(this.selected, this.adapter, this.descending);
    UserSettings.setLong(this.getKey() + ".sort.descending", (long) (this.descending ? 1 : 0));
  }

  /**
   * Reads the saved index and direction. An out-of-range saved index makes options.get throw and
   * falls back to the first option, and no saved index (-1) also picks the first. At least one
   * option must already be registered for the key. Only a saved direction of exactly 1 means
   * descending.
   */
  public void restoreSortState() {
    int savedIndex = UserSettings.getInt(this.getKey() + ".sort.option", -1);
    int savedDescending = UserSettings.getInt(this.getKey() + ".sort.descending", 0);
    if (savedIndex != -1) {
      List options = (List) this.optionsByTitle.get(this.getKey());

      try {
        this.selected = (TabItem) options.get(savedIndex);
        this.sortIndex = savedIndex;
      } catch (Exception e) {
        this.selected = (TabItem) options.get(0);
        this.sortIndex = 0;
      }
    } else {
      this.selected = (TabItem) ((List) this.optionsByTitle.get(this.getKey())).get(0);
      this.sortIndex = 0;
    }

    this.descending = savedDescending == 1;
  }

  /**
   * Slides in from 150 pixels to the left over 100 ms.
   */
  protected TranslateAnimation createSlideInAnimation() {
    TranslateAnimation animation = new TranslateAnimation(-150.0F, 0.0F, 0.0F, 0.0F);
    animation.setDuration(100L);
    return animation;
  }

  /**
   * Visibility 0 is VISIBLE and 8 is GONE, so a hidden footer takes no layout space. This does
   * nothing until createView has built a footer.
   */
  protected void setFooterVisible(boolean visible) {
    if (this.footerView != null) {
      this.footerView.setVisibility(visible ? 0 : 8);
    }
  }

  protected void setMenuVisible(boolean visible) {
    if (this.menuView != null) {
      this.menuView.setVisibility(visible ? 0 : 8);
    }
  }

  public boolean isMenuAllowed() {
    return false;
  }

  /**
   * Returns false without sorting when the subclass supplies no comparator. After sorting, the
   * menu bar found by id 5003 gets the option id and an ascending flag taken from the descending
   * field rather than from reverse.
   */
  protected boolean applySort(TabItem option, ArrayAdapter adapter, boolean reverse) {
    Comparator comparator = this.createComparator(option, reverse);
    if (comparator == null) {
      return false;
    } else {
      adapter.sort(comparator);
      // 5003 is the id of the menu bar view
      MenuBar menuBar = (MenuBar) NativeActivity.instance.findViewById(5003);
      if (menuBar != null) {
        menuBar.updateItemStates(option.getId(), !this.descending);
      }

      return true;
    }
  }

  public abstract Comparator<? extends Record> createComparator(TabItem option, boolean descending);

  public abstract ArrayAdapter createAdapter(Context context);

  protected void setEmptyText(String text) {
    this.emptyView.setText(text);
  }

  @Override
  public boolean toggleOverlay() {
    // Toggles the menu bar found by id 5003 between VISIBLE and GONE, with an animation. Returns
    // false when that view is not present in the activity.
    View menu = NativeActivity.instance.findViewById(5003);
    if (menu != null) {
      if (menu.getVisibility() == 0) {
        menu.setAnimation(UiUtil.createSlideInAnimation());
        menu.setVisibility(8);
      } else {
        menu.setAnimation(UiUtil.createSlideOutAnimation());
        menu.setVisibility(0);
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean onMenuItemSelected(MenuItem item) {
    return false;
  }

  @Override
  public boolean isBusy() {
    return false;
  }

  @Override
  public String getTag() {
    return this.title;
  }

  @Override
  public View createView(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(1);
    // The adapter is created first because whether the list is added, and whether the menu and
    // footer are built, all depend on it and on its row count.
    this.adapter = this.createAdapter(context);
    if (!this.headerDisabled) {
      layout.addView(new PageHeader(context, this.getKey(), true));
    }

    View header = this.createHeaderView(context);
    if (header != null) {
      layout.addView(header);
    }

    this.listView = new ListView(context);
    this.emptyView = new TextView(context);
    this.emptyView.setText(this.getEmptyText());
    this.emptyView.setTextColor(AndroidColorManager.getInstance().getColor("listcontroller.noitem.text"));
    AndroidFontManager.getInstance().applyToTextView(this.emptyView, "listcontroller.noitem.text");
    this.emptyView.setGravity(1);
    this.emptyView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    layout.addView(this.emptyView);
    // The list shows this text view whenever the adapter is empty.
    this.listView.setEmptyView(this.emptyView);
    this.listView.setAdapter(this.adapter);
    // Without an adapter the list is never added to the layout, although the empty view still is.
    if (this.adapter != null) {
      this.listView.setOnItemClickListener(this);
      this.listView.setOnFocusChangeListener(this);
      this.listView.setScrollBarStyle(33554432);
      this.listView.setSelector(android.R.drawable.list_selector_background);
      this.listView.setDivider(null);
      this.listView.setOnTouchListener(this.touchListener);
      android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, -2);
      layout.addView(this.listView, params);
    }

    if (!this.menuDisabled) {
      // Building the menu bar reads selected.getId(), so restoreSortState or selectSortOption must
      // have run first. Moving focus down from the list lands on the menu's first entry.
      if (this.isMenuAllowed() || this.adapter != null && this.adapter.getCount() > 0) {
        this.menuView = new MenuBar(context, (List) this.optionsByTitle.get(this.getKey()), this);
        this.menuView.updateItemStates(this.selected.getId(), !this.descending);
        this.listView.setNextFocusDownId(this.menuView.getFirstMenuId());
      } else {
        this.menuView = null;
      }
    }

    if (!this.footerDisabled) {
      // The footer appears only when the adapter has rows, and it shows the buttons collected by
      // addItem.
      if (this.adapter != null && this.adapter.getCount() > 0) {
        this.footerView = new ActionBar(context, this.items, this, this);
      } else {
        this.footerView = null;
      }
    }

    return new FooterLayout(context, layout, this.menuView, this.footerView, -2);
  }

  @Override
  public void onTabChanged(int page) {}

  @Override
  public void onShow() {
    LOG.debug("ListController", this.getClass().getName() + " onShow");
    // Registration lasts while the screen is shown; onHide removes it, so the two calls should
    // stay paired.
    ServiceManager.getInstance().getGpsService().addResultListener(this);
  }

  @Override
  public void onHide() {
    LOG.debug("ListController", this.getClass().getName() + " onHide");
    ServiceManager.getInstance().getGpsService().removeResultListener(this);
  }

  @Override
  public void onPause() {}

  @Override
  public void onFocusChange(View view, boolean hasFocus) {}

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return true;
  }

  @Override
  public void onBack() {
    // Back navigates back one page.
    PageNavigator.getInstance().back();
  }

  /**
   * Options are filed under the current getKey(), so the key must already have its final value
   * when options are added.
   */
  public void addOption(TabItem option) {
    String key = this.getKey();
    if (this.optionsByTitle.containsKey(key)) {
      ((List) this.optionsByTitle.get(key)).add(option);
    } else {
      ArrayList options = new ArrayList();
      options.add(option);
      this.optionsByTitle.put(key, options);
    }
  }

  public void addItem(MenuButton item) {
    // The list is created on first use. Until then it stays null and is passed to the footer as
    // is.
    if (this.items == null) {
      this.items = new ArrayList();
    }
    this.items.add(item);
  }

  @Override
  public boolean canClose() {
    return true;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {}

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {}

  @Override
  public void onBackPressed2() {}

  @Override
  public void onDestroy() {}

  @Override
  public void onResume() {}
}
