/*
 * Shows a book's table of contents in one of two forms. By default it asks the directory service
 * for the chapter list, ordered by a per-book asc/desc preference, and scrolls to the current
 * chapter. Without a network it falls back to a directory list held by the open reader or cached
 * on disk. When isFromMyBookActivity is set, it instead builds a tree adapter over the FBReader
 * model's TOC tree and highlights the current element, or shows the header row when no TOC was
 * flagged. readArguments must run before initViews, which branches on those flags.
 */
package com.tallatix.android.view.listPage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.android.common.api.FileObjectReader;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookDirectoryInfo;
import com.tallatix.android.model.BookDirectoryList;
import com.tallatix.android.model.json.result.DirectoryData;
import com.tallatix.android.model.json.result.DirectoryResultInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.DirectoryService;
import com.tallatix.android.view.BaseFragment;
import com.tallatix.android.view.listPage.MyDirMarkActivity;
import com.tallatix.android.view.listPage.adapter.BookDirectoryAdapter;
import com.tallatix.android.view.listPage.adapter.DirectoryAdapter;
import com.tallatix.android.view.listPage.adapter.TocTreeAdapter;
import com.tallatix.android.view.reader.BookActivity;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

/**
 * Listens for clicks on the no-data view, which acts as a retry button.
 */
public class DirectoryFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * ListView对象
	 */
	private ListView listView = null;
	/**
	 * These are also the context-menu item ids: onContextItemSelected runs the tree item for 0 and
	 * opens it for 1.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_EDIT = 1;
	private List<BookDirectoryInfo> directoryInfos = new ArrayList<>();
	private List<DirectoryResultInfo> results = new ArrayList<>();
	/**
	 * 目录
	 */
	private DirectoryAdapter tocAdapter;
	/**
	 * 目录
	 */
	private BookDirectoryAdapter directoryAdapter;
	/**
	 * bookId
	 */
	private String bookId;
	private boolean isFromBookActivity = false;
	/**
	 * chapterName
	 */
	private String chapterName = "";
	/**
	 * chapterNum is clamped to at least 1, while currentChapterNum keeps the raw argument, which
	 * can be 0.
	 */
	private int chapterNum = 1;
	private int currentChapterNum = 1;
	/**
	 * activity
	 */
	private Activity activity;
	/**
	 * isFromMyBookActivity
	 */
	private boolean isFromMyBookActivity = false;

	private String bookPath;

	/**
	 * Passed to showDirectoryList when offline; while it is null, that method takes its
	 * cache-reading branch.
	 */
	private BookDirectoryList directoryList;
	/**
	 * 查询到的相应数据
	 */
	private List<DirectoryResultInfo> chapters;
	/**
	 * 书籍内部目录页显示
	 */
	private LinearLayout listLayout;
	/**
	 * 没有数据显示页面
	 */
	private View noDataView;
	/**
	 * 设置当前数据的索引值
	 */
	private int index = 0;
	/**
	 * connected
	 */
	private boolean connected = true;

	/**
	 * 返回书籍当前目录
	 */
	private ListView fbreaderListView;
	private TocTreeAdapter fbreaderTocAdapter;
	private TextView titleView;
	private View tocContainer;
	private ImageView divider;
	private boolean hasToc;
	/**
	 * Argument key read into hasToc.
	 */
	public static final String TOC_KEY = "has_toc";

	/**
	 * The bundle carries the keys that readArguments reads: bookId, chapterName, chapterNum, the
	 * mode flags, bookPath and TOC_KEY.
	 */
	public static DirectoryFragment newInstance(Bundle bundle) {
		DirectoryFragment fragment = new DirectoryFragment();
		if (bundle != null) fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the loading dialog and the API subscriber; the callbacks cast it to
		// MyDirMarkActivity, so in the default mode the host must be that activity.
		this.activity = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		readArguments();
		View view = inflater.inflate(R.layout.dirfragment_layout, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Collection mode makes no request; initViews already built its tree adapter.
		if (!isFromMyBookActivity) {
			if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
      connected = true;
      loadDirectory();
			} else {
      connected = false;
      showDirectoryList(directoryList);
			}
		}
	}


	/**
	 * 读取传入的参数
	 */
	private void readArguments() {
		Bundle args = getArguments();
		bookId = args.getString("bookId");
		chapterName = args.getString("chapterName");
		chapterNum = args.getInt("chapterNum");
		currentChapterNum = chapterNum;
		// For example, chapterNum 0 leaves currentChapterNum at 0 and sets chapterNum to 1 and
		// index to 0, while chapterNum 5 gives index 4.
		if (0 == currentChapterNum) {
			chapterNum = 1;
		}
		isFromBookActivity = args.getBoolean("isFromBookActivity");
		index = chapterNum - 1;
		isFromMyBookActivity = args.getBoolean("isFromMyBookActivity");
		this.bookPath = args.getString("bookPath");
		this.hasToc = args.getBoolean(TOC_KEY);
	}
	
	/**
	 * 初始化控件
	 */
	@SuppressLint("NewApi")
	private void initViews(View view) {
		noDataView = view.findViewById(R.id.dirfragment_layout_ll_nodata_fail);
		noDataView.setOnClickListener(this);
		listLayout = (LinearLayout) view.findViewById(R.id.dirfragment_layout_ll_list);
		listView = (ListView) view.findViewById(R.id.dirfragment_layout_lv);

		fbreaderListView = (ListView)view.findViewById(R.id.dirfragment_layout_fbreader_lv);
		titleView = (TextView) view.findViewById(R.id.internal_dirfragment_tv);
		divider =  (ImageView)view.findViewById(R.id.internal_divider);
		tocContainer = view.findViewById(R.id.internal_dirfragment_ll);

		if (isFromMyBookActivity) {
			tocContainer.setVisibility(View.GONE);
			fbreaderListView.setVisibility(View.VISIBLE);
			fbreaderListView.setDivider(getResources().getDrawable(R.drawable.mylist_layout_lv_divider_day));
			listLayout.setVisibility(View.GONE);
			noDataView.setVisibility(View.GONE);
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventTracker.track("catalog_catalog_click");
					getActivity().finish();
					// The title row closes this screen and posts a string event on the default
					// EventBus.
					org.greenrobot.eventbus.EventBus.getDefault().post("event_fbreader_goto_home_page");
				}
			});
			// ZLApplication.Instance() is cast to FBReaderApp, so a reader with a loaded Model
			// must already exist.
			FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
			String profileName = fbreader.ViewOptions.ColorProfileName.getValue();
			TOCTree tree = fbreader.Model.TOCTree;
			TOCTree ref = fbreader.getCurrentTOCElement();
			fbreaderTocAdapter = new TocTreeAdapter(getActivity(), fbreaderListView, tree, ref, profileName);
			fbreaderTocAdapter.selectItem(ref);
			// Without a TOC, the header container is shown and the empty tree list is hidden.
			if (!hasToc) {
				tocContainer.setVisibility(View.VISIBLE);
				fbreaderListView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu position indexes the tree adapter's visible rows.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = menuInfo.position;
		final TOCTree treeItem = (TOCTree) fbreaderTocAdapter.getItem(position);
		switch (item.getItemId()) {
			case MODE_NORMAL:
				fbreaderTocAdapter.runTreeItem(treeItem);
				return true;
			case MODE_EDIT:
				fbreaderTocAdapter.openTreeItem(treeItem);
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Reuses cached chapters, falling back to loadDirectory when none are cached. The reversal
	 * happens on every call and in place, so two calls give back the original order.
	 */
	public void showChapters() {
		if (chapters != null) {
			results.clear();
			String sort = PrefUtil.getString(bookId, "asc");
			Collections.reverse(chapters);
			results.addAll(chapters);
			tocAdapter = new DirectoryAdapter(getActivity(), bookId, chapterName, currentChapterNum);
			listView.setAdapter(tocAdapter);
			tocAdapter.setData(results);
			// Scroll offsets are measured from the first listed chapter number. With asc order,
			// first 1 and current 10, the list scrolls to row 9. With desc order, first 120 and
			// current 10, abs(10 - 120) = 110.
			Integer number = results.get(0).getChapterNum();
			if ("asc".equals(sort)) {
				listView.setSelection(currentChapterNum - number);
			} else {
				// chapterNum is 1 both for chapter 1 and for a raw 0, and either way the list
				// scrolls to the top.
				if (chapterNum == 1) {
					listView.setSelection(0);
				} else {
					listView.setSelection(Math.abs(currentChapterNum - number));
				}
			}
		} else {
			loadDirectory();
		}
	}

	/**
	 * 联网请求目录数据信息
	 */
	public void loadDirectory() {
		// The per-book order preference, "asc" by default, is sent to the server, which returns
		// the chapters in that order.
		String sort = PrefUtil.getString(bookId, "asc");
		ApiClient
				.getInstance()
				.create(DirectoryService.class)
				.getDirectory(bookId, sort)
				.compose(RxSchedulers.applyLoading(activity, "正在获取目录信息..."))
				.subscribe(new ApiSubscriber<DirectoryData>(activity) {
					@Override
					protected void onSuccess(DirectoryData data) {
						noDataView.setVisibility(View.GONE);
						listLayout.setVisibility(View.VISIBLE);
						chapters = data.getChapters();
						// The adapter is created once and reused across reloads.
						if (tocAdapter == null) {
							tocAdapter = new DirectoryAdapter(getActivity(), bookId, chapterName, currentChapterNum);
							listView.setAdapter(tocAdapter);
						}
						tocAdapter.setData(chapters);
						((MyDirMarkActivity) activity).setOrderVisible(true);
						// Assumes the server returned at least one chapter; the same offset rule
						// as in showChapters applies.
						Integer number = chapters.get(0).getChapterNum();
						if ("asc".equals(sort)) {
							listView.setSelection(currentChapterNum - number);
						} else {
							if (chapterNum == 1) {
								listView.setSelection(0);
							} else {
								listView.setSelection(Math.abs(currentChapterNum - number));
							}
						}
					}

					@Override
					public void onError(String errorMsg, int errorCode) {
						super.onError(errorMsg, errorCode);
						((MyDirMarkActivity) activity).setOrderVisible(false);
						switch (errorCode) {
							// 这些错误码在底部显示状态，不显示无数据页面
							case 177:
							case 178:
							case 188:
								((MyDirMarkActivity) activity).showStatus(Gravity.BOTTOM);
								break;
							// For any other error code, the full-page no-data view is shown and
							// focused so it can take the retry click.
							default:
								noDataView.setVisibility(View.VISIBLE);
								listLayout.setVisibility(View.GONE);
								noDataView.setFocusable(true);
								noDataView.requestFocus();
								break;
						}
					}
				});
	}


	@Override
	public void onViewCreated( View view,  Bundle savedInstanceState) {

	}

	/**
	 * 显示目录列表
	 */
	public void showDirectoryList(BookDirectoryList directoryList) {
  // Any exception in the body is printed and swallowed, so a failure here leaves the views as they
  // were.
  try { // 将解析后的目录数据显示在目录列表上
      if (directoryList != null) {
          directoryInfos.clear();
          directoryInfos.addAll(directoryList.getList());
          if (directoryInfos.size() > 0) {
              noDataView.setVisibility(View.GONE);
              listLayout.setVisibility(View.VISIBLE);
              // A null first entry while index is 0 is treated as bad data and reported with a
              // toast.
              if (directoryInfos.get(0) == null && 0 == index) {
                  noDataView.setVisibility(View.VISIBLE);
                  listLayout.setVisibility(View.GONE);
                  AppUtils.showToast("目录数据不正确！", false);
              } else if (directoryInfos == null || directoryInfos.size() == 0) {
                  noDataView.setVisibility(View.VISIBLE);
                  listLayout.setVisibility(View.GONE);
                  noDataView.setFocusable(true);
                  noDataView.requestFocus();
              } else {
                  noDataView.setVisibility(View.GONE);
                  listLayout.setVisibility(View.VISIBLE);
                  String sort = PrefUtil.getString(bookId, "asc");
                  // In desc order the list is reversed in place and scrolled to the top. In asc
                  // order it scrolls to index, so chapterNum 12 lands on row 11.
                  if ("desc".equals(sort)) {
                      Collections.reverse(directoryInfos);
                  }
                  directoryAdapter = new BookDirectoryAdapter(getActivity(), bookId, chapterName, chapterNum);
                  listView.setAdapter(directoryAdapter);
                  directoryAdapter.setData(directoryInfos);
                  if ("desc".equals(sort)) {
                      listView.setSelectionFromTop(0, 0);
                  } else {
                      listView.setSelectionFromTop(index, 0);
                  }
              }
          } else {
              noDataView.setVisibility(View.VISIBLE);
              listLayout.setVisibility(View.GONE);
          }
      } else {
          // The cache lives under the book directory, in bookId/ with the md5 of "directorys" as
          // the file name.
          if (FileUtil.exists(AppPaths.getBookDir() + bookId + "/", AppUtils.md5("directorys"))) { // 读取本地目录并解析
              BookDirectoryList list = null;
              try {
                  // When opened from the reader, its already-loaded list is used first; a
                  // NullPointerException from that lookup falls through to reading the file.
                  if (isFromBookActivity) {
                      list = BookActivity.getInstance().getDirectoryList();
                  }
              } catch (NullPointerException e) {
                  e.printStackTrace();
              }
              if (list == null) {
                  list = FileObjectReader.read(new BookDirectoryList(), AppPaths.getBookDir() + bookId + "/"
                          + AppUtils.md5("directorys"));
              }
              if (list != null) {
                  // The recursive call takes the non-null branch, and return skips the
                  // network-error display below.
                  showDirectoryList(list);
                  return;
              }
          }
          // Reached when there is no cache file or both sources gave null.
          AppUtils.showToast("网络异常，请检查网络！", false);
          noDataView.setVisibility(View.VISIBLE);
          listLayout.setVisibility(View.GONE);
          noDataView.setFocusable(true);
          noDataView.requestFocus();
      }
  } catch (Exception e) {
      e.printStackTrace();
  }
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry follows the same online/offline choice as onActivityCreated.
		case R.id.dirfragment_layout_ll_nodata_fail: // 当请求失败之后，点击重新请求数据
			if (AppUtils.getNetworkInfo().isConnectToNetwork()) {
				connected = true;
				loadDirectory();
			} else {
				connected = false;
				showDirectoryList(directoryList);
			}
			break;

		}
	}
}
