package com.tallatix.android.view.bookstore;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.tallatix.android.common.database.ormlite.dao.BookInfoDao;
import com.tallatix.android.common.database.ormlite.table.ReadingHistoryModel;
import com.tallatix.android.common.net.api.service.BookApi;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.KeyboardUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.json.result.CommentAddData;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;
import com.tallatix.android.view.customControls.TDToolbarView;
import com.tallatix.xiangcunread.R;

import java.util.List;
import java.util.regex.Pattern;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 发表书评页面
 */
@Route(path = "/activity/publish_comment")
public class AddCommentActivity extends BaseActivity {
    public static final String BOOK_ID_KEY = "bookId";
    @Autowired
    public String bookId;
    private BookInfoDao readingHistoryDao;
    private TDToolbarView toolbar;
    private TextView hint, secondHint;
    public String chapterId;
    private EditText contentInput;
    private EditText titleInput;
    private int titleMaxLength = 20;
    private int contentMaxLength = 5000;
    private boolean hasMoved = false;
    private int submitFlag = 0;//0:默认状态 ，1：结束页发表书评
    public int pageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setComeFromFullscreenTheme();
        ARouter.getInstance().inject(this);
        setContentView(R.layout.activity_add_comment);
        initViews();
        if (getIntent() != null) {
            pageType = getIntent().getIntExtra("type", 0);
            if (TextUtils.isEmpty(bookId)) {
                bookId = getIntent().getStringExtra(BOOK_ID_KEY);
            }
        }
        if (!TextUtils.isEmpty(bookId)) {
            resolveChapterId(bookId);
        }
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    hint.setVisibility(View.GONE);
                    secondHint.setVisibility(View.GONE);
                } else {
                    hint.setVisibility(View.VISIBLE);
                    secondHint.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(titleInput.getText())) {
                    if (s.length() >= 5) {
                        toolbar.setMenuEnabled(true);
                    } else {
                        toolbar.setMenuEnabled(false);
                    }
                } else {
                    if (s.length() >= 50) {
                        toolbar.setMenuEnabled(true);
                    } else {
                        toolbar.setMenuEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > contentMaxLength) {
                    s.delete(contentMaxLength, s.length());
                    AppUtils.showToast("已达字数上限", false);
                }
            }
        });
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(titleInput.getText())) {
                    if (contentInput.getText().toString().length() >= 5) {
                        toolbar.setMenuEnabled(true);
                    } else {
                        toolbar.setMenuEnabled(false);
                    }
                } else {
                    if (contentInput.getText().toString().length() >= 50) {
                        toolbar.setMenuEnabled(true);
                    } else {
                        toolbar.setMenuEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > titleMaxLength) {
                    s.delete(titleMaxLength, s.length());
                    AppUtils.showToast("标题字数已达上限", false);
                }
            }
        });


    }

    private void initViews() {
        readingHistoryDao = new BookInfoDao();
        toolbar = (TDToolbarView) findViewById(R.id.toolbar);
        hint = (TextView) findViewById(R.id.hint);
        secondHint = (TextView) findViewById(R.id.hint2);
        contentInput = (EditText) findViewById(R.id.add_comment_content);
        titleInput = (EditText) findViewById(R.id.add_comment_title);
        titleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleInput.setFocusableInTouchMode(true);
                return false;
            }
        });
        toolbar.setMenuEnabled(false);
        toolbar.bindActivity(this);
    }

    @Override
    public void onClickCombo(View view) {
        super.onClickCombo(view);
        if (view.getId() == R.id.toolbar_menu) {
            submitComment();
        }
    }

    @Override
    public void onClickBack(View view) {
        if (pageType == 2) {//控制结束页发表书评的点击事件
            EventTracker.track("EndPage_writebookreview_back");
        } else {
            EventTracker.track("Bookreview_writebookreview_back");
        }
        if (contentInput.getText().toString().trim().equals("") && titleInput.getText().toString().trim().equals("")) {
            finish();
            return;
        }
        AppDialogUtil.showLeaveCommentDialog(this);
    }

    private void resolveChapterId(String bookId) {
        //如果有阅读记录，取阅读记录中chapterId的值
        ReadingHistoryModel readingHistory = readingHistoryDao.getReadingHistory(bookId);
        if (readingHistory != null) {
            chapterId = readingHistory.getBookChapterId();
            if (chapterId == null) {
                chapterId = "";
            }
        } else {
            //如果没有阅读记录，在书架中取
            int bookIndex = checkInBookshelf(bookId);
            if (bookIndex == 1) {
                List<BookInfo> books = BookShelfManager.getInstance().getAllBooks();
                for (int i = 0; i < books.size(); i++) {
                    if ((books.get(i).getBookId()).equals(bookId)) {
                        chapterId = books.get(i).getChapterInfo().getChapterId();
                        break;
                    }
                }
            } else if (bookIndex == -1) {
                chapterId = "";
            }
        }
    }

    public int checkInBookshelf(String bookId) {
        int index = -1;
        int ret = -1;
        try {
            index = BookShelfManager.getInstance().containsBook(bookId);
        } catch (Exception e) {
        }
        if (index != -1) {
            ret = 1;
        }

        return ret;
    }

    private void submitComment() {
        if (pageType == 1) {
            chapterId = "";
        }
        if (pageType == 2) {//结束页
            submitFlag = 1;
        }
        ApiClient.getInstance().create(BookApi.class).addComment(bookId,
                chapterId, removeEmojis(trimText(titleInput.getText().toString())),
                removeEmojis(trimText(contentInput.getText().toString())),
                submitFlag)
                .compose(RxSchedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<CommentAddData>(this) {
                    @Override
                    protected void onSuccess(CommentAddData data) {
                        if (pageType == 2) {//控制结束页发表书评的点击事件
                            EventTracker.track("EndPage_writebookreview_submit");
                        } else {
                            EventTracker.track("Bookreview_writebookreview_submit");
                        }
                        EventTracker.track("writebookreview_submit");//发表书评
                        AppUtils.showToast("发表成功", false);
                        finish();
                    }

                    @Override
                    public void onError(Throwable t, String errorMsg, int errorCode, CommentAddData data) {
                        super.onError(t, errorMsg, errorCode, data);
                        if (errorCode == 142 && data != null) {
                            contentInput.setText(data.getDiscordContent());
                            contentInput.setSelection(data.getDiscordContent().length());
                            if (!TextUtils.isEmpty(data.getDiscordTitle())) {
                                titleInput.setText(data.getDiscordTitle());
                                titleInput.setSelection(data.getDiscordTitle().length());
                            }

                        }

                        if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
                            if (!TextUtils.isEmpty(errorMsg)) {
                                if (errorMsg.contains("禁言")) {
                                    AppDialogUtil.showBannedDialog(AddCommentActivity.this);
                                } else if (errorMsg.contains("绑定")) {
                                    AppDialogUtil.showBindPhoneDialog(AddCommentActivity.this);
                                } else if (errorMsg.contains("等级")) {
                                    AppDialogUtil.showLevelNotEnoughDialog(AddCommentActivity.this);
                                } else if (errorMsg.contains("内容不能为空")) {
                                    titleInput.setText("");
                                    contentInput.setText("");
                                    AppUtils.showToast(errorMsg, false);
                                } else {
                                    AppUtils.showToast(errorMsg, false);
                                }
                            } else {
                                AppUtils.showToast(getString(R.string.error_reload), false);
                            }


                        }
                    }
                });
    }

    //实物键盘返回键的作用专门做处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pageType == 2) {//控制结束页发表书评的点击事件
                EventTracker.track("EndPage_writebookreview_back");
            } else {
                EventTracker.track("Bookreview_writebookreview_back");
            }
            if (contentInput.getText().toString().trim().equals("") && titleInput.getText().toString().trim().equals("")) {
                return super.onKeyDown(keyCode, event);
            }
            AppDialogUtil.showLeaveCommentDialog(this);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 去除开头的空白字符和结尾的空白字符（含全角空格）
     *
     * @param sb 需要处理的字符串
     * @return 处理后的字符串，为null或空时返回""
     */
    public static String trimText(String sb) {
        if (sb != null && !"".equals(sb)) {
            return sb
                    .replaceAll("^[\u3000\n\\s]*", "")
                    .replaceAll(
                            "[\u3000\n\\s]*$", "");
        } else {
            return "";
        }
    }

    // 去除基本多文种平面以外的字符（如emoji）
    public String removeEmojis(String input) {
        String emojiString = "[^\\u0000-\\uFFFF]";
        if (input != null) {
            Pattern emoji = Pattern.compile(emojiString);
            return emoji.matcher(input).replaceAll("");
        }
        return "";


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            hasMoved = false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            hasMoved = true;
        }
        // 抬起且未移动视为单击
        if (action == MotionEvent.ACTION_UP && !hasMoved) {
            if (isTouchBelowEditors(getCurrentFocus(), ev)) {
                KeyboardUtil.hideKeyboard(contentInput);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isTouchBelowEditors(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            float touchY = event.getY();
            int overlayHeight = toolbar.getHeight() + titleInput.getHeight() + 100;
            return (touchY > (overlayHeight));
        }
        return false;
    }
}
