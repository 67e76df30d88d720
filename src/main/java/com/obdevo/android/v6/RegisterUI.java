/*
 * Ties the activity's left navigation button to the page. A "navbar/" script message picks the
 * button's icon, the script injected by init sends that message, and a tap on the button finishes
 * the activity.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

public class RegisterUI implements View.OnClickListener, BGUI {

    // The activity in which we are running
    private final Activity act;

    RegisterUI(Activity act) {

        this.act = act;

        act.findViewById(R.id.leftButton).setOnClickListener(this);
    }

    @Override
    public boolean handleScriptMessage(WebView view, String request) {

        boolean result = false;

        if (request.startsWith("navbar/")) {

            ImageButton nav = act.findViewById(R.id.leftButton);
            String style = request.substring("navbar/".length());
            int resid = R.drawable.navbar_back;
            // Any style other than "cancel", including an empty one, keeps the back icon.
            if (style.equals("cancel")) {
                resid = R.drawable.navbar_cancel;
            }

            nav.setImageResource(resid);
            result = true;
        }

        return result;
    }

    @Override
    public void init(WebView view) {

        // After a 1 ms timeout, and only when the page has no window.BG.go, the script navigates
        // to an obdevo: URL. The URL ends in "cancel" if an input named "sm.action.cancel" exists,
        // and in "back" otherwise.
        String command = "javascript:setTimeout(function(){" +
                "if(!window.BG||!window.BG.go)" +
                "location='obdevo:navbar%252F'+($('input[name=\"sm.action.cancel\"]').length?'cancel':'back');" +
                "},1);";
        view.loadUrl(command);
    }

    @Override
    public void onClick(View view) {

        if (view.equals(act.findViewById(R.id.leftButton)))
            act.finish();
    }
}
