/*
 * Registers this device with the current central unit from the splash screen. It takes an email
 * and a key, typed in, read from a QR code or passed as a deep link, and for a first-user unit an
 * admin name instead of the key. It generates a client certificate and sends the request over
 * HTTPS. On success it saves the credentials, switches the connection to TCP2Way and has
 * SplashWelcomeActivity load everything from the unit; on failure it shakes the fields and shows
 * an error. A first-user unit can instead be restored from a saved backup, which ends in an app
 * restart.
 */
package com.norrizo.client.splash;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrBase64;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.client.cuInterface.protocol.users.BackupFileData;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceParams;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceResponse;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.dialogs.ListSelectionDialog;
import com.norrizo.client.dialogs.ProgressDialog;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.menu.places.PlacesFragment;
import com.norrizo.client.network.NetworkHelper;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.widgets.RobotoTextView;
import com.norrizo.data.CuBackups;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.ssl.CertificateGeneratorHelper;
import com.norrizo.utils.StringTools;

import java.util.ArrayList;

/**
 * Shows the registration form and listens for QR reads; the form, scanner and progress bar are
 * driven from the UI thread and from the registration's background threads, which share the
 * current unit, user and connection manager through Globals.
 */
public class RegisterDeviceFragment extends BaseSlideAnimatedFragment implements QRCodeReaderView.OnQRCodeReadListener {


    /**
     * Set only when the camera layout is inflated, so it stays null without a camera or
     * permission; every scanner method checks it before use.
     */
    private QRCodeReaderView readerView;
    /**
     * The password field carries the registration key, sent as RegisterDeviceParams.key; it is
     * hidden for first-user units, so the key is then empty.
     */
    EditText emailEditText;
    EditText passwordEditText;
    private TextView qrCodeScannerTextView;


    /**
     * The bar whose width showRegisterProgressBar animates from 1 px to the visible window width.
     */
    View progressBarView;
    TextView progressBarTextView;
    TextView cuNameTextView;
    FrameLayout progressBarContainer;
    View rootView;
    RobotoTextView regErrorTextView;
    /**
     * Cast from the hosting activity in onCreateView; the success thread calls getAllFromCurrentCU
     * on it after the connection switches to TCP2Way.
     */
    SplashWelcomeActivity splashWelcomeActivity;
    private Button loginButton;
    /**
     * Visible only for first-user units, and performDeviceRegistration uses exactly that
     * visibility to decide whether a name is required.
     */
    TextView adminNameEditText;

    /**
     * Posting to rootView runs the fade on the UI thread after layout; both fades last 1500 ms,
     * and hiding only drops alpha to 0 without changing visibility, so the view keeps its space.
     */
    public void setContentVisible(final boolean visible) {
        rootView.post(new Runnable() {
            @Override
            public void run() {

                if (visible) {
                    rootView.setVisibility(View.VISIBLE);

                    ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(rootView, "alpha", 0f, 1f);
                    alphaAnimation.setDuration(1500);
                    alphaAnimation.start();

                } else {
                    ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(rootView, "alpha", 1f, 0f);
                    alphaAnimation.setDuration(1500);
                    alphaAnimation.start();
                }
            }
        });
    }

    /**
     * Posted to the UI thread because the registration error and save-failure paths call it from a
     * response callback; it shows the reader, starts the camera and reattaches this fragment as
     * listener.
     */
    private void QRScannerOn() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (readerView != null) {
                    readerView.setVisibility(View.VISIBLE);
                    readerView.startCamera();
                    readerView.setOnQRCodeReadListener(RegisterDeviceFragment.this);
                }
            }
        });
    }

    /**
     * Detaches the listener and stops the camera so no further QR read can start a second
     * registration while one is running.
     */
    private void QRScannerOff() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (readerView != null) {
                    readerView.setVisibility(View.GONE);
                    readerView.stopCamera();
                    readerView.setOnQRCodeReadListener(null);
                }
            }
        });
    }

    /**
     * Runs the scanner toggle once after the view exists, so the scanner starts in the opposite
     * state to the layout's; for first-user units the toggle then switches it off.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        setQrCodeScannerTextViewText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        PackageManager pm = getActivity().getPackageManager();

        // Below Android M the camera permission is granted at install time, so only newer versions
        // need the runtime check.
        boolean cameraAllowed = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        // The scanner layout needs a back or front camera and the permission; otherwise the
        // no-camera layout is used and readerView stays null.
        if ((pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))  && cameraAllowed) {
            rootView = inflater.inflate(R.layout.fragment_register_device, container, false);
            readerView = (QRCodeReaderView) rootView.findViewById(R.id.qrdecoderview);
        } else {
            rootView = inflater.inflate(R.layout.fragment_register_device_no_cam, container, false);
        }

        hideProgress();

        final ImageView logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);

        View spaceVerticalView = rootView.findViewById(R.id.spaceVerticalView);
        View startContainer = rootView.findViewById(R.id.startContainer);

        regErrorTextView = (RobotoTextView) rootView.findViewById(R.id.regErrorTextView);
        adminNameEditText = (TextView) rootView.findViewById(R.id.adminNameEditText);

        cuNameTextView = (TextView) rootView.findViewById(R.id.cuNameTextView);

        progressBarTextView = (TextView) rootView.findViewById(R.id.progressBarTextView);
        progressBarView = rootView.findViewById(R.id.progressBarView);

        progressBarContainer = (FrameLayout) rootView.findViewById(R.id.progressBarContainer);

        Button placesButton = (Button) rootView.findViewById(R.id.placesButton);

        qrCodeScannerTextView = (TextView) rootView.findViewById(R.id.qrCodeScanerTextView);
        // INVISIBLE rather than GONE keeps the label's space in the layout when the camera may not
        // be used.
        qrCodeScannerTextView.setVisibility(cameraAllowed ?  View.VISIBLE : View.INVISIBLE);
        qrCodeScannerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setQrCodeScannerTextViewText();
            }
        });

        // The tag records which text is shown, "short" for the name alone and "long" for the name
        // with the unit's IP; the click handler flips it.
        cuNameTextView.setTag("short");

        // One PlacesFragment is built and reused on every click; its back class lets it return to
        // this screen.
        final PlacesFragment pf = new PlacesFragment();
        pf.setBackFragmentClass(RegisterDeviceFragment.class);

        placesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.animator.fr_fade_in, R.animator.fr_fade_out)
                        .replace(R.id.container, pf).commit();
            }
        });

        progressBarContainer.setVisibility(View.GONE);

        // Requires Globals.currentCentralUnit to be set before this fragment is created.
        cuNameTextView.setText(Globals.currentCentralUnit.name);

        cuNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String status = (String) view.getTag();

                if (status.equalsIgnoreCase("short")) {
                    cuNameTextView.setTag("long");
                    // With a unit named "Home" the long form shows "Home" on the first line and
                    // the unit's CUIP on the second.
                    String msg = String.format("%s\n%s", Globals.currentCentralUnit.name, Globals.currentCentralUnit.CUIP);
                    cuNameTextView.setText(msg);
                } else {
                    cuNameTextView.setTag("short");
                    cuNameTextView.setText(Globals.currentCentralUnit.name);
                }
            }
        });
        regErrorTextView.setVisibility(View.INVISIBLE);

        final TextView wifiNameTextView = (TextView) rootView.findViewById(R.id.wifiNameTextView);
        wifiNameTextView.setText(getString(R.string.wifi_scanning));

        // onCreateView already runs on the UI thread, so runOnUiThread executes this at once and
        // the scanning text is replaced before the view is shown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wifiNameTextView.setText(NetworkHelper.getWifiName(getActivity()));
            }
        });

        splashWelcomeActivity = (SplashWelcomeActivity) getActivity();

        // isAnimated comes from the base class; the logo moves to the activity's logoTopY while
        // the start container is animated with it.
        if (isAnimated) {
            AnimatorHelper.animateLogo(logoImageView, spaceVerticalView, new View[]{startContainer}, splashWelcomeActivity.logoTopY);
        }

        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);

        TextView restoreFromBackup = (TextView) rootView.findViewById(R.id.restoreFromBackup);


        // First-user units need a name instead of a key and may be restored from a backup; other
        // units need the key and never offer a restore.
        if (Globals.currentCentralUnit.isFirstUser) {
            passwordEditText.setVisibility(View.GONE);
            adminNameEditText.setVisibility(View.VISIBLE);



            final ArrayList<String> items = CuBackups.getBackupList();

            // With no backups the restore option is hidden; it is only null-checked here, so the
            // other branches expect it in every layout.
            if (items.size() == 0) {
                if (restoreFromBackup != null) {
                    restoreFromBackup.setVisibility(View.GONE);
                }
            } else {
                // Each list item carries its position, so the selection callback's index maps
                // straight back to a file name in items.
                restoreFromBackup.setOnClickListener(view -> {

                    ArrayList<ListSelectionDialog.ListSelectionItem> listItems = new ArrayList<>();

                    for (int i = 0; i < items.size(); i++) {
                        listItems.add(new ListSelectionDialog.ListSelectionItem(items.get(i), i));
                    }

                    ListSelectionDialog listSelectionDialog = new ListSelectionDialog(getContext(), R.style.switchDialog, listItems, index -> {
                        String fileName = items.get(index);

                        CuBackups.BackupInfo backupInfo = CuBackups.getBackupData(fileName);

                        // A missing backup or one without data shows a failure toast and sends
                        // nothing to the unit.
                        if (backupInfo == null || backupInfo.data == null ) {
                            Activity activity = getActivity();
                            Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                            return;
                        }

                        BackupFileData backupFileData = new BackupFileData(fileName, backupInfo.data);

                        // A unit without users is reached over HTTPS, as for the registration.
                        Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.HTTPS, CuConnectionManager.ConnectionMode.Internal);
                        // The response may arrive off the UI thread, so toasts and dialogs below
                        // are posted through runOnUiThread.
                        CuInterface.restoreFromBackupFile(backupFileData, (response, isError) -> {

                            Activity activity = getActivity();

                            activity.runOnUiThread(() -> {
                                if (!isError) {

                                    // Credentials are copied only when the backup's MAC differs
                                    // from the MAC of the connected unit in Globals.cuData, that
                                    // is, when the backup came from another unit.
                                    if (!Globals.cuData.mac.equals(backupInfo.mac)) {
                                        CentralUnitLocal.copyCredentialsToMac(activity, backupInfo.mac, Globals.currentCentralUnit.mac);
                                    }


                                    // A single progress step at 90 percent; when the dialog ends,
                                    // onActionEnd restarts the app so it reloads the restored
                                    // data.
                                    String[] message =  new String[]{"Working..."};
                                    int[] percentages = new int[]{90};


                                    DialogHelper.getInstance().showProgressBarDialog(new ProgressDialog.StateHandler() {
                                        @Override
                                        public void onActionEnd() {
                                            OrLogger.debug("[restoreCUDataFromBackUp] : onActionEnd");
                                            Globals.restartApp(activity);
                                        }

                                        @Override
                                        public Activity getActivity() {
                                            return activity;
                                        }
                                    }, NorriZoApp.app.getString(R.string.restore_message), message, percentages);

                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                                }
                            });
                        });
                    });


                    listSelectionDialog.show();
                });
            }


        } else {
            passwordEditText.setVisibility(View.VISIBLE);
            adminNameEditText.setVisibility(View.GONE);
            restoreFromBackup.setVisibility(View.GONE);
        }


        // A deep link can prefill the form from its email and rcode query parameters; without an
        // email both fields are cleared, even when an rcode is present.
        if (getActivity().getIntent() != null && getActivity().getIntent().getData() != null) {
            String email = getActivity().getIntent().getData().getQueryParameter("email");
            String rcode = getActivity().getIntent().getData().getQueryParameter("rcode");

            if (!StringTools.isNullOrEmpty(email)) {
                emailEditText.setText(email);
                passwordEditText.setText(rcode);
            } else {
                emailEditText.setText("");
                passwordEditText.setText("");
            }

        }

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                performDeviceRegistration();
            }
        });
        return rootView;
    }

    /**
     * Validates the form, switches the UI into progress mode, then runs certificate generation and
     * the network request on a new thread; only the name and email are checked, an empty key is
     * sent as is.
     */
    public void performDeviceRegistration() {
        if (adminNameEditText.getVisibility() == View.VISIBLE && StringTools.isNullOrEmpty(adminNameEditText.getText().toString())) {
            adminNameEditText.setError("Wrong Name!");
            return;
        }

        else if (!StringTools.isValidEmail(emailEditText.getText().toString())) {
            emailEditText.setError("Wrong email!");
            return;
        }

        showProgress();

        // The second argument is the animation duration in ms, so this step's bar fills over 10
        // seconds.
        showRegisterProgressBar("generating certificate...", 10000);


        regErrorTextView.setVisibility(View.INVISIBLE);
        // The scanner is turned off first so a QR frame cannot start a parallel registration; the
        // error and save-failure paths turn it back on.
        QRScannerOff();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

        // Certificate generation and the request block, so they run off the UI thread; the field
        // values are read on this thread.
        new Thread(new Runnable() {




            @Override
            public void run() {

                RegisterDeviceParams registerDeviceParams = new RegisterDeviceParams();
                registerDeviceParams.email = emailEditText.getText().toString();
                registerDeviceParams.device = StringTools.getDeviceModel();
                registerDeviceParams.key = passwordEditText.getText().toString();
                registerDeviceParams.name = adminNameEditText.getText().toString();

                // generating certificate
                CertificateGeneratorHelper.getInstance().createClientCertificate(registerDeviceParams.email, registerDeviceParams.device);


                // Both byte arrays come from the certificate generated just above, so generation
                // must finish before they are read.
                byte[] privateKey = CertificateGeneratorHelper.getInstance().getPrivateKeyAsByteArray();
                byte[] x509 = CertificateGeneratorHelper.getInstance().getX509AsByteArray();

                // If either part is missing, the unit keeps its previous certificate fields and
                // the request goes out without a device certificate.
                if (null != privateKey && null != x509) {
                    Globals.currentCentralUnit.deviceCertificate = new String(OrBase64.encode(x509));
                    Globals.currentCentralUnit.devicePrivateKey = new String(OrBase64.encode(privateKey));
                    registerDeviceParams.deviceCertificate = Globals.currentCentralUnit.deviceCertificate;
                }

                // A fresh user holds only the email here; the role is filled in from the response.
                Globals.currentUser = new NorriZoUser();
                Globals.currentUser.email = emailEditText.getText().toString();

                // Registration goes over HTTPS; only after a successful save does the connection
                // switch to TCP2Way.
                Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.HTTPS, CuConnectionManager.ConnectionMode.Internal);


                // Each step restarts the bar from width 1, so the three steps run 10 s, 50 s and
                // 10 s as separate sweeps rather than one continuous fill.
                showRegisterProgressBar("registering...", 50000);

                CuInterface.registerDevice(registerDeviceParams, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object response, boolean isError) {

                        // Taken once for the whole callback; it is null if the fragment was
                        // detached while the request ran, and the UI paths then do nothing.
                        Activity activity = getActivity();

                        if (!isError) {

                            showRegisterProgressBar("connecting...", 10000);

                            OrLogger.debug("isConnectedToCU : " + Globals.connectionManager.isConnectedToCU());

                            // On success the response is treated as a RegisterDeviceResponse; its
                            // role and the unit's certificate are set before the credentials are
                            // saved.
                            RegisterDeviceResponse rdr = (RegisterDeviceResponse) response;
                            Globals.currentUser.role = rdr.role;
                            Globals.currentCentralUnit.cuCertificate = rdr.cuCertificate   ;  // CU X509 certificate
                            // If saving the credentials fails, the progress UI is cleared and the
                            // scanner is turned back on so the user can retry. The connection type
                            // stays HTTPS. The saves use the application, as the screen may be gone.
                            if (!Globals.currentCentralUnit.saveUserInfoSecured(NorriZoApp.app)) {
                                if (activity != null) {
                                    activity.runOnUiThread(() -> {
                                        hideProgress();
                                        progressBarContainer.setVisibility(View.GONE);
                                        QRScannerOn();
                                    });
                                }
                            } else {
                                // commit writes the flag synchronously, so it is stored before the
                                // app moves on from the splash screen.
                                NorriZoApp.app.getSharedPreferences(Globals.PREF_TERMS_STORAGE_NAME, Context.MODE_PRIVATE).edit().putBoolean(Globals.PREF_HIDE_DEMO_MODE, true).commit();

                                Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.TCP2Way, CuConnectionManager.ConnectionMode.Internal);

                                // Waits 5 s, schedules the bar to hide 1 s later, then marks the
                                // unit connected and loads its data; the load starts about a
                                // second before the bar disappears.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        progressBarContainer.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Activity activity = getActivity();
                                                if (activity != null) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The fragment's view may be gone after this
                                                            // six-second delay, hence the check.
                                                            if (progressBarContainer != null) {
                                                                progressBarContainer.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }, 1000);

                                        Globals.connectionManager.SetIsConnectedToCU(true);


                                        splashWelcomeActivity.getAllFromCurrentCU();
                                    }
                                }).start();
                            }

                        }  else if (activity != null) {

                            // Resets the progress UI, turns the scanner back on and shakes both
                            // fields before choosing the error text.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // A null response gives the generic message; other responses
                                    // give a message picked from their status.
                                    RegisterDeviceResponse registerDeviceResponse = (RegisterDeviceResponse) response;

                                    progressBarContainer.setVisibility(View.GONE);


                                    hideProgress();
                                    QRScannerOn();
                                    regErrorTextView.setVisibility(View.VISIBLE);

                                    AnimatorSet set = new AnimatorSet();
                                    // The password field starts 25 px left of its place and the
                                    // email field 25 px right, and both bounce back together over
                                    // 800 ms.
                                    ObjectAnimator passwordShake = ObjectAnimator.ofFloat(passwordEditText, "x", passwordEditText.getLeft() - 25, passwordEditText.getLeft());
                                    passwordShake.setInterpolator(new BounceInterpolator());
                                    passwordShake.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {

                                        }
                                    });

                                    ObjectAnimator emailShake = ObjectAnimator.ofFloat(emailEditText, "x", emailEditText.getLeft() + 25, emailEditText.getLeft());
                                    emailShake.setInterpolator(new BounceInterpolator());
                                    emailShake.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {

                                        }
                                    });

                                    set.play(emailShake).with(passwordShake);
                                    set.setDuration(800);
                                    set.start();

                                    // The shake has already started, so it plays for every
                                    // failure, including a null response.
                                    if (registerDeviceResponse == null) {
                                        regErrorTextView.setText(getString(R.string.register_error_msg2));
                                        return;
                                    }

                                    // Statuses other than KeyError and EmailError leave whatever
                                    // text the error view already had.
                                    if (registerDeviceResponse.status == CuStatusResponse.OperationStatus.KeyError) {
                                        regErrorTextView.setText(getString(R.string.register_error_msg1));
                                    } else if (registerDeviceResponse.status == CuStatusResponse.OperationStatus.EmailError) {
                                        regErrorTextView.setText(getString(R.string.register_error_msg3));
                                    }
                                }
                            });
                        }
                    }
                });


            }
        }).start();
    }

    /**
     * The delay is the animation duration in ms; for a visible frame 1080 px wide, a delay of
     * 10000 grows the bar from 1 to 1080 px over 10 seconds.
     */
    private void showRegisterProgressBar(String message, int delay) {
        Activity activity = getActivity();
        // The fragment may be detached by the time a registration step reports.
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarContainer.setVisibility(View.VISIBLE);
                progressBarTextView.setText(message);
                Rect rect = new Rect();
                cuNameTextView.getWindowVisibleDisplayFrame(rect);

                int width = rect.right - rect.left;

                // ObjectAnimator finds the "width" property through FrameLayoutHelper's setWidth
                // and getWidth, which write the view's layout params.
                ObjectAnimator anim = ObjectAnimator.ofInt(new FrameLayoutHelper(progressBarView), "width", 1, width);
                anim.setDuration(delay);
                anim.start();
            }
        });
    }


    /**
     * An empty read is ignored; otherwise the listener is detached first so the following frames
     * do not fire again, then the form is filled and registration starts without a button press.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] pointF) {
        if (readerView != null) {

            if (text == null || text.length() == 0) {
                return;
            }

            readerView.setOnQRCodeReadListener(null);
            readerView.setVisibility(View.INVISIBLE);
            qrCodeScannerTextView.setText(getResources().getString(R.string.btn_scan_qr_code));

            // Text without a space gives an empty email, and performDeviceRegistration then stops
            // at the email check.
            QRData qrData = new QRData(text);
            emailEditText.setText(qrData.getEmail());
            passwordEditText.setText(qrData.getPassword());

            // Vibrate on read QR code
            RingAndVibrate();
            performDeviceRegistration();
        }
    }

    public void QRCodeNotFoundOnCamImage() {}

    public void cameraNotFound() {}

    class QRData
    {
        private String email;
        private String password;

        public QRData(String qrText) {

            int i = qrText.indexOf(' ');

            if (i > 0) {
                email = qrText.substring(0, i);
                password = qrText.substring(i + 1);
            } else {
                email = "";
                password = "";
            }
        }

        public String getEmail() {
            return  email;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Vibrates in the pattern 0 ms wait, 400 ms on, 200 ms off, 400 ms on with no repeat (-1),
     * then plays a beep and bounces the login button.
     */
    public void RingAndVibrate() {
        Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);

        if (v.hasVibrator()) {
            v.vibrate(new long[]{0, 400, 200, 400}, -1);
        }

        try {
            MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep_01);
            mp.setLooping(false);
            // The player is released when the sound ends; errors from creating or starting it are
            // printed, and the button still bounces.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ViewBouncer(loginButton).bounce();
    }

    /**
     * Toggles the reader's visibility and listener, and the label names the next action; for
     * first-user units the scanner is then switched off and the label hidden, so it always ends
     * off.
     */
    private void setQrCodeScannerTextViewText() {
        if (readerView != null) {
            if (readerView.getVisibility() != View.VISIBLE) {
                readerView.setVisibility(View.VISIBLE);
                qrCodeScannerTextView.setText(getResources().getString(R.string.btn_hide_qr_code));
                readerView.setOnQRCodeReadListener(this);
            } else {
                readerView.setVisibility(View.INVISIBLE);
                qrCodeScannerTextView.setText(getResources().getString(R.string.btn_scan_qr_code));
                readerView.setOnQRCodeReadListener(null);
            }

            if (Globals.currentCentralUnit.isFirstUser) {
                QRScannerOff();
                qrCodeScannerTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Exposes layout values as properties for ObjectAnimator: top, left and right set FrameLayout
     * margins, not view positions, so they need FrameLayout params, while width and height work
     * with any params.
     */
    public static class FrameLayoutHelper {
        private View view;

        public FrameLayoutHelper(View view) {
            this.view = view;
        }

        private FrameLayout.LayoutParams getLayoutParams() {
            return (FrameLayout.LayoutParams) view.getLayoutParams();
        }

        public void setTop(int top) {
            getLayoutParams().topMargin = top;
            view.requestLayout();
        }

        public int getTop() {
            return getLayoutParams().topMargin ;
        }

        public void setLeft(int left) {
            getLayoutParams().leftMargin = left;
            view.requestLayout();

        }

        public int getLeft() {
            return getLayoutParams().leftMargin ;
        }

        public void setRight(int right) {
            getLayoutParams().rightMargin = right;
            view.requestLayout();
        }

        public int getRight() {
            return getLayoutParams().rightMargin ;
        }

        public void setHeight(int height) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }

        public int getHeight() {
            return view.getLayoutParams().height;
        }

        public void setWidth(int width) {
            view.getLayoutParams().width = width;
            view.requestLayout();
        }

        public int getWidth() {
            return view.getLayoutParams().width;
        }
    }


}
