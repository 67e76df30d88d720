/*
 * Tests RegWizActivity after it is launched with an ACTION_VIEW intent for REG. The first test
 * drives the wizard's navbar: the script injected when the page finishes, the cancel and back
 * messages that swap the left button's drawable, and the click that finishes the activity. The
 * second test checks which URLs the web client keeps in the WebView, which it sends out as an
 * ACTION_VIEW intent, and which one closes the wizard.
 */
package com.obdevo.android.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class RegWizActivityTest extends ActivityHarness {
  private static final String REG = "https://app.fairway.com.example/register/start.htm";

  @Before
  public void start() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(REG));
    launch(RegWizActivity.class, intent);
  }

  /**
   * Compares resource ids through the drawable's shadow, so the assertions below can use
   * R.drawable constants.
   */
  private int leftImage() {
    return shadowOf(((ImageButton) activity.findViewById(R.id.leftButton)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void wizardLoadsItsUrlAndTheLeftButtonFinishesIt() {
    assertEquals(REG, lastLoaded());
    assertEquals("ObdeVo", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    client.onPageFinished(webView, REG);
    // %252F decodes twice to "/"; the script reports 'cancel' when the form has an
    // sm.action.cancel input, otherwise 'back'.
    assertTrue(lastLoaded().contains("location='obdevo:navbar%252F'+($('input[name=\"sm.action.cancel\"]').length?'cancel':'back')"));
    send("navbar/cancel");
    assertEquals(R.drawable.navbar_cancel, leftImage());
    send("navbar/back");
    assertEquals(R.drawable.navbar_back, leftImage());
    // Checked before the click, so the finish is shown to come from the button and not from the
    // navbar messages.
    assertFalse(activity.isFinishing());
    activity.findViewById(R.id.leftButton).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void closeFrameFinishesAndOtherPagesOpenOutside() {
    client.onPageStarted(webView, REG, null);
    assertFalse(client.shouldOverrideUrlLoading(webView, REG));
    // False keeps the URL in the WebView: both REG and another host's step stay, while terms.htm
    // on REG's own host is handed out, so the choice is not by host alone.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://register.fairway.biz.example/secure/step2"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.fairway.com.example/terms.htm"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(activity.isFinishing());
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.fairway.com.example/external/closeframe.htm"));
    assertTrue(activity.isFinishing());
  }
}
