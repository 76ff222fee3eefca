/*
 * Screen for writing a comment. onCreate reads the THEME extra, and initViews sets the title and
 * colours and routes the send button by the "type" extra: type 0 posts a book comment through
 * UserService.addComment, and type 2 posts a reply through replyComment. The callback inherited
 * from BaseActivity is moved to parentCallback and cleared, so closing the screen alone no longer
 * sends null to the caller. CommentCallback and ChildCommentCallback forward a null result to the
 * caller and finish; otherwise they write the returned text back into the input.
 */
package com.tallatix.android.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.BookCommentChildInfo;
import com.tallatix.android.model.BookCommentInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.xiangcunread.R;

/**
 * 写评论
 * 包括：评论主书、评论主书回复、评论书摘
 *
 */
public class CommentActivity extends BaseActivity {
    public static final String EXTRA_THEME = "THEME";
    /**
     * The caller's callback, taken over from BaseActivity.callback; only the two service callbacks
     * invoke it.
     */
    CallBackInterface parentCallback;
    /**
     * Theme code from EXTRA_THEME; it is 5 when absent, and only 6 switches to the night colours.
     */
    int theme;
    private TextView titleView;
    private EditText commentInput;
    private Button sendButton;
    private LinearLayout commentLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This goes through BaseActivity.setContentView, so the layout is wrapped with the
        // day/night overlay before initViews looks up its views.
        setContentView(R.layout.comment_activity);
        theme = getIntent().getIntExtra(EXTRA_THEME, 5);
        initViews();
        // Moving callback here keeps BaseActivity.onDestroy from calling it with null; the map
        // entry under mCallbackKey is still removed there.
        parentCallback = callback;
        callback = null;
    }

    @SuppressLint("NewApi")
    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        View scrollViewPanel = findViewById(R.id.scrollViewPanel);
        View title = findViewById(R.id.vg_title);
        View viewEditBackground = findViewById(R.id.viewEditBackground);
        commentLayout = (LinearLayout) findViewById(R.id.comment_ll);
        String pageName = "";
        // Without a "type" extra, the title keeps the layout's text; unknown types fall back to
        // the type-0 title.
        if (getIntent() != null && getIntent().hasExtra("type")) {
            int type = getIntent().getIntExtra("type", 0);
            switch (type) {
                case 0:
                    pageName = "发表评论";
                    break;
                case 1:
                    pageName = "发表书摘评论";
                    break;
                case 2:
                    pageName = "回复评论";
                    break;
                default:
                    pageName = "发表评论";
                    break;
            }
            titleView.setText(pageName);
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden before finish, and finish hides it again after
                // super.finish.
                AppUtils.hideSoftKeyboardFromFocus(CommentActivity.this);
                CommentActivity.this.finish();
            }
        });
        commentInput = (EditText) findViewById(R.id.dialog_comment_layout_et_mycomt);
        sendButton = (Button) findViewById(R.id.dialog_comment_layout_btn_down);
        sendButton.setText(R.string.menu_book_comment_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so input of only spaces counts as empty and gets the toast
                // instead of a request.
                String comment = commentInput.getText().toString().trim();
                if (comment.length() == 0) {
                    AppUtils.showToast(getString(R.string.comment_detail_add_null), true);
                } else if (getIntent().hasExtra("bookId") && getIntent().hasExtra("type")) {
                    int type = getIntent().getIntExtra("type", 0);
                    switch (type) {
                        case 0: //评论
                            new UserService().addComment(CommentActivity.this, getIntent().getStringExtra("bookId"), comment, new CommentCallback());
                            break;
                        // Type 1 has a title but no request, so sending does nothing.
                        case 1: //评论书摘

                            break;
                        case 2: //评论评论
                            // Replies also need the comment_id extra; getStringExtra yields null
                            // when it is missing.
                            new UserService().replyComment(CommentActivity.this, getIntent().getStringExtra("bookId"), getIntent().getStringExtra("comment_id"), comment, new ChildCommentCallback());
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // Filled by the theme branch below and applied after it: titleColor holds a colour value,
        // the others hold resource ids.
        int titleColor = 0;
        int titleBackground = 0;
        int sceneBackground = 0;
        int titleBtnBackground = 0;
        int back = 0;
        int hintColor = 0;
        int littleBackground = 0;
        // 6 为夜间主题
        if (theme == 6) {
            // Night status-bar and navigation-bar colours are only set on API 21 and above, where
            // those Window setters exist.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.comment_title_background_night));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.comment_title_background_night));
            }
            sceneBackground = R.color.comment_background_night;
            titleBackground = R.color.comment_title_background_night;
            littleBackground = R.color.comment_title_background_night;
            titleColor = ContextCompat.getColor(this, R.color.comment_background_font_colour_night);
            titleBtnBackground = R.drawable.comment_edit_background_night;
            back = R.drawable.bookshelf_goback_night;
            titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(back), null, null, null);
            int color = getResources().getColor(R.color.comment_input_night);
            commentInput.setTextColor(color);
            hintColor = getResources().getColor(R.color.comment_input_hint_night);
            commentInput.setHintTextColor(hintColor);
        } else {
            sceneBackground = R.color.comment_background_light;
            titleBackground = R.color.comment_title_background_light;
            littleBackground = R.color.comment_title_background_light;
            titleColor = ContextCompat.getColor(this, R.color.comment_background_font_colour_light);
            titleBtnBackground = R.drawable.comment_edit_background;
            back = R.drawable.selector_button_goback;
            titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(back), null, null, null);
            int color = getResources().getColor(R.color.comment_input_light);
            commentInput.setTextColor(color);
            hintColor = getResources().getColor(R.color.comment_input_hint_light);
            commentInput.setHintTextColor(hintColor);
        }
        // Both branches assign every value used from here on.
        scrollViewPanel.setBackgroundResource(sceneBackground);
        title.setBackgroundResource(titleBackground);
        commentLayout.setBackgroundResource(littleBackground);
        titleView.setTextColor(titleColor);
        viewEditBackground.setBackgroundResource(titleBtnBackground);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so every exit path, including the two callbacks, hides the
        // keyboard.
        AppUtils.hideSoftKeyboardFromFocus(this);
    }

    /**
     * 评论书籍
     */
    private class CommentCallback implements CallBackInterface {
        @Override
        public Object callBack(Object param) {
            // A null result forwards null to the caller and closes the screen. A non-null one is
            // cast to BookCommentInfo, and its content is written back into the input while the
            // screen stays open.
            if (param == null) {
                if (parentCallback != null) {
                    parentCallback.callBack(param);
                }
                finish();
            } else {
                showComment((BookCommentInfo) param);
            }
            return null;
        }

        private void showComment(BookCommentInfo param) {
            String bookName = param.getContent();
            commentInput.setText(bookName);
        }
    }

    /**
     * 评论评论
     */
    private class ChildCommentCallback implements CallBackInterface {
        @Override
        public Object callBack(Object param) {
            // Same contract as CommentCallback, but a non-null result must be a
            // BookCommentChildInfo, and its child comment text is shown.
            if (param == null) {
                if (parentCallback != null) {
                    parentCallback.callBack(param);
                }
                finish();
            } else {
                showChildComment((BookCommentChildInfo) param);
            }
            return null;
        }

        private void showChildComment(BookCommentChildInfo param) {
            String bookName = param.getChildCommentText();
            commentInput.setText(bookName);
        }
    }
}
