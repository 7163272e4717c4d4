/*
 * Renders an invite code as a QR bitmap, checks link syntax, and extracts the invite code from a
 * link Uri.
 */
package com.ralbetix.grouptracker.helpers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.net.URI;
import java.net.URISyntaxException;

public class QrHelper {
    private static final String CODE_PARAMETER = "code";
    private static final String INVITE_SEGMENT = "invite";

    private static final int QR_CODE_WIDTH = 300;
    private static final int QR_CODE_HEIGHT = 600;

    @NonNull
    public static Bitmap getQRCodeImage(@NonNull final String code) throws WriterException {
        final QRCodeWriter writer = new QRCodeWriter();
        // The matrix is 300 by 600 pixels. BarcodeEncoder turns its set bits black and the rest
        // white, and encode throws WriterException for content it cannot encode.
        final BitMatrix bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, QR_CODE_WIDTH, QR_CODE_HEIGHT);

        return new BarcodeEncoder().createBitmap(bitMatrix);
    }

    @NonNull
    public static Optional<Uri> createUri(@NonNull final String link) {
        try {
            // java.net.URI checks the link's syntax first. A malformed link gives an absent
            // Optional instead of a Uri.
            return Optional.of(Uri.parse(new URI(link).toString()));
        } catch (final URISyntaxException e) {
            return Optional.absent();
        }
    }

    @NonNull
    public static String getInviteCodeFromLink(@NonNull final Uri uri) {
        final String fragment = uri.getFragment();
        final String codeParameter = uri.getQueryParameter(CODE_PARAMETER);

        // A code query parameter takes precedence over the fragment. Otherwise a fragment
        // containing "invite" yields the text after its last slash, so "/invite/ab12" gives
        // "ab12". A fragment with no slash is returned whole, since lastIndexOf gives -1. Any
        // other link gives an empty string.
        if (codeParameter != null) {
            return codeParameter;
        }

        if (fragment != null && fragment.contains(INVITE_SEGMENT)) {
            return fragment.substring(fragment.lastIndexOf("/") + 1);
        }

        return "";
    }
}
