/*
 * Looks up, once at class load and by reflection, Android APIs that exist only from certain SDK
 * levels, and keeps the handles in static fields. Each public wrapper checks its handle: when it
 * is present the newer API is called, otherwise the wrapper uses an older equivalent, returns a
 * default or does nothing. Lookup failures are logged instead of thrown, so a missing member
 * leaves that handle, and every handle looked up after it, null.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflect {
    /**
     * Resources-aware BitmapDrawable constructor, found only on SDK 5 and up; null selects the
     * one-argument fallback in fromBitmap.
     */
    private static Constructor<BitmapDrawable> mBitmapDrawable;
    private static Method mHasSystemFeature;
    private static Method mOverridePendingTransition;
    /**
     * Field handles for BitmapFactory.Options flags, resolved on SDK 4 and up; null turns the
     * matching setter into a no-op.
     */
    private static Field mInputStreamInPurgeable;
    private static Field mInputStreamInInputShareable;

    static {
        initCompatibility();
    }

    private static void initCompatibility() {
        try {
            // Build.VERSION.SDK holds the level as a string, so it is parsed; e.g. "4" gives 4,
            // which skips the first block but still resolves the two option fields.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

            if (sdkVersion >= 5) {
                mBitmapDrawable = BitmapDrawable.class.getConstructor(new Class[]{
                        Resources.class, Bitmap.class,});
                mHasSystemFeature = PackageManager.class.getMethod(
                        "hasSystemFeature", String.class);
                mOverridePendingTransition = Activity.class.getMethod(
                        "overridePendingTransition", Integer.TYPE,
                        Integer.TYPE);
            } else {
                mBitmapDrawable = null;
                mHasSystemFeature = null;
                mOverridePendingTransition = null;
            }

            // These lookups share one try with the block above, so a missing method there jumps to
            // the catch and leaves these two fields null as well, even on SDK 5 and up.
            if (sdkVersion >= 4) {
                mInputStreamInPurgeable = BitmapFactory.Options.class.getField("inPurgeable");
                mInputStreamInInputShareable = BitmapFactory.Options.class.getField("inInputShareable");
            }
        } catch (NoSuchMethodException nsme) {
            Log.e("PingChat", Log.getStackTraceString(nsme));
        } catch (NoSuchFieldException nsfe) {
            Log.e("PingChat", Log.getStackTraceString(nsfe));
        }
    }

    public static Drawable fromBitmap(Context context, Bitmap b) {
        Drawable drawable = null;

        // Without the newer constructor the drawable is built from the bitmap alone, with no
        // density taken from the context.
        if (mBitmapDrawable == null) {
            drawable = new BitmapDrawable(b);
        } else {
            try {
                // Passing the context's Resources lets the drawable scale the bitmap to the screen
                // density; any reflection failure below is logged and leaves drawable null, which
                // is what the caller gets back.
                drawable = mBitmapDrawable.newInstance(context.getResources(), b);
            } catch (IllegalArgumentException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
                e.printStackTrace();
            } catch (InstantiationException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
                e.printStackTrace();
            }
        }

        return drawable;
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        // Below SDK 5 the handle is null and the call is skipped, so the activity keeps its
        // default transition.
        if (mOverridePendingTransition != null) {
            try {
                mOverridePendingTransition.invoke(activity, enterAnim, exitAnim);
            } catch (IllegalArgumentException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
            } catch (InvocationTargetException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
            }
        }
    }

    public static boolean hasSystemFeature(String feature, Context context) {
        Object result = null;
        try {
            // Invoked on the context's PackageManager; an exception thrown inside hasSystemFeature
            // is swallowed and ends in the false branch below.
            result = mHasSystemFeature.invoke(context.getPackageManager(), feature);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }
        // A missing or non-Boolean result counts as the feature being absent.
        if ((result != null) && result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    public static boolean isHighDensity(Context context) {
        // SDK 3 and below are treated as not high density; the density fields are read by
        // reflection below.
        if (Integer.parseInt(Build.VERSION.SDK) <= 3) return false;
        DisplayMetrics metrics = new DisplayMetrics();        
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int densityDpi = 0;
        int densityHigh = 0;
        try {
            // densityDpi is an instance field read from the metrics just filled, while
            // DENSITY_HIGH is static, hence getInt(null).
            densityDpi = DisplayMetrics.class.getField("densityDpi").getInt(metrics);
            densityHigh = DisplayMetrics.class.getField("DENSITY_HIGH").getInt(null);
            // Only an exact match counts: a density of 240, the value of DENSITY_HIGH, returns
            // true, while 160 or 320 both fall through to false.
            if (densityDpi == densityHigh) {
                return true;
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        } catch (IllegalArgumentException e) {
            Log.e("PingChat", Log.getStackTraceString(e));
        } catch (SecurityException e) {
            Log.e("PingChat", Log.getStackTraceString(e));
        } catch (NoSuchFieldException e) {
            Log.e("PingChat", Log.getStackTraceString(e));
        }
        return false;
    }

    public static void setInputStreamInPurgeable(BitmapFactory.Options options, boolean inPurgeable) {
        // Sets the flag through reflection when the field was found, else leaves the options
        // unchanged.
        if (mInputStreamInPurgeable != null) {
            try {
                mInputStreamInPurgeable.setBoolean(options, inPurgeable);
            } catch (IllegalArgumentException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
            }
        }
    }

    public static void setInputStreamInInputShareable(BitmapFactory.Options options, boolean inInputShareable) {
        // Same pattern as the purgeable setter, for the inInputShareable flag.
        if (mInputStreamInInputShareable != null) {
            try {
                mInputStreamInInputShareable.setBoolean(options, inInputShareable);
            } catch (IllegalArgumentException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                Log.e("PingChat", Log.getStackTraceString(e));
            }
        }
    }
}
