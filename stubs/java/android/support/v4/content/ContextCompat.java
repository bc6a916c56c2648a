// A plain stand-in for the support-library class of the same name used by this app (support-v4 r7 lacks it),
// not the real library.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat
{
	public static Drawable getDrawable(Context context, int id)
	{
		return context.getDrawable(id);
	}
}
