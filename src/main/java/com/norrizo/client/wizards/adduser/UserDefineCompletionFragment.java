/*
 * Reads the user that earlier steps left in NorriZoApp.app.userForActions and shows its name,
 * e-mail, key, device count and expiry. It draws a QR code from the e-mail and key. Send e-mail
 * builds an HTML mail from that same user, and Done closes the host activity. Each step reads the
 * user's fields directly, so userForActions must be set before this view is created.
 */
package com.norrizo.client.wizards.adduser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.data.users.NorriZoUser;

import java.text.DateFormat;
import java.util.Date;

/**
 * Last step of the new user wizard: shows the registration code the CU created for the user, how
 * many devices may use it and when it expires. The new user's phone can scan the QR code ("email
 * code", as the registration screen reads it), or the code can be e-mailed with
 * Globals.REGISTRATION_HTML. Done closes the wizard.
 */
public class UserDefineCompletionFragment extends BaseWizardFragment {

    /**
     * Width and height in pixels requested from the writer; the bitmap takes its size from the
     * matrix that comes back.
     */
    private static final int QR_CODE_SIZE = 512;
    private static final long HOUR_MS = 60 * 60 * 1000L;
    /**
     * 24 hours of 3,600,000 ms each, so 86,400,000 ms.
     */
    private static final long DAY_MS = 24 * HOUR_MS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_define_completion, container, false);
        // The user exists in the CU already, so there is no way back.
        super.init(true, false);
        setTitleText(getString(R.string.new_user_setup));

        final NorriZoUser user = NorriZoApp.app.userForActions;

        ((TextView) rootView.findViewById(R.id.userNameText)).setText(user.name);
        ((TextView) rootView.findViewById(R.id.userEmailText)).setText(user.email);
        ((TextView) rootView.findViewById(R.id.userKeyText)).setText(user.key);
        ((TextView) rootView.findViewById(R.id.userDevicesText)).setText(String.valueOf(user.devicesPerKey));
        ((TextView) rootView.findViewById(R.id.userExpirationText))
                .setText(DateFormat.getDateTimeInstance().format(new Date(user.expirationTime)));

        // The QR payload is the e-mail and the key joined by a single space.
        Bitmap qrCode = createQRCode(user.email + " " + user.key);
        // When encoding fails, the image view keeps whatever the layout gave it.
        if (qrCode != null) {
            ((ImageView) rootView.findViewById(R.id.userQrCodeImage)).setImageBitmap(qrCode);
        }

        Button sendEmailButton = (Button) rootView.findViewById(R.id.sendEmailButton);
        sendEmailButton.setOnClickListener(v -> sendEmail(user));

        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(v -> finishBaseActivity());

        return rootView;
    }

    private Bitmap createQRCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Each module of the matrix becomes one pixel, stored row by row at index y * width +
            // x.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            OrLogger.exception(e);
            return null;
        }
    }

    /**
     * The expiry goes into the mail as the time left: days, or hours when less than a day is left.
     */
    private void sendEmail(NorriZoUser user) {
        // Clamped at zero, so a code that has already expired reports 0 hours rather than a
        // negative count.
        long left = Math.max(0, user.expirationTime - System.currentTimeMillis());
        long duration;
        String durationUnit;
        // Days are rounded down and hours up. For example, 2.5 days left gives 2 days, while 90
        // minutes gives (5,400,000 + 3,599,999) / 3,600,000 = 2 hours.
        if (left >= DAY_MS) {
            duration = left / DAY_MS;
            durationUnit = getString(R.string.user_registration_days);
        } else {
            duration = (left + HOUR_MS - 1) / HOUR_MS;
            durationUnit = getString(R.string.user_registration_hours);
        }
        // Globals.cuData must already be loaded, because its mac goes into the mail twice.
        String mac = Globals.cuData.mac;
        // Arguments fill the template's specifiers in order: name, key, devices, label, duration,
        // unit, then e-mail, key and mac twice. Any change here must match the template's count
        // and order.
        String html = String.format(Globals.REGISTRATION_HTML, user.name, user.key, user.devicesPerKey,
                getString(R.string.user_registration_devices), String.valueOf(duration), durationUnit,
                user.email, user.key, mac, user.email, user.key, mac);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{user.email});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.user_registration_subject));
        // Plain-text apps get the HTML rendered as styled text, and EXTRA_HTML_TEXT carries the
        // raw markup for apps that read it.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        // The chooser asks each time which app sends the mail.
        startActivity(Intent.createChooser(intent, getString(R.string.user_registration_send)));
    }
}
