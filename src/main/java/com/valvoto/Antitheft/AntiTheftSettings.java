/*
 * Shows and stores the anti-theft settings. onCreate points the static sharedPreferences and
 * editor at the "sharedTrack" file, and every widget listener then writes to that file as soon as
 * its value changes, so onCreate must run before any listener or readFile. The pocket, charger,
 * headset and motion switches also start or stop the matching service, after asking
 * ActivityManager whether it already runs. The strobe frequency bar drives the StrobeRunner
 * singleton by mapping seek positions 0 to 109 onto frequencies. Camera and storage permission
 * results come back through onRequestPermissionsResult, and the chosen audio file comes back
 * through onActivityResult.
 */
package com.valvoto.Antitheft;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.valvoto.Antitheft.Services.ChargeService;
import com.valvoto.Antitheft.Services.HeadsetService;
import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

import io.paperdb.Paper;

public class AntiTheftSettings extends AppCompatActivity {

    /**
     * Key for the noise delay bar. initSeekBar writes with this constant but reads with the
     * literal "noiseDelay", which is the same string, so both must change together.
     */
    public static final String NOISE_DELAY_PREF = "noiseDelay";
    /**
     * Static and assigned in onCreate, so both stay null until an instance has been created. Every
     * listener in this class writes through this one editor and calls apply at once.
     */
    public static SharedPreferences.Editor editor;
    public static SharedPreferences sharedPreferences;
    /**
     * Highest frequency seek position. Through seekToFreq, position 109 gives 109 - 10 + 1 = 100
     * Hz.
     */
    private final int maxSeekFreq = 109;
    // Handler and display text
    public final Handler mHandler = new Handler();
    /**
     * Wraps showMessage in a Runnable so it can be posted to mHandler and run on the main thread.
     */
    public final Runnable mShowToastRunnable = new Runnable() {
        public void run() {
            showMessage();
        }
    };
    /**
     * Set only in onActivityResult after a successful pick. The stored copy is the Uri string
     * under "audioPath".
     */
    public Uri audioFileUri = null;
    public Button browseAudio;
    public Button reset;
    CheckBox flash_check;
    Switch vibror_effect_check;
    Switch pattern_security_check;
    Switch patternHideCheck;
    Switch autoPocketSwitch;
    Switch autoHeadsetSwitch;
    Switch autoMotionSwitch;
    Switch soundEffectSwitch;
    Switch autoChargerSwitch;
    private Button editPatternBtn;
    /**
     * Last value read from the Paper book under "pattern_code" in checkBoxSave.
     */
    private String savedPattern;
    private RadioGroup radioGroup;
    private EditText defaultPass;
    private TextView audioPath;
    private TextView delayTv;
    private TextView volumeTv;
    private TextView motionDelay;
    private TextView autoMotionDsc;
    private StrobeRunner runner;
    private TextView textViewFreq;
    /**
     * Current strobe frequency in Hz. It is shown in textViewFreq and stored under "freq" when the
     * user moves the bar.
     */
    private double frequency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps are ordered: preferences are opened before initSeekBar and motionInitMembers
        // read them, and every listener is attached before readFile restores the saved states.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_activity_settings);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // From API 24 the file lives in device-protected storage, so it can be read before the
        // user unlocks the device. Older versions use normal storage, and the two areas hold
        // separate copies of "sharedTrack".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            AntiTheftSettings.sharedPreferences =
                    createDeviceProtectedStorageContext().getSharedPreferences
                            ("sharedTrack", Context.MODE_PRIVATE);
        } else {
            AntiTheftSettings.sharedPreferences =
                    getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        AntiTheftSettings.editor = sharedPreferences.edit();

        initSeekBar();
        // Radio Group
        radioGroup = findViewById(R.id.sensibility);
        // Sensitivity is kept as three booleans with exactly one set true. Any checked id other
        // than high or low counts as medium.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.hight_radio) {
                    AntiTheftSettings.editor.putBoolean("isHight", true);
                    AntiTheftSettings.editor.putBoolean("isMedium", false);
                    AntiTheftSettings.editor.putBoolean("isLow", false);
                    AntiTheftSettings.editor.apply();
                } else if (checkedId == R.id.low_radio) {
                    AntiTheftSettings.editor.putBoolean("isLow", true);
                    AntiTheftSettings.editor.putBoolean("isMedium", false);
                    AntiTheftSettings.editor.putBoolean("isHight", false);
                    AntiTheftSettings.editor.apply();
                } else {
                    AntiTheftSettings.editor.putBoolean("isMedium", true);
                    AntiTheftSettings.editor.putBoolean("isHight", false);
                    AntiTheftSettings.editor.putBoolean("isLow", false);
                    AntiTheftSettings.editor.apply();
                }
            }
        });

        motionInitMembers();

        soundEffectSwitch = findViewById(R.id.soundEffectSwitch);
        switchChangeListener(soundEffectSwitch, "switchSoundEffect");

        autoChargerSwitch = findViewById(R.id.autoChargerSwitch);
        switchChangeListener(autoChargerSwitch, "switchAutoCharger");

        patternHideCheck = findViewById(R.id.pattern_draw_hide_check);
        switchChangeListener(patternHideCheck, "checkHidePattern");

        autoPocketSwitch = findViewById(R.id.autoPocketSwitch);
        switchChangeListener(autoPocketSwitch, "switchAutoPocket");

        autoHeadsetSwitch = findViewById(R.id.autoHeadsetSwitch);
        switchChangeListener(autoHeadsetSwitch, "switchAutoHeadset");

        autoMotionSwitch = findViewById(R.id.autoMotionSwitch);
        // Handled directly rather than through switchChangeListener. It shows or hides the motion
        // description, stores the flag and starts or stops SensorService.
        autoMotionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    autoMotionDsc.setVisibility(View.VISIBLE);
                    AntiTheftSettings.editor.putBoolean("switchAutoMotion", true);
                    AntiTheftSettings.editor.apply();
                    if (!isMyServiceRunning(SensorService.class, getApplicationContext())) {
                        startService(new Intent(AntiTheftSettings.this, SensorService.class));
                    }
                } else {
                    autoMotionDsc.setVisibility(View.GONE);
                    AntiTheftSettings.editor.putBoolean("switchAutoMotion", false);
                    AntiTheftSettings.editor.apply();
                    if (isMyServiceRunning(SensorService.class, getApplicationContext())) {
                        stopService(new Intent(AntiTheftSettings.this, SensorService.class));
                    }
                }

            }
        });

        defaultPass = findViewById(R.id.pwd);

        Button save = findViewById(R.id.sv_num_email_btn);
        editPatternBtn = findViewById(R.id.editPattern);

        audioPath = findViewById(R.id.audioPath);
        browseAudio = findViewById(R.id.browseAudio);
        reset = findViewById(R.id.reset);
        SeekBar d_bar = findViewById(R.id.delay);
        delayTv = findViewById(R.id.delayTv);
        // A stored delay of 0 leaves the layout's own text in place. For 5, the text reads the
        // delay label followed by " 05 s".
        if (sharedPreferences.getLong("delay", 0) != 0) {
            delayTv.setText(getString(R.string.delay) + String.format(" %02d s", sharedPreferences.getLong("delay", 0)));
        }
        // The delay is stored as a long and narrowed to int for the bar.
        d_bar.setProgress((int) sharedPreferences.getLong("delay", 0));
        d_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress change, not only on user drags, so the stored delay
                // always follows the bar.
                delayTv.setText(getResources().getString(R.string.delay) + String.format(" %02d s", progress));
                editor.putLong("delay", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        pattern_security_check = findViewById(R.id.pattern_check);
        vibror_effect_check = findViewById(R.id.vibror_check);
        flash_check = findViewById(R.id.flash_check);
        // The flash box uses the permission-aware listener, while the pattern and vibration
        // switches go through checkBoxSave.
        checkFlashSave(flash_check, "checkFlash");
        checkBoxSave(pattern_security_check, "checkPattern");
        checkBoxSave(vibror_effect_check, "checkVibror");

        // One fade animation from full to 30% opacity, shared by all four buttons as click
        // feedback.
        AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonClick);
                saveFile();
            }
        });
        editPatternBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonClick);
                // The "checkPattern" extra tells PatternLock it is opened from here to edit the
                // pattern.
                startActivity(new Intent(getApplicationContext(), PatternLock.class).putExtra("checkPattern", true));
            }
        });


        browseAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonClick);
                browseAudioFile();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonClick);
                resetAudio();
            }
        });


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeControl = findViewById(R.id.volumeSeekBar);
        volumeTv = findViewById(R.id.volumeTextView);
        // With no stored volume, the default is the music stream maximum.
        int volume = sharedPreferences.getInt("volume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeTv.setText(String.valueOf(volume));
        volumeControl.setProgress(volume);
        // The bar's range is the music stream's own maximum, so a position equals a stream volume
        // step.
        volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position 0 is stored and shown as 1, so the saved volume is never 0 even though
                // the bar can sit at 0.
                if (progress < 1)
                    progress = 1;
                volumeTv.setText(String.valueOf(progress));

                editor.putInt("volume", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        SeekBar seekBarFreq = findViewById(R.id.SeekBarFreq);
        textViewFreq = findViewById(R.id.textViewFreq);

        try {
            // The runner is a shared singleton. Its controller field is set to this activity so
            // the runner holds a reference back to it.
            runner = StrobeRunner.getInstance();
            runner.controller = this;
        } catch (VerifyError e) {
            e.printStackTrace();
        }


        // Opens the camera and releases it at once, only to check it can be reached while flash is
        // enabled and the strobe is idle. An open failure shows a toast, and the rest of onCreate
        // still runs.
        if (sharedPreferences.getBoolean("checkFlash", false)) {
            try {
                if (!runner.isRunning) {
                    try {
                        Camera c = Camera.open();
                        if (c != null) c.release();
                    } catch (RuntimeException x) {
                        Toast.makeText(getApplicationContext(), "Error connecting to camera flash.", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception t) {
                t.printStackTrace();
            }
        }

        // Runs after all listeners are attached, so restoring a true value fires that listener. It
        // stores the value again and, for the service switches, starts the service if it is not
        // running.
        readFile();


        // Positions 0 to 109 map to frequencies through seekToFreq.
        seekBarFreq.setMax(maxSeekFreq);
        seekBarFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags retune the strobe, so the setProgress at the end of onCreate
                // does not rewrite the runner's delays or "freq".
                if (fromUser) setSeekbarFreqProgress(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Reads the runner's current delays back into the bar. For example, 250 ms off and 250 ms
        // on gives 1000 / 500 = 2 Hz, and freqToSeek(2) = 2 + 9 = 11, which seekToFreq maps back
        // to 2 Hz.
        frequency = freqFromDelays((float) runner.delayOff, (float) runner.delayOn);
        setTextFreq(frequency);
        seekBarFreq.setProgress(freqToSeek(frequency));
    }

    @Override
    public void onResume() {
        // Syncs the pattern switch with the stored flag when the activity returns, for example
        // from PatternLock after a pattern was drawn. The edit button is only shown here, never
        // hidden, and setChecked(true) fires the checkBoxSave listener again.
        if (sharedPreferences.getBoolean("checkPattern", false)) {
            pattern_security_check.setChecked(true);
            editPatternBtn.setVisibility(View.VISIBLE);
        } else {
            pattern_security_check.setChecked(false);
        }
        super.onResume();

    }

    /**
     * Sets up the noise delay bar in seconds, the same way as the main delay bar. A stored 0 keeps
     * the layout's default label.
     */
    private void initSeekBar() {
        SeekBar d_bar = findViewById(R.id.noise_delay);
        TextView noiseDelayTv = findViewById(R.id.noiseDelayTv);
        try {
            if (sharedPreferences.getLong(NOISE_DELAY_PREF, 0) != 0) {
                noiseDelayTv.setText(getString(R.string.delay) + String.format(" %02d s", sharedPreferences.getLong("noiseDelay", 0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        d_bar.setProgress((int) sharedPreferences.getLong("noiseDelay", 0));
        d_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                noiseDelayTv.setText(getResources().getString(R.string.delay) + String.format(" %02d s", progress));
                editor.putLong(NOISE_DELAY_PREF, progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Sets up the motion delay bar. With nothing stored, it starts at 30 s.
     */
    private void motionInitMembers() {
        SeekBar s_bar = findViewById(R.id.motion_delay_seek);
        motionDelay = findViewById(R.id.motion_delay_tv);
        autoMotionDsc = findViewById(R.id.auto_motion_description_tv);
        motionDelay.setText(getString(R.string.delay) + String.format(" %02d s", sharedPreferences.getLong("motionDelaySec", 30)));
        s_bar.setProgress((int) sharedPreferences.getLong("motionDelaySec", 30));
        s_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A position of 0 is shown and stored as 1 s, so the motion delay is never 0.
                if (progress <= 0)
                    progress = 1;
                motionDelay.setText(getResources().getString(R.string.delay) + String.format(" %02d s", progress));
                editor.putLong("motionDelaySec", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shared listener for plain switches: it stores the checked state under nameOfRow, then
     * compares nameOfRow with each service key. On true it starts the matching service if it is
     * not running; on false it stops it if it is. Names that match no service key only store the
     * flag.
     */
    private void switchChangeListener(Switch s, String nameOfRow) {
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean(nameOfRow, true);
                    editor.apply();
                    if (nameOfRow.equals("switchAutoPocket")) {
                        if (!isMyServiceRunning(PocketService.class, getApplicationContext())) {
                            startService(new Intent(getApplicationContext(), PocketService.class));
                        }
                    }
                    if (nameOfRow.equals("switchAutoCharger")) {
                        if (!isMyServiceRunning(ChargeService.class, getApplicationContext())) {
                            startService(new Intent(getApplicationContext(), ChargeService.class));
                        }
                    }
                    if (nameOfRow.equals("switchAutoHeadset")) {
                        if (!isMyServiceRunning(HeadsetService.class, getApplicationContext())) {
                            startService(new Intent(getApplicationContext(), HeadsetService.class));
                        }
                    }
                    if (nameOfRow.equals("switchAutoMotion")) {
                        autoMotionDsc.setVisibility(View.VISIBLE);
                        if (!isMyServiceRunning(SensorService.class, getApplicationContext())) {
                            startService(new Intent(getApplicationContext(), SensorService.class));
                        }
                    }
                } else {
                    editor.putBoolean(nameOfRow, false);
                    editor.apply();
                    if (nameOfRow.equals("switchAutoPocket")) {
                        if (isMyServiceRunning(PocketService.class, getApplicationContext())) {
                            stopService(new Intent(getApplicationContext(), PocketService.class));
                        }
                    }
                    if (nameOfRow.equals("switchAutoCharger")) {
                        if (isMyServiceRunning(ChargeService.class, getApplicationContext())) {
                            stopService(new Intent(getApplicationContext(), ChargeService.class));
                        }
                    }
                    if (nameOfRow.equals("switchAutoHeadset")) {
                        if (isMyServiceRunning(HeadsetService.class, getApplicationContext())) {
                            stopService(new Intent(getApplicationContext(), HeadsetService.class));
                        }
                    }
                    if (nameOfRow.equals("switchAutoMotion")) {
                        autoMotionDsc.setVisibility(View.GONE);
                        if (isMyServiceRunning(SensorService.class, getApplicationContext())) {
                            stopService(new Intent(getApplicationContext(), SensorService.class));
                        }
                    }
                }
            }

        });
    }

    /**
     * Scans the running services reported by ActivityManager and compares fully qualified class
     * names, so a match means this exact service class. If no entry matches, it returns false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Does not call super. It opens AntiTheft with the "back" extra, applies the slide
        // animation and finishes this screen so it does not stay on the back stack.
        startActivity(new Intent(getApplicationContext(), AntiTheft.class).putExtra("back", true));
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

        finish();
    }


    /**
     * Unchecking stores false. Checking without camera permission stores nothing: permission is
     * requested with MY_PERMISSIONS_REQUEST_CAMERA, and onRequestPermissionsResult stores the
     * outcome and sets the box.
     */
    public void checkFlashSave(final CheckBox view, final String nameOfRow) {
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The branch runs when the box is being unchecked or the camera permission is
                // already held. Otherwise the permission is requested and the box stays checked on
                // screen until the result arrives.
                if (!isChecked || ContextCompat.checkSelfPermission(AntiTheftSettings.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (isChecked) {
                        // Inside this branch isChecked is true, so view.isChecked() stores true.
                        editor.putBoolean(nameOfRow, view.isChecked());
                        editor.apply();
                    } else {
                        editor.putBoolean(nameOfRow, false);
                        editor.apply();
                    }
                } else {
                    ActivityCompat.requestPermissions(AntiTheftSettings.this, new String[]{Manifest.permission.CAMERA},
                            Constants.MY_PERMISSIONS_REQUEST_CAMERA);

                }

            }
        });
    }


    public void saveFile() {

        // The password needs at least four characters. For "123" nothing is stored and the
        // too-short toast is shown, and the stored password stays as it was.
        if (defaultPass.getText().toString().length() >= 4) {
            editor.putString("password", defaultPass.getText().toString());
            editor.apply();
            Toast.makeText(getApplication(), R.string.saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.password_too_short), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Copies stored values into the widgets. High sensitivity wins over low, and medium is the
     * fallback. The sound effect defaults to on and every other toggle defaults to off.
     */
    public void readFile() {
        if (sharedPreferences.getBoolean("isHight", false))
            radioGroup.check(R.id.hight_radio);
        else if (sharedPreferences.getBoolean("isLow", false))
            radioGroup.check(R.id.low_radio);
        else
            radioGroup.check(R.id.medium_radio);

        soundEffectSwitch.setChecked(sharedPreferences.getBoolean("switchSoundEffect", true));
        autoChargerSwitch.setChecked(sharedPreferences.getBoolean("switchAutoCharger", false));
        autoPocketSwitch.setChecked(sharedPreferences.getBoolean("switchAutoPocket", false));
        autoHeadsetSwitch.setChecked(sharedPreferences.getBoolean("switchAutoHeadset", false));
        autoMotionSwitch.setChecked(sharedPreferences.getBoolean("switchAutoMotion", false));
        patternHideCheck.setChecked(sharedPreferences.getBoolean("checkHidePattern", false));

        // With no stored password the field is left empty.
        defaultPass.setText(sharedPreferences.getString("password", ""));

        pattern_security_check.setChecked(sharedPreferences.getBoolean("checkPattern", false));
        vibror_effect_check.setChecked(sharedPreferences.getBoolean("checkVibror", false));
        flash_check.setChecked(sharedPreferences.getBoolean("checkFlash", false));

    }

    /**
     * REQUEST_CODE_SELECT_AUDIO_FILE is the audio picker started in selectAudioFile. Any non-OK
     * result, including cancel, shows the error toast and keeps the previously stored file.
     */
    @Override
    protected void onActivityResult(int Req_code, int resultcode, Intent data) {
        super.onActivityResult(Req_code, resultcode, data);
        if (Req_code == Constants.REQUEST_CODE_SELECT_AUDIO_FILE) {
            if (resultcode == RESULT_OK) {
                try {
                    // Any exception in this block, such as a null data intent or Uri, goes to the
                    // catch. The catch shows the error toast and clears the stored path through
                    // resetAudio.
                    audioFileUri = data.getData();
                    String audioFileName = audioFileUri.getLastPathSegment();
                    audioPath.setText(getString(R.string.selected_file) + audioFileName);
                    // The full Uri string is stored so the alarm can open it later, while the
                    // label shows only its last path segment.
                    editor.putString("audioPath", audioFileUri.toString());
                    editor.apply();
                    Toast.makeText(getApplicationContext(), getString(R.string.save), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_saving_the_audio_file), Toast.LENGTH_LONG).show();
                    resetAudio();
                }
            } else {
                Toast.makeText(getApplicationContext(), "ERROR ! ", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * For "checkPattern" the flag is only stored once a pattern exists in the Paper book.
     * Otherwise turning it on opens PatternLock to create one and nothing is stored. Other names
     * just store the switch state.
     */
    public void checkBoxSave(final Switch view, final String nameOfRow) {
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ("checkPattern".equals(nameOfRow)) {
                    // Paper is initialised on every change before the book is read.
                    Paper.init(AntiTheftSettings.this);
                    savedPattern = Paper.book().read("pattern_code");
                    // A missing value and the literal text "null" both count as no pattern saved.
                    if (savedPattern != null && !savedPattern.equals("null")) {
                        if (isChecked) {
                            editor.putBoolean(nameOfRow, view.isChecked());
                            editor.apply();
                            editPatternBtn.setVisibility(View.VISIBLE);
                        } else {
                            editPatternBtn.setVisibility(View.GONE);
                            editor.putBoolean(nameOfRow, false);
                            editor.apply();
                        }
                    } else if (isChecked)
                        startActivity(new Intent(getApplicationContext(), PatternLock.class).putExtra(nameOfRow, true));
                } else if (isChecked) {
                    editor.putBoolean(nameOfRow, view.isChecked());
                    editor.apply();
                } else {
                    editor.putBoolean(nameOfRow, false);
                    editor.apply();
                }
            }
        });

    }

    /**
     * Without storage permission, this requests it and returns. The picker then opens from
     * onRequestPermissionsResult only on grant; otherwise it opens at once.
     */
    private void browseAudioFile() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    Constants.REQUEST_CODE_READ_EXTERNAL_PERMISSION);
        } else {
            selectAudioFile();
        }
    }

    /**
     * Restores the prompt text and removes the key, so readers of "audioPath" find no custom file.
     */
    private void resetAudio() {
        audioPath.setText(getString(R.string.choose_an_audio_file_for_your_alarm));
        editor.remove("audioPath");
        editor.apply();

    }

    private void selectAudioFile() {
        // Asks any app that handles GET_CONTENT for one item of audio MIME type. The result
        // arrives in onActivityResult under REQUEST_CODE_SELECT_AUDIO_FILE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        startActivityForResult(intent, Constants.REQUEST_CODE_SELECT_AUDIO_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // REQUEST_CODE_READ_EXTERNAL_PERMISSION is the storage request from browseAudioFile. On
        // grant the picker opens at once.
        if ((requestCode == Constants.REQUEST_CODE_READ_EXTERNAL_PERMISSION) && (grantResults.length > 0)) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectAudioFile();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.read_external_toast), Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == Constants.MY_PERMISSIONS_REQUEST_CAMERA) {

            // Stores the outcome and sets the box to match. setChecked(true) fires the
            // checkFlashSave listener, which now sees the permission and stores true again. On
            // denial or an empty result, the box is unchecked and false is stored.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                editor.putBoolean("checkFlash", true);
                editor.apply();
                flash_check.setChecked(true);

            } else {

                editor.putBoolean("checkFlash", false);
                editor.apply();
                flash_check.setChecked(false);
            }
        }

    }

    /**
     * Retunes the strobe to the chosen frequency while keeping the off-to-on ratio. Example: off
     * 300 ms, on 100 ms, position 11 gives 2 Hz. Then duty = 3, percent = 0.75 and the period is
     * 500 ms, so off becomes 375 ms and on becomes 125 ms.
     */
    private void setSeekbarFreqProgress(int progress) {
        frequency = seekToFreq(progress);

        if (frequency <= 0) frequency = 1;
        // Keeps delayOn positive so the duty ratio below never divides by zero.
        if (runner.delayOn <= 0) runner.delayOn = 1;
        setTextFreq(frequency);

        double duty = runner.delayOff / runner.delayOn;
        double percent = duty / (duty + 1.0);
        double delay = 1000.0 / frequency;

        runner.delayOff = percent * delay;
        runner.delayOn = (1.0 - percent) * delay;

        AntiTheftSettings.editor.putFloat("freq", (float) frequency);
        AntiTheftSettings.editor.apply();
    }

    private void setTextFreq(double freq) {
        // Shows three decimals, for example "2.000 Hz".
        textViewFreq.setText(this.getResources().getString(R.string.frequency) + String.format(": %.3f Hz", freq));
    }

    public void showMessage() {
        // Reads the runner's pending error text and clears it, so each message shows once. An
        // empty string means there is nothing to show.
        String text = runner.errorMessage;
        runner.errorMessage = "";
        if (!text.equals("")) Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Positions 0 to 9 give 0.1 to 1.0 Hz in 0.1 steps, and positions from 10 give whole hertz
     * with 10 as 1 Hz. Positions 9 and 10 both give 1.0 Hz. Negative input is treated as 0.
     */
    private double seekToFreq(int v) {
        if (v < 0)
            v = 0;
        double f;
        if (v <= 9) {
            f = (v / 10.0) + 0.1;
        } else {
            f = v - 10 + 1;
        }
        return f;
    }

    /**
     * Inverse of seekToFreq, clamped to 0 to maxSeekFreq. For example, 0.5 Hz gives round(4.0) =
     * 4, and 0.94 gives round(8.4) = 8. At 1.0 Hz and above, position = round(f) + 9, so 100 Hz
     * gives 109.
     */
    private int freqToSeek(double f) {
        int v;
        // linear scaling
        if (f <= 0.94) {
            v = (int) Math.round((f - 0.1) * 10);
        } else {
            v = (int) Math.round(f) + 9;
        }
        if (v < 0) v = 0;
        if (v > maxSeekFreq) v = maxSeekFreq;
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button returns to the parent task, then starts AntiTheft with the slide
        // animation. It returns false instead of calling super.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            startActivity(new Intent(getApplicationContext(), AntiTheft.class));
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delays are in milliseconds and only their sum matters, so argument order makes no
     * difference. A sum of 0 or less returns 0 Hz, and 250 + 250 gives 1000 / 500 = 2 Hz.
     */
    private double freqFromDelays(double d1, double d2) {
        double freq = 0;
        double delay = d1 + d2;
        if (delay > 0)
            freq = 1000.0 / delay;
        return freq;
    }
}
