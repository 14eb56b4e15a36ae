/*
 * Resource lookups. Digit images are drawables named by frame number and are found by name at
 * runtime through getIdentifier.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

public class ResourceUtils {

	public static final String FRAME_NAME_FORMAT = "tick%03d";
	/**
	 * These are the first frame numbers of each digit. Example: getNumberResource(ctx, 3) takes
	 * NUMBERS[3] = 42 and looks up drawable tick042. Each digit's sequence in AnimationUtils spans
	 * 14 frames from this start.
	 */
	public static int[] NUMBERS = new int[]{0, 14, 28, 42, 56,
            70, 98, 112, 126, 140};

	/**
	 * Start frame of the 5-to-0 sequence; its 14 frames fill the range from 84 to 97, between the
	 * entries for 5 and 6.
	 */
	public static int NUMBER_5_TO_0 = 84;

	public static float getFloatResource(Context context, int resourceId) {
		TypedValue value = new TypedValue();
		// Passing true follows resource references through to the final value before reading it as
		// a float.
		context.getResources().getValue(resourceId,  value, true);
		return value.getFloat();
	}

    /**
     * On LOLLIPOP_MR1 and later this uses the overload that applies the context's theme.
     */
    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            return context.getResources().getDrawable(id, context.getTheme());
        else
            return context.getResources().getDrawable(id);
    }

	private static int getDrawableId(Context context, String resourceName) {
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(resourceName, "drawable",
				context.getPackageName());
	}

	public static int getNumberResource(Context context, int digit) {
		return getNumberFrameResource(context, NUMBERS[digit]);
	}

	public static int getNumberFrameResource(Context context, int frame) {
		return getDrawableId(context,
				String.format(FRAME_NAME_FORMAT, frame));
	}

	public static Drawable getNumberFrameDrawable(Context context, int frame) {
		return getDrawable(context, getNumberFrameResource(context, frame));
	}

}
