/*
 * Runs a capture, recognize and translate screen. Once camera permission is granted and the camera
 * opens, the capture button takes a cropped picture, and its text is read either on the device by
 * Tesseract or, when the "cloud" setting is on, by the Firebase cloud recognizer. The recognized
 * text is kept in originalText and shown in the edit field. The spinner's first entry shows that
 * text again, and each later entry translates it through TranslateTask; a TranslateTask run that
 * finds languages still null also fetches the language list that fills the spinner. One progress
 * dialog goes up at capture and is hidden by whichever recognition or translation step ends the
 * flow, while the copy and share buttons act on whatever the edit field currently holds.
 */
package com.dordevan.instantcamtranslator;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dordevan.instantcamtranslator.models.Image;
import com.dordevan.instantcamtranslator.utils.NetworkUtils;
import com.dordevan.instantcamtranslator.utils.SnackbarUtil;
import com.dordevan.instantcamtranslator.views.CameraCropperView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.cloud.translate.Language;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateException;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstantActivity extends AppCompatActivity {
    private TessBaseAPI mTessAPI;
    private FrameLayout srcContent;
    private EditText edtTranslated;
    private CameraCropperView cameraView;
    private PermissionsDelegate permissionsDelegate = new PermissionsDelegate(this);
    /**
     * Decides whether onStart opens and onStop releases the camera; it is set in onCreate and
     * again when the permission request is granted.
     */
    private boolean hasCameraPermission;
    private OCRProcessTask ocrTask;
    private ProgressDialog progDialog;
    private View capture;
    /**
     * True only between an open callback that reports a usable camera and the next onStop;
     * onConfigurationChanged checks it before reorienting the preview.
     */
    private boolean cameraAvailable;
    private Spinner spinnerLanguages;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Index 0 always holds the "original" label, and entries from index 1 on mirror languages in
     * the same order, so spinner position p maps to languages.get(p - 1).
     */
    private List<String> langNameList;
    /**
     * Stays null until the first successful TranslateTask fills it; cloud recognition checks that
     * null to decide whether to request a first translation into the device locale.
     */
    private List<Language> languages;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private SharedPreferences settings;
    /**
     * Read from the "setting" preferences in onCreate; it chooses between cloud recognition and
     * on-device Tesseract for each captured picture.
     */
    public boolean cloud_mode = false;
    private String sourceLanguageCode;
    /**
     * Last recognized text: shown as is for spinner position 0, and sent for translation for any
     * other position.
     */
    private String originalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant);
        SharedPreferences prefs = getSharedPreferences("com.dordevan.instantcamtranslator", MODE_PRIVATE);
        sourceLanguageCode = prefs.getString("language_code", "");
        // A missing or empty stored code falls back to "eng" as the Tesseract language.
        if (TextUtils.isEmpty(sourceLanguageCode)) {
            sourceLanguageCode = "eng";
        }
        srcContent = findViewById(R.id.src_content);
        // The camera view is built in code and is placed into srcContent only when the open
        // callback reports that the camera is usable.
        cameraView = new CameraCropperView(getApplicationContext());
        cameraView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        capture = findViewById(R.id.capture);
        // Capture stays disabled until openCameraCallback reports an available camera, so no
        // picture is requested from an unopened camera.
        capture.setEnabled(false);
        edtTranslated = findViewById(R.id.edit_trans);
        spinnerLanguages = findViewById(R.id.sp_trans);
        langNameList = new ArrayList<>();
        // This label keeps position 0 for the untranslated text before any language names are
        // known.
        langNameList.add(getString(R.string.original));
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, langNameList);
        spinnerLanguages.setAdapter(spinnerAdapter);
        spinnerLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 restores the recognized text; any other position p translates into
                // languages.get(p - 1), so position 3 uses the third fetched language.
                if (position == 0) {
                    edtTranslated.setText(originalText);
                } else {
                    callTranslate(originalText, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        takePictureOnClick();
        findViewById(R.id.iv_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyTextToClipboard(edtTranslated.getText().toString());
            }
        });
        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(edtTranslated.getText().toString());
            }
        });

        hasCameraPermission = permissionsDelegate.hasCameraPermission();
        // Without permission, the camera is opened later in onRequestPermissionsResult once the
        // request is granted; with permission, onStart opens it.
        if (!hasCameraPermission) {
            permissionsDelegate.requestCameraPermission();
        } else {
            cameraView.setVisibility(View.VISIBLE);
        }

        // Load ads
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        // The interstitial is only loaded during a cloud-mode capture, and this listener shows it
        // as soon as that load completes.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });

        // Shared Preferences
        settings = getSharedPreferences("setting", MODE_PRIVATE);
        cloud_mode = settings.getBoolean("cloud", false);
    }

    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void takePictureOnClick() {
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    private void takePicture() {
        // The dialog goes up before the picture is taken and stays until a recognition or
        // translation path ends, each of which calls hideProgDialog.
        showProgDialog();
        cameraView.takeCroppedPicture(croppedPictureCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opening here and releasing in onStop pairs up, so the camera is held only while the
        // screen is visible.
        if (hasCameraPermission) {
            cameraView.openCamera(getApplicationContext(), openCameraCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasCameraPermission) {
            cameraView.releaseCamera();
            // Cleared so onConfigurationChanged skips reorienting a released camera.
            cameraAvailable = false;
        }
    }

    private void copyTextToClipboard(CharSequence text) {
        // Null or empty text returns before any clipboard write, toast or vibration.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.text_result), text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(300L);
    }

    private void onShareClicked(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        final String PLAY_STORE_LINK =
                "https://play.google.com/store/apps/details?id=com.dordevan.instantcamtranslator";
        // The share message format gets the result text as its first argument and the store page
        // as its second.
        String shareText = String.format(getString(R.string.share_text_message), text, PLAY_STORE_LINK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_result));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent,
                getResources().getString(R.string.send_text_result_to)));
    }

    private CameraCropperView.OpenCameraCallback openCameraCallback = new CameraCropperView.OpenCameraCallback() {
        @Override
        public void onCameraOpened(boolean imageAvailable) {
            // An unavailable camera leaves capture disabled and srcContent untouched.
            cameraAvailable = imageAvailable;
            if (imageAvailable) {
                cameraView.updateDisplayOrientation(getApplicationContext());
                // Clearing srcContent first means a reopen after each onStart places the camera
                // view exactly once.
                srcContent.removeAllViews();
                srcContent.addView(cameraView);
                capture.setEnabled(true);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (permissionsDelegate.resultGranted(requestCode, permissions, results)) {
            hasCameraPermission = true;
            cameraView.openCamera(getApplicationContext(), openCameraCallback);
            cameraView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both checks are needed: the flag tracks the last open result, while isOpened reflects
        // the view's own camera state.
        if (cameraAvailable && cameraView.isOpened()) {
            cameraView.updateDisplayOrientation(getApplicationContext());
        }
    }

    private void updateUI(Translation translation) {
        hideProgDialog();
        // A null translation, from a failed request, takes the same error path as an empty
        // translated string.
        String translatedText = translation == null ? null : translation.getTranslatedText();
        if (TextUtils.isEmpty(translatedText)) {
            Toast.makeText(this, R.string.error_while_translating, Toast.LENGTH_LONG).show();
        } else {
            // The result is shown only when the spinner is off the original entry, so the first
            // translation into the device locale fetches languages but leaves the recognized text
            // on screen.
            if (!spinnerLanguages.getSelectedItem().equals(getString(R.string.original))) {
                edtTranslated.setText(translatedText);
            } else {
                edtTranslated.setText(originalText);
            }
            // The spinner list is filled only once: a size above 1 means names were already added,
            // and later translations return here.
            if (langNameList.size() > 1) {
                return;
            }
            // Names are appended in the order of languages, which keeps spinner positions aligned
            // with languages.get(position - 1).
            for (Language language : languages) {
                langNameList.add(language.getName());
            }
            spinnerAdapter.notifyDataSetChanged();
        }
    }

    public void showProgDialog() {
        // The dialog is created lazily on first use and reused for every later capture.
        if (progDialog == null) {
            progDialog = new ProgressDialog(this, R.style.DialogTheme);
            progDialog.setMessage(getString(R.string.loading));
            progDialog.setCancelable(false);
            progDialog.setCanceledOnTouchOutside(false);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
        // A second call while the dialog is up does nothing, so overlapping steps don't stack
        // dialogs.
        if (progDialog.isShowing()) {
            return;
        }
        progDialog.show();
        // Setting the content view after show replaces the default message layout with the custom
        // loading layout.
        progDialog.setContentView(R.layout.dialog_loading);
    }

    public void hideProgDialog() {
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }

    private void callTranslate(@NonNull String text, int position) {
        // When offline, no task starts and the dialog, possibly still up from a capture, is hidden
        // so the screen is not left blocked.
        if (NetworkUtils.isOnline(this)) {
            String targetLanguage = languages.get(position - 1).getCode();
            new TranslateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text, targetLanguage);
        } else {
            hideProgDialog();
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    private void runCloudTextRecognition(final Bitmap bitmap) {
        try {
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
            FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                    .getCloudTextRecognizer();
            detector.processImage(image)
                    .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                        @Override
                        public void onSuccess(FirebaseVisionText firebaseVisionText) {
                            // A null result ends the flow with the dialog hidden and an error
                            // toast; a non-null result always replaces the edit field's text.
                            if (firebaseVisionText != null) {
                                originalText = firebaseVisionText.getText();
                                edtTranslated.setText(originalText);
                                // With no language list yet, the first translation targets the
                                // device locale's language and fetches the list; with the spinner
                                // on the original entry nothing needs translating; otherwise the
                                // selected language is used.
                                if (languages == null) {
                                    new TranslateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            originalText, Locale.getDefault().getLanguage());
                                } else if (spinnerLanguages.getSelectedItem().equals(getString(R.string.original))) {
                                    hideProgDialog();
                                } else {
                                    callTranslate(originalText, spinnerLanguages.getSelectedItemPosition());
                                }
                            } else {
                                hideProgDialog();
                                Toast.makeText(getApplicationContext(), R.string.error_while_translating,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    hideProgDialog();
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.error_while_translating,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
        } catch (Exception error) {
            hideProgDialog();
            error.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.error_while_translating, Toast.LENGTH_SHORT).show();
        }
    }

    private CameraCropperView.CroppedPictureCallback croppedPictureCallback = new CameraCropperView.CroppedPictureCallback() {
        @Override
        public void onPictureCropped(Image image) {
            // A null image means the cropped picture could not be produced, so the dialog is
            // closed and nothing is recognized.
            if (image == null) {
                hideProgDialog();
                Toast.makeText(getApplicationContext(), R.string.error_while_creating_file, Toast.LENGTH_SHORT).show();
                return;
            }
            if (cloud_mode) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                runCloudTextRecognition(image.toBitmap());
            } else {
                String appFolderName = getString(R.string.app_name);
                // The Tesseract data folder is named after the app under external storage; if it
                // is absent the capture stops with an error instead of initializing Tesseract.
                File dir = new File(Environment.getExternalStorageDirectory(), appFolderName);
                if (!dir.exists()) {
                    hideProgDialog();
                    SnackbarUtil.showError(R.string.unknown_error, findViewById(R.id.ocr_animation_layout));
                    return;
                }
                // A new Tesseract instance is made for each capture; the background task below uses
                // it and ends it when done.
                mTessAPI = new TessBaseAPI();
                // The data path must end with a separator, hence the appended File.separator;
                // OEM_TESSERACT_ONLY selects the classic engine mode.
                mTessAPI.init(dir.getPath() + File.separator, sourceLanguageCode, TessBaseAPI.OEM_TESSERACT_ONLY);
                ocrTask = new OCRProcessTask();
                ocrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image.toBitmap());
            }
            // The preview restarts right after the image is handed off, so the camera is live
            // again while recognition runs in the background.
            cameraView.startPreview();
        }
    };

    class OCRProcessTask extends AsyncTask<Bitmap, Void, String> {
        private long currentTime;

        @Override
        protected String doInBackground(Bitmap... params) {
            currentTime = System.currentTimeMillis();

            // Runs on a pool thread and relies on mTessAPI having been initialized in the crop
            // callback before the task was started.
            mTessAPI.setImage(params[0]);

            return mTessAPI.getUTF8Text();
        }

        @Override
        protected void onPostExecute(String acquiredText) {
            super.onPostExecute(acquiredText);
            hideProgDialog();
            // end() releases this instance after its text is read, which is why each capture makes
            // a fresh TessBaseAPI.
            mTessAPI.end();
            originalText = acquiredText;
            // On-device results are only shown, not translated; a translation follows only when
            // the spinner selection changes.
            edtTranslated.setText(originalText);
        }
    }

    class TranslateTask extends AsyncTask<String, Void, Translation> {
        @Override
        protected Translation doInBackground(String... params) {
            // A new service is built per task; the host comes from the "translate_host" setting,
            // and a null stored value is passed on unchanged.
            Translate translate = TranslateOptions.newBuilder()
                    .setApiKey("YOUR_TRANSLATE_API_KEY").setHost(settings.getString("translate_host", null)).build().getService();
            try {
                // params[0] is the text and params[1] the target language code, matching both
                // execute calls.
                Translation translation = translate.translate(params[0], Translate.TranslateOption.targetLanguage(params[1]));
                if (languages == null) {
                    // Language names are listed in the target language of this first request, so
                    // the spinner shows names in that language.
                    Translate.LanguageListOption languageListOption = Translate.LanguageListOption.targetLanguage(params[1]);
                    languages = translate.listSupportedLanguages(languageListOption);
                }
                return translation;
            } catch (TranslateException e) {
                // A failed request ends in updateUI's error toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Translation translation) {
            super.onPostExecute(translation);
            // Runs on the main thread, so updateUI can touch views and the dialog directly.
            updateUI(translation);
        }
    }
}
