/*
 * Maps an avatar name such as "avatar3" to the Android resources for it: drawables at several
 * sizes, a grayscale drawable, a map marker, a display-name string and a color. Each lookup is a
 * static immutable map keyed by the same ten names. Every getter checks the key first and throws
 * IllegalArgumentException for an unknown name rather than returning a value.
 * createBitmapFromVectorResId renders any drawable id into a Bitmap sized to the drawable's own
 * dimensions, for example a marker id from getAvatarMarkerId.
 */
package com.ralbetix.grouptracker.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.ralbetix.grouptracker.R;

import java.util.Map;

public class ImageHelper {
    /**
     * This is the only public map: other classes can read it or iterate its ten keys directly,
     * while the maps below are reachable only through the getters.
     */
    public static final Map<String, Integer> IMAGES_MAP_24DP = ImmutableMap.<String, Integer>builder()
            .put("avatar1", R.drawable.ic_avatar1_24dp)
            .put("avatar2", R.drawable.ic_avatar2_24dp)
            .put("avatar3", R.drawable.ic_avatar3_24dp)
            .put("avatar4", R.drawable.ic_avatar4_24dp)
            .put("avatar5", R.drawable.ic_avatar5_24dp)
            .put("avatar6", R.drawable.ic_avatar6_24dp)
            .put("avatar7", R.drawable.ic_avatar7_24dp)
            .put("avatar8", R.drawable.ic_avatar8_24dp)
            .put("avatar9", R.drawable.ic_avatar9_24dp)
            .put("avatar10", R.drawable.ic_avatar10_24dp)
            .build();

    /**
     * These are the drawable ids that getAvatarImageResourceId returns when the size is Dp72; the
     * 96dp and 128dp maps below follow the same layout.
     */
    private static final Map<String, Integer> IMAGES_MAP_72DP = ImmutableMap.<String, Integer>builder()
            .put("avatar1", R.drawable.ic_avatar1_72dp)
            .put("avatar2", R.drawable.ic_avatar2_72dp)
            .put("avatar3", R.drawable.ic_avatar3_72dp)
            .put("avatar4", R.drawable.ic_avatar4_72dp)
            .put("avatar5", R.drawable.ic_avatar5_72dp)
            .put("avatar6", R.drawable.ic_avatar6_72dp)
            .put("avatar7", R.drawable.ic_avatar7_72dp)
            .put("avatar8", R.drawable.ic_avatar8_72dp)
            .put("avatar9", R.drawable.ic_avatar9_72dp)
            .put("avatar10", R.drawable.ic_avatar10_72dp)
            .build();

    private static final Map<String, Integer> IMAGES_MAP_96DP = ImmutableMap.<String, Integer>builder()
            .put("avatar1", R.drawable.ic_avatar1_96dp)
            .put("avatar2", R.drawable.ic_avatar2_96dp)
            .put("avatar3", R.drawable.ic_avatar3_96dp)
            .put("avatar4", R.drawable.ic_avatar4_96dp)
            .put("avatar5", R.drawable.ic_avatar5_96dp)
            .put("avatar6", R.drawable.ic_avatar6_96dp)
            .put("avatar7", R.drawable.ic_avatar7_96dp)
            .put("avatar8", R.drawable.ic_avatar8_96dp)
            .put("avatar9", R.drawable.ic_avatar9_96dp)
            .put("avatar10", R.drawable.ic_avatar10_96dp)
            .build();

    private static final Map<String, Integer> IMAGES_MAP_128DP = ImmutableMap.<String, Integer>builder()
            .put("avatar1", R.drawable.ic_avatar1_128dp)
            .put("avatar2", R.drawable.ic_avatar2_128dp)
            .put("avatar3", R.drawable.ic_avatar3_128dp)
            .put("avatar4", R.drawable.ic_avatar4_128dp)
            .put("avatar5", R.drawable.ic_avatar5_128dp)
            .put("avatar6", R.drawable.ic_avatar6_128dp)
            .put("avatar7", R.drawable.ic_avatar7_128dp)
            .put("avatar8", R.drawable.ic_avatar8_128dp)
            .put("avatar9", R.drawable.ic_avatar9_128dp)
            .put("avatar10", R.drawable.ic_avatar10_128dp)
            .build();

    /**
     * This is a BiMap, so the lookup can also be inverted from string id back to name.
     * ImmutableBiMap's builder throws when two names share a value, so each string id must be
     * unique or class initialisation fails.
     */
    private static final BiMap<String, Integer> AVATAR_NAMES_MAP = ImmutableBiMap.<String, Integer>builder()
            .put("avatar1", R.string.user_profile_name_1)
            .put("avatar2", R.string.user_profile_name_2)
            .put("avatar3", R.string.user_profile_name_3)
            .put("avatar4", R.string.user_profile_name_4)
            .put("avatar5", R.string.user_profile_name_5)
            .put("avatar6", R.string.user_profile_name_6)
            .put("avatar7", R.string.user_profile_name_7)
            .put("avatar8", R.string.user_profile_name_8)
            .put("avatar9", R.string.user_profile_name_9)
            .put("avatar10", R.string.user_profile_name_10)
            .build();

    /**
     * The colors follow the same uniqueness rule as the names map: each avatar needs its own color
     * resource, or building this BiMap throws when the class is initialised.
     */
    private static final BiMap<String, Integer> AVATAR_COLORS_MAP = ImmutableBiMap.<String, Integer>builder()
            .put("avatar1", R.color.avatar_one_color)
            .put("avatar2", R.color.avatar_two_color)
            .put("avatar3", R.color.avatar_three_color)
            .put("avatar4", R.color.avatar_four_color)
            .put("avatar5", R.color.avatar_five_color)
            .put("avatar6", R.color.avatar_six_color)
            .put("avatar7", R.color.avatar_seven_color)
            .put("avatar8", R.color.avatar_eight_color)
            .put("avatar9", R.color.avatar_nine_color)
            .put("avatar10", R.color.avatar_ten_color)
            .build();

    /**
     * These are map-marker drawables at 48dp. getAvatarImageResourceId has no 48dp branch, so
     * markers come only from getAvatarMarkerId.
     */
    private static final Map<String, Integer> AVATAR_MARKER_MAP = ImmutableMap.<String, Integer>builder()
            .put("avatar1", R.drawable.ic_location_foreground_avatar1_48dp)
            .put("avatar2", R.drawable.ic_location_foreground_avatar2_48dp)
            .put("avatar3", R.drawable.ic_location_foreground_avatar3_48dp)
            .put("avatar4", R.drawable.ic_location_foreground_avatar4_48dp)
            .put("avatar5", R.drawable.ic_location_foreground_avatar5_48dp)
            .put("avatar6", R.drawable.ic_location_foreground_avatar6_48dp)
            .put("avatar7", R.drawable.ic_location_foreground_avatar7_48dp)
            .put("avatar8", R.drawable.ic_location_foreground_avatar8_48dp)
            .put("avatar9", R.drawable.ic_location_foreground_avatar9_48dp)
            .put("avatar10", R.drawable.ic_location_foreground_avatar10_48dp)
            .build();

    /**
     * These are grayscale variants, one per avatar name, returned only by
     * getAvatarGrayscaleImageResourceId.
     */
    private static final Map<String, Integer> AVATAR_GRAY_IMAGES_MAP = ImmutableMap.<String, Integer>builder()
            .put("avatar1", R.drawable.ic_avatar1_grayscale)
            .put("avatar2", R.drawable.ic_avatar2_grayscale)
            .put("avatar3", R.drawable.ic_avatar3_grayscale)
            .put("avatar4", R.drawable.ic_avatar4_grayscale)
            .put("avatar5", R.drawable.ic_avatar5_grayscale)
            .put("avatar6", R.drawable.ic_avatar6_grayscale)
            .put("avatar7", R.drawable.ic_avatar7_grayscale)
            .put("avatar8", R.drawable.ic_avatar8_grayscale)
            .put("avatar9", R.drawable.ic_avatar9_grayscale)
            .put("avatar10", R.drawable.ic_avatar10_grayscale)
            .build();

    @ColorRes
    public static int getAvatarColorId(@NonNull final String avatarId) {
        // The key is checked before get because get returns null for an unknown key, and unboxing
        // that null into the int return would throw NullPointerException instead of this message.
        // The other getters use the same pattern.
        if (!AVATAR_COLORS_MAP.containsKey(avatarId)) {
            throw new IllegalArgumentException(String.format("No color id for avatar %s", avatarId));
        }

        return AVATAR_COLORS_MAP.get(avatarId);

    }

    @DrawableRes
    public static int getAvatarMarkerId(@NonNull final String avatarId) {
        if (!AVATAR_MARKER_MAP.containsKey(avatarId)) {
            throw new IllegalArgumentException(String.format("No marker id for avatar %s", avatarId));
        }

        return AVATAR_MARKER_MAP.get(avatarId);

    }

    @DrawableRes
    public static int getAvatarImageResourceId(@NonNull final String avatarId, @NonNull final ImageSize size) {
        // The map is chosen by size, and only Dp24, Dp72, Dp96 and Dp128 have one. Dp48 and
        // Default reach the default branch and throw even for a known name. For example,
        // ("avatar1", Dp72) returns ic_avatar1_72dp, but ("avatar1", Dp48) throws.
        switch (size) {
            case Dp24:
                if (!IMAGES_MAP_24DP.containsKey(avatarId)) {
                    throw new IllegalArgumentException(String.format("Map isn't contains current value: %s", avatarId));
                }
                return IMAGES_MAP_24DP.get(avatarId);
            case Dp72:
                if (!IMAGES_MAP_72DP.containsKey(avatarId)) {
                    throw new IllegalArgumentException(String.format("Map isn't contains current value: %s", avatarId));
                }
                return IMAGES_MAP_72DP.get(avatarId);
            case Dp96:
                if (!IMAGES_MAP_96DP.containsKey(avatarId)) {
                    throw new IllegalArgumentException(String.format("Map isn't contains current value: %s", avatarId));
                }
                return IMAGES_MAP_96DP.get(avatarId);
            case Dp128:
                if (!IMAGES_MAP_128DP.containsKey(avatarId)) {
                    throw new IllegalArgumentException(String.format("Map isn't contains current value: %s", avatarId));
                }
                return IMAGES_MAP_128DP.get(avatarId);
            default:
                throw new IllegalArgumentException(String.format("Wrong image size for avatar %s", avatarId));
        }

    }

    @DrawableRes
    public static int getAvatarGrayscaleImageResourceId(@NonNull final String avatarId) {
        if (!AVATAR_GRAY_IMAGES_MAP.containsKey(avatarId)) {
            throw new IllegalArgumentException(String.format("Map isn't contains current value: %s", avatarId));
        }

        return AVATAR_GRAY_IMAGES_MAP.get(avatarId);
    }

    @StringRes
    public static int getAvatarNameByAvatarId(final String avatarId) {
        // avatarId is not marked @NonNull here. An immutable map reports null as absent, so a null
        // id also ends in IllegalArgumentException.
        if (!AVATAR_NAMES_MAP.containsKey(avatarId)) {
            throw new IllegalArgumentException(String.format("Map isn't contains current avatar id: %s", avatarId));
        }

        return AVATAR_NAMES_MAP.get(avatarId);
    }

    @NonNull
    public static Bitmap createBitmapFromVectorResId(@NonNull final Context context, final int vectorResId) {
        // AppCompatResources can inflate vector drawables on API levels without native vector
        // support, so vector XML ids work here on older devices too. A null result means the id
        // resolved to no drawable; the message shows the id in hex.
        Drawable drawable = AppCompatResources.getDrawable(context, vectorResId);
        if (drawable == null) {
            throw new IllegalArgumentException("Missing drawable resource: " + Integer.toHexString(vectorResId));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the drawable is wrapped and mutated, so state changed on it does not
            // leak into other drawables loaded from the same resource.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        // The bitmap takes the drawable's intrinsic size in pixels. A drawable without one reports
        // -1, and createBitmap rejects a non-positive width or height with
        // IllegalArgumentException. ARGB_8888 keeps transparent areas transparent.
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the canvas; with the drawable's default empty bounds it would draw
        // nothing and the bitmap would stay blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;

    }

    /**
     * These are the sizes getAvatarImageResourceId accepts as input, though only Dp24, Dp72, Dp96
     * and Dp128 are backed by a map.
     */
    public enum ImageSize {
        Dp24,
        Dp48,
        Dp72,
        Dp96,
        Dp128,
        Default;
    }
}
