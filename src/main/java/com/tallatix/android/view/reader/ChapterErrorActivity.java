/*
 * Lets the reader report problems with one chapter. The book name, book id, chapter name and
 * chapter id arrive as intent extras; each problem checkbox adds or removes its tag in
 * mSelectedValue, and after every change the submit button is enabled only if that set is
 * non-empty. Submitting joins the tags with commas and sends them with the two ids through
 * ErrorReportService.reportChapterError. Success shows the server's message and closes the screen,
 * while failure shows a fixed message and leaves the form open.
 */
package com.tallatix.android.view.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.ErrorReportService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.xiangcunread.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ChapterErrorActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Tags of the checked boxes; a set, so a tag is held at most once however often its box
     * toggles.
     */
    private Set<String> mSelectedValue;
    private TextView mBookName, mChapterName;
    private CheckBox mChapterTitle_error, mContent_missing, mChapter_repeat, mChapter_order_error,
            mChapter_content_messy_code, mChapter_content_porn;
    private Button mSubmit;
    private String mBookName_, mBookId, mChapterName_, mChapterId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setComeFromFullscreenTheme();
        setContentView(R.layout.activity_chapter_error);
        // Created before initViews registers the listeners, since onCheckedChanged writes to it.
        mSelectedValue = new HashSet<String>();
        mBookName_ = getIntent().getStringExtra("bookName");
        mBookId = getIntent().getStringExtra("bookId");
        mChapterName_ = getIntent().getStringExtra("chapterName");
        mChapterId = getIntent().getStringExtra("chapterId");
        initWidgets();
        initViews();
    }

    private void initWidgets() {
        mBookName = (TextView) findViewById(R.id.bookName);
        mChapterName = (TextView) findViewById(R.id.chapterName);
        mChapterTitle_error = (CheckBox) findViewById(R.id.chapterTitle_error);
        mContent_missing = (CheckBox) findViewById(R.id.content_missing);
        mChapter_repeat = (CheckBox) findViewById(R.id.chapter_repeat);
        mChapter_order_error = (CheckBox) findViewById(R.id.chapter_order_error);
        mChapter_content_messy_code = (CheckBox) findViewById(R.id.chapter_content_messy_code);
        mChapter_content_porn = (CheckBox) findViewById(R.id.chapter_content_porn);
        mSubmit = (Button) findViewById(R.id.chapter_error_submit);

    }

    private void initViews() {
        mBookName.setText(mBookName_);
        mChapterName.setText("章节:" + mChapterName_);
        mChapterTitle_error.setOnCheckedChangeListener(this);
        mContent_missing.setOnCheckedChangeListener(this);
        mChapter_repeat.setOnCheckedChangeListener(this);
        mChapter_order_error.setOnCheckedChangeListener(this);
        mChapter_content_messy_code.setOnCheckedChangeListener(this);
        mChapter_content_porn.setOnCheckedChangeListener(this);
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox must carry a tag in the layout; its string form is the value sent to the
        // server.
        String tag = buttonView.getTag().toString();
        if (isChecked) {
            if (!mSelectedValue.contains(tag)) {
                mSelectedValue.add(tag);
            }
        } else {
            if (mSelectedValue.contains(tag)) {
                mSelectedValue.remove(tag);
            }
        }
        // E.g. checking two boxes and unchecking one leaves size 1 and the button enabled;
        // unchecking the last one disables it.
        if (mSelectedValue.size() > 0) {
            mSubmit.setEnabled(true);
        } else {
            mSubmit.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.chapter_error_submit:
            // 提交
            StringBuffer value = new StringBuffer("");
            Iterator<String> iterator = mSelectedValue.iterator();
            while (iterator.hasNext()) {
                String str = iterator.next();
                // A comma goes only between items, so tags a and b give "a,b" and a single tag
                // gives no comma; the order follows the HashSet and is not fixed.
                if (value.length() > 0) {
                    value.append(",");
                }
                value.append(str);
            }
            ErrorReportService requestData = new SessionDialogHelper().buildRequest((BaseBeen) null).create(ErrorReportService.class);
            retrofit2.Call call = requestData.reportChapterError(mBookId, mChapterId, value.toString());
            ApiCallback<Object> apiCallback = new ApiCallback<Object>() {

                @Override
                public void onSuccess(RetrofitResult<Object> getResourcesRet) {
                    AppUtils.showToast(getResourcesRet.getMessage(), false);
                    ChapterErrorActivity.this.finish();
                }

                @Override
                public void onError(Throwable error, retrofit2.Response<RetrofitResult<Object>> resultRetrofitResult) {
                    // A non-null response means the server answered but the call failed, while
                    // null means no response arrived; each case shows its own fixed message and
                    // the activity stays open for another try.
                    if (resultRetrofitResult != null) {
                        AppUtils.showToast("提交失败，请稍后重试！", false);
                    } else {
                        AppUtils.showToast("网络异常，请检查网络！", false);
                    }
                }
            };
            // Configured before enqueue, so the dialog and call are set on the callback before any
            // result can come back.
            apiCallback.setDialog(this, call, "正在提交中", true);
            call.enqueue(apiCallback);

            break;

        default:
            break;
        }
    }

}
