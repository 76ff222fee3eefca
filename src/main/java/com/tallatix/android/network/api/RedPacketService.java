package com.tallatix.android.network.api;

import com.tallatix.android.common.database.ormlite.table.RedPaperBitmapModel;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.ChapterRedPaperInfo;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Red packet images of the reader, and the chapters of a book that hold a red packet.
 */
public interface RedPacketService {

    @GET("/api/redPacket/random")
    Observable<RetrofitResult<RedPaperBitmapModel>> getRandomRedPacket();

    @GET("/api/redPacket/chapters")
    Observable<RetrofitResult<ChapterRedPaperInfo>> getChapterRedPacket(@Query("bookId") String bookId);
}
