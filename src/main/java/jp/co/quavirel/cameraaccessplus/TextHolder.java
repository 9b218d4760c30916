/*
 * Plain holder for a single label TextView.
 */
package jp.co.quavirel.cameraaccessplus;

import android.widget.TextView;

public final class TextHolder
{

    public TextHolder()
    {
    }

    TextView label;
}
