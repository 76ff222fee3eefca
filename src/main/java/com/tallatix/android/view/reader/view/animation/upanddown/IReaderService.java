package com.tallatix.android.view.reader.view.animation.upanddown;

import android.os.Binder;
import android.os.RemoteException;

import com.tallatix.android.model.BookSettingInfo;

import java.util.List;

/**
 * What ReaderService offers the clients bound to it in this process.
 */
public interface IReaderService {

    void openBook(Book book) throws RemoteException;

    int findLineIndex(int chapter, int position) throws RemoteException;

    Line getLine(int chapter, int lineIndex) throws RemoteException;

    int getPageCount(Chapter chapter) throws RemoteException;

    void applySettings(BookSettingInfo settings) throws RemoteException;

    int getChapterCount() throws RemoteException;

    void registerCallback(ReaderCallback cb) throws RemoteException;

    void unregisterCallback(ReaderCallback cb) throws RemoteException;

    void loadChapter(Chapter chapter) throws RemoteException;

    List<Line> getNextLines(Line current, boolean includeCurrent) throws RemoteException;

    List<Line> getPreviousLines(Line current) throws RemoteException;

    /**
     * The local binder: a client bound in the same process casts it and calls it directly.
     */
    abstract class ReaderStub extends Binder implements IReaderService {
    }
}
