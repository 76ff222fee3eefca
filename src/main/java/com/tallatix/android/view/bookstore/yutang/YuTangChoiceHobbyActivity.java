/*
 * Lets the user pick reading labels from boy, girl and genre lists fetched from the server and
 * shown in a four-column grid by ChoiceHobbyAdapter. Taps flip a label's type between "0" and "1",
 * and the adapter's selection count enables or disables the confirm button. On confirm the checked
 * labels are joined into one id string and saved on the server. On success they are cached in
 * YuTangButtonDao, the "yutang_choice_label" event is posted for YuTangActivity and the screen
 * closes. The first opening clears the first-choice flag and hides the close button.
 */
package com.tallatix.android.view.bookstore.yutang;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.android.common.database.YuTangButtonDao;
import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.api.service.YuTangService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.YuTangNativeButton;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.result.ChoiceHobbyResult;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.customControls.TDStatusView;
import com.tallatix.xiangcunread.R;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 标签选择页
 */
public class YuTangChoiceHobbyActivity extends BaseActivity {


    ImageView finishButton;
    TextView confirmButton;

    RecyclerView recyclerView;
    ChoiceHobbyAdapter adapter;

    List<YuTangNativeButton> boyLabels = new ArrayList<>();
    List<YuTangNativeButton> girlLabels = new ArrayList<>();
    List<YuTangNativeButton> hobbyLabels = new ArrayList<>();
    /**
     * Filled by submitSelection with the checked labels and cached by saveLabels only after the
     * server accepts them.
     */
    List<YuTangNativeButton> selectedButtons = new ArrayList<>();
    TDStatusView statusView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yutang_choice_hobby);
        EventBus.getDefault().register(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void initViews() {
        statusView = findViewById(R.id.status);
        finishButton = findViewById(R.id.choice_hobby_finish);
        confirmButton = findViewById(R.id.choice_hobby_confrim);
        finishButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.choice_hobby_recyclerview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new ChoiceHobbyAdapter(this, boyLabels, girlLabels, hobbyLabels);
        recyclerView.setAdapter(adapter);
        adapter.setBoyListener(boyClickListener);
        adapter.setGirlListener(girlClickListener);
        adapter.setGenreListener(hobbyClickListener);
        adapter.setSelectionListener(sel -> onSelectionCountChanged(sel));
        statusView.setOnStatusClickListener(statusListener);
        //是否第一次打开
        if (PrefUtil.getBoolean("yutang_is_frist_choice_hobby", true)) {
            // Clearing the flag here stops YuTangActivity from launching this screen on later
            // visits; on this first run the close button is hidden and the confirm text differs.
            PrefUtil.putBoolean("yutang_is_frist_choice_hobby", false);
            finishButton.setVisibility(View.GONE);
            confirmButton.setText("开启书荒大作战");
        } else {
            finishButton.setVisibility(View.VISIBLE);
            confirmButton.setText("确定");
        }
        loadLabels();
    }

    TDStatusView.StatusClickListener statusListener = new TDStatusView.StatusClickListener() {


        @Override
        public void onStatusClick(int status, boolean isHandClick) {
            // Status 32 is set by the load error handler, so a click on it retries loading.
            if (status == 32) {
                loadLabels();
            }
        }
    };

    @Deprecated
    ChoiceHobbyAdapter.BoyLabelListener boyClickListener = new ChoiceHobbyAdapter.BoyLabelListener() {
        @Override
        public void onBoyLabelSelected(int pos) {
            // Flips the stored type: a checked label gets "0", an unchecked one "1", then the
            // whole grid redraws.
            boyLabels.get(pos).setType(boyLabels.get(pos).isChecked() ? "0" : "1");
            adapter.notifyDataSetChanged();
        }
    };
    @Deprecated
    ChoiceHobbyAdapter.GenreLabelListener hobbyClickListener = new ChoiceHobbyAdapter.GenreLabelListener() {
        @Override
        public void onGenreLabelSelected(int pos) {
            hobbyLabels.get(pos).setType(hobbyLabels.get(pos).isChecked() ? "0" : "1");
            adapter.notifyDataSetChanged();

        }
    };
    @Deprecated
    ChoiceHobbyAdapter.GirlLabelListener girlClickListener = new ChoiceHobbyAdapter.GirlLabelListener() {
        @Override
        public void onGirlLabelSelected(int pos) {
            girlLabels.get(pos).setType(girlLabels.get(pos).isChecked() ? "0" : "1");
            adapter.notifyDataSetChanged();
        }
    };

    private void onSelectionCountChanged(int sel) {
        // Any count above zero enables confirm, and zero disables it.
        setConfirmEnabled(sel != 0);
    }



    public void loadLabels() {

        statusView.setStatus(48);
        final retrofit2.Call<RetrofitResult<ChoiceHobbyResult>> boolCall = new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(YuTangService.class)
                .getHobbyLabels();
        ApiCallback<ChoiceHobbyResult> callBack = new ApiCallback<ChoiceHobbyResult>() {
            @Override
            public void onSuccess(RetrofitResult<ChoiceHobbyResult> result) {
                statusView.setVisibility(View.GONE);
                // The lists are appended to, and the book-bar domain is stored under the same key
                // YuTangActivity reads before it builds its tabs.
                boyLabels.addAll(result.getData().getBoyLabels());
                girlLabels.addAll(result.getData().getGirlLabels());
                hobbyLabels.addAll(result.getData().getHobbyLabels());
                adapter.notifyDataSetChanged();

                PrefUtil.putString("yutang_book_bar_url", result.getData().getBookbarDomain());


            }

            @Override
            public void onError(Throwable t, Response<RetrofitResult<ChoiceHobbyResult>> m) {
                // The retry status is shown only when no response body came back.
                if(m==null||m.body()==null) {
                    statusView.setStatus(32);
                }
            }
        };
        callBack.setDialog(YuTangChoiceHobbyActivity.this, boolCall, "正在加载", true);
        boolCall.enqueue(callBack);
    }

    private void setConfirmEnabled(boolean enabled){
        // Returns early when the state is unchanged; a disabled button is drawn at 0.44 alpha.
        if(confirmButton.isEnabled()==enabled)return;
        confirmButton.setEnabled(enabled);
        confirmButton.setAlpha(enabled?1.0f:0.44f);
    }

    @Override
    public void onClickCombo(View v) {
        super.onClickCombo(v);
        switch (v.getId()) {
            case R.id.choice_hobby_finish:
                this.finish();
                break;
            case R.id.choice_hobby_confrim:
                submitSelection();
                break;

        }
    }

    /**
     * 提交标签数据，且需要判断是否有选择
     */
    public void submitSelection() {
        StringBuffer sb = new StringBuffer();
        selectedButtons.clear();
        // Only the boy and girl lists are read here. Each checked id is followed by "_", e.g. ids
        // 3 and 7 give "3_7_", which saveLabels receives as "3_7" once the last character is cut.
        for (YuTangNativeButton data : boyLabels) {
            if (data.isChecked() == true) {
                sb.append(data.getId());
                sb.append("_");
                selectedButtons.add(data);
            }

        }
        for (YuTangNativeButton data : girlLabels) {
            if (data.isChecked()) {
                sb.append(data.getId());
                sb.append("_");
                selectedButtons.add(data);
            }
        }

        String labels = sb.toString();
        // An empty builder means nothing was checked, so a toast asks for a choice and nothing is
        // sent.
        if (labels != null && labels.length() > 1) {
            saveLabels(labels.substring(0, labels.length() - 1));
        } else {
            AppUtils.showToast("请选择标签",false);
        }

    }

    public void saveLabels(String labels) {
        new SessionDialogHelper()
                .buildRequest((BaseBeen) null)
                .create(YuTangService.class)
                .saveHobbyLabels(labels)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(RetrofitResult result) {
                        new YuTangButtonDao().saveChosenLabels(selectedButtons);
                        // Posting this text makes YuTangActivity call requestBarInfo before this
                        // screen closes.
                        EventBus.getDefault().post("yutang_choice_label");
                        YuTangChoiceHobbyActivity.this.finish();
                    }

                    @Override
                    public void onError(Throwable t, Response m) {
                        // Only a missing body shows the network toast; an error that has a body
                        // shows nothing and the screen stays open.
                        if (m == null || m.body() == null) {
                            AppUtils.showToast("网络异常，请检查网络",false);
                        }
                    }
                });

    }

    @Subscribe
    public void onEventMainThread(String msg) {

    }


}
