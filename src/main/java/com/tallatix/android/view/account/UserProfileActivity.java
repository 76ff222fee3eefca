/*
 * Lets the user view and edit their profile: nickname, email, birthday, gender and avatar picture.
 * On creation the activity fetches the profile, keeps the server copy in originalProfile and an
 * editable clone in editedProfile. Every widget listener writes into the clone and then calls
 * updateSaveButton, which enables saving only while the two differ. Saving sends the clone's
 * fields, marks saved and finishes, and leaving with unsaved differences asks first. The avatar
 * flow goes through a camera-permission request or a gallery pick, passes the result to
 * ClipActivity for cropping, and shows the cropped file in iconView, while the camera output file
 * name survives recreation through the saved instance state.
 */
package com.tallatix.android.view.account;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.download.service.ProfileService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.permission.PermissionTipHelper;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.UserProfileData;
import com.tallatix.android.model.json.UserProfileSave;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.xiangcunread.R;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Routed screen that takes camera permission through the annotated handlers at the end; it is its
 * own TextWatcher for both edit fields and its own click listener for the rows set up in
 * initViews.
 */
@Route(path = "/activity/predilection_user_profile")
@RuntimePermissions
public class UserProfileActivity extends BaseActivity implements TextWatcher, OnClickListener {
    /**
     * View states for showState; STATE_EMPTY has no branch there, so passing it hides loading,
     * failed and content alike.
     */
    public static final int STATE_FAILED = 0;
    public static final int STATE_CONTENT = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_EMPTY = 3;
    /**
     * Request codes for startActivityForResult; the camera and gallery results each lead to a
     * further REQUEST_CROP round through ClipActivity.
     */
    private static final int REQUEST_GALLERY = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CROP = 2;
    /**
     * originalProfile holds the loaded values and editedProfile the user's changes; equals between
     * them decides whether the save button is enabled, whether a save is sent and whether back
     * asks to keep changes. Both start as empty objects so the comparison works before loading
     * ends.
     */
    protected UserProfileData originalProfile = new UserProfileData();
    protected UserProfileData editedProfile = new UserProfileData();
    private final int errorCodeConflict = 102; // 昵称或者邮箱已经重复了
    private final int retryCode = 145;
    /**
     * Set once a save succeeds so onBackPressed skips the unsaved-changes prompt.
     */
    private boolean saved = false;
    /**
     * Date parts parsed from the birthday text in showBirthdayPicker to seed the picker.
     */
    private int birthDay, birthMonth, birthYear;
    /**
     * imageDir is the app image folder and imageFileName the name the camera writes to; imagePath
     * is their join, built when the camera result arrives.
     */
    private String imageDir,
            imageFileName, imagePath;
    private EditText nickNameEdit, emailEdit;
    private TextView emailTip, nickNameTip, birthdayView;
    private ImageView nickNameErrorTip, emailErrorTip, iconView;
    private View iconSetLayout, loadingView, failedView, contentView;

    private Button saveButton;

    private RadioButton maleButton, femaleButton;
    private RadioGroup genderGroup;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setComeFromFullscreenTheme();
        setContentView(R.layout.user_profile_activity);
        initViews();

        // The folder must exist before the camera app is asked to write a file into it.
        File imagePath = new File(AppUtils.getStorageRoot() + AppPaths.APP_DIR + "img/");
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        imageDir = AppUtils.getStorageRoot() + AppPaths.APP_DIR + "img/";
        // Default name is the current time in milliseconds plus ".png"; it is replaced by the
        // saved name after recreation, so a camera result that arrives after the activity was
        // rebuilt still points at the file the camera wrote.
        imageFileName = System.currentTimeMillis() + ".png";
        if (savedInstanceState != null && savedInstanceState.getString("imageFileName") != null) {
            imageFileName = savedInstanceState.getString("imageFileName");
        }

        loadProfile();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera file name; onCreate reads it back.
        outState.putString("imageFileName", imageFileName);
    }

    /**
     * Shows the loading view, then requests the profile with a session request carrying no body; a
     * response with data fills the widgets, while missing data or an error shows the failed view,
     * whose click retries here.
     */
    private void loadProfile() {
        showState(STATE_LOADING);

        new SessionDialogHelper().buildRequest((BaseBeen) null)
                .create(ProfileService.class).getUserProfile()
                .enqueue(new ApiCallback<UserProfileData>() {

                    @Override
                    public void onSuccess(RetrofitResult<UserProfileData> apiResponse) {
                        if (apiResponse.getData() != null) {
                            showState(STATE_CONTENT);

                            // The clone is taken before any setText below: those setText and
                            // setChecked calls fire the text and gender listeners, which write
                            // widget values into editedProfile, so the clone must already be in
                            // place for those writes to land on the copy that is compared.
                            originalProfile = apiResponse.getData();
                            editedProfile = originalProfile.clone();

                            //头像
                            String userImage = apiResponse.getData().getUserImage();
                            Glide.with(UserProfileActivity.this)
                                    .load(userImage)
                                    .dontAnimate()
                                    .placeholder(R.drawable.user_icon)
                                    .into(iconView);

                            // 昵称
                            String nickname = apiResponse.getData().getNickName();
                            // An empty nickname is stored as "" on both copies, matching what
                            // onTextChanged reads from an empty field, so null versus "" never
                            // counts as an edit: a null nickname becomes "" and the empty field
                            // text "" equals it.
                            if (!TextUtils.isEmpty(nickname)) {
                                nickNameEdit.setText(nickname);
                                nickNameTip.setText(nickname);
                            } else {
                                editedProfile.setNickName("");
                                originalProfile.setNickName("");
                            }

                            // 邮箱
                            String email = apiResponse.getData().getEmail();
                            if (!TextUtils.isEmpty(email)) {
                                emailEdit.setText(email);
                                emailTip.setText(email);
                            } else {
                                editedProfile.setEmail("");
                                originalProfile.setEmail("");
                            }

                            // 生日
                            String birthday = apiResponse.getData().getBirthday();
                            // An empty birthday also becomes "" on both copies; saveProfile calls
                            // replace on it, so it must not stay null.
                            if (!TextUtils.isEmpty(birthday)) {
                                birthdayView.setText(birthday);
                            } else {
                                editedProfile.setBirthday("");
                                originalProfile.setBirthday("");
                            }

                            // 性别
                            String gender = apiResponse.getData().getGender();
                            // An unknown or missing gender defaults to "M" on both copies without
                            // checking a button, so the default does not itself enable saving.
                            // Checking a button here runs the group listener, which sets the same
                            // value and refreshes the save button.
                            if ("M".equals(gender)) {
                                maleButton.setChecked(true);
                            } else if ("F".equals(gender)) {
                                femaleButton.setChecked(true);
                            } else {
                                editedProfile.setGender("M");
                                originalProfile.setGender("M");
                            }

                            // Final refresh after all widgets are filled; with no edits the copies
                            // are equal and saving stays disabled.
                            updateSaveButton();
                        } else {
                            showState(STATE_FAILED);
                        }
                    }

                    @Override
                    public void onError(Throwable t, Response<RetrofitResult<UserProfileData>> response) {
                        // Covers transport failures and error responses alike; tapping the failed
                        // view retries.
                        showState(STATE_FAILED);
                    }
                });

    }

    /**
     * Hides all three views, then shows the one matching state, so at most one is visible.
     */
    private void showState(int state) {
        loadingView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);

        switch (state) {
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;

            case STATE_FAILED:
                failedView.setVisibility(View.VISIBLE);
                break;

            case STATE_CONTENT:
                contentView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Looks up widgets and wires listeners. Nickname and email each pair a tip TextView with an
     * EditText; tapping the tip hides it and reveals the edit, and both edits share this activity
     * as text watcher.
     */
    private void initViews() {
        iconSetLayout = findViewById(R.id.user_profile_iconset_rl);
        iconSetLayout.setOnClickListener(this);

        iconView = (ImageView) findViewById(R.id.user_profile_iconset_iv);

        // 昵称
        nickNameTip = (TextView) findViewById(R.id.user_profile_nickname_tip);
        nickNameTip.setOnClickListener(this);

        nickNameEdit = (EditText) findViewById(R.id.user_profile_nickname_et);
        nickNameEdit.addTextChangedListener(UserProfileActivity.this);
        nickNameEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's next action on the nickname field moves editing to email just as
                // tapping the email tip does; returning true consumes it, other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    emailTip.setVisibility(View.GONE);
                    emailEdit.setVisibility(View.VISIBLE);
                    emailEdit.requestFocus();
                    emailEdit.setSelection(emailEdit.getText().length());
                    AppUtils.showSoftKeyboard(UserProfileActivity.this, emailEdit);
                    return true;
                }
                return false;
            }
        });
        nickNameErrorTip = (ImageView) findViewById(R.id.user_profile_nickname_error_tip);

        // 邮箱
        emailTip = (TextView) findViewById(R.id.user_profile_email_tip);
        emailTip.setOnClickListener(this);

        emailEdit = (EditText) findViewById(R.id.user_profile_email_et);
        emailEdit.addTextChangedListener(UserProfileActivity.this);
        emailErrorTip = (ImageView) findViewById(R.id.user_profile_email_error_tip);

        // 生日与性别
        birthdayView = (TextView) findViewById(R.id.user_profile_birth_textview);
        birthdayView.setOnClickListener(this);
        genderGroup = (RadioGroup) findViewById(R.id.user_profile_sex_rg);
        maleButton = (RadioButton) findViewById(R.id.user_profile_sex_male);
        femaleButton = (RadioButton) findViewById(R.id.user_profile_sex_female);
        genderGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked radio id to "M" or "F" in the edited copy; any other id leaves
                // gender unchanged but still refreshes the save button.
                if (checkedId == R.id.user_profile_sex_male) {
                    maleButton.setChecked(true);
                    editedProfile.setGender("M");
                } else if (checkedId == R.id.user_profile_sex_female) {
                    femaleButton.setChecked(true);
                    editedProfile.setGender("F");
                }
                updateSaveButton();
            }
        });

        // 保存
        saveButton = (Button) findViewById(R.id.user_profile_btn_save);
        saveButton.setOnClickListener(this);

        loadingView = findViewById(R.id.user_profile_loading);

        failedView = findViewById(R.id.user_profile_failed);
        failedView.setOnClickListener(this);

        contentView = findViewById(R.id.user_profile_content_all);
    }

    @Override
    public void onClickNoCombo(View v) {
        // Each case is one view that initViews registers with this activity as click listener.
        switch (v.getId()) {
            case R.id.user_profile_birth_textview:
                showBirthdayPicker();
                break;

            case R.id.user_profile_iconset_rl:
                showIconSetDialog(this);
                break;

            case R.id.user_profile_nickname_tip:
                nickNameTip.setVisibility(View.GONE);
                nickNameEdit.setVisibility(View.VISIBLE);
                nickNameEdit.requestFocus();
                nickNameEdit.setSelection(nickNameEdit.getText().length());
                AppUtils.showSoftKeyboard(this, nickNameEdit);
                break;

            case R.id.user_profile_email_tip:
                emailTip.setVisibility(View.GONE);
                emailEdit.setVisibility(View.VISIBLE);
                emailEdit.requestFocus();
                emailEdit.setSelection(emailEdit.getText().length());
                AppUtils.showSoftKeyboard(this, emailEdit);
                break;

            case R.id.user_profile_btn_save:
                // Nothing is sent when there are no changes.
                if (!originalProfile.equals(editedProfile)) {
                    saveProfile();
                }
                break;

            case R.id.user_profile_failed:
                // Retries only when the network reports connected; otherwise a toast appears and
                // the failed view stays.
                if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                    loadProfile();
                } else {
                    AppUtils.showToast("网络异常，请检查网络！",false);
                }
                break;
        }
    }

    /**
     * Checks the network and a non-empty nickname, copies the edited fields into a save body and
     * posts it with a progress dialog. Success finishes the activity; failure keeps it open with a
     * toast and, for a clash, a marker on the field.
     */
    private void saveProfile() {
        final UserProfileSave profileSaver = new UserProfileSave();
        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
            if (editedProfile.getNickName() == null
                    || editedProfile.getNickName().length() <= 0) {
                AppUtils.showToast("请输入昵称！",false);
                return;
            }

            profileSaver.setNickname(editedProfile.getNickName());
            profileSaver.setEmail(editedProfile.getEmail());
            profileSaver.setGender(editedProfile.getGender());
            // The birthday is sent without dashes, e.g. "1990-05-12" becomes "19900512", and ""
            // stays "".
            profileSaver.setBirthday(editedProfile.getBirthday()
                    .replace("-", ""));

            // The body goes to buildRequest and its fields are also passed as separate call
            // arguments.
            Call<RetrofitResult<Object>> call = new SessionDialogHelper()
                    .buildRequest(profileSaver)
                    .create(ProfileService.class).saveUserProfile(profileSaver.getGender(), profileSaver.getNickname(),
                            profileSaver.getEmail(), profileSaver.getBirthday());

            ApiCallback<Object> callback = new ApiCallback<Object>() {

                @Override
                public void onSuccess(RetrofitResult<Object> apiResponse) {
                    saved = true;
                    emailErrorTip.setVisibility(View.INVISIBLE);
                    nickNameErrorTip.setVisibility(View.INVISIBLE);
                    AppUtils.showToast("保存成功！",false);
                    // Two string events on the default EventBus tell listening screens the user
                    // data changed; the second post sits in a NullPointerException catch so a
                    // failure there still reaches finish.
                    EventBus.getDefault()
                            .post("event_bind_login_refresh");
                    try {
                        EventBus.getDefault().post("event_reset_user_info_data");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    finish();
                }

                @Override
                public void onError(Throwable t, Response<RetrofitResult<Object>> response) {
                    if (response != null && response.body() != null) {
                        // For the clash code the server message is shown as is and searched for
                        // the email (邮箱) or nickname (昵称) word to mark the matching field; other
                        // codes with a body get a generic retry toast.
                        if (response.body().getCode() == errorCodeConflict) {
                            String errorMsg = response.body().getMessage();

                            if (errorMsg.contains("邮箱")) {
                                emailErrorTip.setVisibility(View.VISIBLE);
                                nickNameErrorTip.setVisibility(View.INVISIBLE);
                            } else if (errorMsg.contains("昵称")) {
                                emailErrorTip.setVisibility(View.INVISIBLE);
                                nickNameErrorTip.setVisibility(View.VISIBLE);
                            } else {
                                emailErrorTip.setVisibility(View.INVISIBLE);
                                nickNameErrorTip.setVisibility(View.INVISIBLE);
                            }
                            AppUtils.showToast(errorMsg,false);
                        } else {
                            AppUtils.showToast("暂时无法保存，请稍后重试。",false);
                        }
                    } else {
                        // Without a usable body the throwable decides: a socket timeout gets its
                        // own toast, anything else the generic one.
                        if (t instanceof SocketTimeoutException) {
                            AppUtils.showToast("连接超时，请稍后重试！",false);
                        } else {
                            AppUtils.showToast("暂时无法保存，请稍后重试。",false);
                        }
                    }
                }
            };
            // Attaches the progress dialog with the saving text to this call before it is
            // enqueued.
            callback.setDialog(this, call, "正在保存", false);
            call.enqueue(callback);
        } else {
            AppUtils.showToast("保存失败，请检查网络后重试",false);
        }
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only when the copies differ and no save has succeeded; otherwise
        // default back behavior.
        if (originalProfile != null && editedProfile != null) {
            if (!originalProfile.equals(editedProfile) && !saved) {
                showExitDialog(this);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shared by both edits: whichever one changed, both texts are re-read into editedProfile,
        // keeping the two fields in step with the screen.
        editedProfile.setNickName(nickNameEdit.getText().toString());
        editedProfile.setEmail(emailEdit.getText().toString());
        updateSaveButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Seeds a date picker from the shown birthday, falling back to the hint, and writes the picked
     * date back to the view and editedProfile.
     */
    private void showBirthdayPicker() {
        boolean dayMode = !PrefUtil.isNightMode();
        if (birthdayView.getText() != null
                && birthdayView.getText().length() > 0) {
            // The text is expected as yyyy-MM-dd, the format onDateSet writes: "1990-05-12" gives
            // year 1990 from offsets 0..4, month 5 from 5..7 and day 12 from 8..10.
            String currentDate = birthdayView.getText().toString().trim();
            birthYear = Integer.parseInt(currentDate.substring(0, 4));
            birthMonth = Integer.parseInt(currentDate.substring(5, 7));
            birthDay = Integer.parseInt(currentDate.substring(8, 10));
        } else {
            // With no text the hint is read in compact yyyyMMdd form, e.g. "20000101" gives 2000,
            // 1, 1 from offsets 0..4, 4..6 and 6..8.
            String currentDate = birthdayView.getHint().toString().trim();
            birthYear = Integer.parseInt(currentDate.substring(0, 4));
            birthMonth = Integer.parseInt(currentDate.substring(4, 6));
            birthDay = Integer.parseInt(currentDate.substring(6, 8));
        }


        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The month arrives zero-based from DatePicker, which is why the dialog
                        // below is seeded with birthMonth - 1; formatting through Calendar pads to
                        // yyyy-MM-dd, so picking 1990, month 4, day 12 stores "1990-05-12".
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, dayOfMonth);
                        String format = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(calendar.getTimeInMillis()));
                        birthdayView.setText(format);
                        editedProfile.setBirthday(format);
                        updateSaveButton();
                    }
                }, birthYear, birthMonth - 1, birthDay);
        // In night mode the dialog window's brightness is set to 60/255, about 0.24 of full.
        if (!dayMode) {
            Window window = datePickerDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            float light = (float) (60.0 / 255.0);
            attributes.screenBrightness = light;
            window.setAttributes(attributes);
        }
        datePickerDialog.show();
    }

    /**
     * Bottom popup with two choices: the camera row first asks for camera permission through
     * UserProfileCameraPermissions, while the gallery row starts an image pick for REQUEST_GALLERY
     * directly; a failed start shows a toast instead of crashing.
     */
    public void showIconSetDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.user_profile_iconset, null);
        final PopupDialog popup = new PopupDialog(activity, view, true, true, false);
        TextView phototakeTxt = (TextView) view.findViewById(R.id.user_profile_phototake);
        phototakeTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                UserProfileCameraPermissions.requestCameraPermission(UserProfileActivity.this);
            }
        });
        TextView photozoomTxt = (TextView) view.findViewById(R.id.user_profile_photozoom);
        photozoomTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_GALLERY);
                } catch (Exception e) {
                    AppUtils.showToast("应用不存在或已被卸载",false);
                }
            }
        });
        popup.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return early, before super is called.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CAMERA: {
                // The camera wrote to imageDir plus imageFileName as set in openCamera or restored
                // in onCreate, so the path is rebuilt from those rather than read from data.
                imagePath = imageDir + imageFileName;
                Uri imageUri = Uri.fromFile(new File(imagePath));

                Intent intent = new Intent(this, ClipActivity.class);
                intent.putExtra("path", imagePath);
                startActivityForResult(intent, REQUEST_CROP);
            }
            break;
            case REQUEST_GALLERY: {

                if (data == null) {
                    return;
                }
                // Resolves the picked content Uri to a file path through the DATA column; an empty
                // cursor ends here with nothing done.
                Uri originalUri = data.getData();

                /*
                 * We received data via a gallery app
				 */
                String[] projection = {MediaStore.Images.Media.DATA};
                String imageFilePath;
                Cursor cursor = getContentResolver().query(originalUri,
                        projection, null, null, null);
                if (cursor != null) {
                    try {
                        imageFilePath = cursor.moveToFirst() ? cursor.getString(cursor
                                .getColumnIndex(projection[0])) : null;
                    } finally {
                        cursor.close();
                    }
                    if (imageFilePath == null) {
                        return;
                    }
                } else {
                    imageFilePath = originalUri.toString();
                }
                if (imageFilePath.startsWith("file://"))
                    imageFilePath = imageFilePath.substring(7);

                Intent intent = new Intent(this, ClipActivity.class);
                intent.putExtra("path", imageFilePath);

                startActivityForResult(intent, REQUEST_CROP);
            }
            break;
            case REQUEST_CROP:
                // ClipActivity returns the cropped file under the same "path" key. Using the
                // current drawable as placeholder keeps the old picture visible while loading;
                // with none yet, the default icon is used. Only the view changes; editedProfile is
                // untouched, so this does not enable saving.
                String imagePath = data.getStringExtra("path");
                if (iconView.getDrawable() != null) {
                    Glide.with(UserProfileActivity.this)
                            .load(new File(imagePath))
                            .dontAnimate()
                            .placeholder(iconView.getDrawable())
                            .into(iconView);
                } else {
                    Glide.with(UserProfileActivity.this)
                            .load(new File(imagePath))
                            .dontAnimate()
                            .placeholder(R.drawable.user_icon)
                            .into(iconView);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Enabled exactly when editedProfile differs from originalProfile.
     */
    private void updateSaveButton() {
        if (originalProfile.equals(editedProfile)) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }

    /**
     * Decodes a file into a Bitmap, closing the stream whenever it was opened; a missing file or
     * undecodable data yields null.
     */
    public static Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Confirmation popup for unsaved changes. The confirm button runs saveProfile, which finishes
     * only on success, so after a failed check or error the activity stays open once the popup
     * closes; cancel discards the edits and finishes.
     */
    public void showExitDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_bottom_layout, null);
        Button certainBtn = (Button) view.findViewById(R.id.dialog_bottom_certain_btn);
        Button cancelBtn = (Button) view.findViewById(R.id.dialog_bottom_cancel_btn);
        TextView tip = (TextView) view.findViewById(R.id.dialog_exit_layout_tv);
        tip.setVisibility(View.INVISIBLE);
        TextView content = (TextView) view.findViewById(R.id.dialog_exit_layout_cotent_txt);
        content.setText("您的资料被修改过了，是否保存？");
        final PopupDialog popup = new PopupDialog(activity, view, true, true, false);
        popup.show();

        certainBtn.setText("保存修改");
        cancelBtn.setText("放弃并返回");
        certainBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveProfile();
                popup.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                finish();
            }
        });


    }


    // permission
    @NeedsPermission(Manifest.permission.CAMERA)
    public void openCamera() {
        // A fresh name per capture sends each photo to a new file; onSaveInstanceState keeps this
        // name for the result handler. The Uri built by AppUtils.getFileUri is given to the camera
        // as its output target.
        imageFileName = String.valueOf(System.currentTimeMillis()) + ".png";
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri = AppUtils.getFileUri(this,
                    new File(imageDir, imageFileName));
            intent.putExtra("orientation", 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            AppUtils.showToast("应用不存在或已被卸载",false);
        }

    }

    /**
     * All three permission outcomes show the same tip from PermissionTipHelper.
     */
    @OnShowRationale(Manifest.permission.CAMERA)
    public void onCameraRationale(PermissionRequest request) {
        PermissionTipHelper.showPermissionTip(this);
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraDenied() {
        PermissionTipHelper.showPermissionTip(this);
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraNeverAskAgain() {
        PermissionTipHelper.showPermissionTip(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to UserProfileCameraPermissions, the helper that started the request
        // from the icon dialog.
        UserProfileCameraPermissions.onCameraPermissionResult(this, requestCode, grantResults);
    }
}
