/*
 * Drives the native chrome around the page — the left drawer menu, two navbar image buttons, the
 * radio subtab toolbar, the title and the status bar — from script messages, and sends taps back
 * to the page as JavaScript. handleScriptMessage routes each action by its prefix. The parsed menu
 * array is kept so onItemClick can map drawer rows back to item ids. Button tags carry ids that
 * onClick turns into a jQuery click or BG.App.subtab call. menuOffset shifts drawer positions when
 * an app row is placed first.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JQMUI implements View.OnClickListener, AdapterView.OnItemClickListener, BGUI {
  private final Activity act;
  private final int menuOffset;
  private JSONArray menu = null;

  JQMUI(Activity act) {
    this.act = act;
    // 1 when an app URL string is configured. menu() then puts the app name in row 0, and
    // onItemClick subtracts this offset from the row position.
    this.menuOffset = !TextUtils.isEmpty(act.getString(R.string.ObdeVoAppUrl)) ? 1 : 0;
    // The adapter starts empty until a menu message arrives; menu() gets it back through
    // lv.getAdapter().
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(act, R.layout.drawer_list_item);
    final ListView lv = this.act.findViewById(R.id.left_drawer);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(this);
    final ViewGroup radio = act.findViewById(R.id.radio);
    for (int i = 0; i < radio.getChildCount(); ++i) {
      final RadioButton rb = (RadioButton)radio.getChildAt(i);
      rb.setOnClickListener(this);
    }
    final ImageButton leftButton = act.findViewById(R.id.leftButton);
    leftButton.setOnClickListener(this);
    final ImageButton rightButton = act.findViewById(R.id.rightButton);
    rightButton.setOnClickListener(this);
  }

  private int getNavbarDrawable(String image) {
    if (image == null) {
      return 0;
    }
    // For example "bar-charts" becomes "navbar_bar_charts"; getIdentifier returns 0 when no such
    // drawable exists, which navbar shows as transparent.
    image = "navbar_".concat(image.replace('-','_'));
    // e.g. "navbar_bar_charts"
    return act.getResources().getIdentifier(image, "drawable", act.getPackageName());
  }

  @Override
  public boolean handleScriptMessage(WebView v, final String action) {
    if (action.equals("menu")) {
      menuToggle();
    } else if (action.startsWith("menu/")) {
      menu(action.substring("menu/".length()));
    } else if (action.startsWith("navbar/")) {
      final ListView lv = this.act.findViewById(R.id.left_drawer);
      lv.setItemChecked(-1, true);
      navbar(action.substring("navbar/".length()));
    } else if (action.equals("hideToolbar") || action.equals("toolbar")) {
      toolbarToggle(false);
    } else if (action.equals("showToolbar")) {
      toolbarToggle(true);
    } else if (action.startsWith("toolbar/")) {
      toolbar(action.substring("toolbar/".length()));
    } else if (action.equals("subtab")) {
      // A null view makes toolbarSelect check the first visible subtab.
      toolbarSelect((View)null); // deselect subtab
    } else if (action.startsWith("subtab/")) {
      toolbarSelect(action.substring("subtab/".length()));
    } else if (action.equals("hideNavbar")) {
      act.findViewById(R.id.navbar).setVisibility(View.GONE);
    } else if (action.equals("showNavbar")) {
      act.findViewById(R.id.navbar).setVisibility(View.VISIBLE);
    } else if (action.equals("hideStatus")) {
      final Window win = act.getWindow();
      win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else if (action.equals("showStatus")) {
      final Window win = act.getWindow();
      // A value of 0 under the fullscreen mask clears that flag and brings the status bar back.
      win.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else if (action.equals("title")) {
      title("");
    } else if (action.startsWith("title/")) {
      title(action.substring("title/".length()));
    } else if (action.startsWith("regurl/")) {
      regurl(action.substring("regurl/".length()));
    } else if (action.matches("^host/(.*)/deep/(.*)")) {
      final String[] parts = action.substring("host/".length()).split("/deep/");
      if (parts.length == 2) {
        if (this.act instanceof BGActivity) {
          ((BGActivity)this.act).client.setDeep(parts[1]);
        }
        navigate(parts[0]);
      }
    } else if (action.startsWith("host/")) {
      navigate(action.substring("host/".length()));
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void init(WebView v) {
    final boolean tmScoring = !TextUtils.isEmpty(act.getString(R.string.ObdeVoTMScoring));
    final String add = tmScoring ? ";BG.supports.tmnscoring=true" : "";
    // Advertises the supported features, and the optional scoring flag, then calls
    // BG.nativeDo.menu() in the page.
    v.loadUrl("javascript:BG.supports=BG.supports||{};BG.supports.regurl=true" + add + ";BG.nativeDo.menu()");
  }

  private void menu(final String json) {
    // Reset first, so a parse failure leaves the drawer with only the optional app row.
    this.menu = null;
    try {
      this.menu = new JSONArray(Uri.decode(json));
    } catch (JSONException e) {
      Log.e("ObdeVo", "menu: " + e.getMessage());
    }
    final ListView lv = this.act.findViewById(R.id.left_drawer);
    final ArrayAdapter<String> adapter = (ArrayAdapter<String>)lv.getAdapter();
    adapter.clear();
    if (this.menuOffset > 0) {
      adapter.add(act.getString(R.string.app_name));
    }
    if (this.menu != null) {
      for (int i = 0; i < this.menu.length(); ++i) {
        final JSONObject mi = menu.optJSONObject(i);
        // An entry that is not an object gives a null String, which String.valueOf shows as the
        // row text "null".
        adapter.add(String.valueOf(null == mi ? null : mi.optString("text")));
      }
    }
  }

  public void menuToggle() {
    final DrawerLayout dl = act.findViewById(R.id.drawer_layout);
    if (dl.isDrawerOpen(Gravity.LEFT)) {
      dl.closeDrawer(Gravity.LEFT);
    } else {
      dl.openDrawer(Gravity.LEFT);
    }
  }

  private void navbar(final String json) {
    JSONArray bar = null;
    try {
      bar = new JSONArray(Uri.decode(json));
    } catch (JSONException e) {
      Log.e("ObdeVo", "navbar: " + e.getMessage());
    }
    // Exactly two slots: index 0 is the left button and index 1 the right. A missing entry clears
    // that button's tag and image, even on the right button that CameraUI may have claimed.
    for (int i = 0; i < 2; ++i) {
      final JSONObject button = bar == null ? null : bar.optJSONObject(i);
      final String image = button == null ? null : button.optString("image");
      final String id = button == null ? null : button.optString("id");
      final int drawable = getNavbarDrawable(image);
      final int buttonId = i == 0 ? R.id.leftButton : R.id.rightButton;
      final ImageButton ib = act.findViewById(buttonId);
      // onClick turns this string id into a jQuery click on "#id".
      ib.setTag(id);
      ib.setImageResource(drawable == 0 ? android.R.color.transparent : drawable);
    }
  }

  private void navigate(final String json) {
    WebView v = act.findViewById(R.id.webview);
    String path = Uri.decode(json);
    final URI app = URI.create(act.getString(R.string.ObdeVoAppUrl));
    try {
        final URI target = new URI(app.getScheme(), path, app.getPath(), app.getQuery(), app.getFragment());
        Log.d("ObdeVo", "navigate target: " + target);
        BGWebViewClient.loadUrl(v, target.toString());
    } catch (URISyntaxException e) {
        Log.e("ObdeVo", "navigate: " + e.getMessage());
    }
  }

  private void nexttick(String script) {
    // Same 1 ms deferral as CameraUI.nexttick.
    script = String.format("javascript:setTimeout(function(){%s},1)", script);
    final WebView v = act.findViewById(R.id.webview);
    v.loadUrl(script);
  }

  @Override
  public void onClick(View v) {
    Object tag = v.getTag();
    // A string tag comes from a subtab or navbar id. An OnClickListener tag is the CameraUI that
    // owns the right button. Any other tag, such as none on the left button, toggles the drawer.
    if (tag instanceof String) {
      // A radio button is checked alone; for a navbar image button, the first visible subtab gets
      // checked instead.
      toolbarSelect(v);
      final String id = (String)tag;
      final String script;
      if (v instanceof RadioButton) {
        script = String.format("BG.App.subtab(%s)", JSONObject.quote(id));
      } else {
        script = String.format("$(%s).click()", JSONObject.quote("#" + id));
      }
      nexttick(script);
    } else if (tag instanceof View.OnClickListener) {
      final View.OnClickListener onClickListener = (View.OnClickListener)tag;
      onClickListener.onClick(v);
    } else {
      menuToggle();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    // With offset 1, row 0 becomes -1 and loads the home URL, and row 3 maps to menu item 2. A
    // negative index makes optJSONObject return null, so no script is sent.
    position -= this.menuOffset;
    if (position < 0) {
      // ObdeVo button clicked
      WebView v = act.findViewById(R.id.webview);
      BGWebViewClient.loadUrl(v, act.getString(R.string.ObdeVoAppHomeUrl));
    }
    final JSONObject mi = this.menu == null ? null : this.menu.optJSONObject(position);
    final String itemId = mi == null ? null : mi.optString("id");
    if (null != itemId) {
      String script = String.format("$(%s).click()", JSONObject.quote("#" + itemId));
      nexttick(script);
    }
    final DrawerLayout dl = act.findViewById(R.id.drawer_layout);
    dl.closeDrawer(Gravity.LEFT);
    final ListView lv = act.findViewById(R.id.left_drawer);
    lv.setItemChecked(-1, true);
  }

  private void regurl(final String input) {
    WebView v = act.findViewById(R.id.webview);
    Uri regurl = null;
    try {
      // The input is resolved against the current page URL, so a relative path works; a malformed
      // URL is only logged, and no activity starts.
      final URL base = new URL(v.getUrl());
      regurl = Uri.parse(new URL(base, Uri.decode(input)).toString());
    } catch (MalformedURLException e) {
      Log.e("ObdeVo", e.getMessage());
    }
    if (regurl != null) {
      final Intent it = new Intent(act, RegWizActivity.class);
      it.setData(regurl);
      act.startActivity(it);
    }
  }

  private void title(String s) {
    s = Uri.decode(s);
    // The bare "title" action passes "", which falls back to the app name.
    if (s.length() == 0) {
      s = act.getString(R.string.app_name);
    }
    final TextView title = act.findViewById(R.id.title);
    title.setText(s);
  }

  private void toolbar(final String args) {
    // For example "a:Alpha/b:Beta/c" gives three buttons: ids a, b, c and labels Alpha, Beta, c.
    // The first gets the left background and is toggled, the last the right background, and the
    // middle the center one. Entries beyond the number of child buttons are ignored.
    final String[] buttons = args.split("/");
    final ViewGroup radio = act.findViewById(R.id.radio);
    for (int i = 0; i < buttons.length && i < radio.getChildCount(); ++i) {
      final RadioButton rb = (RadioButton)radio.getChildAt(i);
      int drawable = R.drawable.radiocenter;
      if (i == 0) {
        drawable = R.drawable.radioleft;
        rb.toggle();
      } else if (i + 1 >= buttons.length) {
        drawable = R.drawable.radioright;
      }
      rb.setBackgroundResource(drawable);
      String id = buttons[i];
      String text = buttons[i];
      final int c = buttons[i].indexOf(':');
      if (c >= 0) {
        id = buttons[i].substring(0, c);
        text = buttons[i].substring(c + 1);
      }
      rb.setTag(Uri.decode(id));
      rb.setText(Uri.decode(text));
      rb.setVisibility(View.VISIBLE);
    }
    // Hide the unused buttons.
    for (int i = buttons.length; i < radio.getChildCount(); ++i) {
      final RadioButton rb = (RadioButton)radio.getChildAt(i);
      rb.setVisibility(View.GONE);
    }
    // The toolbar is shown whenever at least one entry was parsed.
    toolbarToggle(buttons.length > 0);
  }

  private void toolbarSelect(String which) {
    final ViewGroup radio = act.findViewById(R.id.radio);
    // findViewWithTag matches with equals; an unknown id gives null, which falls back to the first
    // visible button.
    toolbarSelect(which != null ? (RadioButton)radio.findViewWithTag(which) : null);
  }

  private void toolbarSelect(View v) {
    final ViewGroup radio = act.findViewById(R.id.radio);
    for (int i = 0; i < radio.getChildCount(); ++i) {
      final RadioButton rb = (RadioButton)radio.getChildAt(i);
      // Once v is a RadioButton it is not replaced again, so only the first visible button is
      // picked. Every other button is unchecked.
      if (!(v instanceof RadioButton) && rb.getVisibility() == View.VISIBLE) {
        v = rb; // only visible button is initially selected
      }
      rb.setChecked(rb.equals(v));
    }
  }

  private void toolbarToggle(final boolean show) {
    final View toolbar = act.findViewById(R.id.toolbar);
    toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
  }
}
