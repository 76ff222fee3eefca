/*
 * Stores and reads a book's chapter rows in one SQLite table, where each row belongs either to a
 * named user or to the shared guest user. Every query and write matches rows of the given or
 * current username together with guest rows. Writes run between DatabaseManager.beginWrite and
 * endWrite, get a writable database and hand it back through releaseDatabase in a finally block.
 * Most reads are bracketed by beginRead and endRead instead. Errors are printed and logged rather
 * than thrown, so callers see failure only as a false, -1 or null result.
 */
package com.tallatix.android.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 章节信息访问层 通过数据库操作章节信息
 */
public class ChapterDao {

	public static String TABLE_NAME = "t_directory";

	/**
	 * Column definitions for the table. The DEFAULT 0 clauses give freeEndTime, isFree,
	 * resourceType and flag a value when an insert leaves them out. chapterStatus has no default,
	 * so inserts that omit it, such as those in saveBatchDownloadList and saveChaptersAsGuest,
	 * leave it NULL.
	 */
	public static String TABLE_COLUMNS = "_id integer primary key autoincrement,"
			+ "bookId varchar(200),"
			+ "chapterId varchar(200),"
			+ "chapterNum varchar(200)," + "chapterName varchar(200),"
			+ "chapterAbsoluteOffset integer(11),"
			+ "chapterUrl varchar(200),"
			// 免费结束时间
			+ "freeEndTime integer(13) NOT NULL DEFAULT 0,"
			// 是否免费阅读
			+ "isFree integer(1) NOT NULL DEFAULT 0,"
			// 额外资源路径
			+ "resourceUrl varchar(200)," 
			// 额外资源文件类型
			+ "resourceType integer(1) NOT NULL DEFAULT 0," 
			// 节md5
			+ "md5 varchar(200)," 
			+ "timestamp varchar(200)," 
			+ "username varchar(200), "
			+ "flag integer DEFAULT 0,"
			+ "chapterStatus integer(11)";

	/**
	 * Sets the flag column on the matching chapter row for the current user and for guest rows.
	 */
	public boolean updateFlag(String bookId, int chapterId, int value) {
		DatabaseManager.beginWrite();
		try {
			boolean updateResult = false;
			SQLiteDatabase db = null;
			try {
				// A logged-out user is stored and matched under the guest username, so rows
				// written before and after login stay reachable.
				String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
				if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
					username = DatabaseManager.GUEST_USERNAME;
				}
				db = DatabaseManager.getInstance().getWritableDatabase();
				try {
					db.execSQL("UPDATE " + TABLE_NAME + " SET "
							+ "flag = ?" + " WHERE bookId=? and chapterId=? and (username=? or username='"
							+ DatabaseManager.GUEST_USERNAME + "')",
							new Object[] {value, bookId, chapterId, username });
					// True only means the statement ran without throwing, not that any row
					// matched; updating a chapter that is not stored still returns true.
					updateResult = true;
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
			return updateResult;
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * Inserts chapters that are not yet stored for this user or guest, and rewrites existing ones
	 * only when needUpdate is true. All rows are written in one transaction.
	 */
	public boolean saveChapters(List<ChapterInfo> chapterList, boolean needUpdate) {
		DatabaseManager.beginWrite();
		try {

			// The empty check also guards queryChapterIdsIn, which reads the book id from element
			// 0.
			if (chapterList == null || chapterList.size() == 0) {
				return false;
			}
			SQLiteDatabase db = null;
			boolean saveResult = false;
			try {
				String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
				if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
					username = DatabaseManager.GUEST_USERNAME;
				}
				db = DatabaseManager.getInstance().getWritableDatabase();

				// The existing-row lookup runs once, before the transaction, so each loop step
				// only checks set membership instead of querying.
				Set<Integer> chapterIds = queryChapterIdsIn(db, username, chapterList);
				DatabaseManager.beginTransaction(db);
				try {

					for (int i = 0; i < chapterList.size(); i++) {
						ChapterInfo chapterInfo = chapterList.get(i);
						// Existence is tested by chapter number, because the chapterId column
						// holds getChapterNum values: the insert below binds getChapterNum to
						// chapterId and getChapterId to chapterNum.
						if (chapterIds.contains(chapterInfo.getChapterNum())) {
							if (needUpdate) {
								// The same swap applies here: chapterNum is set from getChapterId,
								// and the row is found by chapterId = getChapterNum. timestamp is
								// refreshed to the current seconds.
								db.execSQL(
										"UPDATE "
												+ TABLE_NAME
												+ " SET "
												+ "chapterName=?,chapterAbsoluteOffset=?,chapterUrl=?,timestamp=?,chapterNum=?,freeEndTime=?,isFree=?,resourceUrl=?,resourceType=?,md5=?"
												+ " WHERE bookId=? and chapterId=? and (username=? or username='"
												+ DatabaseManager.GUEST_USERNAME + "')",
										new Object[] { chapterInfo.getChapterName(),
												chapterInfo.getBookOffset(), chapterInfo.getChapterUrl(),
												AppUtils.getNowSeconds(), chapterInfo.getChapterId(),
												chapterInfo.getFreeEndTime(), chapterInfo.getIsFree(),
												chapterInfo.getResourceUrl(), chapterInfo.getResourceType(),
												chapterInfo.getMd5(), chapterInfo.getBookID(),
												chapterInfo.getChapterNum(), username });
							}
						} else {
							db.execSQL(
									"INSERT INTO "
											+ TABLE_NAME
											+ "(bookId, chapterId,chapterNum,chapterName,chapterAbsoluteOffset,chapterUrl,timestamp,username,freeEndTime,isFree,resourceUrl,resourceType,md5,chapterStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?,?,?, ?,?,?,?)",
									new Object[] { chapterInfo.getBookID(), chapterInfo.getChapterNum(),
											chapterInfo.getChapterId(), chapterInfo.getChapterName(),
											chapterInfo.getBookOffset(), chapterInfo.getChapterUrl(),
											AppUtils.getNowSeconds(), username, chapterInfo.getFreeEndTime(),
											chapterInfo.getIsFree(), chapterInfo.getResourceUrl(),
											chapterInfo.getResourceType(), chapterInfo.getMd5(), chapterInfo.getChapterStatus() });
						}

					}

					// Without this call endTransaction rolls back, so one failing row discards
					// every insert and update of the batch.
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
					// Returning here still runs endTransaction, releaseDatabase and endWrite
					// through the finally blocks.
					return false;
				} finally {
					db.endTransaction();
				}
				saveResult = true;
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
			return saveResult;
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * Always inserts, without the existence check of saveChapters. Calling it twice for the same
	 * chapters adds duplicate rows. The book id and base URL come from the arguments, not from
	 * each item.
	 */
	public boolean saveBatchDownloadList(List<BatchDownloadListResultInfo> chapterList,
			boolean needUpdate, String bookId, String chapterBaseUrl) {
		DatabaseManager.beginWrite();
		try {
			if (chapterList == null || chapterList.size() == 0) {
				return false;
			}
			SQLiteDatabase db = null;
			boolean saveResult = false;
			try {
				String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
				if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
					username = DatabaseManager.GUEST_USERNAME;
				}
				db = DatabaseManager.getInstance().getWritableDatabase();
				DatabaseManager.beginTransaction(db);
				SQLiteStatement stmt = null;
				try {
					// A single compiled statement is reused for every row. Each iteration rebinds
					// all 13 parameters, so no value carries over from the previous row.
					stmt = db
							.compileStatement("INSERT INTO "
									+ TABLE_NAME
									+ "(bookId, chapterId,chapterNum,chapterName,chapterAbsoluteOffset,chapterUrl,timestamp,username,freeEndTime,isFree,resourceUrl,resourceType,md5) VALUES (?, ?, ?, ?, ?, ?, ?, ?,?,?, ?,?,?)");
					for (int i = 0; i < chapterList.size(); i++) {
						BatchDownloadListResultInfo chapterInfo = chapterList.get(i);
						// SQLiteStatement.bindString throws IllegalArgumentException for null. A
						// null name, URL, resource URL or md5 therefore aborts the whole batch
						// with false.
						stmt.bindString(1, bookId);// bookid
						stmt.bindLong(2, chapterInfo.getChapterNum());// chapternum
						stmt.bindString(3, chapterInfo.getChapterId());// chapterid
						stmt.bindString(4, chapterInfo.getChapterName());// chaptername
						stmt.bindLong(5, chapterInfo.getChapterAbsoluteOffset());// chapteroffset
						stmt.bindString(6, chapterInfo.getChapterUrl(chapterBaseUrl));// chapterurl
						stmt.bindString(7, AppUtils.getNowSeconds());// timestamp
						stmt.bindString(8, username);// username
						stmt.bindLong(9, chapterInfo.getFreeEndTime());
						stmt.bindLong(10, chapterInfo.getIsFree());
						stmt.bindString(11, chapterInfo.getResourceUrl());
						stmt.bindLong(12, chapterInfo.getResourceType());
						stmt.bindString(13, chapterInfo.getMd5());
						stmt.executeInsert();
					}
					// Reached only if every executeInsert succeeded; otherwise the finally block's
					// endTransaction rolls the batch back.
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
					return false;
				} finally {
					if (stmt != null) {
						stmt.close();
					}
					db.endTransaction();
				}
				saveResult = true;
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
			return saveResult;
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * Same insert-or-update flow as saveChapters, but it always uses the guest username, whatever
	 * the login state.
	 */
	public boolean saveChaptersAsGuest(List<ChapterInfo> chapterList, boolean needUpdate) {
		DatabaseManager.beginWrite();
		try {
			if (chapterList == null || chapterList.size() == 0) {
				return false;
			}
			// Existence checks and inserts both use the guest name, so rows saved here are visible
			// to any user through the guest clause of the other queries.
			String username = DatabaseManager.GUEST_USERNAME;
			SQLiteDatabase db = null;
			boolean saveChaptersAsGuest = false;
			try {
				db = DatabaseManager.getInstance().getWritableDatabase();

				Set<Integer> chapterIds = queryChapterIdsIn(db, username, chapterList);
				DatabaseManager.beginTransaction(db);
				try {
					for (int i = 0; i < chapterList.size(); i++) {
						ChapterInfo chapterInfo = chapterList.get(i);
						if (chapterIds.contains(chapterInfo.getChapterNum())) {
							if (needUpdate) {
								db.execSQL(
										"UPDATE "
												+ TABLE_NAME
												+ " SET "
												+ "chapterName=?,chapterAbsoluteOffset=?,chapterUrl=?,timestamp=?,chapterNum=?,freeEndTime=?,isFree=?,resourceUrl=?,resourceType=?,md5=?"
												+ " WHERE bookId=? and chapterId=? and (username=? or username='"
												+ DatabaseManager.GUEST_USERNAME + "')",
										new Object[] { chapterInfo.getChapterName(),
												chapterInfo.getBookOffset(), chapterInfo.getChapterUrl(),
												AppUtils.getNowSeconds(), chapterInfo.getChapterId(),
												chapterInfo.getFreeEndTime(), chapterInfo.getIsFree(),
												chapterInfo.getResourceUrl(), chapterInfo.getResourceType(),
												chapterInfo.getMd5(), chapterInfo.getBookID(),
												chapterInfo.getChapterNum(), username });
							}
						} else {
							// This insert writes 13 columns and has no chapterStatus, so new guest
							// rows get NULL there.
							db.execSQL(
									"INSERT INTO "
											+ TABLE_NAME
											+ "(bookId, chapterId,chapterNum,chapterName,chapterAbsoluteOffset,chapterUrl,timestamp,username,freeEndTime,isFree,resourceUrl,resourceType,md5) VALUES (?, ?, ?, ?, ?, ?, ?, ?,?,?, ?,?,?)",
									new Object[] { chapterInfo.getBookID(), chapterInfo.getChapterNum(),
											chapterInfo.getChapterId(), chapterInfo.getChapterName(),
											chapterInfo.getBookOffset(), chapterInfo.getChapterUrl(),
											AppUtils.getNowSeconds(), username, chapterInfo.getFreeEndTime(),
											chapterInfo.getIsFree(), chapterInfo.getResourceUrl(),
											chapterInfo.getResourceType(), chapterInfo.getMd5() });
						}

					}

					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
					return false;
				} finally {
					db.endTransaction();
				}
				saveChaptersAsGuest = true;
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
			return saveChaptersAsGuest;
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * 判断是否有某一章
	 * 
	 * @param bookid
	 *            String 书籍ID
	 * @param chapterid
	 *            int 章节ID
	 * @return boolean
	 */
	public boolean hasChapter(String bookid, int chapterid, String username) {
		// Counts matching rows rather than fetching them. A failed rawQuery leaves cursor null and
		// the method returns false.
		DatabaseManager.getInstance().beginRead();
		try {
			String sql = "SELECT count(*) FROM " + TABLE_NAME
					+ " where bookId=? and chapterId=? and (username=? or username='" + DatabaseManager.GUEST_USERNAME
					+ "')";
			// The int chapter id is bound as text, for example 7 becomes "7", because rawQuery
			// only takes String arguments.
			String[] columns = { bookid, chapterid + "", username };

			Cursor cursor = null;
			SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
			try {
				cursor = db.rawQuery(sql, columns);
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			}
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				long number = cursor.getLong(0);
				cursor.close();

				// The cursor is already closed on this path, so the close check below is skipped
				// before the early return.
				if (number > 0) {
					return true;
				}

			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionLogger.log(e);
		} finally {
			DatabaseManager.getInstance().endRead();
		}
		return false;
	}

	/**
	 * 获取某本书已保存的章节ID
	 * 
	 * @param bookid
	 *            String 书籍ID
	 * @return 章节ID集合
	 */
	public Set<Integer> getChapterIds(String bookid, String username) {
		// Returns an empty set, never null, when no rows match or the query fails. Values are read
		// from the chapterId column, which holds chapter numbers.
		Set<Integer> chapterIds = new HashSet<Integer>();
		DatabaseManager.getInstance().beginRead();
		try {
			String sql = "SELECT chapterId FROM " + TABLE_NAME + " where bookId=? and (username=? or username='"
					+ DatabaseManager.GUEST_USERNAME + "')";
			String[] columns = { bookid, username };

			Cursor cursor = null;
			SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
			try {

				cursor = db.rawQuery(sql, columns);
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			}
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// getCount() > 0 guarantees moveToFirst succeeded, so the do-while reads the first
				// row before advancing.
				do {
					chapterIds.add(cursor.getInt(0));
				} while (cursor.moveToNext());

				cursor.close();

			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionLogger.log(e);
		} finally {
			DatabaseManager.getInstance().endRead();
		}
		return chapterIds;
	}

	/**
	 * 获取某一章
	 * 
	 * @param bookid
	 * @param chapterid
	 * @return
	 */
	public ChapterInfo getChapter(String bookid, int chapterid) {
		// Chapter 0 is answered without the database by the cover entry from
		// ChapterInfo.getBookCover.
		if (chapterid == 0) {
			return ChapterInfo.getBookCover();
		}
		DatabaseManager.getInstance().beginRead();
		ChapterInfo chapterInfo = null;
		try {
			// The username is taken as is, without the guest fallback the save methods apply.
			// Guest rows still match through the literal guest clause.
			String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
			String sql = "SELECT chapterId,chapterNum,chapterName,chapterAbsoluteOffset,chapterUrl,freeEndTime,isFree,resourceUrl,resourceType,md5,timestamp,flag,chapterStatus FROM "
					+ TABLE_NAME + " where bookId=? and chapterId=? and (username=? or username='"
					+ DatabaseManager.GUEST_USERNAME + "')";
			String[] columns = { bookid, chapterid + "", username };

			Cursor cursor = null;
			SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
			try {
				cursor = db.rawQuery(sql, columns);
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			}
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				chapterInfo = new ChapterInfo();
				chapterInfo.setBookID(bookid);
				// Column 0 is chapterId, which holds the chapter number, and column 1 is
				// chapterNum, which holds the chapter id; they are mapped back the way
				// saveChapters stored them. A stored " 12" is trimmed and parsed to 12.
				chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(0).trim()));
				chapterInfo.setChapterId(cursor.getString(1));
				chapterInfo.setChapterName(cursor.getString(2));
				// A non-numeric offset throws NumberFormatException, which the outer catch turns
				// into a null result.
				chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(3)));
				chapterInfo.setChapterUrl(cursor.getString(4));
				chapterInfo.setFreeEndTime(cursor.getLong(5));
				chapterInfo.setIsFree(cursor.getInt(6));
				chapterInfo.setResourceUrl(cursor.getString(7));
				chapterInfo.setResourceType(cursor.getInt(8));
				chapterInfo.setMd5(cursor.getString(9));
				// Index 10 (timestamp) is skipped, so flag and chapterStatus are read from indexes
				// 11 and 12.
				chapterInfo.setFlag(cursor.getInt(11));
				chapterInfo.setChapterStatus(cursor.getInt(12));

				cursor.close();

			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionLogger.log(e);
			return null;
		} finally {
			DatabaseManager.getInstance().endRead();
		}

		return chapterInfo;
	}

	/**
	 * 获取整本书
	 * 
	 * @param bookid
	 * @return
	 */
	public List<ChapterInfo> getChapters(String bookid) {
		// Returns every stored chapter of the book for the current user and guest, in the order
		// SQLite returns them. There is no ORDER BY.
		DatabaseManager.getInstance().beginRead();
		List<ChapterInfo> chapterInfor = null;
		try {
			String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
			String sql = "SELECT chapterId,chapterNum,chapterName,chapterAbsoluteOffset,chapterUrl,freeEndTime,isFree,resourceUrl,resourceType,md5,timestamp,flag,chapterStatus FROM "
					+ TABLE_NAME + " where bookId=? and (username=? or username='"
					+ DatabaseManager.GUEST_USERNAME + "')";
			String[] columns = { bookid, username };

			Cursor cursor = null;
			SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
			try {
				cursor = db.rawQuery(sql, columns);
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			}
			// With no rows, or on a failed query, the result stays null rather than an empty list.
			if (cursor != null && cursor.getCount() > 0) {
				chapterInfor = new ArrayList<ChapterInfo>();

				// A fresh cursor starts before the first row, so moveToNext alone visits every
				// row.
				while (cursor.moveToNext()) {
					ChapterInfo chapterInfo = new ChapterInfo();
					chapterInfo.setBookID(bookid);
					chapterInfo.setChapterNum(Integer.valueOf(cursor.getString(0).trim()));
					chapterInfo.setChapterId(cursor.getString(1));
					chapterInfo.setChapterName(cursor.getString(2));
					chapterInfo.setBookOffset(Integer.valueOf(cursor.getString(3)));
					chapterInfo.setChapterUrl(cursor.getString(4));
					chapterInfo.setFreeEndTime(cursor.getLong(5));
					chapterInfo.setIsFree(cursor.getInt(6));
					chapterInfo.setResourceUrl(cursor.getString(7));
					chapterInfo.setResourceType(cursor.getInt(8));
					chapterInfo.setMd5(cursor.getString(9));
					chapterInfo.setFlag(cursor.getInt(11));
					chapterInfo.setChapterStatus(cursor.getInt(12));

					chapterInfor.add(chapterInfo);
				}
				cursor.close();

			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionLogger.log(e);
		} finally {
			DatabaseManager.getInstance().endRead();
		}

		return chapterInfor;
	}

	/**
	 * 删除某本书的所有章节
	 * 
	 * @param bookid
	 */
	public void deleteBook(String bookid) {
		// Deletes all chapters of one book for the current username and for guest rows, inside a
		// transaction.
		DatabaseManager.beginWrite();
		try {
			SQLiteDatabase db = null;
			try {
				// Unlike the save methods, the username is not replaced by the guest name when
				// logged out.
				String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
				String sql = "DELETE FROM " + TABLE_NAME
						+ " WHERE bookId=? and (username=? or username='" + DatabaseManager.GUEST_USERNAME + "')";
				Object[] bindArgs = { bookid, username };
				db = DatabaseManager.getInstance().getWritableDatabase();
				DatabaseManager.beginTransaction(db);
				try {
					db.execSQL(sql, bindArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
				} finally {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * Takes a comma-separated string of book ids and deletes their chapters for the current user
	 * and guest in one statement.
	 */
	public void deleteBooks(String bookids) {
		DatabaseManager.beginWrite();
		try {
			SQLiteDatabase db = null;
			try {
				String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
				String sql = "DELETE FROM " + TABLE_NAME
						+ " WHERE bookId in (%1$s) and (username=? or username='" + DatabaseManager.GUEST_USERNAME + "')";
				List<Object> bindArgs = new ArrayList<Object>();
				StringBuilder placeholders = new StringBuilder();
				if (bookids != null) {
					// Each id is trimmed and one pair of matching single or double quotes is
					// stripped, then bound as a parameter. For example, "'a', \"b\" ,,c" yields
					// three ? placeholders bound to a, b and c. Empty pieces are skipped.
					for (String id : bookids.split(",")) {
						String value = id.trim();
						if (value.length() >= 2
								&& ((value.startsWith("'") && value.endsWith("'"))
										|| (value.startsWith("\"") && value.endsWith("\"")))) {
							value = value.substring(1, value.length() - 1);
						}
						if (value.length() == 0) {
							continue;
						}
						if (placeholders.length() > 0) {
							placeholders.append(",");
						}
						placeholders.append("?");
						bindArgs.add(value);
					}
				}
				// The username is added last because its ? follows the IN list in the SQL, and
				// bind arguments are matched by position.
				bindArgs.add(username);
				db = DatabaseManager.getInstance().getWritableDatabase();
				// Only the placeholder list is formatted into %1$s; the id values themselves
				// travel as bound arguments.
				sql = String.format(sql, placeholders.toString());
				try {
					DatabaseManager.beginTransaction(db);
					db.execSQL(sql, bindArgs.toArray());
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
				} finally {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * Removes every chapter row of the current username and all guest rows, for every book.
	 */
	public void deleteAllChapters() {
		DatabaseManager.beginWrite();
		try {
			SQLiteDatabase db = null;
			try {
				String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
				String sql = "DELETE FROM " + TABLE_NAME + " WHERE (username=? or username='"
						+ DatabaseManager.GUEST_USERNAME + "')";
				Object[] bindArgs = { username };
				db = DatabaseManager.getInstance().getWritableDatabase();
				DatabaseManager.beginTransaction(db);
				try {
					db.execSQL(sql, bindArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
				} finally {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * 删除一条记录
	 * 
	 * @param bookid
	 * @param chapterid
	 */
	public void deleteChapter(String bookid, int chapterid) {
		// Deletes the single row of one book and chapter id for the current user or guest.
		DatabaseManager.beginWrite();
		try {
			SQLiteDatabase db = null;
			try {
				String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
				String sql = "DELETE FROM " + TABLE_NAME
						+ " WHERE bookId=? and  chapterId=? and (username=? or username='"
						+ DatabaseManager.GUEST_USERNAME + "')";
				Object[] bindArgs = { bookid, chapterid, username };
				db = DatabaseManager.getInstance().getWritableDatabase();
				DatabaseManager.beginTransaction(db);
				try {
					db.execSQL(sql, bindArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLogger.log(e);
				} finally {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLogger.log(e);
			} finally {
				releaseDatabase(db);
			}
		} finally {
			DatabaseManager.endWrite();
		}
	}

	/**
	 * Clears the stored md5 and timestamp of a chapter whose content changed on the server, for the
	 * current user and guest rows. Returns the chapter number when a row was reset, else -1.
	 */
	public int resetChapter(String bookid, int chapterid) {
		// Counts matching rows first, then updates only when the count is above zero, so the
		// return value can tell whether anything was reset.
		DatabaseManager.beginWrite();
		int resetChapter = -1;
		SQLiteDatabase db = null;
		try {
			String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
			if (!ApplicationData.instance.getUserManager().isLoggedIn()) {
				username = DatabaseManager.GUEST_USERNAME;
			}
			// Both usernames are bound here instead of writing the guest name into the SQL, so the
			// same where clause serves the count and the update.
			String where = " WHERE bookId=? and chapterId=? and (username=? or username=?)";
			db = DatabaseManager.getInstance().getWritableDatabase();
			// The count uses the writable database that the update reuses, all under the write
			// lock taken above.
			Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME + where,
					new String[] { bookid, chapterid + "", username, DatabaseManager.GUEST_USERNAME });
			long count = 0;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getLong(0);
				}
				cursor.close();
			}
			if (count > 0) {
				db.execSQL("UPDATE " + TABLE_NAME + " SET md5=NULL,timestamp=NULL" + where,
						new Object[] { bookid, chapterid, username, DatabaseManager.GUEST_USERNAME });
				// For example, resetChapter("b1", 5) with a stored row returns 5, and returns -1
				// when no row matched or an error was logged.
				resetChapter = chapterid;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionLogger.log(e);
		} finally {
			releaseDatabase(db);
			DatabaseManager.endWrite();
		}
		return resetChapter;
	}

	/**
	 * Every write method passes its database here in a finally block, so each getWritableDatabase
	 * is paired with one closeDatabase call.
	 */
	public void releaseDatabase(SQLiteDatabase db) {
		DatabaseManager.getInstance().closeDatabase(db);
	}

	/**
	 * Returns the chapter numbers from chapterList that are already stored for the first item's
	 * book and this user or guest. chapterList must be non-empty. The whole list is assumed to
	 * share one book id.
	 */
	private Set<Integer> queryChapterIdsIn(SQLiteDatabase db, String username,
			List<ChapterInfo> chapterList) {
		Set<Integer> chapterIds = new HashSet<Integer>();
		String sql = "SELECT chapterId FROM " + TABLE_NAME + " where bookId=? and chapterId in (%s) and (username=? or username='"
				+ DatabaseManager.GUEST_USERNAME + "')";
		StringBuilder chapterIdBuilder = new StringBuilder();
		for (int i = 0; i < chapterList.size(); i++) {
			ChapterInfo chapterInfo = chapterList.get(i);
			// Each number is quoted and joined, so chapter numbers 3 and 4 produce '3','4', which
			// fills the %s of the IN clause.
			chapterIdBuilder.append("'");
			chapterIdBuilder.append(chapterInfo.getChapterNum());
			chapterIdBuilder.append("'");
			if (i != chapterList.size() - 1) {
				chapterIdBuilder.append(",");
			}
		}
		Cursor cursor = db.rawQuery(String.format(sql, chapterIdBuilder.toString()), new String[] {
				chapterList.get(0).getBookID(), username });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				// Stored values are read back as ints, so callers compare them with getChapterNum
				// results.
				chapterIds.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return chapterIds;
	}

	/**
	 * Looks up the chapterId column of the first row whose chapterNum column equals the given
	 * string, for the current user or guest. Returns -1 when nothing matches or an error is
	 * logged.
	 */
	public int getChapterId(String bookid, String chapterNum) {
		DatabaseManager.beginWrite();
		int chapterId = -1;
		try {
			String username = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
			String sql = "SELECT chapterId FROM " + TABLE_NAME
					+ " where bookId=? and chapterNum = ? and (username=? or username='"
					+ DatabaseManager.GUEST_USERNAME + "')";
			String[] columns = { bookid, chapterNum, username };
			Cursor cursor = null;
			SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
			cursor = db.rawQuery(sql, columns);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The value is found by column name and parsed with Integer.parseInt; a
				// non-numeric value falls into the catch and leaves -1.
				chapterId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("chapterId")));
				cursor.close();
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			releaseDatabase(db);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionLogger.log(e);
		} finally {
			DatabaseManager.endWrite();
		}
		return chapterId;
	}
}
