// Stand-in for the ads SDK's banner view, which no registry here serves: a plain View that a
// layout can inflate, with only the members this app calls. It serves no ad and reports nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) { }

    public void setAdListener(AdListener listener) { }

    public void pause() { }

    public void resume() { }

    public void destroy() { }
}
