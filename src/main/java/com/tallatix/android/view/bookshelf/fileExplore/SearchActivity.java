/*
 * Scans external storage on a background thread for non-empty .txt and .epub files. It lists them
 * as multiple-choice rows and hands the checked ones to BookShelfManager. onCreate builds the
 * views before scanFiles, because the scan result goes to showFiles, which fills the adapter and
 * statusView. The files list and the adapter rows share indexes, so a checked list position maps
 * straight to files.get(position).
 */
package com.tallatix.android.view.bookshelf.fileExplore;

import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地导入: 扫描存储卡上的 txt、epub 文件, 勾选后加入书架.
 */
public class SearchActivity extends BaseActivity {

    /**
     * 扫描的目录层数, 存储卡根目录为第 0 层.
     */
    private static final int MAX_DEPTH = 6;

    /**
     * Scan results in display order; adapter row i was built from files.get(i), which
     * getCheckedFiles relies on.
     */
    private final List<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView statusView;
    private Button importButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContentView());
        // Must follow setContentView: showFiles and the error handler write to statusView and
        // adapter, which buildContentView creates.
        scanFiles();
    }

    private View buildContentView() {
        int padding = AppUtils.dpToPx(16f);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(this);
        titleView.setText("本地导入");
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, padding, padding, padding);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusView = new TextView(this);
        statusView.setText("正在扫描本地书籍...");
        statusView.setPadding(padding, 0, padding, padding);
        root.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        // In CHOICE_MODE_MULTIPLE the ListView toggles the checked state itself; the listener only
        // refreshes the button count.
        listView.setOnItemClickListener((parent, view, position, id) -> updateImportButton());
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        importButton = new Button(this);
        importButton.setEnabled(false);
        importButton.setText("加入书架");
        importButton.setOnClickListener(v -> importCheckedFiles());
        root.addView(importButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void scanFiles() {
        final File root = Environment.getExternalStorageDirectory();
        // The walk runs on the io scheduler and the list is delivered on the main thread. Any
        // exception from the walk only changes the status text.
        addDisposable(Observable.fromCallable(() -> {
            List<File> found = new ArrayList<File>();
            collectBooks(root, 0, found);
            return found;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFiles, e -> statusView.setText("扫描失败，请检查存储权限")));
    }

    private static void collectBooks(File dir, int depth, List<File> found) {
        // A null directory or a null listFiles result (not a directory, or unreadable) quietly
        // ends this branch.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Hidden entries, files and folders alike, are skipped, so nothing under a dot-folder
            // is scanned.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                // The root is depth 0, so folders down to depth 6 are listed and deeper ones are
                // skipped. For example, books in root/a/b/c/d/e/f are found, but not those in
                // root/a/b/c/d/e/f/g.
                if (depth < MAX_DEPTH) {
                    collectBooks(child, depth + 1, found);
                }
            } else if (isBookFile(child)) {
                found.add(child);
            }
        }
    }

    private static boolean isBookFile(File file) {
        String name = file.getName().toLowerCase();
        // Matching is case-insensitive, so BOOK.TXT counts, and zero-length files are left out.
        return file.length() > 0 && (name.endsWith(".txt") || name.endsWith(".epub"));
    }

    private void showFiles(List<File> found) {
        files.clear();
        files.addAll(found);
        adapter.clear();
        for (File file : files) {
            // Each row shows the file name over its parent folder path.
            adapter.add(file.getName() + "\n" + file.getParent());
        }
        adapter.notifyDataSetChanged();
        // With 3 files the status reads 找到3本书…; with none it reports that no txt or epub book was
        // found.
        statusView.setText(files.isEmpty() ? "没有找到txt或epub格式的书籍" : "找到" + files.size() + "本书，请选择要加入书架的书籍");
        updateImportButton();
    }

    private List<File> getCheckedFiles() {
        List<File> checked = new ArrayList<File>();
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        for (int i = 0; i < files.size(); i++) {
            // positions may be null when no choice mode is set; only indexes within files are
            // read, so checks beyond the list are ignored.
            if (positions != null && positions.get(i)) {
                checked.add(files.get(i));
            }
        }
        return checked;
    }

    private void updateImportButton() {
        int count = getCheckedFiles().size();
        importButton.setEnabled(count > 0);
        // Two checked rows give an enabled 加入书架(2); zero disables the button and drops the count.
        importButton.setText(count > 0 ? "加入书架(" + count + ")" : "加入书架");
    }

    private void importCheckedFiles() {
        final List<BookInfo> books = new ArrayList<BookInfo>();
        for (File file : getCheckedFiles()) {
            books.add(BookShelfManager.createBookInfoFromFile(file));
        }
        if (books.isEmpty()) {
            return;
        }
        // Disabled while the import runs, so a second tap can't submit the same books again.
        // Success finishes the activity; failure re-enables it through updateImportButton.
        importButton.setEnabled(false);
        addDisposable(Observable.fromCallable(() -> {
            // addLocalBooks runs on the io scheduler; the emitted value is the number of books
            // passed in, which the toast shows.
            BookShelfManager.getInstance().addLocalBooks(books);
            return books.size();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    AppUtils.showToast("已将" + count + "本书加入书架", false);
                    finish();
                }, e -> {
                    AppUtils.showToast("导入失败，请重试", false);
                    updateImportButton();
                }));
    }
}
